/*
 * Runs the sign-in and invitation flow behind a paged set of form screens. Entry comes from a deep
 * link (onCreate or onNewIntent into handleUri), from an install referrer (the local broadcast
 * receiver or the stored preference, into handleReferrer), or from form buttons. Each request goes
 * through the task fragment under a callback key, and its result reaches one of five TaskCallbacks
 * that chain the next step. Confirm, invitation confirm and device-name update all end in an
 * organization fetch, which stores organizations and opens the contacts list. The fields mode,
 * token and invitedOrganizationId are shared across these steps and are saved across recreation.
 */
package com.branorix.team.touch.authorization.screens;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.analytics.google.GoogleAnalyticsUtils;
import com.branorix.team.touch.application.BaseActivity;
import com.branorix.team.touch.background.tasks.RestFragment;
import com.branorix.team.touch.contact.screens.contacts.list.ContactsListActivity;
import com.branorix.team.touch.dialogs.MessageDialogFragment;
import com.branorix.team.touch.dialogs.ProgressDialogFragment;
import com.branorix.team.touch.dialogs.SpinnerDialogFragment;
import com.branorix.team.touch.info.screens.about.AboutActivity;
import com.branorix.team.touch.parser.ApiError;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.RequestConfirm;
import com.branorix.team.touch.server.communication.RequestConfirmInvitation;
import com.branorix.team.touch.server.communication.RequestRegister;
import com.branorix.team.touch.server.communication.device.RequestRegisterDeviceName;
import com.branorix.team.touch.server.communication.model.ConfirmData;
import com.branorix.team.touch.server.communication.model.RegisterData;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;
import com.branorix.team.touch.utils.Log;
import com.branorix.team.touch.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides the form callbacks, it is a RestFragment observer so the task fragment can report,
 * through afterSavedResultsDelivered, when results held during a recreation have been delivered.
 * It is also the click listener for the about view.
 */
