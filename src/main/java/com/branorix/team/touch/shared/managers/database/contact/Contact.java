/*
 * Holds one contact, as read from JSON through Gson field names and as stored in the local contact
 * table, along with the file paths of its cached avatar bitmaps in big, medium and small sizes.
 * prepareContentValues maps the persistent fields onto the columns defined in ContactContract. The
 * image methods keep each size's path in step with the files written and deleted through
 * BitmapUtils. An avatar arrives either as one bitmap that saveImageAllTypes scales into all three
 * sizes, or through separate saveImage calls per size. merge and clearData drop cached files whose
 * server URL has changed or is no longer wanted, and equality and hashing rest on id alone.
 */
package com.branorix.team.touch.shared.managers.database.contact;

import static com.branorix.team.touch.shared.managers.database.contact.ContactContract.ContactEntry.COLUMN_NAME_CONTACT_EMAIL;
import static com.branorix.team.touch.shared.managers.database.contact.ContactContract.ContactEntry.COLUMN_NAME_CONTACT_FAILED_FETCH_FROM_GRAVATAR_AT;
import static com.branorix.team.touch.shared.managers.database.contact.ContactContract.ContactEntry.COLUMN_NAME_CONTACT_ID;
import static com.branorix.team.touch.shared.managers.database.contact.ContactContract.ContactEntry.COLUMN_NAME_CONTACT_IMAGE_BIG_PATH;
import static com.branorix.team.touch.shared.managers.database.contact.ContactContract.ContactEntry.COLUMN_NAME_CONTACT_IMAGE_BIG_URL;
import static com.branorix.team.touch.shared.managers.database.contact.ContactContract.ContactEntry.COLUMN_NAME_CONTACT_IMAGE_MEDIUM_PATH;
import static com.branorix.team.touch.shared.managers.database.contact.ContactContract.ContactEntry.COLUMN_NAME_CONTACT_IMAGE_MEDIUM_URL;
import static com.branorix.team.touch.shared.managers.database.contact.ContactContract.ContactEntry.COLUMN_NAME_CONTACT_IMAGE_SMALL_PATH;
import static com.branorix.team.touch.shared.managers.database.contact.ContactContract.ContactEntry.COLUMN_NAME_CONTACT_IMAGE_SMALL_URL;
import static com.branorix.team.touch.shared.managers.database.contact.ContactContract.ContactEntry.COLUMN_NAME_CONTACT_NAME;
import static com.branorix.team.touch.shared.managers.database.contact.ContactContract.ContactEntry.COLUMN_NAME_CONTACT_ORGANIZATION_ID;
import static com.branorix.team.touch.shared.managers.database.contact.ContactContract.ContactEntry.COLUMN_NAME_CONTACT_PHONE_NUMBER;
import static com.branorix.team.touch.shared.managers.database.contact.ContactContract.ContactEntry.COLUMN_NAME_CONTACT_POSITION;
import static com.branorix.team.touch.shared.managers.database.contact.ContactContract.ContactEntry.COLUMN_NAME_CONTACT_SURNAME;
import static com.branorix.team.touch.shared.managers.database.contact.ContactContract.ContactEntry.COLUMN_NAME_CONTACT_USAGE_POINTS;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;
import com.branorix.team.touch.server.communication.RequestGetImage.ImageType;
import com.branorix.team.touch.shared.managers.database.Entity;
import com.branorix.team.touch.utils.AvatarAdjuster;
import com.branorix.team.touch.utils.BitmapUtils;

import java.io.Serializable;

/**
 * Define contact entity.
 */
public class Contact extends Entity implements Serializable {

  private static final String TAG = Contact.class.getName();

  private static final long serialVersionUID = 1L;

  /**
   * -1 marks a contact with no id yet, and hashCode tests for exactly this value. The id is also
   * the table's primary key, which the database does not generate, so whatever is set here is
   * written as the row's _id.
   */
  @SerializedName("id")
  protected long id = -1L;

  @SerializedName("deleted")
  protected boolean deleted;

  @SerializedName("email")
  protected String email;

  @SerializedName("image_big")
  protected String imageBigUrl;

  @SerializedName("image_medium")
  protected String imageMediumUrl;

  @SerializedName("image_small")
  protected String imageSmallUrl;

