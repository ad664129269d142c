/*
 * A content provider under the contacts authority: inserts into the raw contacts URI get raw
 * contact ids, and every other insert is kept as a data row. A query on the data URI looks rows up
 * by display name; any other query returns the raw contact id it was given as the contact id.
 */
package com.branorix.team.touch;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's phone book for the tests: raw contacts (each its own contact) and their data rows,
 * answering the queries that the app makes.
 */
public class PhoneBook extends ContentProvider {

    /**
     * Every insert that is not a raw contact is appended here, whatever kind of row it is.
     */
    public final List<ContentValues> data = new ArrayList<ContentValues>();

    private long rawContacts;

    public static PhoneBook install() {
        return Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(RawContacts.CONTENT_URI)) {
            // These ids count up from 1, apart from the data rows' numbering.
            return ContentUris.withAppendedId(uri, ++rawContacts);
        }
        data.add(values);
        // The new row's id is its 1-based position in the list, so the third data row gets id 3.
        return ContentUris.withAppendedId(uri, data.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (uri.equals(Data.CONTENT_URI)) {
            for (ContentValues row : data) {
                // Only the first selection argument is read, compared with each row's display
                // name; rows without a display name, such as phone rows, never match.
                if (selectionArgs[0].equals(row.getAsString(StructuredName.DISPLAY_NAME))) {
                    cursor.addRow(new Object[] { row.get(Data.RAW_CONTACT_ID) });
                }
            }
        } else {
            // a raw contact is its own contact
            cursor.addRow(new Object[] { Long.valueOf(selectionArgs[0]) });
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
