package com.branorix.team.touch.organization.screens.add;

import android.graphics.Bitmap;

import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.utils.Dimensions;

/**
 * The interface of a class that can provide previews.
 */
public interface PreviewProvider {

    /**
     * Creates the preview Bitmap.
     * 
     * @param organization
     *            the Organization
     * @param contact
     *            the Contact
     * @param dimensions
     *            the Dimensions of the image
     * @param reuseBitmap
     *            the Bitmap that can be reused
     * @return the Bitmap
     */
    Bitmap createPreview(Organization organization, Contact contact, Dimensions dimensions, Bitmap reuseBitmap);
}
