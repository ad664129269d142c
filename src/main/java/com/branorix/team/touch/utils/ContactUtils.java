/*
 * Each read method names a mime type and a column for readData. readData queries the contacts Data
 * table for that contact's rows of that mime type and returns the first row's value.
 * loadContactPhoto takes a numeric id and goes through the Contacts URI instead.
 */
package com.branorix.team.touch.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import java.io.InputStream;

/**
 * Reads one phone-book contact's details, by the contact's id.
 */
public class ContactUtils {

    /**
     * The id is the contact's id as text; it is passed as a selection argument, not built into the
     * SQL.
     */
    public static String readFirstname(String id, ContentResolver contentResolver) {
        return readData(id, contentResolver, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                CommonDataKinds.StructuredName.GIVEN_NAME);
    }

    public static String readSurname(String id, ContentResolver contentResolver) {
        return readData(id, contentResolver, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                CommonDataKinds.StructuredName.FAMILY_NAME);
    }

    public static String readPosition(String id, ContentResolver contentResolver) {
        return readData(id, contentResolver, CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                CommonDataKinds.Organization.TITLE);
    }

    public static String readPhoneNumber(String id, ContentResolver contentResolver) {
        return readData(id, contentResolver, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER);
    }

    public static String readEmail(String id, ContentResolver contentResolver) {
        return readData(id, contentResolver, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS);
    }

    /**
     * The contact's photo, or null when it has none.
     */
    public static Bitmap loadContactPhoto(long id, ContentResolver contentResolver) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        // true asks for the high-resolution photo when one exists.
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, uri, true);
        if (in == null) {
            return null;
        }
        // decodeStream returns null when the data can't be decoded.
        return BitmapFactory.decodeStream(in);
    }

    /**
     * The first value of the column among the contact's data rows of the mime type; "" when there
     * is none.
     */
    private static String readData(String id, ContentResolver contentResolver, String mimeType, String column) {
        // There is no sort order, so when a contact has several rows, such as two phone numbers,
        // the provider decides which comes first.
        Cursor cursor = contentResolver.query(Data.CONTENT_URI, new String[] { column },
                Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[] { id, mimeType }, null);
        if (cursor == null) {
            return "";
        }
        try {
            // A null column value counts as missing, so callers get "" both when there is no row
            // and when the value is empty.
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
            return "";
        } finally {
            // Closed in finally so the cursor is released on every return path.
            cursor.close();
        }
    }
}
