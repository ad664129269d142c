/*
 * Maps rows of the contact table to Contact objects and back, building on AbstractDao. Reads go
 * straight to the SQLite database obtained from DatabaseConnection. cursorToEntity builds one
 * Contact per row, while findByOrganization caches column indexes for its loop. Most writes pass
 * through the update and delete overrides, which take the static fair LOCK shared by every
 * ContactDao instance. The narrow update helpers only choose which columns those overrides write,
 * and insertAllFromServer bulk-inserts server data in one transaction without taking LOCK.
 */
package com.branorix.team.touch.shared.managers.database.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.server.communication.RequestGetImage;
import com.branorix.team.touch.shared.managers.database.AbstractDao;
import com.branorix.team.touch.shared.managers.database.DatabaseConnection;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organizationusage.OrganizationUsageDao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
public class ContactDao extends AbstractDao<Contact> {

    /**
     * Static, so one lock guards every ContactDao instance; the true flag makes it fair, handing
     * it to the longest-waiting thread. Because it is reentrant, a thread already holding it
     * through lock() can call the locked update and delete methods below without deadlocking.
     */
    private final static ReentrantLock LOCK = new ReentrantLock(true);
    private Context mContext;

    /**
     * Keeps the context that getContext hands to DatabaseConnection and to OrganizationUsageDao in
     * delete.
     */
    public ContactDao(Context ctx) {
        super(Contact.class);
        mContext = ctx;
    }

    @Override
    public Contact cursorToEntity(Cursor cursor) {
        Contact contact = new Contact();
        contact.setEmail(cursor.getString(cursor
                .getColumnIndexOrThrow("contactEmail")));
        contact.setId(cursor.getLong(cursor
                .getColumnIndexOrThrow("_id")));
        contact.setImageBigPath(cursor.getString(cursor
                .getColumnIndexOrThrow("contactImageBigPath")));
        contact.setImageMediumPath(cursor.getString(cursor
                .getColumnIndexOrThrow("contactImageMediumPath")));
        contact.setImageSmallPath(cursor.getString(cursor
                .getColumnIndexOrThrow("contactImageSmallPath")));
        contact.setImageBigUrl(cursor.getString(cursor
                .getColumnIndexOrThrow("contactImageBigUrl")));
        contact.setImageMediumUrl(cursor.getString(cursor
                .getColumnIndexOrThrow("contactImageMediumUrl")));
        contact.setImageSmallUrl(cursor.getString(cursor
                .getColumnIndexOrThrow("contactImageSmallUrl")));
        contact.setName(cursor.getString(cursor
                .getColumnIndexOrThrow("contactName")));
        contact.setOrganizationId(cursor.getLong(cursor
                .getColumnIndexOrThrow("organizationID")));
        contact.setPhoneNumber(cursor.getString(cursor
                .getColumnIndexOrThrow("contactPhoneNumber")));
        contact.setPosition(cursor.getString(cursor
                .getColumnIndexOrThrow("contactPosition")));
        contact.setSurname(cursor.getString(cursor
                .getColumnIndexOrThrow("contactSurname")));
        contact.setUsagePoints(cursor.getInt(cursor
                .getColumnIndexOrThrow("contactUsagePoints")));
        contact.setFailedFetchFromGravatarAt(cursor.getLong(cursor
                .getColumnIndexOrThrow("fail_fetch_from_gravatar_at")));

        return contact;
    }

    /**
     * Lets callers hold LOCK across several DAO calls; each lock() must be matched by exactly one
     * unlock() on the same thread, or other threads stay blocked.
     */
    public static void lock() {
        LOCK.lock();
    }

    /**
     * Calling this from a thread that does not hold LOCK makes ReentrantLock throw
     * IllegalMonitorStateException.
     */
    public static void unlock() {
        LOCK.unlock();
    }

