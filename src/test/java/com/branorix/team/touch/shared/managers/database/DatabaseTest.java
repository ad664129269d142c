/*
 * Tests the DAOs against the app's SQLite database through the application context. They cover
 * basic storage, how actions add usage points, the cap on usage rows, and rollback of a failing
 * batch insert. The contact helper builds fully filled rows, and other tests here and elsewhere
 * can reuse it.
 */
package com.branorix.team.touch.shared.managers.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.branorix.team.touch.AppTest;
import com.branorix.team.touch.TestServer;
import com.branorix.team.touch.actions.CallAction;
import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;
import com.branorix.team.touch.shared.managers.database.organizationusage.OrganizationUsage;
import com.branorix.team.touch.shared.managers.database.organizationusage.OrganizationUsageDao;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

public class DatabaseTest extends AppTest {

    private final Context context = TeamTouchApplication.getContext();

    public static Contact contact(long id, long organizationId, String name) {
        Contact contact = new Contact();
        contact.setId(id);
        contact.setOrganizationId(organizationId);
        contact.setEmail(name + "@example.com");
        contact.setName(name);
        contact.setSurname("Doe");
        contact.setPosition("");
        contact.setPhoneNumber("+420123456789");
        contact.setImageBigUrl("");
        contact.setImageMediumUrl("");
        contact.setImageSmallUrl("");
        return contact;
    }

    @Test
    public void contactsAndOrganizationsAreStoredReadUpdatedAndDeleted() {
        Organization organization = new Organization();
        organization.setId(7);
        organization.setName("Crew");
        organization.setMainColor("FF0000");
        organization.setSecondColor("00FF00");
        OrganizationDao organizationDao = new OrganizationDao(context);
        organizationDao.insert(organization);

        ContactDao contactDao = new ContactDao(context);
        // "cid" belongs to team 8, so findByOrganization for team 7 must return only ann and bob.
        contactDao.insertAllFromServer(Arrays.asList(contact(1, 7, "ann"), contact(2, 7, "bob"), contact(3, 8, "cid")));
        List<Contact> crew = contactDao.findByOrganization(organization);
        assertEquals(2, crew.size());

        Contact bob = contactDao.getById(2);
        bob.setPosition("Captain");
        contactDao.update(bob);
        assertEquals("Captain", contactDao.getByEmailAndOrganization("bob@example.com", organization).getPosition());

        contactDao.delete(bob);
        assertNull(contactDao.getById(2));
        // count covers every team: after bob is deleted, ann (team 7) and cid (team 8) remain,
        // which makes 2.
        assertEquals(2, contactDao.count());

        Organization stored = organizationDao.getById(7);
        assertEquals("Crew", stored.getName());
        // The hex string "FF0000" is read back as an opaque ARGB int, 0xFFFF0000.
        assertEquals(0xFFFF0000, stored.getColorOne());
        organizationDao.delete(stored);
        assertEquals(0, organizationDao.count());
    }

    @Test
    public void anActionAddsUsagePointsToTheContact() {
        ContactDao contactDao = new ContactDao(context);
        contactDao.insertAllFromServer(Arrays.asList(contact(1, 7, "ann")));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        CallAction call = new CallAction();
        call.executeAction(activity, contactDao.getById(1));

        // The points are added off the calling thread, so the test waits until the contact's total
        // equals the action's points. It then checks that one usage row names contact 1.
        TestServer.await(() -> contactDao.getById(1).getUsagePoints() == call.getPoints());
        OrganizationUsage usage = new OrganizationUsageDao(context).findAll().get(0);
        assertEquals(1, usage.getContactId());
    }

    @Test
    public void usageBeyondThirtyRowsIsTakenBackFromTheContactThatHadIt() {
        ContactDao contactDao = new ContactDao(context);
        contactDao.insertAllFromServer(Arrays.asList(contact(1, 7, "ann"), contact(2, 7, "bob")));
        OrganizationUsageDao usageDao = new OrganizationUsageDao(context);
        // Builds exactly 30 usage rows. The earliest (createdAt 0, 1 point) is ann's, and the
        // other 29 are bob's at 5 points each. Ann's total is set to 1 to match.
        for (int i = 0; i < 30; i++) {
            OrganizationUsage usage = new OrganizationUsage();
            usage.setContactId(i == 0 ? 1 : 2);
            usage.setOrganizationId(7);
            usage.setPoints(i == 0 ? 1 : 5);
            usage.setCreatedAt(i);
            usageDao.insert(usage);
        }
        Contact ann = contactDao.getById(1);
        ann.setUsagePoints(1);
        contactDao.updatePoints(ann);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A call on bob adds a 31st row. The test expects the count to stay at 30 and ann to drop
        // from 1 to 0. Her only row, the earliest, is the one that can take that point back.
        new CallAction().executeAction(activity, contactDao.getById(2));

        TestServer.await(() -> contactDao.getById(1).getUsagePoints() == 0);
        assertEquals(30, usageDao.count());
        assertTrue(contactDao.getById(2).getUsagePoints() > 0);
    }

    @Test
    public void aBatchWithARowThatFailsIsRolledBackAndEndsItsTransaction() {
        Organization organization = new Organization();
        organization.setId(7);
        organization.setName("Crew");
        OrganizationDao organizationDao = new OrganizationDao(context);
        try {
            // Both rows carry id 7, so the second must fail. Reaching the next line means no
            // exception was thrown, and the AssertionError is not caught by the catch below.
            organizationDao.insertAll(Arrays.asList(organization, organization));
            throw new AssertionError("The second row has the same key");
        } catch (SQLiteConstraintException expected) {
        }

        SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(context).getDatabase();
        // After the failure, no transaction may be left open, and the first row must be rolled
        // back too, leaving 0 teams.
        assertFalse(database.inTransaction());
        assertEquals(0, organizationDao.count());
    }
}
