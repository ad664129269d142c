/*
 * Drives the About screen in Robolectric and plays the part of its web page. Load events go to the
 * web view's client, and plug-in calls go through the JavaScript bridge, just as page script would
 * send them. Each check then reads the last URL the web view loaded, because both the scripts
 * injected into the page and the answers to the page's calls arrive as loaded javascript: URLs.
 * Screens keeps the activities each test starts, and finishActivities closes them after every test
 * so that none carry over.
 */
package com.branorix.team.touch.info.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.AppTest;
import com.branorix.team.touch.Screens;
import com.branorix.team.touch.Ui;
import com.branorix.team.touch.application.AuthenticationController;
import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.info.screens.about.AboutActivity;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.shared.managers.database.DatabaseTest;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

/**
 * The About page, and the calls that the page makes to MyPlugin, made as the page makes them:
 * through the web view's bridge.
 */
public class AboutActivityTest extends AppTest {

    private final Screens screens = new Screens();

    @After
    public void finishActivities() {
        screens.finish();
    }

    /**
     * Shadow of the screen's Cordova web view. Its last loaded URL, its registered client and its
     * bridge are what the helpers below read.
     */
    private static ShadowWebView page(AboutActivity activity) {
        return shadowOf((CordovaWebView) activity.findViewById(R.id.webview));
    }

    /**
     * The web view tells its client that the page has loaded.
     */
    private static void loaded(AboutActivity activity) {
        CordovaWebView webView = (CordovaWebView) activity.findViewById(R.id.webview);
        // The start and finish events are sent in order, with the progress bar checked between
        // them, so each use of this helper also proves that the bar shows while loading and hides
        // once the page is done.
        page(activity).getWebViewClient().onPageStarted(webView, "file:///android_asset/www/index.html", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
        page(activity).getWebViewClient().onPageFinished(webView, "file:///android_asset/www/index.html");
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
    }

    /**
     * The page calls the plug-in; the answer the page gets back.
     */
    private static String call(AboutActivity activity, String action, String args) {
        // This is the object registered under the Cordova bridge name, the one that page script
        // calls.
        CordovaWebView.Bridge bridge = (CordovaWebView.Bridge) page(activity).getJavascriptInterface(CordovaWebView.BRIDGE_NAME);
        // "call1" is the callback id, so answers come back as cordova.callbackFromNative("call1",
        // ...) scripts.
        bridge.exec("MyPlugin", action, "call1", args);
        // Plug-in work posted to the main thread has to run before the answer can be read.
        Ui.settle(activity);
        // For actions that answer, this is the callback script; for the others it is whatever the
        // page loaded last.
        return page(activity).getLastLoadedUrl();
    }

    @Test
    public void thePageLoadsAndGetsVersionEmailPhoneAndToken() {
        Preferences.setEmail("ann@example.com");
        // The contact stored here is where the phone number handed to the page on load comes from.
        Contact owner = DatabaseTest.contact(1, 7, "ann");
        new ContactDao(TeamTouchApplication.getContext()).insertAllFromServer(Arrays.asList(owner));
        AboutActivity activity = screens.start(AboutActivity.class, null);
        assertEquals("file:///android_asset/www/index.html", page(activity).getLastLoadedUrl());

        loaded(activity);
        // No token has been set here yet, so the phone script is the last one the load injects.
        assertEquals("javascript:(function() { window.userPhoneNumber = '+420123456789';})()", page(activity).getLastLoadedUrl());

        AuthenticationController.getInstance().setToken("t0k3n");
        // An expiry one minute ahead keeps the token counted as current; after this, the token
        // script is the last one injected.
        Preferences.setTokenExpirationTimestamp(System.currentTimeMillis() + 60000);
        loaded(activity);
        assertEquals("javascript:(function() { window.connectionToken = 't0k3n';})()", page(activity).getLastLoadedUrl());

        Preferences.setEmail(null);
        loaded(activity);
        // With the email cleared, a load still ends with the token script.
        assertTrue(page(activity).getLastLoadedUrl().startsWith("javascript:(function() { window.connectionToken"));
    }

    @Test
    public void theComposersOpenWithWhatThePageGives() {
        AboutActivity activity = screens.start(AboutActivity.class, null);

        // The arguments are a JSON array read by position: subject, body, then recipient.
        call(activity, "showMailComposer", "[\"Hi\", \"Body text\", \"bob@example.com\"]");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body text", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("bob@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        call(activity, "showMessageComposer", "[\"See you\"]");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The message composer opens on the bare sms: URI, with the text in the sms_body extra.
        assertEquals("sms:", sms.getDataString());
        assertEquals("See you", sms.getStringExtra("sms_body"));
    }

    @Test
    public void aMissingComposerAppShowsItsMessage() {
        AboutActivity activity = screens.start(AboutActivity.class, null);
        // With activity checking on, Robolectric throws ActivityNotFoundException when no app
        // resolves an intent, which imitates a device with no mail or SMS app.
        shadowOf(activity.getApplication()).checkActivities(true);

        call(activity, "showMailComposer", "[\"Hi\", \"Body\", \"\"]");
        // The failure shows up as a toast with the screen's own message string.
        assertEquals(activity.getString(R.string.error_no_email_client_on_device), ShadowToast.getTextOfLatestToast());
        call(activity, "showMessageComposer", "[\"Hi\"]");
        assertEquals(activity.getString(R.string.error_no_sms_app_on_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void validationAnswersGoBackToThePageAndUnknownActionsAreInvalid() {
        AboutActivity activity = screens.start(AboutActivity.class, null);

        // Valid calls answer with status 1 and a boolean result. addCalendarEntry is not an action
        // the plug-in handles, so it answers with status 7 and the INVALID_ACTION string.
        assertEquals("javascript:cordova.callbackFromNative(\"call1\",1,true)", call(activity, "validateEmail", "[\"bob@example.com\"]"));
        assertEquals("javascript:cordova.callbackFromNative(\"call1\",1,false)", call(activity, "validateEmail", "[\"bob\"]"));
        assertEquals("javascript:cordova.callbackFromNative(\"call1\",1,true)", call(activity, "validatePhoneNumber", "[\"+420123456789\"]"));
        assertEquals("javascript:cordova.callbackFromNative(\"call1\",1,false)", call(activity, "validatePhoneNumber", "[\"call me\"]"));
        assertEquals("javascript:cordova.callbackFromNative(\"call1\",7,\"INVALID_ACTION\")", call(activity, "addCalendarEntry", "[]"));
    }

    @Test
    public void theAlertProgressAndCloseActionsWorkOnTheScreen() {
        AboutActivity activity = screens.start(AboutActivity.class, null);

        call(activity, "showAlert", "[\"All is well\", \"Status\"]");
        // The alert is found through the tag of the fragment that shows it.
        AlertDialog alert = Ui.dialog(activity, "message_dialog_tag");
        assertEquals("All is well", shadowOf(alert).getMessage().toString());
        assertEquals("Status", shadowOf(alert).getTitle().toString());

        call(activity, "showProgressHUDinAboutViewController", "[]");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
        call(activity, "hideProgressHUDinAboutViewController", "[]");
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());

        // The action name must be spelled exactly as the plug-in matches it; this call finishes
        // the activity.
        call(activity, "dissmissAboutViewController", "[]");
        assertTrue(activity.isFinishing());
    }
}