    @Override
    public void delete(Contact contact) {
        try {
            LOCK.lock();
            contact.removeAllImages();

            OrganizationUsageDao organizationUsageDao = new OrganizationUsageDao(getContext());
            organizationUsageDao.deleteContactUsages(contact);

            super.delete(contact);
        } finally {
            LOCK.unlock();
        }
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public String getTableName() {
        return "contact";
    }

    public List<Contact> findByOrganization(Organization organization) {
        SQLiteDatabase db = DatabaseConnection.getDatabaseConnection(getContext()).getDatabase();
        List<Contact> contactList = new ArrayList<Contact>();

        // The organization id is a long concatenated straight into the selection, so id 7 gives
        // organizationID = 7; no ordering is requested.
        Cursor cursor = db.query(getTableName(), null,
                "organizationID"
                        + " = " + String.valueOf(organization.getId()),
                null, null, null, null);

        // On an empty result moveToFirst leaves the cursor after the last row, so the index
        // lookups are skipped and an empty list is returned.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            // Column indexes are looked up once and reused for every row, rather than per field
            // and per row as in cursorToEntity.
            final int contactEmailIndex = cursor.getColumnIndexOrThrow("contactEmail");
            final int contactIdIndex = cursor.getColumnIndexOrThrow("_id");
            final int contactImageBigPathIndex = cursor.getColumnIndexOrThrow("contactImageBigPath");
            final int contactImageSmallPathIndex = cursor.getColumnIndexOrThrow("contactImageSmallPath");
            final int contactImageMediumPathIndex = cursor.getColumnIndexOrThrow("contactImageMediumPath");
            final int contactImageSmallUrlIndex = cursor.getColumnIndexOrThrow("contactImageSmallUrl");
            final int contactImageMediumUrlIndex = cursor.getColumnIndexOrThrow("contactImageMediumUrl");
            final int contactImageBigUrlIndex = cursor.getColumnIndexOrThrow("contactImageBigUrl");
            final int contactNameIndex = cursor.getColumnIndexOrThrow("contactName");
            final int contactPositionIndex = cursor.getColumnIndexOrThrow("contactPosition");
            final int contactSurnameIndex = cursor.getColumnIndexOrThrow("contactSurname");
            final int contactUsagePointsIndex = cursor.getColumnIndexOrThrow("contactUsagePoints");
            final int contactFailedFetchFromGravatarAtIndex = cursor.getColumnIndexOrThrow("fail_fetch_from_gravatar_at");
            final int contactPhoneNumberIndex = cursor.getColumnIndexOrThrow("contactPhoneNumber");
            final int contactOrganizationIdIndex = cursor.getColumnIndexOrThrow("organizationID");

            while (!cursor.isAfterLast()) {
                Contact contact = new Contact();

                // Fields are assigned directly, bypassing the setters that cursorToEntity uses.
                contact.email = cursor.getString(contactEmailIndex);
                contact.id = cursor.getLong(contactIdIndex);
                contact.imageBigPath = cursor.getString(contactImageBigPathIndex);
                contact.imageMediumPath = cursor.getString(contactImageMediumPathIndex);
                contact.imageSmallPath = cursor.getString(contactImageSmallPathIndex);
                contact.imageBigUrl = cursor.getString(contactImageBigUrlIndex);
                contact.imageMediumUrl = cursor.getString(contactImageMediumUrlIndex);
                contact.imageSmallUrl = cursor.getString(contactImageSmallUrlIndex);
                contact.name = cursor.getString(contactNameIndex);
                contact.organizationId = cursor.getLong(contactOrganizationIdIndex);
                contact.phoneNumber = cursor.getString(contactPhoneNumberIndex);
                contact.position = cursor.getString(contactPositionIndex);
                contact.surname = cursor.getString(contactSurnameIndex);
                contact.usagePoints = cursor.getInt(contactUsagePointsIndex);
                contact.failedFetchFromGravatarAt = cursor.getLong(contactFailedFetchFromGravatarAtIndex);

                contactList.add(contact);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return contactList;
    }

    public void updateImageBigPath(Contact contact) {
        updateImagePath(contact, RequestGetImage.ImageType.IMAGE_BIG);
    }

    public void updatePoints(Contact contact) {
        // Writes only contactUsagePoints; going through update(Contact, List) means LOCK is taken.
        List<String> columns = new ArrayList<String>();
        columns.add("contactUsagePoints");

        update(contact, columns);
    }

    public void insertWithoutPaths(Contact contact) {
        List<String> selection = prepareSelectionWithoutPaths();

        insert(contact, selection);
    }

    public void updateWithoutPaths(Contact contact) {
        List<String> selection = prepareSelectionWithoutPaths();
        update(contact, selection);
    }

    /**
     * Eight columns: everything except _id and the six image URL and path columns, so inserts and
     * updates built from it leave stored image data untouched.
     */
    private List<String> prepareSelectionWithoutPaths() {
        List<String> selection = new ArrayList<String>();
        selection.add("contactEmail");
        selection.add("fail_fetch_from_gravatar_at");
        selection.add("contactName");
        selection.add("organizationID");
        selection.add("contactPhoneNumber");
        selection.add("contactPosition");
        selection.add("contactSurname");
        selection.add("contactUsagePoints");
        return selection;
    }

    /**
     * Writes both the URLs and the local paths of all three image sizes in one locked update.
     */
    public void updateImages(Contact contact) {
        List<String> selection = new ArrayList<String>();
        selection.add("contactImageBigUrl");
        selection.add("contactImageMediumUrl");
        selection.add("contactImageSmallUrl");
        selection.add("contactImageBigPath");
        selection.add("contactImageMediumPath");
        selection.add("contactImageSmallPath");
        update(contact, selection);
    }

    public void updateDailedFetchFromGravatarAt(Contact contact) {
        List<String> selection = new ArrayList<String>();
        selection.add("fail_fetch_from_gravatar_at");
        update(contact, selection);
    }

    /**
     * Writes the three local image paths and the failure timestamp together, but not the image
     * URLs.
     */
    public void updateGravatar(Contact contact) {
        List<String> selection = new ArrayList<String>();

        selection.add("contactImageSmallPath");
        selection.add("contactImageMediumPath");
        selection.add("contactImageBigPath");
        selection.add("fail_fetch_from_gravatar_at");

        update(contact, selection);
    }

    public void insertAllFromServer(List<Contact> entities) {
        // Uses the application context rather than mContext.
        Context ctx = TeamTouchApplication.getContext();
        SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(ctx).getDatabase();
        // Only ten columns are bound; image paths, usage points and the Gravatar failure timestamp
        // are left out of the insert.
        String sql = "INSERT INTO contact (_id, organizationID, contactName, contactSurname, contactPosition, "
                + "contactEmail, contactPhoneNumber, contactImageBigUrl, contactImageMediumUrl, contactImageSmallUrl"
                + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // One compiled statement is reused for every row; each loop pass rebinds all ten
        // parameters, overwriting the previous row's values.
        final SQLiteStatement statement = database.compileStatement(sql);
        try {
            // All rows share one transaction: any exception skips setTransactionSuccessful, so
            // endTransaction rolls back every row inserted so far. bindString throws on a null
            // value, so one contact with a null string field aborts the whole batch.
            database.beginTransaction();
            for (int i = 0, l = entities.size(); i < l; i++) {
                Contact contact = entities.get(i);
                statement.bindLong(1, contact.getId());
                statement.bindLong(2, contact.getOrganizationId());
                statement.bindString(3, contact.getName());
                statement.bindString(4, contact.getSurname());
                statement.bindString(5, contact.getPosition());
                statement.bindString(6, contact.getEmail());
                statement.bindString(7, contact.getPhoneNumber());
                statement.bindString(8, contact.getImageBigUrl());
                statement.bindString(9, contact.getImageMediumUrl());
                statement.bindString(10, contact.getImageSmallUrl());
                statement.execute();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            statement.close();
        }
    }

    public Contact getByEmail(String email) {
        SQLiteDatabase db = DatabaseConnection.getDatabaseConnection(getContext()).getDatabase();
        Contact contact = null;

        // The limit rides on the orderBy argument, producing ORDER BY _id limit 1, which returns
        // the matching row with the lowest _id.
        String limit = String.format("%s limit 1", "_id");
        // String.valueOf turns a null email into the text null, so a null argument searches for
        // that literal string.
        Cursor cursor = db.query(getTableName(), null, "contactEmail = ?",
                new String[] { String.valueOf(email) }, null, null, limit);

        // Returns null when no row matches.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            contact = cursorToEntity(cursor);
        }
        cursor.close();

        return contact;
    }

    public Contact getByEmailAndOrganization(String email, Organization organization) {
        SQLiteDatabase db = DatabaseConnection.getDatabaseConnection(getContext()).getDatabase();
        Contact contact = null;

        String limit = String.format("%s limit 1", "_id");
        // Email and organization id are bound as arguments; the same lowest-_id, single-row rule
        // as getByEmail applies.
        Cursor cursor = db.query(getTableName(), null, "contactEmail = ? AND "
                + "organizationID = ?", new String[] { email,
                String.valueOf(organization.getId()) }, null, null, limit);

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            contact = cursorToEntity(cursor);
        }
        cursor.close();

        return contact;
    }

    @Override
    public void update(Contact entity) {
        try {
            LOCK.lock();
            super.update(entity);
        } finally {
            LOCK.unlock();
        }
    }

    @Override
    public void update(Contact entity, List<String> updateColumns) {
        try {
            LOCK.lock();
            super.update(entity, updateColumns);
        } finally {
            LOCK.unlock();
        }
    }

    @Override
    public void update(Contact entity, String whereClause) {
        try {
            LOCK.lock();
            super.update(entity, whereClause);
        } finally {
            LOCK.unlock();
        }
    }

    @Override
    public void updateAll(List<Contact> entities) {
        try {
            LOCK.lock();
            super.updateAll(entities);
        } finally {
            LOCK.unlock();
        }
    }

    @Override
    public void delete(String whereClause) {
        try {
            LOCK.lock();
            super.delete(whereClause);
        } finally {
            LOCK.unlock();
        }
    }

    @Override
    public void deleteAll(List<Contact> entitiesToDelete) {
        try {
            LOCK.lock();
            super.deleteAll(entitiesToDelete);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Maps the image size to its path column and writes only that column; a type outside the three
     * cases leaves the column name empty.
     */
    public void updateImagePath(Contact contact, RequestGetImage.ImageType imageType) {
        String imagePathColumn = "";

        switch (imageType) {
        case IMAGE_BIG:
            imagePathColumn = "contactImageBigPath";
            break;
        case IMAGE_MEDIUM:
            imagePathColumn = "contactImageMediumPath";
            break;
        case IMAGE_SMALL:
            imagePathColumn = "contactImageSmallPath";
            break;
        default:
            break;
        }

        List<String> columns = new ArrayList<String>();
        columns.add(imagePathColumn);

        update(contact, columns);
    }

}
