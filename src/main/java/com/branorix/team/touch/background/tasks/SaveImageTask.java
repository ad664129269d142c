/*
 * Stores a bitmap downloaded for a RequestGetImage. If the request carries an organization, the
 * unchanged bitmap is saved as a PNG and its path becomes the organization's logo path. If it
 * carries a contact, the bitmap is adjusted to the requested image type, the original is recycled
 * when a new bitmap was produced, and the result is saved under the contact and, optionally,
 * recorded in the contact database. Both branches can run for one request, and a failed save in
 * either returns null.
 */
package com.branorix.team.touch.background.tasks;

import android.graphics.Bitmap;

import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.RequestGetImage;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.utils.AvatarAdjuster;
import com.branorix.team.touch.utils.BitmapUtils;

/**
 * Task responsible for saving a downloaded image.
 */
public class SaveImageTask implements BackgroundTask {

    /**
     * Stays false with the no-argument constructor, so only the one-argument constructor can turn
     * on the database write.
     */
    private boolean saveContactAvatarInDatabase = false;

    public SaveImageTask() {

    }

    public SaveImageTask(boolean saveContactAvatarInDatabase) {
        this.saveContactAvatarInDatabase = saveContactAvatarInDatabase;
    }

    @Override
    public Object execute(final Object resultData, final Request request) {
        // A null result, such as a body that is not an image, passes through as null.
        if (resultData == null) {
            return null;
        }
        if (!(resultData instanceof Bitmap)) {
            // Any non-null result must be a bitmap; anything else throws instead of being skipped.
            throw new RuntimeException("Expected bitmap but received instance of "
                    + resultData.getClass().getName());
        }
        final RequestGetImage requestGetImage = ((RequestGetImage) request);
        Bitmap resultBitmap = (Bitmap) resultData;

        // save image and set it as organization logo
        if (requestGetImage.getOrganization() != null) {
            Organization organization = requestGetImage.getOrganization();
            String organizationLogoPath = BitmapUtils.saveBitmap(resultBitmap,
                    Bitmap.CompressFormat.PNG);

            // A null path means saving failed; returning here also skips the contact branch.
            if (organizationLogoPath == null) {
                return null;
            }

            organization.setLogoPath(organizationLogoPath);
        }

        // adjust image and save it for contact
        if (requestGetImage.getContact() != null) {
            // The organization branch runs first because this branch may recycle the original
            // bitmap, which that branch saves unchanged.
            Contact contact = requestGetImage.getContact();
            // The returned bitmap may be the same object or a new one, which is why the next step
            // compares identity before recycling the original.
            resultBitmap = AvatarAdjuster.adjustAvatar(resultBitmap, requestGetImage.getImageType(),
                    false);

            // clean up the old bitmap if necessary
            if (resultBitmap != resultData) {
                ((Bitmap) resultData).recycle();
            }

            boolean saveSuccesfull = contact.saveImage(resultBitmap, requestGetImage.getImageType(),
                    Bitmap.CompressFormat.PNG);
            if (!saveSuccesfull) {
                return null;
            } else if (saveContactAvatarInDatabase) {
                // write path to database
                ContactDao contactDao = new ContactDao(TeamTouchApplication.getContext());

                try {
                    // Holding the static lock across the read and the update keeps other lock
                    // holders from changing the row in between; finally releases it on every path.
                    ContactDao.lock();
                    Contact contactFromDatabase = contactDao.getById(contact
                            .getId());

                    if (contactFromDatabase != null) {

                        // The path is written only when the stored URL for this type is non-null
                        // and equals the URL this download was made for; if the stored URL
                        // differs, for example after it changed during the download, nothing is
                        // written.
                        if (contactFromDatabase.getImageUrl(requestGetImage.getImageType()) != null
                                && contactFromDatabase.getImageUrl(requestGetImage.getImageType())
                                .equals(contact.getImageUrl(requestGetImage.getImageType()))) {
                            contactDao
                                    .updateImagePath(contact, requestGetImage.getImageType());
                        }
                    }
                } finally {
                    ContactDao.unlock();
                }
            }
        }
        // Returns the adjusted bitmap when a contact was present, otherwise the original one.
        return resultBitmap;
    }

}