  /**
   * The three path fields hold the locations returned by BitmapUtils.saveBitmap. A null path means
   * that size has no cached file, and getSmallestImagePath and removeImage rely on that.
   */
  protected String imageSmallPath;

  protected String imageBigPath;

  protected String imageMediumPath;
  
  /**
   * Time when we've last tried to fetch avatars from gravatar, but were
   * unsuccessful.
   */
  protected long failedFetchFromGravatarAt = 0;

  /**
   * One day. shouldFetchFromGravtar needs more than this much time since the last recorded failure
   * before it allows another fetch.
   */
  private static final long FETCH_FROM_GRAVTAR_MIN_TIME_DIFFERENCE_MILLIS = DateUtils.DAY_IN_MILLIS;

  /**
   * Raised by addPoints, and ContactComparatorUsagePoints uses it to sort contacts in descending
   * order.
   */
  protected int usagePoints = 0;

  @SerializedName("fname")
  protected String name;

  @SerializedName("organization_id")
  protected long organizationId;

  @SerializedName("phone")
  protected String phoneNumber;

  @SerializedName("position")
  protected String position;

  @SerializedName("lname")
  protected String surname;

  /**
   * prepareContentValues does not write this field, nor deleted, fromGravatar or avatarChanged, so
   * these values live only in the object and its serialized form.
   */
  protected boolean enlarged = false;

  /**
   * <code>true</code> if the avatar comes from Gravatar.
   */
  protected boolean fromGravatar = false;

  /**
   * <code>true</code> when the avatar has been changed.
   */
  protected boolean avatarChanged = false;

  public Contact() {

  }

  /**
   * Constructor copying another contact.
   * 
   * @param contact contact to copy.
   */
  public Contact(Contact contact) {
    // Every field is copied, the local paths included, so both objects then name the same files,
    // and removeImage on either one deletes a file the other still points to.
    this.id = contact.getId();
    this.avatarChanged = contact.isAvatarChanged();
    this.deleted = contact.isDeleted();
    this.email = contact.getEmail();
    this.enlarged = contact.isEnlarged();
    this.failedFetchFromGravatarAt = contact.getFailedFetchFromGravatarAt();
    this.fromGravatar = contact.isFromGravatar();
    this.imageBigUrl = contact.getImageBigUrl();
    this.imageMediumUrl = contact.getImageMediumUrl();
    this.imageSmallUrl = contact.getImageSmallUrl();
    this.imageBigPath = contact.getImageBigPath();
    this.imageSmallPath = contact.getImageSmallPath();
    this.imageMediumPath = contact.getImageMediumPath();
    this.name = contact.getName();
    this.organizationId = contact.getOrganizationId();
    this.phoneNumber = contact.getPhoneNumber();
    this.position = contact.getPosition();
    this.usagePoints = contact.getUsagePoints();
    this.surname = contact.getSurname();

  }

  @Override
  public ContentValues prepareContentValues() {
    ContentValues contentValues = new ContentValues();
    contentValues.put(COLUMN_NAME_CONTACT_EMAIL, email);
    contentValues.put(COLUMN_NAME_CONTACT_ID, id);
    contentValues.put(COLUMN_NAME_CONTACT_IMAGE_BIG_PATH, imageBigPath);
    contentValues.put(COLUMN_NAME_CONTACT_IMAGE_MEDIUM_PATH, imageMediumPath);
    contentValues.put(COLUMN_NAME_CONTACT_IMAGE_SMALL_PATH, imageSmallPath);
    contentValues.put(COLUMN_NAME_CONTACT_IMAGE_BIG_URL, imageBigUrl);
    contentValues.put(COLUMN_NAME_CONTACT_IMAGE_MEDIUM_URL, imageMediumUrl);
    contentValues.put(COLUMN_NAME_CONTACT_IMAGE_SMALL_URL, imageSmallUrl);
    contentValues.put(COLUMN_NAME_CONTACT_NAME, name);
    contentValues.put(COLUMN_NAME_CONTACT_ORGANIZATION_ID, organizationId);
    contentValues.put(COLUMN_NAME_CONTACT_PHONE_NUMBER, phoneNumber);
    contentValues.put(COLUMN_NAME_CONTACT_POSITION, position);
    contentValues.put(COLUMN_NAME_CONTACT_SURNAME, surname);
    contentValues.put(COLUMN_NAME_CONTACT_USAGE_POINTS, usagePoints);
    contentValues.put(COLUMN_NAME_CONTACT_FAILED_FETCH_FROM_GRAVATAR_AT, Long.valueOf(failedFetchFromGravatarAt));

    return contentValues;
  }

