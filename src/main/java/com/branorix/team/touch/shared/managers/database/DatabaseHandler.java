/*
 * Defines the local SQLite schema (the contact, organization and OrganizationUsage tables) and
 * migrates older installs to version 55. SQLiteOpenHelper calls onCreate for a new database and
 * onUpgrade when the stored version is lower than DATABASE_VERSION. onCreate already contains
 * every migrated column, so both paths end with the same schema.
 */
package com.branorix.team.touch.shared.managers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branorix.team.touch.utils.Log;

public class DatabaseHandler extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "connectDataBase.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so each increase
     * needs a matching branch there and the new column in onCreate.
     */
    private static final int DATABASE_VERSION = 55;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table contact("
                + "_id integer primary key, "
                + "organizationID integer, "
                + "fail_fetch_from_gravatar_at integer, "
                + "contactEmail text not null, "
                + "contactName text not null, "
                + "contactSurname text not null, "
                + "contactPosition text, "
                + "contactImageSmallPath text, "
                + "contactImageMediumPath text, "
                + "contactImageBigPath text, "
                + "contactImageSmallUrl text, "
                + "contactImageMediumUrl text, "
                + "contactImageBigUrl text, "
                + "contactPhoneNumber text, "
                + "contactUsagePoints integer" + ")");

        // Indexes contacts by organization for lookups filtered on organizationID.
        database.execSQL("CREATE INDEX organization_id_idx ON contact(organizationID);");
        
        database.execSQL("create table organization("
                + "organizationID integer primary key autoincrement, "
                + "organizationName text not null, "
                + "organizationMainColor text not null, "
                + "organizationSecondColor text not null, "
                + "lastFetched integer, "
                + "invitation_accepted_via_email integer default 0, "
                + "organizationLogoUrl text, " //this consist the URL of remote logo
                + "lastUpdated text, "//this consist timestamp
                + "organizationLogoPath text " //this stores locally path for logo
                + ")");
        
        database.execSQL("create table OrganizationUsage" + "("
                + "_id integer primary key autoincrement, "
                + "contactUsagePoints integer not null, "
                + "contactID integer not null, "
                + "organizationID integer not null, "
                + "contactUsageCreatedAt integer not null" + ")"); 
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("Upgrade from version " + oldVersion + " to version " + newVersion);

        // Any version up to 54 gets the column added; a database already at 55 is left untouched.
        if (oldVersion <= 54) {
            onUpgradeVersion55(db);
        }
    }

    private void onUpgradeVersion55(SQLiteDatabase db) {
        db.beginTransaction();
        db.execSQL("ALTER TABLE organization ADD COLUMN invitation_accepted_via_email INTEGER DEFAULT 0");
        // Success is marked before endTransaction, so the ALTER is committed.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * An empty override replaces SQLiteOpenHelper's default, which throws on downgrade, so an
     * older build opens the newer schema as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // we don't support database downgrades
    }

    /**
     * Drops all three tables without recreating them; onCreate must run again before the DAOs can
     * use them.
     */
    public void clearDatabase(SQLiteDatabase database) {
        database.execSQL("drop table if exists contact");
        database.execSQL("drop table if exists organization");
        database.execSQL("drop table if exists OrganizationUsage");
    }
}
