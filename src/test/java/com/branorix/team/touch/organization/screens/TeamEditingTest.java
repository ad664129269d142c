/*
 * Robolectric tests that drive each team-editing screen the way a user reaches it, then check the
 * result on the server, in the local database and sometimes on screen. fromMenu and editFromDetail
 * start the screen from the contacts list. Each test signs in with TeamSession.signIn, fills in
 * fields through Ui, and calls confirm to press the dialog's positive button and wait for the
 * requests it starts. The onServer overloads then read the team or a member back through
 * TeamSession.send, and stored reads the team's local row. Every screen is started through the
 * shared screens field, which is finished after each test.
 */
package com.branorix.team.touch.organization.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.AppTest;
import com.branorix.team.touch.Screens;
import com.branorix.team.touch.TeamSession;
import com.branorix.team.touch.TestServer;
import com.branorix.team.touch.Ui;
import com.branorix.team.touch.background.tasks.RestFragmentTest;
import com.branorix.team.touch.contact.screens.contact.detail.ContactDetailActivity;
import com.branorix.team.touch.contact.screens.contacts.list.ContactItemView;
import com.branorix.team.touch.contact.screens.contacts.list.ContactsListActivity;
import com.branorix.team.touch.organization.screens.edit.AddContactActivity;
import com.branorix.team.touch.organization.screens.edit.ChangeColorsActivity;
import com.branorix.team.touch.organization.screens.edit.ChangeNameActivity;
import com.branorix.team.touch.organization.screens.edit.EditContactActivity;
import com.branorix.team.touch.organization.screens.edit.EditLogoActivity;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.server.communication.contact.RequestGetContacts;
import com.branorix.team.touch.server.communication.model.GetContactsResponseWrapper;
import com.branorix.team.touch.server.communication.organization.RequestGetOrganizations;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Each editing screen started as the contacts screen (or a contact's detail) starts it.
 */
public class TeamEditingTest extends AppTest {

    private final Screens screens = new Screens();

    @After
    public void finishActivities() {
        screens.finish();
    }

    /**
     * Starts the contacts list with no intent, clicks the given options-menu item and takes the
     * intent that the click started. The assertion stops the test if the item leads to a class
     * other than the expected one. Only then is that same intent used to start the screen, so the
     * screen gets whatever extras the list put into it.
     */
    private <T extends Activity> T fromMenu(TeamSession session, int item, Class<T> screen) {
        ContactsListActivity contacts = screens.start(ContactsListActivity.class, null);
        shadowOf(contacts).clickMenuItem(item);
        Intent intent = shadowOf(contacts).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return screens.start(screen, intent);
    }

    /**
     * Ui.settle runs before the lookup. The cast means a test fails with a ClassCastException if
     * the latest dialog is not an AlertDialog.
     */
    private static AlertDialog latestDialog() {
        Ui.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // The shadow returns a CharSequence. toString lets assertEquals compare it with a String,
        // and some callers also trim it first.
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Confirms the dialog that is showing, then waits for the requests that it starts.
     */
    private static void confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RestFragmentTest.awaitRequestsDone();
    }

    @SuppressWarnings("unchecked")
    private static Organization onServer(Organization team) throws Exception {
        for (Organization organization : (List<Organization>) TeamSession.send(new RequestGetOrganizations(),
                RequestGetOrganizations.parser)) {
            if (organization.getId() == team.getId()) {
                return organization;
            }
        }
        return null;
    }

    private static Contact onServer(Organization team, String email) throws Exception {
        // Clears the last-updated value on the passed team, which is session.team in every call
        // here, before the request is built from it. This way the request never carries a value
        // left over from an earlier fetch.
        team.setLastUpdated(null);
        for (Contact contact : ((GetContactsResponseWrapper) TeamSession.send(new RequestGetContacts(team),
                RequestGetContacts.parser)).getContacts()) {
            // Returns the first contact whose e-mail equals the given one, or null if none does.
            if (contact.getEmail().equals(email)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Reads the team's local row by id; the result is null once the row has been deleted.
     */
    private static Organization stored(Activity activity, Organization team) {
        return new OrganizationDao(activity).getById(team.getId());
    }

    @Test
    public void renamingTheTeamNeedsANameAndReachesServerDatabaseAndContactsScreen() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        ChangeNameActivity activity = fromMenu(session, R.id.change_name, ChangeNameActivity.class);

        // An empty name must stop at the invalid-name dialog before any confirmation is shown.
        Ui.type(activity, R.id.team_name, "");
        Ui.click(activity, R.id.next);
        assertEquals(activity.getString(R.string.invalid_organization_name), message(latestDialog()));
        latestDialog().dismiss();
        Ui.type(activity, R.id.team_name, "Galley");
        Ui.click(activity, R.id.next);
        // The confirmation text includes the new name, so it is compared in full.
        assertEquals("Rename the team to Galley for all its members?", message(latestDialog()));
        confirm();

        // After confirm, the rename is expected in four places: the screen is finishing, the
        // server's team, the local row, and a freshly started contacts list.
        assertTrue(activity.isFinishing());
        assertEquals("Galley", onServer(session.team).getName());
        assertEquals("Galley", stored(activity, session.team).getName());
        ContactsListActivity contacts = screens.start(ContactsListActivity.class, null);
        // The stub SlidingMenu keeps its menu view GONE until showMenu makes it VISIBLE. The test
        // therefore opens it before reading the texts of the window.
        contacts.getSlidingMenu().showMenu(false);
        Ui.settle(contacts);
        assertTrue(Ui.texts(contacts.getWindow().getDecorView()).contains("Galley"));
    }

    @Test
    public void recolouringTheTeamReachesServerAndDatabase() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        ChangeColorsActivity activity = fromMenu(session, R.id.change_colors, ChangeColorsActivity.class);

        Ui.click(activity, R.id.pick_first_color);
        NewTeamActivityTest.pickColor(0xFF336699);
        Ui.click(activity, R.id.next);
        assertEquals(activity.getString(R.string.confirm_change_team_colors_message), message(latestDialog()));
        confirm();

        // The same colour is kept in two forms: the server holds hex RGB without alpha ("336699"),
        // while the local row holds the full ARGB int 0xFF336699.
        assertEquals("336699", onServer(session.team).getMainColor());
        assertEquals(0xFF336699, stored(activity, session.team).getColorOne());
    }

    @Test
    public void aNewLogoIsUploadedOnceOneIsChosen() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        EditLogoActivity activity = fromMenu(session, R.id.change_logo, EditLogoActivity.class);

        // Pressing Next with no logo chosen gives only a toast, not a dialog.
        Ui.click(activity, R.id.next);
        assertEquals(activity.getString(R.string.error_logo_not_set), ShadowToast.getTextOfLatestToast());

        Ui.click(activity, R.id.get_logo_from_gallery);
        Ui.pickImage(activity, Ui.imageFile(Color.YELLOW));
        // Waits until the logo view holds a drawable, and only then presses Next and confirms.
        TestServer.await(() -> ((ImageView) Ui.shown(activity, R.id.team_logo)).getDrawable() != null);
        Ui.click(activity, R.id.next);
        confirm();

        // Both the server's copy and the local row must report a valid logo URL, and the local row
        // must also hold the logo itself.
        assertTrue(onServer(session.team).isLogoUrlValid());
        assertTrue(stored(activity, session.team).isLogoUrlValid());
        assertNotNull(stored(activity, session.team).getLogo());
    }

    /**
     * Picks the member's photo from the gallery through the image-source panel.
     */
    private static void pickAvatar(Activity activity, int color) throws Exception {
        Ui.click(activity, R.id.edit_contact_load_image);
        Ui.click(activity, R.id.edit_contact_get_from_gallery);
        Ui.pickImage(activity, Ui.imageFile(color));
        // The helper returns only after awaitNoProgress does, so callers press the next button
        // only once the picked image has been handled.
        Ui.awaitNoProgress(activity);
    }

    /**
     * Opens the add-member screen from the menu and fills a fixed card (Nora New, Baker,
     * +420123123123). The e-mail is a parameter so that tests can start from an empty, invalid or
     * duplicate address.
     */
    private AddContactActivity fillNewMember(TeamSession session, String email) {
        AddContactActivity activity = fromMenu(session, R.id.new_member, AddContactActivity.class);
        Ui.type(activity, R.id.edit_email, email);
        Ui.type(activity, R.id.edit_first_name, "Nora");
        Ui.type(activity, R.id.edit_last_name, "New");
        Ui.type(activity, R.id.edit_phone_number, "+420123123123");
        Ui.type(activity, R.id.edit_position, "Baker");
        return activity;
    }

    @Test
    public void aNewMemberIsInvitedWithTheirCardAndAvatar() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        // Validation is checked in order: a missing e-mail, then a malformed one ("(at)" instead
        // of "@"). Each gets its own dialog, which is dismissed before retyping.
        AddContactActivity activity = fillNewMember(session, "");
        Ui.click(activity, R.id.add_contact_button);
        assertEquals(activity.getString(R.string.invalid_member_email_missing), message(latestDialog()).trim());
        latestDialog().dismiss();
        Ui.type(activity, R.id.edit_email, "nora(at)example.com");
        Ui.click(activity, R.id.add_contact_button);
        assertEquals(activity.getString(R.string.invalid_email_format), message(latestDialog()).trim());
        latestDialog().dismiss();

        Ui.type(activity, R.id.edit_email, "nora@example.com");
        pickAvatar(activity, Color.RED);
        Ui.click(activity, R.id.add_contact_button);
        AlertDialog invitation = latestDialog();
        // The invitation text is built from the member's full name and the team's name, here "Nora
        // New" and "Crew".
        assertEquals("Nora New will get an e-mail inviting them to Crew.", message(invitation));
        // Ticks the first checkbox in the invitation dialog. The assertion on
        // showConfirmInvitationDialog below shows that this checkbox turns the flag off.
        Ui.shownViews(invitation.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        confirm();

        assertTrue(activity.isFinishing());
        // The server's last link for the new address must be an invitation-confirm link.
        assertTrue(TestServer.lastLink("nora@example.com").contains("/confirm/invitation"));
        Contact nora = onServer(session.team, "nora@example.com");
        assertEquals("Nora New", nora.getFullName());
        assertEquals("Baker", nora.getPosition());
        assertTrue(nora.isBigUrlValid());
        // The phone number is checked in the local database, under the id that the server gave the
        // member.
        assertEquals("+420123123123", new ContactDao(activity).getById(nora.getId()).getPhoneNumber());
        assertFalse(Preferences.showConfirmInvitationDialog());

        // the same e-mail again is caught before the server is asked
        AddContactActivity again = fillNewMember(session, "nora@example.com");
        Ui.click(again, R.id.add_contact_button);
        assertEquals(again.getString(R.string.error_user_already_added), message(latestDialog()));
    }

    @Test
    public void aPictureThatCannotBeReadIsReportedAndItsSpinnerGoes() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        AddContactActivity activity = fillNewMember(session, "nick@example.com");
        // as on a device, data that is no image decodes to nothing
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notAPicture = File.createTempFile("picture", ".png");
        Files.write(notAPicture.toPath(), "not a picture".getBytes());

        Ui.click(activity, R.id.edit_contact_load_image);
        Ui.click(activity, R.id.edit_contact_get_from_gallery);
        Ui.pickImage(activity, notAPicture);
        // Waits for any toast, then checks that it is the gallery-failure message and that the
        // progress indicator goes away.
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.fetch_from_gallery_failure), ShadowToast.getTextOfLatestToast());
        Ui.awaitNoProgress(activity);
    }

    @Test
    public void anEmailTheServerHasAlreadyInvitedIsReported() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        // The member already exists on the server before the screen opens, so only the server can
        // report the duplicate.
        session.addMember("Nora", "New", "1");
        // With the invitation dialog turned off, the click goes straight to the request; the await
        // then lets that request finish.
        Preferences.setShowConfirmInvitationDialog(false);
        AddContactActivity activity = fillNewMember(session, "nora@example.com");

        Ui.click(activity, R.id.add_contact_button);
        RestFragmentTest.awaitRequestsDone();

        // The server-side duplicate is found by its dialog tag, unlike the local check at the end
        // of the invite test, which reads the latest dialog.
        assertEquals(activity.getString(R.string.error_user_already_added),
                message(Ui.dialog(activity, "userAlreadyAddedDialogTag")));
    }

    /**
     * Clicks every list tile whose tag is a Contact with the given full name. Tiles tagged with
     * anything else are skipped by the instanceof check. The deleting test passes "" to reach the
     * card whose full name is empty. The click's intent starts the detail screen, whose edit
     * action must lead to EditContactActivity.
     */
    private EditContactActivity editFromDetail(String fullName) {
        ContactsListActivity contacts = screens.start(ContactsListActivity.class, null);
        for (ContactItemView view : Ui.shownViews(contacts.getWindow().getDecorView(), ContactItemView.class)) {
            if (view.getTag() instanceof Contact && ((Contact) view.getTag()).getFullName().equals(fullName)) {
                view.performClick();
            }
        }
        ContactDetailActivity detail = screens.start(ContactDetailActivity.class, shadowOf(contacts).getNextStartedActivity());
        Ui.click(detail, R.id.actionbar_edit_contact);
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
        return screens.start(EditContactActivity.class, edit);
    }

    @Test
    public void editingAMemberChangesTheirCardAndAvatarOnServerAndDatabase() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        session.addMember("Ed", "Edit", "1");
        EditContactActivity activity = editFromDetail("Ed Edit");

        Ui.type(activity, R.id.edit_phone_number, "+420999000111");
        Ui.type(activity, R.id.edit_position, "Boss");
        pickAvatar(activity, Color.GREEN);
        // Next sends the changed card and avatar, and the test waits for those requests before
        // reading the server.
        Ui.click(activity, R.id.next);
        RestFragmentTest.awaitRequestsDone();

        Contact ed = onServer(session.team, "ed@example.com");
        assertEquals("Boss", ed.getPosition());
        assertTrue(ed.isBigUrlValid());
        assertEquals("+420999000111", new ContactDao(activity).getById(ed.getId()).getPhoneNumber());

        // Gravatar instead of the uploaded avatar drops the server's one
        EditContactActivity again = editFromDetail("Ed Edit");
        Ui.click(again, R.id.edit_contact_load_image);
        Ui.click(again, R.id.edit_contact_get_from_gravatar);
        // Choosing Gravatar starts requests of its own, which finish before Next is pressed.
        RestFragmentTest.awaitRequestsDone();
        Ui.click(again, R.id.next);
        RestFragmentTest.awaitRequestsDone();
        assertFalse(onServer(session.team, "ed@example.com").isBigUrlValid());
    }

    @Test
    public void aMemberIsInvitedAgain() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        session.addMember("Rita", "Re", "1");
        EditContactActivity activity = editFromDetail("Rita Re");

        Ui.click(activity, R.id.resend_invitation);
        RestFragmentTest.awaitRequestsDone();

        // The toast names the member by full name, and the server's last link for the address must
        // be a new invitation.
        assertEquals("The invitation was sent to Rita Re again.", ShadowToast.getTextOfLatestToast());
        assertTrue(TestServer.lastLink("rita@example.com").contains("/confirm/invitation"));
    }

    @Test
    public void deletingAMemberAsksFirstAndDeletingOnesOwnCardLeavesTheTeam() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        session.addMember("Dora", "Del", "1");
        EditContactActivity activity = editFromDetail("Dora Del");
        Ui.click(activity, R.id.delete_contact);
        // Deleting another member asks with the general message, and once confirmed the member is
        // gone from both the server and the local table.
        assertEquals(activity.getString(R.string.confirm_delete_contact_dialog_message), message(latestDialog()));
        confirm();
        assertNull(onServer(session.team, "dora@example.com"));
        assertNull(new ContactDao(activity).getByEmail("dora@example.com"));

        EditContactActivity own = editFromDetail("");
        Ui.click(own, R.id.delete_contact);
        // Deleting one's own card asks with its own message. It then removes the whole team from
        // the server list and the local table, and sets the last team id preference to -1.
        assertEquals(own.getString(R.string.confirm_delete_own_contact_dialog_message), message(latestDialog()));
        confirm();
        assertNull(onServer(session.team));
        assertNull(stored(own, session.team));
        assertEquals(-1, Preferences.getLastOrganizationId());
    }
}
