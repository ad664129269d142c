/*
 * Attaches footer logic to an existing ListView without subclassing it. The constructor registers
 * a pre-draw listener on the list; on each draw, that listener asks a FooterStateManager to show
 * or hide the footer, depending on whether the last row is fully visible above the options bar. It
 * also finds the visible item showing a contact and pushes a loaded avatar into it. It toggles the
 * footer cell's visibility using the holders ContactsListAdapter keeps in view tags. The owner
 * must call onDestroyView to remove the listener.
 */
package com.branorix.team.touch.contact.screens.contacts.list;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.application.RecycableBitmap;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.utils.Utils;

public class ContactsListViewHelper implements ViewTreeObserver.OnPreDrawListener {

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
  private static final String TAG = ContactsListViewHelper.class.getName();

  /**
   * 4dp converted to pixels with the context passed in.
   */
  private int errorMaring;
  private int footerHeight;
  private FooterStateManager footerStateManager;

  private final ListView listView;

  public ContactsListViewHelper(Context context, ListView listview) {
    this.listView = listview;
    errorMaring = (int) Utils.convertDpToPixel(ERROR_MARGIN_DP, context);
    this.footerHeight = context.getResources().getDimensionPixelSize(
        R.dimen.contact_list_options_bar_height);
    // Registered at once, so the list needs an adapter before it first draws, since onPreDraw
    // reads the adapter's count.
    listview.getViewTreeObserver().addOnPreDrawListener(this);
  }

  /**
   * Also true when the list has no rows. A first row up to 4dp above the top padding still counts
   * as at the top, while it is the adapter's first row.
   */
  public boolean isAtTop() {
    if (listView.getChildAt(0) == null
        || (listView.getFirstVisiblePosition() == 0
            && listView.getChildAt(0).getTop() - listView.getPaddingTop() >= -errorMaring)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The listener stays on the list's view tree observer until this is called.
   */
  protected void onDestroyView() {
    listView.getViewTreeObserver().removeOnPreDrawListener(this);
  }

  public FooterStateManager getFooterStateManager() {
    return footerStateManager;
  }

  public void setFooterStateManager(FooterStateManager footerStateManager) {
    this.footerStateManager = footerStateManager;
  }

  /**
   * Returns false, cancelling this draw pass, when the manager reports a change. The footer is
   * requested when the adapter has more than one item and the last row is off screen, has no child
   * view, or ends below height minus footerHeight. Example: height 1000, footerHeight 100 and a
   * last row ending at 950 request showFooter.
   */
  public boolean onPreDraw() {
    boolean draw = true;
    if (listView.getAdapter().getCount() > 1
        && (listView.getLastVisiblePosition() != listView.getCount() - 1
            || listView.getChildAt(listView.getLastVisiblePosition() - listView.getFirstVisiblePosition()) == null
            || listView.getChildAt(listView.getLastVisiblePosition() - listView.getFirstVisiblePosition())
            .getBottom() > listView.getHeight() - footerHeight)) {
      if (footerStateManager != null) {
        draw = !footerStateManager.showFooter();
      }
    } else {
      if (footerStateManager != null) {
        draw = !footerStateManager.hideFooter();
      }
    }
    return draw;

  }

  /**
   * Searches only attached children, since getChildAt returns null past them, and stops at the
   * first item whose tag equals the contact.
   */
  public void invalidateContact(Contact contact, RecycableBitmap recycableBitmap) {
    for (int i = 0; i < listView.getAdapter().getCount(); i++) {
      if (listView.getChildAt(i) != null) {
        View view = listView.getChildAt(i);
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
    setFooterVisibility(View.GONE);
  }

  public void showFooter() {
    setFooterVisibility(View.VISIBLE);
  }

  /**
   * Changes only attached footer cells; the adapter's footerVisible flag is left as it is, so a
   * later bind of the footer applies that flag again.
   */
  private void setFooterVisibility(int visibility) {
    for (int i = 0; i < listView.getAdapter().getCount(); i++) {
      if (listView.getChildAt(i) != null) {
        View view = listView.getChildAt(i);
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
