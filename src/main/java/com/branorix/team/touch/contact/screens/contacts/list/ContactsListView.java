/*
 * Extends ListView to drive the options footer from the scroll position. While attached, it checks
 * before every draw whether the last row is fully visible above the footer strip and asks a
 * FooterStateManager to show or hide the footer. It also pushes a loaded avatar into the visible
 * item showing a given contact. It shows or hides the footer cell on attached rows directly, using
 * the holders ContactsListAdapter keeps in view tags.
 */
package com.branorix.team.touch.contact.screens.contacts.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.application.RecycableBitmap;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.utils.Utils;

public class ContactsListView extends ListView implements ViewTreeObserver.OnPreDrawListener {

  public static interface FooterStateManager {
    /**
     * @return true only if draw should be stopped
     */
    boolean hideFooter();

    /**
     * @return true only if draw should be stopped
     */
    boolean showFooter();
  }

  private static final int ERROR_MARGIN_DP = 4;
  private static final String TAG = ContactsListView.class.getName();

  /**
   * Field initializers run after the ListView constructor, so getContext() is already available
   * here.
   */
  private int errorMaring = (int) Utils.convertDpToPixel(ERROR_MARGIN_DP,
      getContext());
  /**
   * Height of the options bar; the last row counts as covered when its bottom reaches into this
   * strip at the bottom of the list.
   */
  private int footerHeight;
  private FooterStateManager footerStateManager;

  public ContactsListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.footerHeight = context.getResources().getDimensionPixelSize(
        R.dimen.contact_list_options_bar_height);
  }

  /**
   * Also true for an empty list. A first row up to 4dp above the top padding still counts as at
   * the top, while it is the adapter's first row.
   */
  public boolean isAtTop() {
    if (getChildAt(0) == null
        || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() - getPaddingTop() >= -errorMaring)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The listener is kept only while attached and removed on detach.
    getViewTreeObserver().addOnPreDrawListener(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    getViewTreeObserver().removeOnPreDrawListener(this);
    super.onDetachedFromWindow();
  }

  public FooterStateManager getFooterStateManager() {
    return footerStateManager;
  }

  public void setFooterStateManager(FooterStateManager footerStateManager) {
    this.footerStateManager = footerStateManager;
  }

  /**
   * Returning false cancels the current draw pass, which happens when the manager reports a
   * change. The last visible row is child last minus first. Example: with height 1000 and
   * footerHeight 100, a last row ending at 950 passes 900, so showFooter is requested.
   */
  public boolean onPreDraw() {
    boolean draw = true;
    if (getAdapter().getCount() > 1
        && (getLastVisiblePosition() != getCount() - 1
            || getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()) == null || getChildAt(
            getLastVisiblePosition() - getFirstVisiblePosition()).getBottom() > getHeight() - footerHeight)) {
      if (footerStateManager != null) {
        draw = !footerStateManager.showFooter();
      }
    } else {
      // Reached when the adapter has at most one item or the last row ends above the footer strip.
      if (footerStateManager != null) {
        draw = !footerStateManager.hideFooter();
      }
    }
    return draw;

  }

  /**
   * Only attached children can match: the loop runs up to the adapter count, but getChildAt
   * returns null past the visible children. It stops at the first item whose tag equals the
   * contact.
   */
  public void invalidateContact(Contact contact, RecycableBitmap recycableBitmap) {
    for (int i = 0; i < getAdapter().getCount(); i++) {
      if (getChildAt(i) != null) {
        View view = getChildAt(i);
        Object tag = view.getTag();
        if (tag != null
            && tag instanceof ContactsListAdapter.ViewHolderContactsRow) {
          ContactsListAdapter.ViewHolderContactsRow row = (ContactsListAdapter.ViewHolderContactsRow) tag;
          ContactItemView[] views = { row.getFirstItem(), row.getSecondItem(),
              row.getThirdItem() };
          // find view which contains contact to redraw
          for (ContactItemView item : views) {
            if (contact.equals(item.getTag())) {
              // Cleared before the bitmap is set, so the item is marked as no longer showing a
              // default avatar.
              item.setDefaultAvatar(false);
              item.setImageRecycableBitmap(recycableBitmap);
              return;
            }
          }
        }
      }
    }
  }
  public void hideFooter() {
    setFooterVisibility(GONE);
  }

  public void showFooter() {
    setFooterVisibility(VISIBLE);
  }

  /**
   * Changes only attached footer cells and leaves the adapter's footerVisible flag as it is, so
   * the footer's next bind applies that flag again.
   */
  private void setFooterVisibility(int visibility) {
    for (int i = 0; i < getAdapter().getCount(); i++) {
      if (getChildAt(i) != null) {
        View view = getChildAt(i);
        Object tag = view.getTag();
        if (tag != null
            && tag instanceof ContactsListAdapter.ViewHolderFooter) {
          ContactsListAdapter.ViewHolderFooter row = (ContactsListAdapter.ViewHolderFooter) tag;
          row.getRoot().setVisibility(visibility);
        }
      }
    }
  }
}
