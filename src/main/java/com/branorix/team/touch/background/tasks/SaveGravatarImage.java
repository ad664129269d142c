/*
 * Post-processes a downloaded gravatar bitmap for the contact carried by a RequestGravatar. Three
 * flags copied from RequestGravatarParams at construction choose which steps run, always in the
 * same order: scale the bitmap, save it under the contact as PNG, then record the image path in
 * the contact database. A failed save returns null and skips the database write.
 */
package com.branorix.team.touch.background.tasks;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.contact.RequestGravatar;
import com.branorix.team.touch.server.communication.contact.RequestGravatarParams;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;
import com.branorix.team.touch.utils.AvatarAdjuster;

public class SaveGravatarImage implements BackgroundTask {

    private final boolean shouldSaveAfter;
    private final boolean shouldScaleAfter;
    private final boolean shouldSaveInDatabase;

    public SaveGravatarImage(RequestGravatarParams params) {
        shouldSaveAfter = params.isSaveAfter();
        shouldScaleAfter = params.isScaleAfter();
        shouldSaveInDatabase = params.isSaveInDatabase();
    }

    @Override
    public Object execute(final Object resultData, final Request request) {
        if (resultData == null) {
            return null;
        }
        if (!(resultData instanceof Bitmap)) {
            // A non-null result that is not a bitmap is a wiring error, so this task must only be
            // paired with requests that yield bitmaps.
            throw new RuntimeException("Expected bitmap but received instance of "
                    + resultData.getClass().getName());
        }
        // The cast assumes the request is a RequestGravatar; any other request type throws
        // ClassCastException.
        final RequestGravatar requestGetImage = ((RequestGravatar) request);
        Contact contact = requestGetImage.getContact();
        Bitmap resultBitmap = (Bitmap) resultData;

        if (shouldScaleAfter) {
            resultBitmap = AvatarAdjuster.adjustAvatar(resultBitmap, requestGetImage.getType(),
                    true);
        }
        // save image for contact
        if (shouldSaveAfter) {
            boolean saveSuccesfull = contact.saveImage(resultBitmap, requestGetImage.getType(),
                    Bitmap.CompressFormat.PNG);
            if (!saveSuccesfull) {
                return null;
            }
        }

        // write path to database
        if (shouldSaveInDatabase) {
            // The database step is independent of the save step, so it can run even when
            // shouldSaveAfter is false.
            ContactDao contactDao = new ContactDao(TeamTouchApplication.getContext());

            try {
                // The static lock spans the read and the update, so another task holding the lock
                // cannot change the row between them; unlock sits in finally so a failing DAO call
                // still releases it.
                ContactDao.lock();
                Contact contactFromDatabase = contactDao.getById(contact
                        .getId());

                if (contactFromDatabase != null) {
                    // The path is written only when the contact has no image URL for this type, so
                    // an existing URL is left in place.
                    if (TextUtils.isEmpty(contact.getImageUrl(requestGetImage.getType()))) {
                        contactDao.updateImagePath(contact, requestGetImage.getType());
                    }
                }
            } finally {
               ContactDao.unlock();
            }
        }
        // If scaling ran, the scaled bitmap is returned, not the one passed in.
        return resultBitmap;
    }

}
