/*
 * Declares the OrganizationUsage table: its name, its column names, and the SQL that creates and
 * drops it. The id column reuses BaseColumns._ID. The StringBuilder chain builds a single create
 * statement in which points, contact id, organization id and creation time are all integer NOT
 * NULL.
 */
package com.branorix.team.touch.shared.managers.database.organizationusage;

import android.provider.BaseColumns;

final public class OrganizationUsageContract {

    abstract public static class OrganizationUsageEntry {
        public static final String TABLE_NAME = "OrganizationUsage"; //$NON-NLS-1$
        /**
         * BaseColumns._ID is "_id", the column name Android cursor adapters expect.
         */
        public static final String COLUMN_NAME_ORGANIZATION_USAGE_ID = BaseColumns._ID;
        public static final String COLUMN_NAME_ORGANIZATION_USAGE_CREATED_AT = "contactUsageCreatedAt"; //$NON-NLS-1$
        public static final String COLUMN_NAME_ORGANIZATION_USAGE_POINTS = "contactUsagePoints"; //$NON-NLS-1$
        public static final String COLUMN_NAME_ORGANIZATION_USAGE_CONTACT_ID = "contactID"; //$NON-NLS-1$
        public static final String COLUMN_NAME_ORGANIZATION_USAGE_ORGANIZATION_ID = "organizationID"; //$NON-NLS-1$

        public static final String TABLE_CREATE = new StringBuilder("create table ") //$NON-NLS-1$
                .append(TABLE_NAME).append("(").append(COLUMN_NAME_ORGANIZATION_USAGE_ID) //$NON-NLS-1$
                .append(" integer primary key autoincrement, ").append(COLUMN_NAME_ORGANIZATION_USAGE_POINTS) //$NON-NLS-1$
                .append(" integer not null, ").append(COLUMN_NAME_ORGANIZATION_USAGE_CONTACT_ID) //$NON-NLS-1$
                .append(" integer not null, ").append(COLUMN_NAME_ORGANIZATION_USAGE_ORGANIZATION_ID) //$NON-NLS-1$
                .append(" integer not null, ").append(COLUMN_NAME_ORGANIZATION_USAGE_CREATED_AT).append(" integer not null)") //$NON-NLS-1$ //$NON-NLS-2$
                .toString();

        public static final String TABLE_DELETE = "drop table if exists " + TABLE_NAME; //$NON-NLS-1$
    }
}