  @Override
  public String getPrimaryKeyName() {
    return ContactContract.ContactEntry.COLUMN_NAME_CONTACT_ID;
  }

  @Override
  protected boolean isPrimaryKeyAutoIncrement() {
    // The id comes from the contact itself, which is why it has to be set before the row is
    // written.
    return false;
  }

  /**
   * Adds bitmap path to contact bitmaps. After calling this method path to
   * bitmap can be accessed by {@link Contact#getBitmapPath(ImageType)}.
   * 
   * @param bitmap to be added.
   * @param imageType type of image to be added (see {@link ImageType}).
   * @param compressFormat either {@link Bitmap.CompressFormat#PNG} or
   *          {@link Bitmap.CompressFormat#JPEG}
   * @return <code>true</code> if successfully added bitmap, <code>false</code>
   *         otherwise.
   */
  public boolean saveImage(Bitmap bitmap, ImageType imageType, Bitmap.CompressFormat compressFormat) {
    // saveBitmap returns the written file's path, or null on failure. On failure the method
    // returns false and leaves every stored path as it was.
    String bitmapDirectory = BitmapUtils.saveBitmap(bitmap, compressFormat);
    if (bitmapDirectory == null) {
      return false;
    }
    switch (imageType) {
      case IMAGE_BIG:
        this.imageBigPath = bitmapDirectory;
        break;
      case IMAGE_MEDIUM:
        this.imageMediumPath = bitmapDirectory;
        break;
      case IMAGE_SMALL:
        this.imageSmallPath = bitmapDirectory;
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * Check whether medium url stored in a model is valid.
   * 
   * @return <code>true</code> if url is valid, <code>false</code> otherwise.
   */
  public boolean isMediumUrlValid() {
    // Valid here means only non-null and non-empty; the URL's format is never checked. The two
    // methods below apply the same test to the other sizes.
    return imageMediumUrl != null && !imageMediumUrl.equals("");
  }

  /**
   * Check whether big url stored in a model is valid.
   * 
   * @return <code>true</code> if url is valid, <code>false</code> otherwise.
   */
  public boolean isBigUrlValid() {
    return imageBigUrl != null && !imageBigUrl.equals("");
  }

  /**
   * Check whether small url stored in a model is valid.
   * 
   * @return <code>true</code> if url is valid, <code>false</code> otherwise.
   */
  public boolean isSmallUrlValid() {
    return imageSmallUrl != null && !imageSmallUrl.equals("");
  }

  /**
   * Retrieve path to bitmap stored in a model.
   * 
   * @param imageType type of image (see {@link ImageType}).
   * @return path to bitmap of the type given by <code>imageType</code>, or
   *         <code>null</code> if there is none.
   */
  public String getBitmapPath(ImageType imageType) {
    // Any type other than these three falls back to the medium path.
    switch (imageType) {
      case IMAGE_BIG:
        return imageBigPath;
      case IMAGE_MEDIUM:
        return imageMediumPath;
      case IMAGE_SMALL:
        return imageSmallPath;
      default:
        return imageMediumPath;
    }
  }

  /**
   * Merge contact without overwriting its avatar paths.
   * 
   * @param contact to be merged.
   */
  public void merge(Contact contact) {
    // For each size, the cached file is deleted when the incoming URL is non-empty and differs
    // from the current one, because that file belongs to the old image. For example, if the big
    // URL changes from a to b, the big file is removed and its path becomes null. If the incoming
    // URL is null or empty, the file is kept even though the URL field is then overwritten with
    // that null or empty value.
    if (contact.isBigUrlValid() && !contact.getImageBigUrl().equals(this.imageBigUrl)) {
      removeImage(ImageType.IMAGE_BIG);
    }
    if (contact.isMediumUrlValid() && !contact.getImageMediumUrl().equals(this.imageMediumUrl)) {
      removeImage(ImageType.IMAGE_MEDIUM);
    }
    if (contact.isSmallUrlValid() && !contact.getImageSmallUrl().equals(this.imageSmallUrl)) {
      removeImage(ImageType.IMAGE_SMALL);
    }
    // usagePoints, the failed-fetch time, the deleted, enlarged, fromGravatar and avatarChanged
    // flags, and the remaining paths keep their local values.
    this.name = contact.getName();
    this.email = contact.getEmail();
    this.surname = contact.getSurname();
    this.imageBigUrl = contact.getImageBigUrl();
    this.imageMediumUrl = contact.getImageMediumUrl();
    this.imageSmallUrl = contact.getImageSmallUrl();
    this.organizationId = contact.getOrganizationId();
    this.id = contact.getId();
    this.position = contact.getPosition();
    this.phoneNumber = contact.getPhoneNumber();
  }

  /**
   * Return path to an existing smallest bitmap.
   * 
   * @return path to bitmap.
   */
  public String getSmallestImagePath() {
    // Sizes are tried from small to big, and the first non-null path wins. If only the big image
    // is cached, its path is returned; if nothing is cached, the result is null.
    String[] potentialPaths = { imageSmallPath, imageMediumPath, imageBigPath };
    for (String path : potentialPaths) {
      if (path != null) {
        return path;
      }
    }
    return null;
  }

  /**
   * Remove parameters of this contact. This doesn't remove anything from a
   * database.
   * 
   * @param cleanImages whether cached images should be removed as well.
   */
  public void clearData(boolean cleanImages) {
    // id, organizationId and usagePoints are kept. The cached paths and their files are kept too,
    // unless cleanImages is true.
    this.name = null;
    this.email = null;
    this.surname = null;
    this.imageBigUrl = null;
    this.imageMediumUrl = null;
    this.imageSmallUrl = null;
    this.position = null;
    this.phoneNumber = null;

    if (cleanImages) {
      removeImage(ImageType.IMAGE_SMALL);
      removeImage(ImageType.IMAGE_MEDIUM);
      removeImage(ImageType.IMAGE_BIG);
    }

  }

  /**
   * Remove cached image from file system.
   * 
   * @param imageType type of image to remove.
   */
  public void removeImage(ImageType imageType) {

    // The file is deleted before the path is nulled, so calling this again for the same size does
    // nothing.
    switch (imageType) {
      case IMAGE_BIG:
        if (imageBigPath != null) {
          BitmapUtils.removeBitmap(imageBigPath);
          imageBigPath = null;
        }
        break;
      case IMAGE_MEDIUM:
        if (imageMediumPath != null) {
          BitmapUtils.removeBitmap(imageMediumPath);
          imageMediumPath = null;
        }
        break;
      case IMAGE_SMALL:
        if (imageSmallPath != null) {
          BitmapUtils.removeBitmap(imageSmallPath);
          imageSmallPath = null;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Remove all cached images for the contact (if they exist) from the file
   * system.
   */
  public void removeAllImages() {
    removeImage(ImageType.IMAGE_BIG);
    removeImage(ImageType.IMAGE_MEDIUM);
    removeImage(ImageType.IMAGE_SMALL);
  }

  /**
   * Checks whether more than <code>FETCH_FROM_GRAVTAR_MIN_TIME_DIFFERENCE_MILLIS</code>
   * millis have passed since the last failed fetch from gravatar attempt.
   * 
   * @return true if we should try fetching this contact's avatar.
   */
  public boolean shouldFetchFromGravtar() {

    // Suppose a failure is recorded at time T: at T plus 23 hours the difference is below a day
    // and the result is false, while at T plus 25 hours it is true. With the default value of 0,
    // the result is true until a failure is recorded.
    long now = System.currentTimeMillis();
    return now - this.failedFetchFromGravatarAt > FETCH_FROM_GRAVTAR_MIN_TIME_DIFFERENCE_MILLIS;
  }

  public boolean isFromGravatar() {
    return this.fromGravatar;
  }

  /**
   * Sets fromGravatar and resets failedFetchFromGravatarAt to 0.
   * 
   * @param fromGravatar whether the avatar comes from Gravatar.
   */
  public void setFromGravatar(boolean fromGravatar) {
    // Resetting the failure time to 0 makes shouldFetchFromGravtar return true again straight
    // away.
    this.failedFetchFromGravatarAt = 0;
    this.fromGravatar = fromGravatar;
  }

  /**
   * Only the URLs change here. Cached paths and files stay as they are, unlike in merge, which
   * deletes files whose URL has changed.
   */
  public void updateUrls(ContactImage ci) {
    imageBigUrl = ci.getImageBig();
    imageMediumUrl = ci.getImageMedium();
    imageSmallUrl = ci.getImageSmall();
  }

  /**
   * Saves avatar in three sizes.
   * 
   * @param avatarBitmap to save
   * @param gravatar if source of the avatar is gravatar
   */

  public void saveImageAllTypes(Bitmap avatarBitmap, boolean gravatar) {
    // The gravatar flag picks PNG or JPEG for the big image only; the medium and small images are
    // always saved as PNG.
    Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
    if (!gravatar) {
      format = Bitmap.CompressFormat.JPEG;
    }
    Bitmap bigAvatar = AvatarAdjuster.adjustAvatar(avatarBitmap, ImageType.IMAGE_BIG, gravatar);
    saveImage(bigAvatar, ImageType.IMAGE_BIG, format);
    // AvatarAdjuster may return the same bitmap; it must not be recycled then.
    if (bigAvatar != avatarBitmap) {
      bigAvatar.recycle();
    }

    // The medium image is scaled from the original bitmap, while the small one is scaled from this
    // medium result. mediumAvatar must therefore stay unrecycled until the small image has been
    // made.
    Bitmap mediumAvatar = AvatarAdjuster.adjustAvatar(avatarBitmap, ImageType.IMAGE_MEDIUM, gravatar);
    saveImage(mediumAvatar, ImageType.IMAGE_MEDIUM, Bitmap.CompressFormat.PNG);

    Bitmap smallAvatar = AvatarAdjuster.adjustAvatar(mediumAvatar, ImageType.IMAGE_SMALL, gravatar);
    saveImage(smallAvatar, ImageType.IMAGE_SMALL, Bitmap.CompressFormat.PNG);

  }

  @Override
  public int hashCode() {

    // The hash is the low 32 bits of id. When id is still -1, the identity hash from the
    // superclass is used instead.
    if (id != -1L) {
      return (int) id;
    }
    else {
      return super.hashCode();
    }
  }

  @Override
  public boolean equals(Object o) {
    // Only id is compared, so two objects with the same id are equal even when their names, URLs
    // or paths differ.
    if (o instanceof Contact && o != null) {
      Contact c = (Contact) o;
      if (c.id == this.id) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return "Contact [id=" + id + ", organizationId=" + organizationId + ", name=" + name + ", surname=" + surname + ", position="
        + position + ", email=" + email + ", imageSmallUrl=" + imageSmallUrl + ", imageMediumUrl=" + imageMediumUrl
        + ", imageBigUrl=" + imageBigUrl + ", phoneNumber=" + phoneNumber + ", imageSmallPath=" + imageSmallPath + ", imageMediumPath="
        + imageMediumPath + ", imageBigPath=" + imageBigPath + ", deleted=" + deleted + ", failedFetchFromGravatarAt="
        + failedFetchFromGravatarAt + ", usagePoints=" + usagePoints + ", enlarged=" + enlarged + ", fromGravatar=" + fromGravatar
        + ", avatarChanged=" + avatarChanged + "]";
  }

  /**
   * This is plain int addition, so a negative value lowers the usage points.
   */
  public void addPoints(int points) {
    this.usagePoints += points;
  }

  public String getFullName() {

    // The space is added only when both parts are non-empty. For example, Ann and Lee give Ann
    // Lee, while Ann and an empty surname give Ann.
    String delimiter = "";
    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(surname)) {
      delimiter = " ";
    }

    return name + delimiter + surname;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(long organizationId) {
    this.organizationId = organizationId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getSurname() {
    return surname;
  }

  public void setSurname(String surname) {
    this.surname = surname;
  }

  public String getPosition() {
    return position;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public int getUsagePoints() {
    return usagePoints;
  }

  public void setUsagePoints(int usagePoints) {
    this.usagePoints = usagePoints;
  }

  public String getImageSmallUrl() {
    return imageSmallUrl;
  }

  public void setImageSmallUrl(String imageSmallUrl) {
    this.imageSmallUrl = imageSmallUrl;
  }

  public String getImageMediumUrl() {
    return imageMediumUrl;
  }

  public void setImageMediumUrl(String imageMediumUrl) {
    this.imageMediumUrl = imageMediumUrl;
  }

  public String getImageBigUrl() {
    return imageBigUrl;
  }

  public void setImageBigUrl(String imageBigUrl) {
    this.imageBigUrl = imageBigUrl;
  }

  public String getImageSmallPath() {
    return imageSmallPath;
  }

  public void setImageSmallPath(String imageSmallPath) {
    this.imageSmallPath = imageSmallPath;
  }

  public String getImageMediumPath() {
    return imageMediumPath;
  }

  public void setImageMediumPath(String imageMediumPath) {
    this.imageMediumPath = imageMediumPath;
  }

  public String getImageBigPath() {
    return imageBigPath;
  }

  public void setImageBigPath(String imageBigPath) {
    this.imageBigPath = imageBigPath;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public boolean isEnlarged() {
    return enlarged;
  }

  public void setEnlarged(boolean enlarged) {
    this.enlarged = enlarged;
  }

  public long getFailedFetchFromGravatarAt() {
    return failedFetchFromGravatarAt;
  }

  public void setFailedFetchFromGravatarAt(long time) {
    this.failedFetchFromGravatarAt = time;
  }

  public boolean isAvatarChanged() {
    return avatarChanged;
  }

  public void setAvatarChanged(boolean avatarChanged) {
    this.avatarChanged = avatarChanged;
  }

  /**
   * Only the references are cleared; the files stay on disk, whereas removeImage also deletes
   * them.
   */
  public void removePaths() {
    imageBigPath = null;
    imageMediumPath = null;
    imageSmallPath = null;
  }

  /**
   * After this call hasAvatarOnServer returns false and none of the URL validity checks pass.
   */
  public void removeUrls() {
    imageBigUrl = null;
    imageMediumUrl = null;
    imageSmallUrl = null;
  }

  /**
   * Each cached bitmap of the other contact is read and saved again as a PNG, which gives this
   * contact its own files rather than sharing the other contact's paths. A size whose path is
   * null, or whose file cannot be read, is skipped.
   */
  private void copyImages(Contact contactToMergeWith) {
    String smallPath = contactToMergeWith.getBitmapPath(ImageType.IMAGE_SMALL);
    if (smallPath != null) {
      Bitmap smallAvatar = BitmapUtils.getBitmapFromDirectory(smallPath);
      if (smallAvatar != null) {
        saveImage(smallAvatar, ImageType.IMAGE_SMALL, Bitmap.CompressFormat.PNG);
      }
    }
    String mediumPath = contactToMergeWith.getBitmapPath(ImageType.IMAGE_MEDIUM);
    if (mediumPath != null) {
      Bitmap mediumAvatar = BitmapUtils.getBitmapFromDirectory(mediumPath);
      if (mediumAvatar != null) {
        saveImage(mediumAvatar, ImageType.IMAGE_MEDIUM, Bitmap.CompressFormat.PNG);
      }
    }
    String bigPath = contactToMergeWith.getBitmapPath(ImageType.IMAGE_BIG);
    if (bigPath != null) {
      Bitmap bigAvatar = BitmapUtils.getBitmapFromDirectory(bigPath);
      if (bigAvatar != null) {
        saveImage(bigAvatar, ImageType.IMAGE_BIG, Bitmap.CompressFormat.PNG);
      }
    }
  }

  /**
   * Any type other than these three falls back to the small URL, whereas getBitmapPath falls back
   * to the medium one.
   */
  public CharSequence getImageUrl(ImageType type) {
    switch (type) {
      case IMAGE_BIG:
        return imageBigUrl;
      case IMAGE_MEDIUM:
        return imageMediumUrl;
      case IMAGE_SMALL:
        return imageSmallUrl;
      default:
        return imageSmallUrl;
    }
  }

  /**
   * Returns information whether this contact's avatar is already stored
   * somewhere on the server or not.
   * 
   * @return true if avatar is stored on the server.
   */
  public boolean hasAvatarOnServer() {
    // Only the big URL is checked; the medium and small URLs play no part.
    return !TextUtils.isEmpty(imageBigUrl);
  }

}
