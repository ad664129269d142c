/*
 * Defines the SQLite schema for the contact table: its column names, the statements that create
 * and drop it, and an index on the organization column. Contact.prepareContentValues writes its
 * fields under these column names, and getPrimaryKeyName returns the _id column.
 */
package com.branorix.team.touch.shared.managers.database.contact;

/**
 * Define entity structure.
 */
public final class ContactContract {

  /**
   * The private constructor means the class is never instantiated; only its nested constants are
   * used.
   */
  private ContactContract() {
  }

  /**
   * Define ContactEntryContract.
   */
  public interface ContactEntry {
    /**
     * Declared below as integer primary key, which makes it SQLite's rowid alias. Contact supplies
     * the value itself.
     */
    String COLUMN_NAME_CONTACT_ID = "_id";

    String COLUMN_NAME_CONTACT_EMAIL = "contactEmail";

    String COLUMN_NAME_CONTACT_IMAGE_SMALL_PATH = "contactImageSmallPath";

    String COLUMN_NAME_CONTACT_IMAGE_MEDIUM_PATH = "contactImageMediumPath";

    String COLUMN_NAME_CONTACT_IMAGE_BIG_PATH = "contactImageBigPath";

    String COLUMN_NAME_CONTACT_IMAGE_SMALL_URL = "contactImageSmallUrl";

    String COLUMN_NAME_CONTACT_IMAGE_MEDIUM_URL = "contactImageMediumUrl";

    String COLUMN_NAME_CONTACT_IMAGE_BIG_URL = "contactImageBigUrl";

    String COLUMN_NAME_CONTACT_NAME = "contactName";

    String COLUMN_NAME_CONTACT_ORGANIZATION_ID = "organizationID";

    String COLUMN_NAME_CONTACT_PHONE_NUMBER = "contactPhoneNumber";

    String COLUMN_NAME_CONTACT_POSITION = "contactPosition";

    String COLUMN_NAME_CONTACT_SURNAME = "contactSurname";

    String COLUMN_NAME_CONTACT_USAGE_POINTS = "contactUsagePoints";

    String COLUMN_NAME_CONTACT_FAILED_FETCH_FROM_GRAVATAR_AT = "fail_fetch_from_gravatar_at";

    String TABLE_NAME = "contact";

    /**
     * Only email, name and surname are not null, and inserting a row that lacks any of them fails.
     * Usage points, the failed-fetch time and all image columns may be null.
     */
    String TABLE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_NAME_CONTACT_ID + " integer primary key, "
        + COLUMN_NAME_CONTACT_ORGANIZATION_ID + " integer, " + COLUMN_NAME_CONTACT_FAILED_FETCH_FROM_GRAVATAR_AT + " integer, "
        + COLUMN_NAME_CONTACT_EMAIL + " text not null, " + COLUMN_NAME_CONTACT_NAME + " text not null, " + COLUMN_NAME_CONTACT_SURNAME
        + " text not null, " + COLUMN_NAME_CONTACT_POSITION + " text, " + COLUMN_NAME_CONTACT_IMAGE_SMALL_PATH + " text, "
        + COLUMN_NAME_CONTACT_IMAGE_MEDIUM_PATH + " text, " + COLUMN_NAME_CONTACT_IMAGE_BIG_PATH + " text, "
        + COLUMN_NAME_CONTACT_IMAGE_SMALL_URL + " text, " + COLUMN_NAME_CONTACT_IMAGE_MEDIUM_URL + " text, "
        + COLUMN_NAME_CONTACT_IMAGE_BIG_URL + " text, " + COLUMN_NAME_CONTACT_PHONE_NUMBER + " text, "
        + COLUMN_NAME_CONTACT_USAGE_POINTS +
        " integer" +
        ")";

    /**
     * The if exists clause means this statement does not fail when the table is absent.
     */
    String TABLE_DELETE = "drop table if exists " + TABLE_NAME;

    /**
     * Must run after TABLE_CREATE, because the index refers to the table. In SQLite, dropping the
     * table also drops this index.
     */
    String CREATE_INDEX_ORGANIZATION_ID = "CREATE INDEX organization_id_idx ON " + TABLE_NAME + "(" + COLUMN_NAME_CONTACT_ORGANIZATION_ID
        + ");";

  }

}
