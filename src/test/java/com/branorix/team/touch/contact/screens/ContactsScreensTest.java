/*
 * Exercises the contacts list, the contact detail and the sliding team menu against TestServer,
 * with team data set up through TeamSession and local state read back through ContactDao,
 * OrganizationDao and Preferences. Screens started with start are tracked by the Screens field and
 * finished after each test; the rotation and welcome tests build their own controllers and destroy
 * them themselves. The grid is read from the ContactItemView cells, whose tag holds the shown
 * Contact, so names, order and enlargement are checked as displayed. Requests and refreshes finish
 * asynchronously, so results are awaited with RestFragmentTest.awaitRequestsDone, Ui.settle or
 * TestServer.await before asserting.
 */
package com.branorix.team.touch.contact.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.AppTest;
import com.branorix.team.touch.PhoneBook;
import com.branorix.team.touch.Screens;
import com.branorix.team.touch.TeamSession;
import com.branorix.team.touch.TestServer;
import com.branorix.team.touch.Ui;
import com.branorix.team.touch.actions.CallAction;
import com.branorix.team.touch.actions.OpenContactAction;
import com.branorix.team.touch.actions.SendEmailAction;
import com.branorix.team.touch.actions.SendSmsAction;
import com.branorix.team.touch.application.AuthenticationController;
import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.background.tasks.RestFragmentTest;
import com.branorix.team.touch.contact.screens.contact.detail.ContactDetailActivity;
import com.branorix.team.touch.contact.screens.contacts.list.ContactItemView;
import com.branorix.team.touch.contact.screens.contacts.list.ContactsListActivity;
import com.branorix.team.touch.contact.screens.contacts.list.NoOrganizationSelectedFragment;
import com.branorix.team.touch.info.screens.about.AboutActivity;
import com.branorix.team.touch.intelligentprgressbar.ProgressbarAction;
import com.branorix.team.touch.organization.screens.add.NewTeamActivity;
import com.branorix.team.touch.organization.screens.edit.AddContactActivity;
import com.branorix.team.touch.organization.screens.edit.ChangeColorsActivity;
import com.branorix.team.touch.organization.screens.edit.ChangeNameActivity;
import com.branorix.team.touch.organization.screens.edit.EditLogoActivity;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.server.communication.RequestConfirmInvitation;
import com.branorix.team.touch.server.communication.RequestGetToken;
import com.branorix.team.touch.server.communication.contact.RequestAddContact;
import com.branorix.team.touch.server.communication.contact.RequestAddContactImage;
import com.branorix.team.touch.server.communication.contact.RequestDeleteContact;
import com.branorix.team.touch.server.communication.contact.RequestEditContact;
import com.branorix.team.touch.server.communication.contact.RequestGravatar;
import com.branorix.team.touch.server.communication.contact.RequestInviteContact;
import com.branorix.team.touch.server.communication.model.AuthenticationData;
import com.branorix.team.touch.server.communication.model.ConfirmData;
import com.branorix.team.touch.server.communication.RequestGetImage;
import com.branorix.team.touch.server.communication.organization.RequestDeleteOrganization;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactsScreensTest extends AppTest {

    /**
     * Remembers every activity started through start, so finishActivities can close all of them
     * after the test.
     */
    private final Screens screens = new Screens();

    @After
    public void finishActivities() {
        screens.finish();
    }

    private <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return screens.start(activityClass, intent);
    }

    private ContactsListActivity contacts() {
        return start(ContactsListActivity.class, null);
    }

    /**
     * The contacts that the grid shows, in its order.
     */
    private static List<Contact> grid(Activity activity) {
        // Settles first so that fetched contacts are laid out before the cells are read.
        Ui.settle(activity);
        List<Contact> contacts = new ArrayList<Contact>();
        for (ContactItemView view : Ui.shownViews(activity.getWindow().getDecorView(), ContactItemView.class)) {
            // Cells whose tag is not a Contact are skipped.
            if (view.getTag() instanceof Contact) {
                contacts.add((Contact) view.getTag());
            }
        }
        return contacts;
    }

    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<String>();
        for (Contact contact : grid(activity)) {
            // Names are trimmed, so a contact with no name shows as the empty string that leads
            // the expected lists.
            names.add(contact.getFullName().trim());
        }
        return names;
    }

    private static ContactItemView cell(Activity activity, String fullName) {
        for (ContactItemView view : Ui.shownViews(activity.getWindow().getDecorView(), ContactItemView.class)) {
            // Matches the untrimmed full name exactly, unlike names.
            if (view.getTag() instanceof Contact && ((Contact) view.getTag()).getFullName().equals(fullName)) {
                return view;
            }
        }
        // Fails with the missing name instead of returning null.
        throw new AssertionError(fullName + " is not in the grid");
    }

    private static Intent next(Activity activity) {
        // Removes the intent it returns and gives null once no started screen is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Contact stored(String email) {
        // Reads the local database by e-mail; null when the contact is not stored there.
        return new ContactDao(TeamTouchApplication.getContext()).getByEmail(email);
    }

    private static Bitmap image(int color) {
        // A 20 by 20 bitmap filled with one colour, enough to be a valid avatar.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void aTeamsContactsShowInOrderWithAvatarsFromTheServerOrGravatar() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        Contact amy = session.addMember("Amy", "Ash", "111");
        // Amy's avatar is uploaded to the server.
        TeamSession.send(new RequestAddContactImage(amy, image(Color.GREEN), new ProgressbarAction(true),
                new ProgressbarAction(true)), RequestAddContactImage.parser);
        Contact ben = session.addMember("Ben", "Birch", "222");
        // Ben's avatar is placed in the Gravatar folder under the md5 name that RequestGravatar
        // computes from his e-mail, so the app's own lookup finds it.
        try (FileOutputStream out = new FileOutputStream(new File(TestServer.gravatarFolder,
                new RequestGravatar(ben, RequestGetImage.ImageType.IMAGE_SMALL).md5(ben.getEmail()) + ".png"))) {
            image(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // These four have no avatar anywhere, so their Gravatar lookup fails and records when it
        // failed.
        for (String name : new String[] { "Cal", "Dee", "Eve", "Fay" }) {
            session.addMember(name, "Doe", "333");
        }

        ContactsListActivity activity = contacts();

        // Contacts are listed alphabetically after the nameless entry.
        assertEquals("[, Amy Ash, Ben Birch, Cal Doe, Dee Doe, Eve Doe, Fay Doe]", names(activity).toString());
        assertNotNull(stored("amy@example.com").getImageSmallPath());
        assertNotNull(stored("ben@example.com").getImageSmallPath());
        assertTrue(stored("cal@example.com").getFailedFetchFromGravatarAt() > 0);

        // Eve is used often: on the next visit she is enlarged, in her alphabetical place
        Contact eve = stored("eve@example.com");
        // Ten usage points make Eve enlarged on the next visit.
        eve.setUsagePoints(10);
        new ContactDao(activity).updatePoints(eve);
        // A fresh screen is started so the changed points are read.
        List<Contact> grid = grid(contacts());
        // Enlargement keeps alphabetical order: index 0 is the nameless entry, 1 to 4 are Amy,
        // Ben, Cal and Dee, so Eve stays at 5.
        assertEquals("Eve Doe", grid.get(5).getFullName());
        assertTrue(grid.get(5).isEnlarged());
        assertFalse(grid.get(4).isEnlarged());
    }

    @Test
    public void pullingToRefreshBringsNewChangedAndDeletedContacts() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        Contact amy = session.addMember("Amy", "Ash", "111");
        Contact ben = session.addMember("Ben", "Birch", "222");
        ContactsListActivity activity = contacts();
        assertEquals("[, Amy Ash, Ben Birch]", names(activity).toString());

        // Amy is edited, Ben deleted and Cy added on the server only after the screen has shown
        // the list.
        amy.setSurname("Oak");
        TeamSession.send(new RequestEditContact(amy), RequestEditContact.parser);
        TeamSession.send(new RequestDeleteContact(ben.getId()), RequestDeleteContact.parser);
        session.addMember("Cy", "Cole", "333");
        Ui.pullDown(activity, Ui.shown(activity, R.id.contactsList));
        RestFragmentTest.awaitRequestsDone();

        // The refresh updates the grid and the database asynchronously, so both are polled.
        TestServer.await(() -> names(activity).toString().equals("[, Amy Oak, Cy Cole]"));
        TestServer.await(() -> stored("ben@example.com") == null && stored("cy@example.com") != null);
        assertEquals("Oak", stored("amy@example.com").getSurname());
    }

    @Test
    public void aDeviceOwnerWhoseCardATeammateDeletesLeavesTheTeam() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        ContactsListActivity activity = contacts();
        // The id of the signed-in user's own card, which the teammate will delete.
        long ownCard = stored(session.email).getId();
        AuthenticationController authentication = AuthenticationController.getInstance();
        // The owner's credentials are saved so this device can act as the teammate for a moment
        // and then switch back.
        String clientId = authentication.getClientId();
        String clientSecret = authentication.getClientSecret();
        // a teammate, on a device of their own, takes the owner's card off the team
        TeamSession.send(new RequestInviteContact(TeamSession.member(session.team, "mate@example.com"), session.team, false),
                RequestInviteContact.parser);
        // The teammate confirms the invitation and fetches a token with the credentials it
        // received.
        ConfirmData mate = (ConfirmData) TeamSession.send(new RequestConfirmInvitation(
                Uri.parse(TestServer.lastLink("mate@example.com")).getQueryParameter("token")), RequestConfirmInvitation.parser);
        authentication.setClientId(mate.getClientId());
        authentication.setClientSecret(mate.getClientSecret());
        authentication.update((AuthenticationData) TeamSession.send(new RequestGetToken(), RequestGetToken.parser));
        TeamSession.send(new RequestDeleteContact(ownCard), RequestDeleteContact.parser);
        authentication.setClientId(clientId);
        authentication.setClientSecret(clientSecret);
        // Back to the owner's credentials without a token, so the refresh first fetches a token
        // for the owner.
        authentication.setNotAuthenticated();

        Ui.pullDown(activity, Ui.shown(activity, R.id.contactsList));
        RestFragmentTest.awaitRequestsDone();
        Ui.settle(activity);

        // Losing the own card removes the team locally, clears the selection to -1 and shows the
        // deleted-team dialog.
        assertNull(new OrganizationDao(activity).getById(session.team.getId()));
        assertEquals(-1, Preferences.getLastOrganizationId());
        assertNotNull(Ui.dialog(activity, "organization_deleted_dialog_tag"));
    }

    @Test
    public void afterARotationTheScreenKeepsItsContactsList() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        session.addMember("Amy", "Ash", "111");
        // Built directly rather than through Screens, so the test can recreate it and must destroy
        // it itself.
        ActivityController<ContactsListActivity> controller = Robolectric.buildActivity(ContactsListActivity.class).setup();
        RestFragmentTest.awaitRequestsDone();

        // Recreating stands for a rotation; afterwards the fragment found by tag must be the same
        // one in the container, not a second copy.
        controller.recreate();
        ContactsListActivity activity = controller.get();

        assertEquals("[, Amy Ash]", names(activity).toString());
        assertSame(activity.getSupportFragmentManager().findFragmentByTag("contacts_list_fragment_tag"),
                activity.getSupportFragmentManager().findFragmentById(R.id.contacts_list_fragment_container));
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingANewTeamBeforeItsWelcomeShowsKeepsTheWelcomeForTheNextVisit() throws Exception {
        TeamSession.signIn("Crew");
        // team_first_launch asks for the welcome; the screen is destroyed at once, before the
        // welcome can show.
        ActivityController<ContactsListActivity> controller = Robolectric.buildActivity(ContactsListActivity.class,
                new Intent().putExtra("team_first_launch", true)).setup();

        controller.pause().stop().destroy();
        Ui.settle();

        // The welcome is not marked as shown, so the next visit still offers it.
        assertFalse(Preferences.wasTeamCreatedDialogAlreadyShown());
    }

    @Test
    public void contactsAreFetchedAgainOnceTheLastFetchIsOld() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        // The first visit fetches the team; the member added afterwards is missing on the second
        // visit, which does not fetch again.
        contacts();
        session.addMember("Amy", "Ash", "111");
        assertEquals("[]", names(contacts()).toString());

        OrganizationDao dao = new OrganizationDao(TeamTouchApplication.getContext());
        Organization team = dao.getById(session.team.getId());
        // A last-fetched time of 0 makes the fetch old, so the next visit fetches and shows the
        // member.
        team.setLastFetched(0);
        dao.update(team);

        assertEquals("[, Amy Ash]", names(contacts()).toString());
    }

    private static Contact member(Organization team, String name) throws Exception {
        // The e-mail is the lowercased name at the test domain; the id comes from the server's
        // reply to the add.
        Contact contact = TeamSession.member(team, name.toLowerCase() + "@example.com");
        contact.setName(name);
        contact.setSurname("Doe");
        contact.setId((Long) TeamSession.send(new RequestAddContact(contact), RequestAddContact.parser));
        return contact;
    }

    private static boolean menuShowing(ContactsListActivity activity) {
        return activity.getSlidingMenu().isMenuShowing();
    }

    /**
     * The teams that the menu's list holds.
     */
    private static List<String> teamsListed(ContactsListActivity activity) {
        // The refreshable list wraps a ListView, whose adapter is read item by item; items that
        // are not teams are skipped.
        ListView list = ((PullToRefreshListView) Ui.shown(activity, R.id.organization_list)).getRefreshableView();
        List<String> teams = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Organization) {
                teams.add(((Organization) list.getAdapter().getItem(i)).getName());
            }
        }
        return teams;
    }

    private static void refreshTeams(ContactsListActivity activity) {
        // Pulls the team list down, then waits for the refresh and its display.
        Ui.pullDown(activity, Ui.shown(activity, R.id.organization_list));
        RestFragmentTest.awaitRequestsDone();
        Ui.settle(activity);
    }

    @Test
    public void teamsAreSwitchedInTheMenuAndTeamsGoneFromTheServerLeaveIt() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        session.addMember("Amy", "Ash", "111");
        Organization band = TeamSession.createTeam("Band");
        member(band, "Zed");
        ContactsListActivity activity = contacts();
        assertEquals("[, Amy Ash]", names(activity).toString());

        shadowOf(activity).clickMenuItem(R.id.list_of_teams);
        Ui.settle(activity);
        assertTrue(menuShowing(activity));
        // Picking a team closes the menu, stores it as the last team and loads its contacts.
        Ui.clickRow(activity, "Band");
        RestFragmentTest.awaitRequestsDone();
        assertFalse(menuShowing(activity));
        assertEquals(band.getId(), Preferences.getLastOrganizationId());
        assertEquals("[, Zed Doe]", names(activity).toString());

        // Crew is deleted on the server while Band is selected; the menu is opened without
        // animation so its list can be pulled.
        TeamSession.send(new RequestDeleteOrganization(session.team), RequestDeleteOrganization.parser);
        activity.getSlidingMenu().showMenu(false);
        refreshTeams(activity);
        assertNull(new OrganizationDao(activity).getById(session.team.getId()));
        assertEquals("[Band]", teamsListed(activity).toString());

        // Deleting the selected team clears the selection to -1, shows the empty-state fragment
        // and the deleted-team dialog.
        TeamSession.send(new RequestDeleteOrganization(band), RequestDeleteOrganization.parser);
        refreshTeams(activity);
        assertEquals(-1, Preferences.getLastOrganizationId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contacts_list_fragment_container)
                instanceof NoOrganizationSelectedFragment);
        assertNotNull(Ui.dialog(activity, "organization_deleted_dialog_tag"));
    }

    @Test
    public void withNoTeamSelectedTheEmptyStateOpensTheMenu() throws Exception {
        TeamSession.signIn("Crew");
        // -1 means no team is selected, which opens the menu on start; showContent closes it so
        // the button's effect can be seen.
        Preferences.setLastOrganizationId(-1);
        ContactsListActivity activity = contacts();
        assertTrue(menuShowing(activity));
        activity.getSlidingMenu().showContent(false);

        Ui.click(activity, R.id.button_list_of_teams);

        assertTrue(menuShowing(activity));
    }

    @Test
    public void theTeamMenuOpensEachTeamScreen() throws Exception {
        TeamSession.signIn("Crew");
        ContactsListActivity activity = contacts();
        // The two arrays run in parallel: each menu item at an index opens the screen at the same
        // index.
        int[] items = { R.id.new_member, R.id.change_logo, R.id.change_colors, R.id.change_name };
        Class<?>[] screens = { AddContactActivity.class, EditLogoActivity.class, ChangeColorsActivity.class, ChangeNameActivity.class };
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), next(activity).getComponent().getClassName());
        }
        // Adding a team and the about page are reached from the sliding menu, so it is opened
        // first.
        activity.getSlidingMenu().showMenu(false);
        Ui.click(activity, R.id.add_organization);
        assertEquals(NewTeamActivity.class.getName(), next(activity).getComponent().getClassName());
        Ui.click(activity, R.id.info_about);
        assertEquals(AboutActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    private ContactDetailActivity openDetail(ContactsListActivity activity, String fullName) {
        // Clicking a cell only records the intent for the detail; the detail is then started from
        // that intent.
        cell(activity, fullName).performClick();
        Intent intent = next(activity);
        assertEquals(ContactDetailActivity.class.getName(), intent.getComponent().getClassName());
        return start(ContactDetailActivity.class, intent);
    }

    @Test
    public void aContactIsCalledTextedAndEmailedFromItsDetailEachAddingUsagePoints() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        session.addMember("Amy", "Ash", "+420111222333");
        // Ben has an empty phone number, for the no-phone case below.
        session.addMember("Ben", "Birch", "");
        ContactsListActivity list = contacts();
        ContactDetailActivity detail = openDetail(list, "Amy Ash");
        assertTrue(Ui.texts(detail.getWindow().getDecorView()).contains("amy@example.com"));

        Ui.click(detail, R.id.contact_detail_phone_call_button);
        Intent call = next(detail);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+420111222333", call.getDataString());
        Ui.click(detail, R.id.contact_detail_send_sms_button);
        assertEquals("sms", next(detail).getData().getScheme());
        Ui.click(detail, R.id.contact_detail_send_email_button);
        Intent email = next(detail);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("amy@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Each action adds its own points, so after opening, calling, texting and e-mailing, Amy's
        // total is the sum of the four; the updates land asynchronously and are polled.
        int points = new OpenContactAction().getPoints() + new CallAction().getPoints() + new SendSmsAction().getPoints()
                + new SendEmailAction().getPoints();
        TestServer.await(() -> stored("amy@example.com").getUsagePoints() == points);

        ContactDetailActivity noPhone = openDetail(list, "Ben Birch");
        Ui.click(noPhone, R.id.contact_detail_phone_call_button);
        // Without a number the call button shows a toast and starts nothing.
        assertEquals(noPhone.getString(R.string.phonenumber_missing), ShadowToast.getTextOfLatestToast());
        assertNull(next(noPhone));
    }

    @Test
    public void aLongPressInTheGridAsksBeforeCalling() throws Exception {
        TeamSession session = TeamSession.signIn("Crew");
        session.addMember("Amy", "Ash", "+420111222333");
        ContactsListActivity activity = contacts();

        cell(activity, "Amy Ash").performLongClick();
        // A long press only asks; nothing is started until the positive button is pressed.
        AlertDialog dialog = Ui.dialog(activity, "confirm_call_dialog_tag");
        assertEquals("Call Amy Ash?", shadowOf(dialog).getMessage().toString());
        assertNull(next(activity));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("tel:+420111222333", next(activity).getDataString());
    }

    @Test
    public void aContactIsSavedToThePhoneBookAfterAskingAboutNamesakes() throws Exception {
        // The installed phone book keeps each written row in its data list, which is read back
        // below.
        PhoneBook phoneBook = PhoneBook.install();
        TeamSession session = TeamSession.signIn("Crew");
        session.addMember("Amy", "Ash", "+420111222333");
        ContactDetailActivity detail = openDetail(contacts(), "Amy Ash");

        Ui.click(detail, R.id.actionbar_sync_contact);
        // The first save is confirmed, then the success toast is awaited.
        confirm(detail);
        assertEquals(detail.getString(R.string.contact_successfuly_synced), ShadowToast.getTextOfLatestToast());
        assertEquals("Amy Ash", phoneBook.data.get(0).getAsString(StructuredName.DISPLAY_NAME));

        Ui.click(detail, R.id.actionbar_sync_contact);
        // The second save of the same name asks about the namesake already in the phone book.
        AlertDialog again = shownDialog(detail);
        assertEquals("Your phone book already has a contact named Amy Ash. Save this one too?",
                shadowOf(again).getMessage().toString());
    }

    private static AlertDialog shownDialog(FragmentActivity activity) {
        Ui.settle(activity);
        // The latest dialog shown, cast to AlertDialog, after settling so a dialog posted by the
        // click is included.
        return (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    private static void confirm(FragmentActivity activity) {
        shownDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RestFragmentTest.awaitRequestsDone();
        // The save ends with a toast, which is awaited after the requests finish.
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void theServersSystemMessageShowsOnTheContactsScreenWithItsLink() throws Exception {
        TeamSession.signIn("Crew");
        contacts();
        // The dialog is looked up on the second start, after the first one has fetched from the
        // server.
        ContactsListActivity activity = contacts();

        AlertDialog dialog = Ui.dialog(activity, "authorization_dialog_tag");
        assertEquals("Version 2 is out", shadowOf(dialog).getMessage().toString());
        // The positive button opens the message's link with a VIEW intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent go = next(activity);
        assertEquals(Intent.ACTION_VIEW, go.getAction());
        assertEquals("https://example.com/release-notes", go.getDataString());
    }
}
