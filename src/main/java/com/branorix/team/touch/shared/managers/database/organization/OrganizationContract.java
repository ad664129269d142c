/*
 * Defines the organization table's name, its column names, and the SQL that creates it, drops it
 * and adds the invitation column. Organization and OrganizationDao use these column names as
 * ContentValues keys and as cursor lookups.
 */
package com.branorix.team.touch.shared.managers.database.organization;

final public class OrganizationContract {

    abstract public static class OrganizationEntry {
        public static final String TABLE_NAME = "organization"; //$NON-NLS-1$
        public static final String COLUMN_NAME_ORGANIZATION_ID = "organizationID"; //$NON-NLS-1$
        public static final String COLUMN_NAME_ORGANIZATION_LOGO_PATH = "organizationLogoPath"; //$NON-NLS-1$
        public static final String COLUMN_NAME_ORGANIZATION_LOGO_URL = "organizationLogoUrl"; //$NON-NLS-1$
        public static final String COLUMN_NAME_ORGANIZATION_MAIN_COLOR = "organizationMainColor"; //$NON-NLS-1$
        public static final String COLUMN_NAME_ORGANIZATION_SECOND_COLOR = "organizationSecondColor"; //$NON-NLS-1$
        public static final String COLUMN_NAME_ORGANIZATION_NAME = "organizationName"; //$NON-NLS-1$
        public static final String COLUMN_NAME_ORGANIZATION_LAST_UPDATED = "lastUpdated"; //$NON-NLS-1$
        public static final String COLUMN_NAME_ORGANIZATION_LAST_FETCHED = "lastFetched"; //$NON-NLS-1$
        public static final String COLUMN_NAME_ORGANIZATION_INVITATION_ACCE = "lastFetched"; //$NON-NLS-1$
        public static final String COLUMN_NAME_ORGANIZATION_INVITATION_ACCEPTED_VIA_EMAIL = "invitation_accepted_via_email"; //$NON-NLS-1$

        /**
         * Name and both colors are NOT NULL, so every insert must carry them. The invitation
         * column defaults to 0, and the other columns may be null.
         */
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_NAME_ORGANIZATION_ID + " integer primary key autoincrement, " + COLUMN_NAME_ORGANIZATION_NAME + " text not null, " + COLUMN_NAME_ORGANIZATION_MAIN_COLOR + " text not null, " + COLUMN_NAME_ORGANIZATION_SECOND_COLOR + " text not null, " + COLUMN_NAME_ORGANIZATION_LAST_FETCHED + " integer, " + COLUMN_NAME_ORGANIZATION_INVITATION_ACCEPTED_VIA_EMAIL + " integer default 0, " + COLUMN_NAME_ORGANIZATION_LOGO_URL + " text, " + COLUMN_NAME_ORGANIZATION_LAST_UPDATED + " text, " + COLUMN_NAME_ORGANIZATION_LOGO_PATH + " text )"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$

        /**
         * "if exists" lets this run even when the table was never created.
         */
        public static final String TABLE_DELETE = "drop table if exists " + TABLE_NAME; //$NON-NLS-1$
        
        /**
         * Adds the invitation column with default 0 to a table created without it, so existing
         * rows read as not accepted.
         */
        public static final String ADD_COLUMN_INVITATION_ACCEPTED_VIA_EMAIL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + OrganizationEntry.COLUMN_NAME_ORGANIZATION_INVITATION_ACCEPTED_VIA_EMAIL + " INTEGER DEFAULT 0"; //$NON-NLS-1$
    }
}
