/*
 * Reads and deletes rows of the OrganizationUsage table on top of AbstractDao. It caps the usage
 * rows per organization at LIMIT. getAndDeleteOldUsage counts an organization's rows with
 * countOrganizationUsages and, past the cap, removes the lowest-points row and hands it back.
 * deleteContactUsages clears every row tied to one contact.
 */
package com.branorix.team.touch.shared.managers.database.organizationusage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.branorix.team.touch.shared.managers.database.AbstractDao;
import com.branorix.team.touch.shared.managers.database.DatabaseConnection;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.organizationusage.OrganizationUsageContract.OrganizationUsageEntry;

public class OrganizationUsageDao extends AbstractDao<OrganizationUsage> {
    /**
     * Per-organization row cap; getAndDeleteOldUsage acts only when the count is strictly above
     * 30.
     */
    private static final int LIMIT = 30;
    private Context mContext;

    public OrganizationUsageDao(Context context) {
        super(OrganizationUsage.class);
        mContext = context;
    }

    @Override
    public OrganizationUsage cursorToEntity(Cursor cursor) {
        OrganizationUsage usage = new OrganizationUsage();
        usage.setContactId(cursor.getLong(cursor.getColumnIndexOrThrow(OrganizationUsageEntry.COLUMN_NAME_ORGANIZATION_USAGE_CONTACT_ID)));
        usage.setCreatedAt(cursor.getLong(cursor.getColumnIndexOrThrow(OrganizationUsageEntry.COLUMN_NAME_ORGANIZATION_USAGE_CREATED_AT)));
        usage.setId(cursor.getLong(cursor.getColumnIndexOrThrow(OrganizationUsageEntry.COLUMN_NAME_ORGANIZATION_USAGE_ID)));
        usage.setPoints(cursor.getInt(cursor.getColumnIndexOrThrow(OrganizationUsageEntry.COLUMN_NAME_ORGANIZATION_USAGE_POINTS)));
        usage.setOrganizationId(cursor.getInt(cursor.getColumnIndexOrThrow(OrganizationUsageEntry.COLUMN_NAME_ORGANIZATION_USAGE_ORGANIZATION_ID)));
        return usage;

    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public String getTableName() {
        return OrganizationUsageEntry.TABLE_NAME;
    }

    /**
     * Returns null when the organization has 30 or fewer rows. For example, 33 rows gives limit
     * "3", and the query sorts that organization's rows by points ascending. Only the first row,
     * the one with the fewest points, is read and deleted, so one call removes one row.
     */
    public OrganizationUsage getAndDeleteOldUsage(long organizationId) {
        OrganizationUsage organizationUsage = null;

        int count = countOrganizationUsages(organizationId);
        if (count > LIMIT) {
            String limit = String.valueOf(count - LIMIT);
            String selection = OrganizationUsageEntry.COLUMN_NAME_ORGANIZATION_USAGE_ORGANIZATION_ID + "=" + organizationId;
            Cursor cursor = DatabaseConnection.getDatabaseConnection(getContext()).getDatabase().query(getTableName(), null, selection, null, null, null, OrganizationUsageEntry.COLUMN_NAME_ORGANIZATION_USAGE_POINTS + " ASC", limit);
            // The cursor has a row because the count was above 30. The entity is built before
            // close, since cursorToEntity reads from the open cursor.
            cursor.moveToFirst();
            organizationUsage = cursorToEntity(cursor);
            delete(organizationUsage);
            cursor.close();
        }

        return organizationUsage;
    }

    private int countOrganizationUsages(long organizationId) {
        SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(getContext()).getDatabase();
        // Runs SELECT COUNT(*) for the organization id and reads the single value with
        // simpleQueryForLong. The statement is closed before returning, and the long is narrowed
        // to int.
        SQLiteStatement statement = database.compileStatement("select count(*) from " + getTableName() + " where " + OrganizationUsageEntry.COLUMN_NAME_ORGANIZATION_USAGE_ORGANIZATION_ID + " = " + organizationId);
        long count = statement.simpleQueryForLong();
        statement.close();
        return (int) count;
    }

    public void deleteContactUsages(Contact contact) {
        // Deletes all usage rows of the contact across every organization, matched on the contact
        // id column.
        delete(OrganizationUsageEntry.COLUMN_NAME_ORGANIZATION_USAGE_CONTACT_ID + "=" + contact.getId());
    }

}
