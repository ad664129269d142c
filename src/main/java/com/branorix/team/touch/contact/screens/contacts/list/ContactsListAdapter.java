/*
 * Lays out contacts three per row in a ListView, followed by one extra footer cell, and puts an
 * add-member cell directly after the last contact. setContacts derives the row count and the
 * add-member slot from the list size. getItemViewType then picks one of four layouts per position.
 * getView binds a reused row through the holder in its tag: it resets each item to a default
 * avatar, labels it from its Contact or the add-member marker, and asks the AvatarLoader for the
 * real image. Item clicks and long clicks are routed by the object stored in each item's tag.
 */
package com.branorix.team.touch.contact.screens.contacts.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.analytics.google.GoogleAnalyticsUtils;
import com.branorix.team.touch.logic.Painter;
import com.branorix.team.touch.server.communication.RequestGetImage.ImageType;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.utils.AvatarAdjuster;
import com.branorix.team.touch.utils.BitmapUtils;
import com.branorix.team.touch.utils.Dimensions;
import com.branorix.team.touch.utils.DimensionsHelper;
import com.branorix.team.touch.utils.DrawableUtils;
import com.branorix.team.touch.utils.Utils;
import com.branorix.team.touch.views.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class ContactsListAdapter extends BaseAdapter implements
    View.OnLongClickListener {

  private static final String TAG = ContactsListAdapter.class.getName();
  private Context context;
  /**
   * Number of three-item rows needed for the contacts plus the add-member cell, not counting the
   * footer; it is recomputed only in the constructor and in setContacts.
   */
  private int contactsRowCount;
  private List<Contact> contacts;
  private AvatarLoader avatarLoader;
  /**
   * Static, so one instance is shared by every adapter; it is applied only to the add-member item,
   * in place of painter.
   */
  private static Painter addMemberPainter = new Painter(Color.TRANSPARENT, Color.WHITE, 0);
  private Painter painter;

  /**
   * Put into the footer logo on each footer bind while footerVisible is set; it stays null until
   * setLogoBitmap is called.
   */
  private Bitmap logoBitmap;

  private OnContactClickListener mOnContactListener;

  /**
   * Pre-scaled once in the constructor and put into every item on each bind, before the real image
   * loads.
   */
  private Drawable defaultAvatarSmall;
  private Drawable defaultAvatarBig;

  /**
   * Read only when the footer cell is bound, so showFooter and hideFooter take effect on the
   * footer's next getView.
   */
  private boolean footerVisible;
  private OnOrganizationConfigureListener organizationConfirgureListener;

  private OnButtonClickListener onButtonClickListener = new OnButtonClickListener();

  /**
   * Marker stored as an item tag for the add-member cell; getView and the click listener tell it
   * apart from a Contact by instanceof.
   */
  private AddMember addMember = new AddMember();

  /**
   * Row index and column (0 to 2) of the add-member cell. Both are -1 until setContacts runs, so
   * before then no row matches and no add-member cell is shown.
   */
  private int addMemberPosition = -1;
  private int addMemberOffset = -1;

  public ContactsListAdapter(Context context, AvatarLoader avatarLoader, Painter painter) {
    this.contacts = new ArrayList<Contact>();
    this.context = context;
    // The list is still empty, so this gives ceil(1 / 3.0) = 1: the adapter starts with one blank
    // contact row plus the footer.
    this.contactsRowCount = (int) Math.ceil((contacts.size() + 1) / 3.0);

    defaultAvatarSmall = this.context.getResources().getDrawable(R.drawable.small_profile_default);
    defaultAvatarBig = this.context.getResources().getDrawable(R.drawable.large_profile_default);
    // Scaled to the small and medium image dimensions, so the defaults fit the same slots as
    // loaded avatars.
    defaultAvatarSmall = adjustIcon(defaultAvatarSmall, DimensionsHelper.getDimensions(ImageType.IMAGE_SMALL, false));
    defaultAvatarBig = adjustIcon(defaultAvatarBig, DimensionsHelper.getDimensions(ImageType.IMAGE_MEDIUM, false));

    this.avatarLoader = avatarLoader;
    this.painter = painter;
  }

  /**
   * Shrinks the drawable, keeping its aspect ratio, only when it exceeds the target box less 5dp
   * of padding; smaller drawables come back unchanged and are never enlarged. Scaling needs a
   * BitmapDrawable because of the cast. Example: a 200x100 icon, a 105x105 target and 5px of
   * padding give scales 2 and 1, so both sides are divided by 2, giving 100x50.
   */
  private Drawable adjustIcon(Drawable avatar, Dimensions dimensions) {
    int padding = (int) Utils.convertDpToPixel(5.0f, context);
    if (avatar.getIntrinsicWidth() > dimensions.getWidth() - padding
        || avatar.getIntrinsicHeight() > dimensions.getHeight() - padding) {
      float scaleX = avatar.getIntrinsicWidth() / (float) (dimensions.getWidth() - padding);
      float scaleY = avatar.getIntrinsicHeight() / (float) (dimensions.getHeight() - padding);
      // Dividing by the larger ratio makes both sides fit; the other side ends up below its limit.
      float scaleMax = Math.max(scaleX, scaleY);
      BitmapDrawable avatarBitmapDrawable = (BitmapDrawable) avatar;
      Dimensions newDimensions = new Dimensions(
          (int) ((avatar.getIntrinsicWidth()) / scaleMax), (int) ((avatar.getIntrinsicHeight()) / scaleMax));
      avatar = new BitmapDrawable(this.context.getResources(),
          AvatarAdjuster.scaleCenterCrop(avatarBitmapDrawable.getBitmap(), newDimensions));
    }
    return avatar;
  }

  @Override
  public int getCount() {
    // footer needs an additional cell
    return contactsRowCount + 1;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public int getItemViewType(int position) {
    int itemType = 0;
    if (position > contactsRowCount - 1) {
      itemType = 3;
    } else
      if (isEnlarged(getContact(position, 0))) {
        itemType = 2;
      } else if (isEnlarged(getContact(position, 2))) {
        itemType = 1;
      } else {
        itemType = 0;
      }
    return itemType;
  }

  private boolean isEnlarged(Contact contact) {
    return (contact == null) ? false : contact.isEnlarged();
  }

  /**
   * Maps a row and column (0 to 2) to list index position * 3 + offset and returns null past the
   * end. Example: row 2, offset 1 is index 7, which is null for a list of 7.
   */
  private Contact getContact(int position, int offset) {
    return contacts.size() - 1 < (position * 3) + offset ? null
        : contacts.get((position * 3) + offset);
  }

  @Override
  public int getViewTypeCount() {
    return 4;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Only a fresh view is inflated and given its holder tag; a recycled convertView already
    // carries the holder for this position's view type.
    if (convertView == null) {
      LayoutInflater li = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      int layout = getSuitableLayout(position);
      boolean footer = isFooterLayout(layout);
      convertView = li.inflate(layout, null);

      if (!footer) {
        setupContactsRow(convertView);
      } else {
        setupFooter(convertView);
      }
    }

    // The tag type decides how the view is bound: as a contact row or as the footer.
    if (convertView.getTag() instanceof ViewHolderContactsRow) {
      ViewHolderContactsRow holder = (ViewHolderContactsRow) convertView
          .getTag();
      Contact firstContact = getContact(position, 0);
      Contact secondContact = getContact(position, 1);
      Contact thirdContact = getContact(position, 2);

      // first field of every row corresponds to first contact in row (we
      // need to keep order of contacts)
      holder.firstItem.setTag(firstContact);
      holder.secondItem.setTag(secondContact);
      holder.thirdItem.setTag(thirdContact);

      // The add-member cell takes the slot right after the last contact. Example: with 7 contacts
      // it is position 2, offset 1, so the second item becomes add-member and the third is
      // cleared.
      if (position == addMemberPosition) {
        switch (addMemberOffset) {
        case 0:
          holder.firstItem.setTag(addMember);
          holder.secondItem.setTag(null);
          holder.thirdItem.setTag(null);
          break;
        case 1:
          holder.secondItem.setTag(addMember);
          holder.thirdItem.setTag(null);
          break;
        case 2:
          holder.thirdItem.setTag(addMember);
        }

      }

      ContactItemView[] views = new ContactItemView[] { holder.firstItem,
          holder.secondItem, holder.thirdItem };

      // Each item first gets white text, its default avatar and the row painter again, because a
      // recycled view may still hold another contact's or the add-member cell's settings.
      for (ContactItemView view : views) {
        view.setTextManColor(Color.WHITE);
        updateDrawable(view);
        view.setPainter(painter);

        if (view.getTag() instanceof Contact) {
          Contact contact = (Contact) view.getTag();
          if (contact != null) {
            view.setTitle(contact.getFullName());
            view.setSecondaryTitle(contact.getPosition());
            view.setTextManColor(Color.WHITE);
          }
        } else if (view.getTag() instanceof AddMember) {
          view.setTitle(context.getString(R.string.add_member_title));
          view.setSecondaryTitle("");
          view.setDefaultAvatar(false);
          view.setImageResource(R.drawable.add_user_black);
          view.setBackgroundColor(Color.WHITE);
          view.setTextManColor(Color.BLACK);
          view.setPainter(addMemberPainter);
        } else {
          // Empty slot in the last row: only the texts are cleared, and the default avatar set
          // above stays.
          view.setTitle(null);
          view.setSecondaryTitle(null);
        }

        view.setLongClickable(true);
        // Listeners are set on empty items too; the handlers check the tag, so clicking an empty
        // item does nothing.
        view.setOnClickListener(onButtonClickListener);
        view.setOnLongClickListener(this);
      }

      // Null contacts are skipped there, so the add-member and empty items keep the images set
      // above.
      loadImagesLazy(holder, firstContact, secondContact, thirdContact);

    } else {
      ViewHolderFooter holder = (ViewHolderFooter) convertView.getTag();
      // The logo bitmap is set again on every bind while the footer is visible.
      if (footerVisible) {
        holder.getLogo().setImageBitmap(logoBitmap);
        holder.getRoot().setVisibility(View.VISIBLE);
      } else {
        holder.getRoot().setVisibility(View.GONE);
      }
    }
    return convertView;
  }

  private boolean isFooterLayout(int layout) {
    return layout == R.layout.contacts_list_footer;
  }

  /**
   * Turns the view type into a layout resource; unexpected values fall back to the simple row.
   */
  private int getSuitableLayout(int position) {
    int layout;

    switch (getItemViewType(position)) {
    case 0:
      layout = R.layout.contacts_row_simple;
      break;
    case 1:
      layout = R.layout.contacts_row_enlarged_right;
      break;
    case 2:
      layout = R.layout.contacts_row_enlarged_left;
      break;
    case 3:
      layout = R.layout.contacts_list_footer;
      break;
    default:
      layout = R.layout.contacts_row_simple;
      break;
    }

    return layout;
  }

  /**
   * Builds the footer holder and sends options-bar clicks to the shared listener, which recognizes
   * the bar by its id; a logo click only reports an analytics event.
   */
  private void setupFooter(View convertView) {
    ImageView logo = (ImageView) convertView
        .findViewById(R.id.organization_logo_footer);
    View contactsListOptions = convertView
        .findViewById(R.id.contacts_list_options);
    View root = convertView
        .findViewById(R.id.footer);
    contactsListOptions.setOnClickListener(onButtonClickListener);
    ViewHolderFooter footer = new ViewHolderFooter();
    footer.setLogo(logo);
    footer.setRoot(root);
    convertView.setTag(footer);

    ImageView settingsIcon = (ImageView) convertView
        .findViewById(R.id.footer_settings_icon);
    settingsIcon.setImageDrawable(DrawableUtils.prepareSelectorDrawable(settingsIcon.getDrawable(), null, Color.GRAY));

    logo.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        GoogleAnalyticsUtils.sendGUIEvent("ContactsListLogoClick");
      }
    });
  }

  /**
   * Runs once per inflated row; the holder kept in the view tag spares the three lookups on every
   * later bind.
   */
  private void setupContactsRow(View convertView) {
    ContactItemView firstContact = (ContactItemView) convertView
        .findViewById(R.id.first_contact);
    ContactItemView secondContact = (ContactItemView) convertView
        .findViewById(R.id.second_contact);
    ContactItemView thirdContact = (ContactItemView) convertView
        .findViewById(R.id.third_contact);

    ViewHolderContactsRow holder = new ViewHolderContactsRow();
    holder.firstItem = firstContact;
    holder.secondItem = secondContact;
    holder.thirdItem = thirdContact;

    holder.firstItem.setImageBitmap(null);
    holder.secondItem.setImageBitmap(null);
    holder.thirdItem.setImageBitmap(null);
    convertView.setTag(holder);
  }

  /**
   * Reads each contact's avatar from disk on the calling thread, medium for enlarged items and
   * small otherwise; contacts with no path keep their current image.
   */
  private void loadImagesEager(ViewHolderContactsRow holder,
      Contact firstContact, Contact secondContact, Contact thirdContact) {
    Contact[] contacts = { firstContact, secondContact, thirdContact };
    ContactItemView[] views = { holder.firstItem, holder.secondItem,
        holder.thirdItem };

    for (int i = 0; i < contacts.length && i < views.length; i++) {
      Contact contact = contacts[i];
      ContactItemView view = views[i];

      if (contact != null) {
        ImageType imageType = ImageType.IMAGE_SMALL;
        if (view.isEnlarged()) {
          imageType = ImageType.IMAGE_MEDIUM;
        }
        String path = contact.getBitmapPath(imageType);
        if (path != null) {
          Bitmap bitmap = BitmapUtils.getBitmapFromDirectory(path);
          view.setImageBitmap(bitmap);
        }
      }
    }
  }

  /**
   * Hands each contact's avatar to the AvatarLoader, medium for enlarged items and small
   * otherwise. loadBitmap is called only when cancelPotentialWork returns true for that path and
   * view. Null contacts are skipped, so empty and add-member slots start no load.
   */
  private void loadImagesLazy(ViewHolderContactsRow holder,
      Contact firstContact, Contact secondContact, Contact thirdContact) {
    Contact[] contacts = { firstContact, secondContact, thirdContact };
    ContactItemView[] views = { holder.firstItem, holder.secondItem,
        holder.thirdItem };

    for (int i = 0; i < contacts.length && i < views.length; i++) {
      Contact contact = contacts[i];
      ContactItemView view = views[i];

      if (contact != null) {
        ImageType imageType = ImageType.IMAGE_SMALL;
        if (view.isEnlarged()) {
          imageType = ImageType.IMAGE_MEDIUM;
        }
        String path = contact.getBitmapPath(imageType);
        if (avatarLoader.cancelPotentialWork(path, view)) {
          avatarLoader.loadBitmap(path, view, imageType);
        }
      }
    }
  }

  /**
   * The flag marks the image as a placeholder; invalidateContact in the list view clears it when
   * the real bitmap arrives.
   */
  private void updateDrawable(ContactItemView itemView) {
    if (itemView.isEnlarged()) {
      itemView.setImageDrawable(defaultAvatarBig);
    } else {
      itemView.setImageDrawable(defaultAvatarSmall);
    }

    itemView.setDefaultAvatar(true);
  }

  /**
   * One instance serves all items and the footer options bar. The contact listener must be set
   * before an item click arrives, and the organization listener before an options-bar click.
   */
  private class OnButtonClickListener extends OnSingleClickListener {
    @Override
    public void onSingleClick(View v) {
      if (v instanceof ContactItemView) {
        ContactItemView contactView = (ContactItemView) v;
        if (contactView.getTag() != null
            && contactView.getTag() instanceof Contact) {
          mOnContactListener.onContactClick((Contact) contactView.getTag());
        } else if (contactView.getTag() != null
            && contactView.getTag() instanceof AddMember) {
          mOnContactListener.onAddMemberClick();
        }
      }

      // Checked on its own because the options bar is not a ContactItemView.
      if (v.getId() == R.id.contacts_list_options) {
        GoogleAnalyticsUtils.sendGUIEvent("ContactsListBottomBarClick");
        organizationConfirgureListener.onConfigureOrganization();
      }
    }
  }

  @Override
  public boolean onLongClick(View v) {
    ContactItemView contactView = (ContactItemView) v;
    if (contactView.getTag() != null
        && contactView.getTag() instanceof Contact
        && mOnContactListener != null) {
      mOnContactListener.onContactLongClick((Contact) contactView.getTag());
    }
    return true;
  }

  /**
   * Returns the adapter's own list; changes made through it do not update the row count or
   * add-member slot, which only setContacts derives.
   */
  public List<Contact> getContacts() {
    return contacts;
  }

  /**
   * Keeps the given list by reference. Example: 6 contacts put add-member at row 2, offset 0, and
   * give ceil(7 / 3.0) = 3 rows, so the add-member cell starts a third row.
   */
  public void setContacts(List<Contact> contacts) {
    this.contacts = contacts;
    int size = contacts.size();
    addMemberPosition = (int) Math.floor(size / 3);
    addMemberOffset = contacts.size() % 3;

    this.contactsRowCount = (int) Math.ceil((contacts.size() + 1) / 3.0);

    this.notifyDataSetChanged();
  }

  /**
   * Only sets the flag and sends no notification; a footer already on screen changes on its next
   * bind.
   */
  public void showFooter() {
    footerVisible = true;
  }

  public void hideFooter() {
    footerVisible = false;
  }

  /**
   * Kept in each contact row's tag; the list view and its helper read it through the getters to
   * find the item showing a contact.
   */
  public static class ViewHolderContactsRow {
    private ContactItemView firstItem;
    private ContactItemView secondItem;
    private ContactItemView thirdItem;

    public ContactItemView getFirstItem() {
      return firstItem;
    }

    public ContactItemView getSecondItem() {
      return secondItem;
    }

    public ContactItemView getThirdItem() {
      return thirdItem;
    }
  }

  /**
   * Kept in the footer cell's tag; root is the view whose visibility is toggled.
   */
  public static class ViewHolderFooter {
    private ImageView logo;
    private View root;

    public ImageView getLogo() {
      return logo;
    }

    public void setLogo(ImageView logo) {
      this.logo = logo;
    }

    public void setRoot(View root) {
      this.root = root;
    }

    public View getRoot() {
      return root;
    }
  }

  public void setOnContactListener(OnContactClickListener listener) {
    mOnContactListener = listener;
  }

  public void setOrganizationConfirgureListener(
      OnOrganizationConfigureListener listener) {
    organizationConfirgureListener = listener;
  }

  public void setLogoBitmap(Bitmap bitmapLogo) {
    logoBitmap = bitmapLogo;
  }

  public boolean isFooterVisible() {
    return footerVisible;
  }

  private class AddMember {
    public AddMember() {
    }
  }

  /**
   * Rebinds the visible rows so every item picks up the new painter.
   */
  public void setPainter(Painter painter) {
    this.painter = painter;
    this.notifyDataSetChanged();
  }

  /**
   * Replaces the first contact whose id matches by == in the list shared with the caller. Nothing
   * changes if none matches, and no rebind is triggered, so visible rows change only on their next
   * getView.
   */
  public void updateContact(Contact contact) {
    for (int i = 0; i < contacts.size(); i++) {
      if (contacts.get(i).getId() == contact.getId()) {
        contacts.set(i, contact);
        break;
      }
    }
  }
}
