/*
 * Runs the new-team wizard end to end in Robolectric against the test server. fillWizard walks
 * every page: the name, a gallery logo, two colours picked on the dialog's sliders, and the
 * owner's card with a camera or Gravatar picture. It leaves the activity on its last page. Each
 * test then presses next to start creation and waits for the background requests. It then checks
 * the stored team, the server's copy of it and the owner's card, or the retry dialogs shown when
 * the server refuses the token. A fake camera is installed for each test instance, and Screens
 * finishes every started activity afterwards.
 */
package com.branorix.team.touch.organization.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.AppTest;
import com.branorix.team.touch.Camera;
import com.branorix.team.touch.Screens;
import com.branorix.team.touch.TeamSession;
import com.branorix.team.touch.TestServer;
import com.branorix.team.touch.Ui;
import com.branorix.team.touch.application.AuthenticationController;
import com.branorix.team.touch.background.tasks.RestFragment;
import com.branorix.team.touch.background.tasks.RestFragmentTest;
import com.branorix.team.touch.contact.screens.contacts.list.ContactsListActivity;
import com.branorix.team.touch.organization.screens.add.NewTeamActivity;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.server.communication.RequestGetImage;
import com.branorix.team.touch.server.communication.contact.RequestGravatar;
import com.branorix.team.touch.server.communication.contact.RequestGetContacts;
import com.branorix.team.touch.server.communication.model.GetContactsResponseWrapper;
import com.branorix.team.touch.server.communication.organization.RequestGetOrganizations;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class NewTeamActivityTest extends AppTest {

    private final Screens screens = new Screens();

    /**
     * Writes a given image file to whatever URI the camera intent asks for, so the camera branch
     * of the wizard gets a real picture.
     */
    private final Camera camera = Camera.install();

    @After
    public void finishActivities() {
        screens.finish();
    }

    /**
     * Picks the colour in the colour dialog that is showing, as a person moves its sliders.
     */
    static void pickColor(int color) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first three shown sliders are taken as red, green and blue, in that order.
        List<SeekBar> sliders = Ui.shownViews(dialog.getWindow().getDecorView(), SeekBar.class);
        // For 0xFF102030 the sliders get 16, 32 and 48. The alpha byte is never set here, so the
        // dialog must supply it.
        sliders.get(0).setProgress(Color.red(color));
        sliders.get(1).setProgress(Color.green(color));
        sliders.get(2).setProgress(Color.blue(color));
        // The positive button confirms the colour and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Goes through the wizard up to its last page; the owner's picture comes from the camera, or
     * from Gravatar.
     */
    private NewTeamActivity fillWizard(boolean fromGravatar) throws Exception {
        NewTeamActivity activity = screens.start(NewTeamActivity.class, null);
        Ui.click(activity, R.id.start_creating_team);

        // Pressing next with no name entered must be refused with a dialog, which has to be
        // dismissed before typing.
        Ui.click(activity, R.id.next);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.invalid_organization_name), shadowOf(refusal).getMessage().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.type(activity, R.id.team_name, "Kitchen");
        Ui.click(activity, R.id.next);

        Ui.click(activity, R.id.get_logo_from_gallery);
        Ui.pickImage(activity, Ui.imageFile(Color.MAGENTA));
        // The logo loads in the background, so next is pressed only once the image view has a
        // drawable.
        TestServer.await(() -> ((ImageView) Ui.shown(activity, R.id.team_logo)).getDrawable() != null);
        Ui.click(activity, R.id.next);

        Ui.click(activity, R.id.pick_first_color);
        pickColor(0xFF102030);
        Ui.click(activity, R.id.pick_second_color);
        pickColor(0xFFF0E0D0);
        Ui.click(activity, R.id.next);

        Ui.type(activity, R.id.edit_first_name, "Olga");
        Ui.type(activity, R.id.edit_last_name, "Owner");
        Ui.type(activity, R.id.edit_position, "Chef");
        Ui.type(activity, R.id.edit_phone_number, "+420777888999");
        Ui.click(activity, R.id.edit_contact_load_image);
        if (fromGravatar) {
            Ui.click(activity, R.id.edit_contact_get_from_gravatar);
            // The Gravatar lookup is a background request; settle then lets its result reach the
            // screen.
            RestFragmentTest.awaitRequestsDone();
            Ui.settle(activity);
        } else {
            Ui.click(activity, R.id.edit_contact_get_from_camera);
            // The camera was started for a result. Its EXTRA_OUTPUT URI is where the picture must
            // be written before the result is delivered.
            Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
            Uri picture = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            this.camera.takePicture(picture, Ui.imageFile(Color.CYAN));
            shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
            // The picture is processed behind a progress indicator; next is pressed only after it
            // disappears.
            Ui.awaitNoProgress(activity);
        }
        // After this press the wizard is on its last page, where the next press starts creation.
        Ui.click(activity, R.id.next);
        return activity;
    }

    @Test
    public void theWizardCreatesTheTeamWithItsLogoColoursAndTheOwnersCard() throws Exception {
        // Creation runs as a user who is already signed in to another team.
        TeamSession.signIn("Old team");
        NewTeamActivity activity = fillWizard(false);

        Ui.click(activity, R.id.next);
        RestFragmentTest.awaitRequestsDone();

        // Creation ends by opening the contacts list.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsListActivity.class.getName(), opened.getComponent().getClassName());
        Organization stored = new OrganizationDao(activity).getById(Preferences.getLastOrganizationId());
        assertEquals("Kitchen", stored.getName());
        // The local copy keeps the full ARGB value, while the server holds the second colour as
        // the hex text F0E0D0 with no alpha byte.
        assertEquals(0xFF102030, stored.getColorOne());
        assertNotNull(stored.getLogoPath());
        Organization onServer = onServer(stored.getId());
        assertEquals("F0E0D0", onServer.getSecondColor());
        assertTrue(onServer.isLogoUrlValid());
        // The new team's first contact is taken as the owner's card.
        Contact owner = ((GetContactsResponseWrapper) TeamSession.send(new RequestGetContacts(stored), RequestGetContacts.parser))
                .getContacts().get(0);
        assertEquals("Olga Owner", owner.getFullName());
        assertEquals("+420777888999", owner.getPhoneNumber());
        assertTrue(owner.isBigUrlValid());
        assertEquals("Chef", new ContactDao(activity).getById(owner.getId()).getPosition());

        // Started with the same intent, the contacts list shows the team-created dialog, so the
        // intent carries what it needs for that.
        ContactsListActivity contacts = screens.start(ContactsListActivity.class, opened);
        assertNotNull(Ui.dialog(contacts, "TeamCreatedDialogTag"));
    }

    @SuppressWarnings("unchecked")
    private static Organization onServer(long id) throws Exception {
        for (Organization team : (List<Organization>) TeamSession.send(new RequestGetOrganizations(), RequestGetOrganizations.parser)) {
            if (team.getId() == id) {
                return team;
            }
        }
        return null;
    }

    @Test
    public void anOwnersGravatarIsStoredWithTheirCardBesideTheTeamsLogo() throws Exception {
        TeamSession session = TeamSession.signIn("Old team");
        Contact owner = TeamSession.member(session.team, session.email);
        // The image is placed in the test server's Gravatar folder under the MD5 of the session
        // email plus .png, so the owner lookup in the wizard finds it. The old team's member only
        // serves to build the request that computes the hash.
        Files.copy(Ui.imageFile(Color.YELLOW).toPath(), new File(TestServer.gravatarFolder,
                new RequestGravatar(owner, RequestGetImage.ImageType.IMAGE_BIG).md5(session.email) + ".png").toPath());
        NewTeamActivity activity = fillWizard(true);

        Ui.click(activity, R.id.next);
        RestFragmentTest.awaitRequestsDone();

        Organization stored = new OrganizationDao(activity).getById(Preferences.getLastOrganizationId());
        assertTrue(onServer(stored.getId()).isLogoUrlValid());
        Contact card = ((GetContactsResponseWrapper) TeamSession.send(new RequestGetContacts(stored), RequestGetContacts.parser))
                .getContacts().get(0);
        // The owner's picture fetched from Gravatar ends up stored locally with the card.
        assertNotNull(new ContactDao(activity).getById(card.getId()).getImageBigPath());
    }

    @Test
    public void skippingAFailedAvatarUploadStillUploadsTheLogo() throws Exception {
        TeamSession.signIn("Old team");
        NewTeamActivity activity = fillWizard(false);
        RestFragment tasks = activity.getTaskFragment();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        // the requests run one after another; once the card is being saved, the server stops
        // taking the token, so the avatar's upload that follows fails
        Ui.shown(activity, R.id.next).performClick();
        // Main-looper tasks are run one at a time so that each request's callback can start the
        // next one. The loop sleeps when the looper is idle and fails if the edit-contact task has
        // not started within 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!tasks.isTaskRunning("com.Branorix.connect.organizationScreens.addOrganization.NewTeamActivity.callback.edit.contact")) {
            assertTrue(System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        // The wait lets the running card request go out with the valid token before it is
        // replaced. That way the card is saved and only the avatar upload is refused.
        Thread.sleep(1000);
        AuthenticationController.getInstance().setToken("expired");
        RestFragmentTest.awaitRequestsDone();
        Ui.settle(activity);
        AlertDialog error = Ui.dialog(activity, "add_avatar_retry_dialog_tag");
        assertEquals("Unauthorized", shadowOf(error).getMessage().toString());

        // The negative button skips the avatar. Creation still goes on to upload the logo and open
        // the contacts list.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        RestFragmentTest.awaitRequestsDone();

        assertEquals(ContactsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new OrganizationDao(activity).getById(Preferences.getLastOrganizationId()).isLogoUrlValid());
    }

    @Test
    public void aServerErrorWhileCreatingShowsItsMessageAndTheRetryWorks() throws Exception {
        TeamSession.signIn("Old team");
        NewTeamActivity activity = fillWizard(false);
        AuthenticationController.getInstance().setToken("expired");
        // The expiry one minute ahead keeps the replaced token counted as current, so the server's
        // refusal is what the create request meets.
        Preferences.setTokenExpirationTimestamp(System.currentTimeMillis() + 60000);

        Ui.click(activity, R.id.next);
        RestFragmentTest.awaitRequestsDone();
        AlertDialog error = Ui.dialog(activity, "add_organization_retry_dialog_tag");
        assertEquals("Unauthorized", shadowOf(error).getMessage().toString());

        // The positive button retries creation, which then finishes by opening the contacts list.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RestFragmentTest.awaitRequestsDone();
        assertEquals(ContactsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
