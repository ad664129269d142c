/*
 * Maps organization rows to Organization objects through AbstractDao, and adds a lookup by
 * contact, a partial insert, a partial update and a cascading delete. cursorToEntity reads every
 * column by name. insertWithoutPath and upadteLogoPath pass a list of column names to the base
 * insert and update so that only those columns are written. Deleting an organization first removes
 * its contacts through ContactDao.
 */
package com.branorix.team.touch.shared.managers.database.organization;

import android.content.Context;
import android.database.Cursor;

import com.branorix.team.touch.shared.managers.database.AbstractDao;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationContract.OrganizationEntry;

import java.util.ArrayList;
import java.util.List;

public class OrganizationDao extends AbstractDao<Organization> {

    private static final String TAG = OrganizationDao.class.getName();
    /**
     * Passed to the base class through getContext and used to build the ContactDao in delete.
     */
    private Context mContext = null;

    public OrganizationDao(Context context) {
        super(Organization.class);
        this.mContext = context;
    }

    @Override
    public Organization cursorToEntity(Cursor cursor) {
        // Each column is looked up by name with getColumnIndexOrThrow, so the cursor must include
        // all of them; a missing column throws IllegalArgumentException.
        Organization o = new Organization();
        o.setId(cursor.getLong(cursor.getColumnIndexOrThrow(OrganizationEntry.COLUMN_NAME_ORGANIZATION_ID)));
        o.setLogoPath(cursor.getString(cursor.getColumnIndexOrThrow(OrganizationEntry.COLUMN_NAME_ORGANIZATION_LOGO_PATH)));
        o.setMainColor(cursor.getString(cursor.getColumnIndexOrThrow(OrganizationEntry.COLUMN_NAME_ORGANIZATION_MAIN_COLOR)));

        String organizationName = cursor.getString(cursor.getColumnIndexOrThrow(OrganizationEntry.COLUMN_NAME_ORGANIZATION_NAME));
        o.setName(organizationName);

        o.setLogoUrl(cursor.getString(cursor.getColumnIndexOrThrow(OrganizationEntry.COLUMN_NAME_ORGANIZATION_LOGO_URL)));
        o.setSecondColor(cursor.getString(cursor.getColumnIndexOrThrow(OrganizationEntry.COLUMN_NAME_ORGANIZATION_SECOND_COLOR)));
        o.setLastUpdated(cursor.getString(cursor.getColumnIndexOrThrow(OrganizationEntry.COLUMN_NAME_ORGANIZATION_LAST_UPDATED)));
        o.setLastFetched(cursor.getLong(cursor.getColumnIndexOrThrow(OrganizationEntry.COLUMN_NAME_ORGANIZATION_LAST_FETCHED)));
        o.setInvitationAcceptedFromEmail(cursor.getInt(cursor.getColumnIndexOrThrow(OrganizationEntry.COLUMN_NAME_ORGANIZATION_INVITATION_ACCEPTED_VIA_EMAIL)));
        return o;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public String getTableName() {
        return OrganizationEntry.TABLE_NAME;
    }

    public Organization getByContact(Contact contact) {
        // Resolves the organization from the organization id stored on the contact, through the
        // base getById.
        return getById(contact.getOrganizationId());
    }

    @Override
    public void delete(Organization organization) {
        // Contacts whose organizationID matches are removed before the organization row, so none
        // is left pointing at a deleted id. The selection is built from the numeric id, so no
        // quoting is needed.
        ContactDao contactDao = new ContactDao(mContext);
        contactDao.delete(OrganizationEntry.COLUMN_NAME_ORGANIZATION_ID + " = " + organization.getId());
        super.delete(organization);
    }

    public void upadteLogoPath(Organization organization) {
        // Only the logo path column is named, so the rest of the row is left untouched.
        List<String> selection = new ArrayList<String>();
        selection.add(OrganizationEntry.COLUMN_NAME_ORGANIZATION_LOGO_PATH);
        update(organization, selection);
    }

    public void insertWithoutPath(Organization organization) {
        // Names five columns; the id, logo path, lastFetched and invitation columns are not in the
        // list. Name and both colors must be non-null, because their columns are NOT NULL.
        List<String> selection = new ArrayList<String>();
        selection.add(OrganizationEntry.COLUMN_NAME_ORGANIZATION_LAST_UPDATED);
        selection.add(OrganizationEntry.COLUMN_NAME_ORGANIZATION_LOGO_URL);
        selection.add(OrganizationEntry.COLUMN_NAME_ORGANIZATION_MAIN_COLOR);
        selection.add(OrganizationEntry.COLUMN_NAME_ORGANIZATION_NAME);
        selection.add(OrganizationEntry.COLUMN_NAME_ORGANIZATION_SECOND_COLOR);
        insert(organization, selection);
    }
}
