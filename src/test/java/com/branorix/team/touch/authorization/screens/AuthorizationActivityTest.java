/*
 * Drives AuthorizationActivity under Robolectric through sign-up by e-mail, confirmation and
 * invitation links, install referrers, bad input and server failures, all against the shared
 * TestServer. Each test starts the screen through start, which keeps the ActivityController in a
 * field so that finish can tear it down after waiting for requests. Links come back from
 * TestServer.lastLink and reach the screen either as a cold start (start with view) or as a new
 * intent to the running activity (open). Replies arrive on other threads, so outcomes are polled
 * with TestServer.await rather than asserted at once. Tests that need a team call invite before
 * any sign-in of their own, because invite signs in a different account and then drops
 * authentication.
 */
package com.branorix.team.touch.authorization.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.AppTest;
import com.branorix.team.touch.TeamSession;
import com.branorix.team.touch.TestServer;
import com.branorix.team.touch.Ui;
import com.branorix.team.touch.application.AuthenticationController;
import com.branorix.team.touch.background.tasks.RestFragmentTest;
import com.branorix.team.touch.contact.screens.contacts.list.ContactsListActivity;
import com.branorix.team.touch.info.screens.about.AboutActivity;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.server.communication.contact.RequestInviteContact;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

public class AuthorizationActivityTest extends AppTest {

    /**
     * The controller of the activity started last; it stays null in a test that starts none, which
     * finish checks.
     */
    private ActivityController<AuthorizationActivity> controller;