public class AuthorizationActivity extends BaseActivity implements RestFragment.RestFragmentObserver,
        View.OnClickListener, AuthorizationFormListener {

    protected static final String TAG = AuthorizationActivity.class.getName();
    /**
     * Each callback key pairs a request started through getTaskFragment() with the listener
     * registered for that key in registerCallbacks. afterSavedResultsDelivered uses the same keys
     * to ask whether that task is still running.
     */
    private static final String CALLBACK_KEY_REGISTER = "com.Branorix.connect.authorization.callback.register";
    private static final String CALLBACK_KEY_UPDATE_DEVICE_NAME = "com.Branorix.connect.authorization.callback.update.device.name";
    private static final String CALLBACK_KEY_CONFIRM = "com.Branorix.connect.authorization.callback.confirm";
    private static final String CALLBACK_KEY_CONFIRM_INVITATION = "com.Branorix.connect.authorization.callback.confirm.invitation";
    private static final String CALLBACK_KEY_FETCH_ORGANIZATIONS = "com.Branorix.connect.authorization.callback.fetch.organizations";
    /**
     * Fragment-manager tags, one per retry dialog, used when each retry dialog is shown.
     */
    private static final String UPDATE_DEVICE_NAME_RETRY_DIALOG_TAG = "com.Branorix.connect.authorization.update.device.name.retry.dialog.tag";
    private static final String REGISTER_RETRY_DIALOG_TAG = "com.Branorix.connect.authorization.register.retry.dialog.tag";
    private static final String CONFIRM_RETRY_DIALOG_TAG = "com.Branorix.connect.authorization.confirm.retry.dialog.tag";
    private static final String CONFIRM_INVITATION_RETRY_DIALOG_TAG = "com.Branorix.connect.authorization.confirm.invitation.retry.dialog.tag";
    private static final String ORGANIZATIONS_RETRY_DIALOG_TAG = "com.Branorix.connect.authorization.organization.retry.dialog.tag";
    /**
     * Shared by every plain message dialog shown through showMessageDialog and by the
     * different-email dialog.
     */
    private static final String SIMPLE_DIALOG_TAG = "com.Branorix.connect.authorization.simple.dialog.tag";
    /**
     * Bundle keys written in onSaveInstanceState and read back in recreateSavedState; both sides
     * must use the same key.
     */
    private static final String KEY_MODE = "key_mode";
    private static final String KEY_TOKEN = "key_token";
    /**
     * Values for mode; the chosen one is passed to pagerAdapter.updateMode so the pager can change
     * its pages for the flow.
     */
    private static final int MODE_INVITED = 1;
    private static final int MODE_UNINVITED = 2;

    private static final String KEY_INVITED_ORGANIZATION_ID = "organization_invited_id";

    /**
     * Sentinel stored in invitedOrganizationId until an invitation is confirmed;
     * organizationsListener compares each fetched organization id against it.
     */
    private static final int ORGANIZATION_UNDEFINED = -1;
    private static final String REFERRER_DIALOG_TAG = "referrer_dialog_tag";
    protected static final String SCREEN_NAME = "Authorization";
    private ViewPager viewPager;
    private FormPagerAdapter pagerAdapter;
    /**
     * Starts as invited and is restored from the bundle before setupView, so the adapter is built
     * with the mode the user last had.
     */
    private int mode = MODE_INVITED;
    /**
     * Invitation token taken from the referrer; kept in a field so the referrer dialog's OK
     * listener, reattached in setupReferrerDialog after recreation, can still send it.
     */
    private String token;
    /**
     * Retry dialogs are built once in setupDialogs and rebuilt by each communication-error
     * callback just before showing.
     */
    private MessageDialogFragment registerRetryDialog;
    private MessageDialogFragment confirmRetryDialog;
    private MessageDialogFragment organizationsRetryDialog;
    private MessageDialogFragment updateDeviceNameRetryDialog;
    private MessageDialogFragment invitationRetryDialog;
    /**
     * Kept only so onPause can cancel the no-email-app toast when the screen goes to the
     * background.
     */
    private Toast noEmailAppFoundToast;

    /**
     * Set when an invitation is confirmed; organizationsListener then marks and selects that
     * organization.
     */
    private long invitedOrganizationId = ORGANIZATION_UNDEFINED;
    /**
     * Created once in onCreate, registered in onResume and unregistered in onPause, so referrer
     * broadcasts reach it only while the screen is in the foreground.
     */
    private ReferrerReceiver referrerReceiver;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start every request the task fragment holds is cancelled. After a recreation,
        // where saved state is present, running requests are kept so their results still reach the
        // re-registered callbacks.
        if (savedInstanceState == null) {
            getTaskFragment().cancelAllRequests();
        }

        // Must come before setupView, which builds the pager adapter with the restored mode.
        recreateSavedState(savedInstanceState);

        setContentView(R.layout.activity_authorize);
        setupBackground();
        setupView();
        // Callbacks are registered before handleUri below can start a request, so any result has a
        // listener under its key.
        registerCallbacks();
        // Besides building the retry dialogs, this reattaches the OK listener of a referrer dialog
        // restored by the fragment manager.
        setupDialogs();
        initReferrerReceiver();
        // A launch from the recent-apps list carries the intent from the first launch, so its link
        // is not handled a second time.
        if (!isActivityLaunchedFromRecents() && getIntent().getData() != null) {
            handleUri(getIntent().getData());
        } else {
            AuthorizationController authorizationController = AuthorizationController.getInstance();
            // Without a link to handle, a signed-in user goes straight to the contacts. The return
            // skips the screen view, since this instance is leaving at once.
            if (authorizationController.isAuthorized() && savedInstanceState == null) {
                Log.i(TAG, "App launched without a link and user is already authorized");
                goToContactsListActivity();
                return;
            }
        }
        GoogleAnalyticsUtils.sendScreenView(SCREEN_NAME);
    }

    private void initReferrerReceiver() {
        referrerReceiver = new ReferrerReceiver();
    }

    /**
     * A referrer may already be stored in preferences with its handle flag still set, for example
     * one stored while no receiver was registered; it is handled here on resume. The isFinishing
     * check skips this when onCreate already left for the contacts list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("On Resume");
        Log.i("Before register receiuver");
        registerReferrerReceiver();
        Log.i("After register receiuver");
        if (!isFinishing()) {
            Log.i("Handle receiver");
            String referrer = Preferences.getReferrer();
            if (referrer != null && Preferences.shouldHandleReferrer()) {
                handleReferrer(referrer);
            }
        }
    }

    /**
     * The toast is cancelled so it does not stay over the email app the user was sent to;
     * unregistering pairs with the registration in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (noEmailAppFoundToast != null) {
            noEmailAppFoundToast.cancel();
        }
        unregisterReferrerReceiver();
    }

    private void unregisterReferrerReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(referrerReceiver);
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent within this app with this action reach
     * the receiver.
     */
    private void registerReferrerReceiver() {
        IntentFilter referrerFilter = new IntentFilter("com.branorix.internal.INSTALL_REFERRER");
        LocalBroadcastManager.getInstance(this).registerReceiver(referrerReceiver, referrerFilter);
    }

    /**
     * Fills the message with the signed-in email first and the invited email second. Pressing OK
     * goes to the contacts list, ending this screen.
     */
    protected void handleAuthorizationFromDifferentEmail(final String invitedEmail) {
        String errorMessage = getString(R.string.error_different_email_from_invitation);
        errorMessage = String.format(errorMessage, AuthorizationController.getInstance().getEmail(), invitedEmail);
        MessageDialogFragment messageDialog = MessageDialogFragment.getSimpleMessageDialog(this, errorMessage,
                SIMPLE_DIALOG_TAG);
        messageDialog.setOnOkButtonClickedListener(new MessageDialogFragment.onOkButtonClickListener() {
            @Override
            public void onOkButtonClicked() {
                goToContactsListActivity();
            }
        });
        messageDialog.show(getSupportFragmentManager(), SIMPLE_DIALOG_TAG);
    }

    /**
     * Example: "t1,Team_A,User_B" has two commas, giving token "t1", team "Team A" and inviter
     * "User B" after underscores become spaces. A string with any other comma count returns early
     * before the flag is cleared, so it is tried again on the next resume.
     */
    private void handleReferrer(final String referrer) {
        // Expected format: token,team_name,inviting_user_name
        if (Utils.countCharacterOccurrences(referrer, ',') != 2) {
            Log.i("Referrer in wrong format: " + referrer);
            return;
        }
        // The flag is cleared first so a later resume or broadcast does not show the dialog again
        // for the same referrer.
        Preferences.setShouldHandleReferrer(false);

        // Any request in flight and its spinner are dropped, so the invitation started from this
        // dialog replaces whatever flow was running.
        getTaskFragment().cancelAllRequests();
        dismissDialogs();
        // The keyboard is hidden only when a view has focus, since the focused view supplies the
        // window token.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        String[] values = referrer.split(",");
        // Stored in the field rather than a local so it is saved across recreation and read by the
        // reattached OK listener.
        token = values[0];
        String teamName = values[1];
        String invatingUserName = values[2];
        teamName = teamName.replace('_', ' ');
        invatingUserName = invatingUserName.replace('_', ' ');
        String message = String.format(getString(R.string.referrer_dialog_message), invatingUserName, teamName);
        MessageDialogFragment referrerDialog = MessageDialogFragment.getSimpleMessageDialog(this, message, REFERRER_DIALOG_TAG);
        referrerDialog.setTitle(getString(R.string.referrer_dialog_title));
        // Not cancelable, so the only way out is OK, which starts the invitation confirmation.
        referrerDialog.setCancelable(false);
        referrerDialog.show(getSupportFragmentManager(), REFERRER_DIALOG_TAG);
        // setupReferrerDialog sets this same listener again on a restored dialog after recreation.
        referrerDialog.setOnOkButtonClickedListener(new MessageDialogFragment.onOkButtonClickListener() {

            @Override
            public void onOkButtonClicked() {
                onReferrerDialogButtonClick(token);
            }
        });
    }

    /**
     * The mode is switched to invited, and the adapter updated, before the confirmation so the
     * pages match the invitation flow when its result arrives.
     */
    private void onReferrerDialogButtonClick(final String token) {
        mode = MODE_INVITED;
        pagerAdapter.updateMode(mode);
        handleInvitationToken(token);
    }

    /**
     * Missing keys fall back to invited mode, a null token and the undefined organization.
     */
    private void recreateSavedState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            token = savedInstanceState.getString(KEY_TOKEN);
            mode = savedInstanceState.getInt(KEY_MODE, MODE_INVITED);
            invitedOrganizationId = savedInstanceState.getLong(KEY_INVITED_ORGANIZATION_ID, ORGANIZATION_UNDEFINED);
        }
    }

    private void setupView() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new FormPagerAdapter(getSupportFragmentManager(), mode);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one alive instead of letting the
        // pager destroy them.
        viewPager.setOffscreenPageLimit(3);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        View about = findViewById(R.id.about);
        about.setOnClickListener(this);
    }

    /**
     * Writes the three fields that recreateSavedState reads back.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putInt(KEY_MODE, mode);
        outState.putString(KEY_TOKEN, token);
        outState.putLong(KEY_INVITED_ORGANIZATION_ID, invitedOrganizationId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.about:
                goToAboutActivity();
                break;
            default:
                break;
        }
    }

    /**
     * On the first page, or on the already-authorized page, back closes the screen; on any other
     * page it steps one page left, for example from page 2 to page 1.
     */
    @Override
    public void onBackPressed() {
        if ((viewPager.getCurrentItem() == 0)
                || (viewPager.getCurrentItem() == pagerAdapter.getFragmentIndex(AlreadyAuthorizedFragment.class))) {
            finish();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    /**
     * The mode is updated before the jump so the adapter already holds the pages for that mode;
     * the target index is looked up by fragment class rather than a fixed position.
     */
    @Override
    public void onInvitedButtonClicked() {
        mode = MODE_INVITED;
        pagerAdapter.updateMode(mode);
        viewPager.setCurrentItem(pagerAdapter.getFragmentIndex(EmailValidationMasterFragment.class), true);
    }

    @Override
    public void onUninvitedButtonClicked() {
        mode = MODE_UNINVITED;
        pagerAdapter.updateMode(mode);
        viewPager.setCurrentItem(pagerAdapter.getFragmentIndex(EmailValidationMasterFragment.class), true);
    }

    protected void showFormFragment() {
        viewPager.setCurrentItem(pagerAdapter.getFragmentIndex(FormFragment.class), true);
    }

    protected void showFinalFragment() {
        viewPager.setCurrentItem(pagerAdapter.getFragmentIndex(FinalFragment.class), true);
    }

    @Override
    public void onOpenEmailBoxInvitedButtonClicked() {
        openEmailBox();
    }

    @Override
    public void onOpenEmailBoxUninvitedButtonClicked() {
        openEmailBox();
    }

    /**
     * Sends registration again with the email and device name still held by the form fragment.
     */
    @Override
    public void resendEmail() {
        FormFragment formFragment = pagerAdapter.getFormFragment();
        String email = formFragment.getEmail();
        String deviceName = formFragment.getUninvitedDeviceName();
        register(email, deviceName);
    }

    /**
     * The email is saved to preferences before the request;
     * handleAuthorizationOfAlreadyAuthorizedUser later shows it. The spinner stays up until a
     * registerListener callback dismisses it.
     */
    private void register(final String email, final String deviceName) {
        Preferences.setEmail(email);
        getTaskFragment().authorize(CALLBACK_KEY_REGISTER, email, deviceName);
        SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
        dialog.setMessage(getResources().getString(R.string.register_loading_message));
        dialog.show(this);
    }

    @Override
    public void onRegisterButtonClicked(final String email, final String deviceName) {
        register(email, deviceName);
    }

    /**
     * TextUtils.isEmpty is true for null or "", and then the name update is skipped and
     * organizations are fetched at once. Otherwise the name is updated first, and
     * editDeviceNameListener starts the fetch after it succeeds.
     */
    @Override
    public void onAcquiredButtonClicked(final String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            getTaskFragment().fetchAllOrganizations(CALLBACK_KEY_FETCH_ORGANIZATIONS);
            SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            dialog.setMessage(getResources().getString(R.string.fetch_organizations_loading_message));
            dialog.show(this);
        }
        else {
            updateDeviceName(deviceName);
        }
    }

    /**
     * Also used by the retry dialog and by a new invited user, with a default name from
     * Utils.createDefaultDeviceName.
     */
    private void updateDeviceName(final String deviceName) {
        getTaskFragment().updateDeviceName(CALLBACK_KEY_UPDATE_DEVICE_NAME, deviceName);
        SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
        dialog.setMessage(getResources().getString(R.string.update_device_name_loading_message));
        dialog.show(this);
    }

    /**
     * From API 15 (ICE_CREAM_SANDWICH_MR1) a selector for the app-email category opens through a
     * chooser. Earlier versions build a chooser from apps that accept message/rfc822 sends, and
     * show a toast when none has a launch intent.
     */
    @SuppressLint("NewApi")
    private void openEmailBox() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
            startActivity(Intent.createChooser(intent, getString(R.string.choose_client)));
        }
        else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
            Intent chooseEmailIntent = prepareEmailChooserIntent(resInfo);
            if (chooseEmailIntent != null) {
                startActivity(chooseEmailIntent);
            }
            else {
                noEmailAppFoundToast = Toast.makeText(getApplicationContext(), R.string.error_no_email_apps, Toast.LENGTH_LONG);
                noEmailAppFoundToast.show();
            }

        }
    }

    /**
     * Apps whose package has no launch intent are skipped. The first remaining intent becomes the
     * chooser target and the rest go into EXTRA_INITIAL_INTENTS; for three apps that is one target
     * and two extras. With none left the result is null.
     */
    private Intent prepareEmailChooserIntent(final List<ResolveInfo> resInfo) {
        List<Intent> intentList = new ArrayList<Intent>();
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.setPackage(packageName);
                intentList.add(launchIntent);
            }
        }
        Intent chooser;
        if (intentList.size() == 0) {
            chooser = null;
        }
        else {
            chooser = Intent.createChooser(intentList.remove(0), getString(R.string.choose_client));
            Intent[] extraIntents = intentList.toArray(new Intent[intentList.size()]);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        }
        return chooser;
    }

    @Override
    public void onContinueButtonClicked() {
        showFormFragment();
    }

    private void goToAboutActivity() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Removes the window's background drawable, leaving the layout to paint the screen.
     */
    private void setupBackground() {
        getWindow().setBackgroundDrawable(null);
    }

    /**
     * True when the recent-apps list launched the activity, which the system marks with
     * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY.
     */
    private boolean isActivityLaunchedFromRecents() {
        int flags = getIntent().getFlags();
        return ((Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY & flags) != 0);
    }

    /**
     * The retry handler reads email and device name back from the failed request, so the cast
     * holds only because this dialog is given register requests alone.
     */
    private void setupRegisterRetryDialog() {
        registerRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out,
                REGISTER_RETRY_DIALOG_TAG);
        registerRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {
            @Override
            public void onRetry(final Request request) {
                RequestRegister register = (RequestRegister) request;
                String email = register.getEmail();
                String deviceName = register.getDeviceName();
                register(email, deviceName);
            }
        });
        registerRetryDialog.setTitle(getResources().getString(R.string.error_authorization));
    }

    /**
     * Retry takes the device name from the failed request and runs the update again with a fresh
     * spinner.
     */
    private void setupUpdateDeviceNameRetryDialog() {
        updateDeviceNameRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out,
                UPDATE_DEVICE_NAME_RETRY_DIALOG_TAG);
        updateDeviceNameRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {
            @Override
            public void onRetry(final Request request) {
                RequestRegisterDeviceName updateDeviceName = (RequestRegisterDeviceName) request;
                String deviceName = updateDeviceName.getDeviceName();
                updateDeviceName(deviceName);
            }
        });
        updateDeviceNameRetryDialog.setTitle(getResources().getString(R.string.error_update_device_name));
    }

    /**
     * Retry resends the confirmation with the token and client id of the failed request rather
     * than current values.
     */
    private void setupConfirmRetryDialog() {
        confirmRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out,
                CONFIRM_RETRY_DIALOG_TAG);
        confirmRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {
            @Override
            public void onRetry(final Request request) {
                RequestConfirm confirm = (RequestConfirm) request;
                String token = confirm.getConfirmationToken();
                String clientId = confirm.getClientId();
                handleRegistrationToken(token, clientId);
            }
        });

        confirmRetryDialog.setTitle(getResources().getString(R.string.error_confirmation));
    }

    /**
     * Retry needs nothing from the request; the spinner is shown only if it is not already added,
     * since showing an added fragment again would fail.
     */
    private void setupOrganizationsRetryDialog() {
        organizationsRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out,
                ORGANIZATIONS_RETRY_DIALOG_TAG);
        organizationsRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {
            @Override
            public void onRetry(final Request request) {
                SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
                getTaskFragment().fetchAllOrganizations(CALLBACK_KEY_FETCH_ORGANIZATIONS);
                dialog.setMessage(getResources().getString(R.string.fetch_organizations_loading_message));
                if (!dialog.isAdded()) {
                    dialog.show(AuthorizationActivity.this);
                }
            }
        });

        organizationsRetryDialog.setTitle(getResources().getString(R.string.error_organizations_fetching));
    }

    /**
     * Retry reads the token from the failed invitation request and goes through
     * handleInvitationToken again.
     */
    private void setupConfirmInvitationRetryDialog() {
        invitationRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out,
                CONFIRM_INVITATION_RETRY_DIALOG_TAG);
        invitationRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {
            @Override
            public void onRetry(final Request request) {
                RequestConfirmInvitation confirmInvitation = (RequestConfirmInvitation) request;
                String token = confirmInvitation.getConfirmationToken();
                handleInvitationToken(token);
            }
        });

        invitationRetryDialog.setTitle(getResources().getString(R.string.error_invitation_confirmation));
    }

    /**
     * Called from onCreate; each communication-error callback also calls its own setup again
     * before showing.
     */
    private void setupDialogs() {
        setupRegisterRetryDialog();
        setupConfirmRetryDialog();
        setupOrganizationsRetryDialog();
        setupUpdateDeviceNameRetryDialog();
        setupConfirmInvitationRetryDialog();
        setupReferrerDialog();
    }

    /**
     * After recreation the fragment manager restores the referrer dialog without its anonymous OK
     * listener, so the listener is set again with the token restored from the bundle.
     */
    private void setupReferrerDialog() {
        MessageDialogFragment referrerDialog = (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag(
                REFERRER_DIALOG_TAG);
        if (referrerDialog != null && referrerDialog.isAdded()) {
            referrerDialog.setOnOkButtonClickedListener(new MessageDialogFragment.onOkButtonClickListener() {
                @Override
                public void onOkButtonClicked() {
                    onReferrerDialogButtonClick(token);
                }
            });
        }
    }

    /**
     * The list_after_launch extra is added only when no organization id is stored, which is -1.
     * CLEAR_TOP plus finish removes this screen from the back stack.
     */
    private void goToContactsListActivity() {
        Intent intent = new Intent(this, ContactsListActivity.class);
        if (Preferences.getLastOrganizationId() == -1) {
            intent.putExtra("list_after_launch", true);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Handles links that arrive while this activity already exists; the recents check from
     * onCreate is not applied here.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            handleUri(intent.getData());
        }
    }

    /**
     * The dialog is shown only if the instance is not already added.
     */
    private void showMessageDialog(final String message, final int titleResId) {
        MessageDialogFragment messageDialog = MessageDialogFragment.getSimpleMessageDialog(this, message, SIMPLE_DIALOG_TAG);
        messageDialog.setTitle(getResources().getString(titleResId));
        if (!messageDialog.isAdded()) {
            messageDialog.show(getSupportFragmentManager(), SIMPLE_DIALOG_TAG);
        }
    }

    /**
     * An invitation link switches to invited mode; an already signed-in user is moved to the
     * already-authorized page, and the invitation is confirmed either way. Any other link is
     * treated as registration: a signed-in user gets the already-authorized dialog, and anyone
     * else confirms with the link token and the stored client id.
     */
    private void handleUri(final Uri uri) {
        String token = uri.getQueryParameter("token");
        boolean isInvitationUri = isInvitationUri(uri);
        if (isInvitationUri) {
            mode = MODE_INVITED;
            pagerAdapter.updateMode(mode);
            if (AuthorizationController.getInstance().isAuthorized()) {
                viewPager.setCurrentItem(pagerAdapter.getFragmentIndex(AlreadyAuthorizedFragment.class), true);
            }
            handleInvitationToken(token);
        }
        else {
            if (AuthorizationController.getInstance().isAuthorized()) {
                handleAuthorizationOfAlreadyAuthorizedUser();
            }
            else {
                handleRegistrationToken(token, AuthorizationController.getInstance().getClientId());
            }
        }
    }

    private void handleInvitationToken(final String token) {
        getTaskFragment().confirmInvitation(CALLBACK_KEY_CONFIRM_INVITATION, token);
        SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
        dialog.setMessage(getResources().getString(R.string.confirm_invitation_loading_message));
        dialog.show(this);
    }

    private boolean isInvitationUri(final Uri uri) {
        return uri.toString().contains("invitation");
    }

    private void handleRegistrationToken(final String token, final String clientId) {
        getTaskFragment().confirm(CALLBACK_KEY_CONFIRM, token, clientId);
        SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
        dialog.setMessage(getResources().getString(R.string.confirm_loading_message));
        dialog.show(this);
    }

    /**
     * Each key maps to exactly one listener; a request started with a key that has no listener
     * here would have no one to receive its result.
     */
    private void registerCallbacks() {
        getTaskFragment().registerCallback(CALLBACK_KEY_REGISTER, registerListener);
        getTaskFragment().registerCallback(CALLBACK_KEY_CONFIRM, confirmListener);
        getTaskFragment().registerCallback(CALLBACK_KEY_FETCH_ORGANIZATIONS, organizationsListener);
        getTaskFragment().registerCallback(CALLBACK_KEY_UPDATE_DEVICE_NAME, editDeviceNameListener);
        getTaskFragment().registerCallback(CALLBACK_KEY_CONFIRM_INVITATION, confirmInvitationListener);
    }

    /**
     * Called after results held during a recreation are delivered. If none of the five tasks is
     * still running, leftover progress and spinner dialogs are closed; while any is running they
     * stay.
     */
    @Override
    public void afterSavedResultsDelivered() {
        boolean shouldShowDialog = (getTaskFragment().isTaskRunning(CALLBACK_KEY_CONFIRM));
        shouldShowDialog = shouldShowDialog || (getTaskFragment().isTaskRunning(CALLBACK_KEY_FETCH_ORGANIZATIONS));
        shouldShowDialog = shouldShowDialog || (getTaskFragment().isTaskRunning(CALLBACK_KEY_REGISTER));
        shouldShowDialog = shouldShowDialog || (getTaskFragment().isTaskRunning(CALLBACK_KEY_CONFIRM_INVITATION));
        shouldShowDialog = shouldShowDialog || (getTaskFragment().isTaskRunning(CALLBACK_KEY_UPDATE_DEVICE_NAME));
        if (!shouldShowDialog) {
            dismissDialogs();
        }
    }

    /**
     * Each dialog is dismissed only when added, so calling this with nothing shown is harmless.
     */
    private void dismissDialogs() {
        ProgressDialogFragment progressDialog = ProgressDialogFragment.getInstance(AuthorizationActivity.this);
        if (progressDialog.isAdded()) {
            progressDialog.dismiss();
        }
        SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
        if (spinnerDialog.isAdded()) {
            spinnerDialog.dismiss();
        }
    }

    /**
     * Every callback first dismisses the spinner. A communication error shows a freshly built
     * retry dialog carrying the failed request, an API error shows its message, and success hands
     * the data to the controller and moves to the final page.
     */
    private RestFragment.TaskCallbacks<RegisterData> registerListener = new RestFragment.TaskCallbacks<RegisterData>() {

        @Override
        public void onServerCommunicationError(final ServerCommunicationException ex) {
            SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialog.isAdded()) {
                spinnerDialog.dismiss();
            }

            setupRegisterRetryDialog();
            registerRetryDialog.setRequest(ex.getRequest());
            registerRetryDialog.show(getSupportFragmentManager(), REGISTER_RETRY_DIALOG_TAG);
        }

        @Override
        public void onError(final ApiError error) {
            SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialog.isAdded()) {
                spinnerDialog.dismiss();
            }
            showMessageDialog(error.getMessage(), R.string.error_authorization);
        }

        @Override
        public void onPostExecute(final RegisterData result, final Request request) {
            SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialog.isAdded()) {
                spinnerDialog.dismiss();
            }
            AuthorizationController.getInstance().register(result);
            showFinalFragment();
        }
    };

    /**
     * Success does not dismiss the spinner; it starts the organization fetch and only changes the
     * message, leaving organizationsListener to close it.
     */
    private RestFragment.TaskCallbacks<String> editDeviceNameListener = new RestFragment.TaskCallbacks<String>() {

        @Override
        public void onServerCommunicationError(final ServerCommunicationException ex) {
            SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialog.isAdded()) {
                spinnerDialog.dismiss();
            }

            setupUpdateDeviceNameRetryDialog();
            updateDeviceNameRetryDialog.setRequest(ex.getRequest());
            updateDeviceNameRetryDialog.show(getSupportFragmentManager(), UPDATE_DEVICE_NAME_RETRY_DIALOG_TAG);
        }

        @Override
        public void onError(final ApiError error) {
            SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialog.isAdded()) {
                spinnerDialog.dismiss();
            }
            showMessageDialog(error.getMessage(), R.string.error_update_device_name);
        }

        @Override
        public void onPostExecute(final String result, final Request request) {
            getTaskFragment().fetchAllOrganizations(CALLBACK_KEY_FETCH_ORGANIZATIONS);
            SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            dialog.setMessage(getResources().getString(R.string.fetch_organizations_loading_message));
        }
    };

    /**
     * A 409 from the server replaces the server message with R.string.clicked_invalid_email; other
     * errors show the server message as is.
     */
    private RestFragment.TaskCallbacks<ConfirmData> confirmListener = new RestFragment.TaskCallbacks<ConfirmData>() {

        @Override
        public void onServerCommunicationError(final ServerCommunicationException ex) {
            SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialog.isAdded()) {
                spinnerDialog.dismiss();
            }

            setupConfirmRetryDialog();
            confirmRetryDialog.setRequest(ex.getRequest());
            confirmRetryDialog.show(getSupportFragmentManager(), CONFIRM_RETRY_DIALOG_TAG);
        }

        @Override
        public void onError(final ApiError error) {
            SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialog.isAdded()) {
                spinnerDialog.dismiss();
            }
            String message = error.getMessage();
            // 409 Conflict
            if (error.getStatusCode() == 409) {
                message = getResources().getString(R.string.clicked_invalid_email);
            }

            showMessageDialog(message, R.string.error_confirmation);

        }

        // The uninvited user is authorized with the returned data, then the organization fetch
        // starts while the same spinner stays up with a new message.
        @Override
        public void onPostExecute(final ConfirmData authorizationData, final Request request) {
            AuthorizationController.getInstance().authorizeUninvited(authorizationData);
            SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            getTaskFragment().fetchAllOrganizations(CALLBACK_KEY_FETCH_ORGANIZATIONS);
            dialog.setMessage(getResources().getString(R.string.fetch_organizations_loading_message));
        }
    };

    private RestFragment.TaskCallbacks<ConfirmData> confirmInvitationListener = new RestFragment.TaskCallbacks<ConfirmData>() {
        @Override
        public void onServerCommunicationError(final ServerCommunicationException ex) {
            SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialog.isAdded()) {
                spinnerDialog.dismiss();
            }

            setupConfirmInvitationRetryDialog();
            invitationRetryDialog.setRequest(ex.getRequest());
            invitationRetryDialog.show(getSupportFragmentManager(), CONFIRM_INVITATION_RETRY_DIALOG_TAG);

        }

        @Override
        public void onError(final ApiError error) {
            SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialog.isAdded()) {
                spinnerDialog.dismiss();
            }
            showMessageDialog(error.getMessage(), R.string.error_invitation_confirmation);
        }

        // The organization id is kept for organizationsListener. A user who is not signed in is
        // authorized as invited and gets a default device name, whose update then fetches
        // organizations. A signed-in user with the same email goes straight to the fetch. A
        // different email closes the spinner and shows the mismatch dialog instead.
        @Override
        public void onPostExecute(final ConfirmData confirmData, final Request request) {
            invitedOrganizationId = confirmData.getOrganizationId();
            SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (!AuthorizationController.getInstance().isAuthorized()) {
                AuthorizationController.getInstance().authorizeInvited(confirmData);
                if (dialog.isAdded()) {
                    dialog.dismiss();
                }
                updateDeviceName(Utils.createDefaultDeviceName());
            }
            else {
                if (confirmData.getEmail().equals(AuthorizationController.getInstance().getEmail())) {
                    getTaskFragment().fetchAllOrganizations(CALLBACK_KEY_FETCH_ORGANIZATIONS);
                    dialog.setMessage(getResources().getString(R.string.fetch_organizations_loading_message));
                }
                else {
                    if (dialog.isAdded()) {
                        dialog.dismiss();
                    }
                    handleAuthorizationFromDifferentEmail(confirmData.getEmail());
                }
            }

        }
    };

    private RestFragment.TaskCallbacks<List<Organization>> organizationsListener = new RestFragment.TaskCallbacks<List<Organization>>() {

        @Override
        public void onServerCommunicationError(final ServerCommunicationException ex) {
            SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialog.isAdded()) {
                spinnerDialog.dismiss();
            }
            setupOrganizationsRetryDialog();
            organizationsRetryDialog.setRequest(ex.getRequest());
            organizationsRetryDialog.show(getSupportFragmentManager(), ORGANIZATIONS_RETRY_DIALOG_TAG);
        }

        @Override
        public void onError(final ApiError error) {
            SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialog.isAdded()) {
                spinnerDialog.dismiss();
            }

            showMessageDialog(error.getMessage(), R.string.error_organizations_fetching);
        }

        @Override
        public void onPostExecute(final List<Organization> result, final Request request) {
            // Authorization is marked complete before the list is stored or the screen changes.
            AuthorizationController.getInstance().setAuthorized(true);
            // Example: result ids [5, 9] with invited id 9 first set the last organization to 5,
            // then the loop replaces it with 9. An empty list stores nothing, so the contacts list
            // gets list_after_launch only if no id was stored before.
            if (result.size() != 0) {
                Preferences.setLastOrganizationId(result.get(0).getId());
                OrganizationDao dao = new OrganizationDao(getApplicationContext());
                for (Organization organization : result) {
                    // Only organizations not yet in the database are inserted, and the invited one
                    // is flagged before insertion; existing rows are left unchanged, but the
                    // invited one is still selected below.
                    if (!dao.exists(organization)) {
                        if (organization.getId() == invitedOrganizationId) {
                            organization.setInvitationAcceptedFromEmail(true);
                        }
                        dao.insert(organization);
                    }

                    if (organization.getId() == invitedOrganizationId) {
                        Preferences.setLastOrganizationId(invitedOrganizationId);
                    }
                }
            }
            goToContactsListActivity();
        }
    };

    /**
     * Shows the email saved in preferences in a dialog that cannot be cancelled; OK leads to the
     * contacts list. Its tag is a literal rather than one of the class constants.
     */
    private void handleAuthorizationOfAlreadyAuthorizedUser() {
        String alreadyAuthorizedDialogMessage = String.format(getString(R.string.already_authorized_dialog_message),
                Preferences.getEmail());

        MessageDialogFragment messageDialogFragment = MessageDialogFragment.getSimpleMessageDialog(this,
                alreadyAuthorizedDialogMessage, "alreadyAuthorizedDialogTag");
        messageDialogFragment.setCancelable(false);
        messageDialogFragment.setOnOkButtonClickedListener(new MessageDialogFragment.onOkButtonClickListener() {
            @Override
            public void onOkButtonClicked() {
                goToContactsListActivity();
            }
        });

        messageDialogFragment.show(getSupportFragmentManager(), "alreadyAuthorizedDialogTag");
    }

    /**
     * Inner receiver for the local referrer broadcast; it has access to this activity's fields and
     * methods.
     */
    private class ReferrerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.i(TAG, "Internal referrer Intent received");
            // The referrer is written to preferences before anything else, so onResume can handle
            // it later if it cannot be handled now.
            final String referrer = intent.getExtras().getString("referrer");
            Preferences.setReferrer(referrer, AuthorizationActivity.this.getApplicationContext());
            // The receiver's work is moved to the UI thread because handleReferrer changes views
            // and shows dialogs.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Handled at once only while the handle flag is set and the activity reports
                    // itself resumed; otherwise the stored value waits for the next onResume.
                    if (Preferences.shouldHandleReferrer() && resumed) {
                        handleReferrer(referrer);
                    }
                }
            });
        }
    }
}
