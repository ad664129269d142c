/*
 * A database row model. The setters fill five fields, and prepareContentValues copies all of them,
 * the id included, into ContentValues keyed by the contract's column names. getPrimaryKeyName
 * tells the Entity base which column identifies the row.
 */
package com.branorix.team.touch.shared.managers.database.organizationusage;

import android.content.ContentValues;

import com.branorix.team.touch.shared.managers.database.Entity;
import com.branorix.team.touch.shared.managers.database.organizationusage.OrganizationUsageContract.OrganizationUsageEntry;

/**
 * One use of a contact within an organization, worth some points.
 */
public class OrganizationUsage extends Entity {

    /**
     * Written to the primary-key column as is; without a setId call it stays 0, and 0 is stored as
     * the key.
     */
    private long id;

    private int points;

    private long contactId;

    private long organizationId;

    private long createdAt;

    @Override
    public String getPrimaryKeyName() {
        return OrganizationUsageEntry.COLUMN_NAME_ORGANIZATION_USAGE_ID;
    }

    @Override
    public ContentValues prepareContentValues() {
        // Every field goes in, so a field never set is stored as its Java default of 0.
        ContentValues values = new ContentValues();
        values.put(OrganizationUsageEntry.COLUMN_NAME_ORGANIZATION_USAGE_ID, id);
        values.put(OrganizationUsageEntry.COLUMN_NAME_ORGANIZATION_USAGE_POINTS, points);
        values.put(OrganizationUsageEntry.COLUMN_NAME_ORGANIZATION_USAGE_CONTACT_ID, contactId);
        values.put(OrganizationUsageEntry.COLUMN_NAME_ORGANIZATION_USAGE_ORGANIZATION_ID, organizationId);
        values.put(OrganizationUsageEntry.COLUMN_NAME_ORGANIZATION_USAGE_CREATED_AT, createdAt);
        return values;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