    private AuthorizationActivity start(Intent intent) {
        controller = Robolectric.buildActivity(AuthorizationActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Ends the activity, once its work is done, as leaving it would: its receivers would otherwise
     * outlive the test.
     */
    @After
    public void finish() {
        // Waits for running requests and pending UI work before teardown, so their replies are
        // handled by a live activity and not by the next test.
        RestFragmentTest.awaitRequestsDone();
        Ui.settle();
        if (controller != null) {
            // Driving the full lifecycle lets the activity unregister its receivers, as the
            // comment above requires.
            controller.pause().stop().destroy();
            Ui.settle();
        }
    }

    private AuthorizationActivity launch() {
        // The same intent that a tap on the app icon sends; the signed-in test relies on the
        // screen forwarding from this entry.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Opens the link as Android does for this singleTask activity: a new intent to the running one.
     */
    private void open(String link) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Used with start for a cold start from a link, unlike open, which reuses the activity already
     * running.
     */
    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the next started
     * screen; the one-slot array lets the lambda hand the found intent back out.
     */
    private static Intent awaitStarted(AuthorizationActivity activity) {
        Intent[] started = new Intent[1];
        TestServer.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Dialogs appear only after an asynchronous reply, so their presence is polled by tag instead
     * of being checked once.
     */
    private static void awaitDialog(AuthorizationActivity activity, String tag) {
        TestServer.await(() -> Ui.dialog(activity, tag) != null);
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Picks the path for users without an invitation and fills both fields but does not submit, so
     * a test can press register with invalid input itself.
     */
    private AuthorizationActivity fillForm(String email) {
        AuthorizationActivity activity = launch();
        Ui.click(activity, R.id.not_invited);
        Ui.click(activity, R.id.continue_button);
        Ui.type(activity, R.id.email, email);
        Ui.type(activity, R.id.device_name, "Work phone");
        return activity;
    }

    private AuthorizationActivity register(String email) {
        AuthorizationActivity activity = fillForm(email);
        Ui.click(activity, R.id.register);
        // The resend button appears only once the server has accepted the registration, so waiting
        // for it waits for the reply.
        TestServer.await(() -> Ui.shown(activity, R.id.resend_email) != null);
        return activity;
    }

    /**
     * A team of another user's that invites the address; the invitation's link.
     */
    private static String invite(String email) throws Exception {
        // The owner's address is the invitee's with an "owner." prefix, which keeps the two
        // accounts apart on the server.
        TeamSession.signInOnServer("owner." + email);
        Organization team = TeamSession.createTeam("Crew");
        TeamSession.send(new RequestInviteContact(TeamSession.member(team, email), team, false),
                RequestInviteContact.parser);
        // Leaves the device unauthenticated, so that a following start or signedIn call acts as
        // the invitee, not as the owner.
        AuthenticationController.getInstance().setNotAuthenticated();
        return TestServer.lastLink(email);
    }

    @Test
    public void registeringWithoutAnInvitationSendsTheLinkAndOffersToResendIt() throws Exception {
        // the address is sent trimmed, so a space typed after it is no fault
        AuthorizationActivity activity = register("nina@example.com ");
        // The link is looked up under the address without the trailing space, so this lookup only
        // succeeds if the screen sent it trimmed.
        String first = TestServer.lastLink("nina@example.com");
        assertTrue(first.contains("/confirm/registration?token="));
        assertEquals("nina@example.com", Preferences.getEmail());

        Ui.click(activity, R.id.resend_email);
        // A resend produces a new link; the wait ends when the latest link differs from the first
        // one.
        TestServer.await(() -> !first.equals(lastLinkOrNull("nina@example.com")));
    }

    private static String lastLinkOrNull(String email) {
        // A lookup that throws reads as null, which does not equal the first link and so ends the
        // wait in the resend test.
        try {
            return TestServer.lastLink(email);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void theConfirmationLinkSignsInAndOpensTheContacts() throws Exception {
        AuthorizationActivity activity = register("otto@example.com");

        // Delivered as a new intent, because the screen that registered is still running, as a
        // singleTask activity is.
        open(TestServer.lastLink("otto@example.com"));

        Intent contacts = awaitStarted(activity);
        assertEquals(ContactsListActivity.class.getName(), contacts.getComponent().getClassName());
        // The contacts screen is started with list_after_launch set to true.
        assertTrue(contacts.getBooleanExtra("list_after_launch", false));
        assertTrue(AuthorizationController.getInstance().isAuthorized());
        assertTrue(AuthenticationController.getInstance().isAuthenticated());
    }

    @Test
    public void anInvitationLinkSignsInANewUserIntoTheInvitedTeam() throws Exception {
        String link = invite("ivy@example.com");

        // A cold start with the invitation link alone: no registration step comes first.
        AuthorizationActivity activity = start(view(link));

        Intent contacts = awaitStarted(activity);
        assertEquals(ContactsListActivity.class.getName(), contacts.getComponent().getClassName());
        Organization team = new OrganizationDao(activity).findAll().get(0);
        assertEquals("Crew", team.getName());
        // The stored team records that its invitation was accepted by e-mail and becomes the last
        // selected team.
        assertTrue(team.isInvitationAcceptedFromEmail());
        assertEquals(team.getId(), Preferences.getLastOrganizationId());
        assertEquals("ivy@example.com", Preferences.getEmail());
    }

    /**
     * What confirming leaves on this device: its credentials, the e-mail and the signed-in flag.
     */
    private static void signedIn(String email) throws Exception {
        // signUp stores the client id and secret; the authorized flag and the e-mail are then set
        // directly, as the screens would leave them.
        RestFragmentTest.signUp(email);
        AuthorizationController.getInstance().setAuthorized(true);
        Preferences.setEmail(email);
    }

    @Test
    public void aSignedInStartFromTheLauncherOpensTheContacts() {
        // Only the authorized flag is set, with no credentials or e-mail, and that alone makes the
        // launcher start forward.
        AuthorizationController.getInstance().setAuthorized(true);

        AuthorizationActivity activity = launch();

        // No wait here: the contacts screen is expected to have been started by the end of setup.
        assertEquals(ContactsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInvitationForTheSignedInEmailAddsTheTeam() throws Exception {
        // invite runs first because it signs in as the owner and then drops authentication;
        // signedIn then makes this device the invitee.
        String link = invite("sam@example.com");
        signedIn("sam@example.com");

        AuthorizationActivity activity = start(view(link));

        assertEquals(ContactsListActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        assertEquals("Crew", new OrganizationDao(activity).findAll().get(0).getName());
    }

    @Test
    public void anInvitationForAnotherEmailKeepsTheSignedInUser() throws Exception {
        String link = invite("lee@example.com");
        // The device is signed in under another address than the one invited, which makes the
        // screen ask instead of switching.
        signedIn("kim@example.com");

        AuthorizationActivity activity = start(view(link));

        awaitDialog(activity, "com.Branorix.connect.authorization.simple.dialog.tag");
        AlertDialog dialog = Ui.dialog(activity, "com.Branorix.connect.authorization.simple.dialog.tag");
        assertTrue(message(dialog).contains("kim@example.com"));
        assertTrue(message(dialog).contains("lee@example.com"));
        // Accepting keeps the current user: the stored e-mail stays the signed-in one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ContactsListActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        assertEquals("kim@example.com", Preferences.getEmail());
    }

    @Test
    public void anInstallReferrerLeadsToTheInvitationAndAWrongOneIsIgnored() throws Exception {
        // The invitation token is taken from the link's token query parameter, as a referrer would
        // carry it.
        String token = Uri.parse(invite("rey@example.com")).getQueryParameter("token");
        AuthorizationActivity activity = launch();
        ReferrerBroadcastReceiver receiver = new ReferrerBroadcastReceiver();

        // A referrer with only two comma-separated parts gets no dialog.
        receiver.onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "only,two"));
        assertNull(Ui.dialog(activity, "referrer_dialog_tag"));

        // Three parts, token, team and inviter, with underscores in place of spaces; the dialog
        // shows them restored, so "Night_Crew" reads "Night Crew".
        receiver.onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer",
                token + ",Night_Crew,Ann_Lee"));
        awaitDialog(activity, "referrer_dialog_tag");
        AlertDialog dialog = Ui.dialog(activity, "referrer_dialog_tag");
        assertEquals("Ann Lee invited you to the team Night Crew.", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(ContactsListActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        // Once the invitation is taken up, the referrer is no longer to be handled.
        assertFalse(Preferences.shouldHandleReferrer());
    }

    @Test
    public void aWrongOrEmptyEmailIsRefused() {
        AuthorizationActivity activity = fillForm("not an e-mail");
        Ui.click(activity, R.id.register);
        // A malformed address is refused with the invalid e-mail toast.
        assertEquals(activity.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());

        // With an empty address nothing is stored and the screen does not move on to the resend
        // step.
        Ui.type(activity, R.id.email, "");
        Ui.click(activity, R.id.register);
        assertNull(Preferences.getEmail());
        assertNull(Ui.shown(activity, R.id.resend_email));
    }

    @Test
    public void aServerErrorShowsItsMessage() {
        AuthorizationActivity activity = register("bad.link@example.com");

        // A token the server does not know; the simple dialog shows the server's own error text.
        open(TestServer.start().getUrl() + "/confirm/registration?token=forged");

        awaitDialog(activity, "com.Branorix.connect.authorization.simple.dialog.tag");
        assertEquals("This confirmation link is not valid",
                message(Ui.dialog(activity, "com.Branorix.connect.authorization.simple.dialog.tag")));
    }

    @Test
    public void aLostConnectionOffersARetryThatWorks() throws Exception {
        AuthorizationActivity activity = register("lost@example.com");
        String link = TestServer.lastLink("lost@example.com");
        // Kept so that the real server address can be put back.
        String serverUrl = System.getProperty("server_url");
        // Binding port 0 takes a free port and closing the socket frees it again, so nothing
        // listens there and the confirmation cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("server_url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            open(link);
            awaitDialog(activity, "com.Branorix.connect.authorization.confirm.retry.dialog.tag");
        } finally {
            // Restored before the retry is pressed, so the retried request reaches the real server
            // and succeeds.
            System.setProperty("server_url", serverUrl);
        }

        Ui.dialog(activity, "com.Branorix.connect.authorization.confirm.retry.dialog.tag")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(ContactsListActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
    }

    @Test
    public void theAboutButtonOpensTheAboutPage() {
        AuthorizationActivity activity = launch();
        Ui.click(activity, R.id.about);
        // The about page is started directly on the click, with no wait.
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
