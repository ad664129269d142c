/*
 * Lets the user pick a new logo for an existing organization and upload it through a background
 * task fragment. The activity hosts a SetLogoFragment built from the organization passed in the
 * intent. The next button checks that fragment and shows a confirmation dialog, whose confirm
 * handler calls editLogo to start the upload and show a progress dialog driven by two
 * ProgressbarAction objects. Results come back through editLogoListener. On success the logo URL
 * and bitmap are stored on the organization, the two logo columns are written through
 * OrganizationDao, and the activity finishes. On failure the progress dialog is dismissed and a
 * retry dialog re-runs the upload for the failed request's organization.
 */
package com.branorix.team.touch.organization.screens.edit;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.analytics.google.GoogleAnalyticsUtils;
import com.branorix.team.touch.application.BaseActivity;
import com.branorix.team.touch.background.tasks.RestFragment;
import com.branorix.team.touch.dialogs.ConfirmDialogFragment;
import com.branorix.team.touch.dialogs.MessageDialogFragment;
import com.branorix.team.touch.intelligentprgressbar.IntelligentProgressbarDialog;
import com.branorix.team.touch.intelligentprgressbar.ProgressbarAction;
import com.branorix.team.touch.organization.screens.add.NewTeamFormFragment;
import com.branorix.team.touch.organization.screens.add.SetLogoFragment;
import com.branorix.team.touch.organization.screens.add.TaskExecutorProvider;
import com.branorix.team.touch.parser.ApiError;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.organization.RequestAddOrganizationLogo;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;

import java.util.ArrayList;
import java.util.List;

public class EditLogoActivity extends BaseActivity implements
        TaskExecutorProvider, NewTeamFormFragment.NewTeamFormListener, RestFragment.RestFragmentObserver {
    /** The TAG. */
    protected static final String TAG = EditLogoActivity.class.getName();

    /** The SCREEN_NAME. */
    protected static final String SCREEN_NAME = "EditLogo";

    /** The constant key of passed organization. */
    public static final String KEY_ORGANIZATION = "organization_key";

    /** The callback name for edit logo task. */
    private static final String CALLBACK_UPLOAD_LOGO = "callback_upload_logo";

    /**
     * Fragment-manager tags used to look the confirm, retry and progress dialogs up again,
     * including after the activity has been recreated.
     */
    private static final String CONFIRM_CHANGE_TEAM_LOGO_DIALOG_TAG = "confirm.change.team.logo";
    private static final String EDIT_LOGO_RETRY_DIALOG_TAG = "upload_logo_retry_dialog_tag";
    private static final String UPLOAD_PROGRESS_DIALOG_TAG = "upload_progress_tag";

    /**
     * onCreate looks the fragment up by this tag first, so a recreated activity reuses the
     * existing SetLogoFragment instead of adding a second one.
     */
    private static final String TAG_EDIT_LOGO_FRAGMENT = "give_name_fragement";

    private ConfirmDialogFragment confirmChangeTeamLogoDialog;
    private MessageDialogFragment editLogoRetryDialog;

    private SetLogoFragment setLogoFragment;

    private Toast toast;

    /**
     * Static so the actions outlive a recreated activity instance; setupProgressDialog hands them
     * back to a progress dialog that is still showing. Both stay null until editLogo has run once.
     */
    private static ProgressbarAction uploadProgressbarAction;
    private static ProgressbarAction waitForUploadServerResponseAction;

    /**
     * Registered under CALLBACK_UPLOAD_LOGO; the String result is taken as the new logo URL.
     */
    private RestFragment.TaskCallbacks<String> editLogoListener = new RestFragment.TaskCallbacks<String>() {

        @Override
        public void onPostExecute(String logoUrl, Request request) {
            // The cast relies on the upload having been started through addOrganizationLogo, so
            // the request exposes the organization and bitmap that were sent.
            RequestAddOrganizationLogo requestEditLogo = (RequestAddOrganizationLogo)request;
            Organization organization = requestEditLogo.getOrganization();
            organization.setLogoUrl(logoUrl);
            Bitmap logo = requestEditLogo.getImage();
            organization.saveLogo(logo);
            OrganizationDao dao = new OrganizationDao(getApplicationContext());
            // Names the logo path and URL columns as the selection handed to the DAO update,
            // matching the two values set just above.
            List<String> selection = new ArrayList<String>();
            selection.add("organizationLogoPath");
            selection.add("organizationLogoUrl");
            dao.update(organization, selection);

            // The screen closes only on success; both error paths keep it open and show the retry
            // dialog.
            finish();
        }

        // API errors show the error's own message, while communication failures show the
        // connection-timed-out text; both go through the shared onError below.
        @Override
        public void onError(ApiError error) {
            onError(error.getRequest(), error.getMessage());
        }

        @Override
        public void onServerCommunicationError(ServerCommunicationException ex) {
            onError(ex.getRequest(), getResources().getString(R.string.connection_timed_out));
        }

        // Dismisses the upload progress dialog found by its tag and rebuilds the retry dialog
        // bound to the current activity. It then shows the retry dialog with the failed request
        // attached, so that a retry can recover the organization from it.
        private void onError(Request request, String message) {
            IntelligentProgressbarDialog uploadProgressDialog = IntelligentProgressbarDialog
                    .getInstance(getSupportFragmentManager(), UPLOAD_PROGRESS_DIALOG_TAG);
            uploadProgressDialog.dismiss();
            setupEditLogoRetryDialog();
            onRequestError(editLogoRetryDialog, request, message,
                    EDIT_LOGO_RETRY_DIALOG_TAG);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_logo);
        // Runs on every creation, including recreation, so the upload callback name is bound to
        // this instance's listener.
        registerCallbacks();

        setLogoFragment = (SetLogoFragment)getSupportFragmentManager().findFragmentByTag(
                TAG_EDIT_LOGO_FRAGMENT);
        if (setLogoFragment == null) {
            // The organization is read from the intent extra under KEY_ORGANIZATION; an extra of
            // any other type makes the cast throw.
            setLogoFragment = SetLogoFragment.createSetLogoFragment(
                    (Organization)getIntent().getSerializableExtra(KEY_ORGANIZATION), 1);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.edit_logo_fragment_container, setLogoFragment,
                            TAG_EDIT_LOGO_FRAGMENT).commit();
        }
        setupView();
        setupDialogs();
        GoogleAnalyticsUtils.sendScreenView(SCREEN_NAME);
    }

    private void setupDialogs() {
        setupConfirmChangeTeamLogoDialog();
        setupEditLogoRetryDialog();
        setupProgressDialog();
    }

    /**
     * The static actions are handed back only when the dialog is already added, meaning it
     * survived recreation, so it keeps tracking the upload that is still running.
     */
    private void setupProgressDialog() {
        IntelligentProgressbarDialog progressDialog = IntelligentProgressbarDialog.getInstance(
                getSupportFragmentManager(), UPLOAD_PROGRESS_DIALOG_TAG);
        if (progressDialog.isAdded()) {
            List<ProgressbarAction> actions = new ArrayList<ProgressbarAction>();
            actions.add(uploadProgressbarAction);
            actions.add(waitForUploadServerResponseAction);
            progressDialog.setActions(actions);
        }

    }

    private void setupView() {
        getWindow().setBackgroundDrawable(null);
    }

    private void registerCallbacks() {
        getTaskFragment().registerCallback(CALLBACK_UPLOAD_LOGO, editLogoListener);
    }

    @Override
    public void onNextButton() {
        // Two gates: the fragment's form validation must pass, and the filled organization must
        // have a valid logo path. Otherwise a long toast is shown, kept in a field so that onPause
        // can cancel it.
        if (setLogoFragment.validateForm()) {
            if (setLogoFragment.getFilledOrganization().isLogoPathValid()) {
                confirmChangeTeamLogoDialog.show(getSupportFragmentManager());
            } else {
                toast = Toast.makeText(getApplicationContext(),
                        R.string.error_logo_not_set,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    @Override
    protected void onPause() {
        // Cancelling here stops a pending error toast from staying on screen once the activity is
        // paused.
        if (toast != null) {
            toast.cancel();
        }
        super.onPause();
    }

    @Override
    public void onBackButton() {
        cancelEditLogo();
    }

    private void setupEditLogoRetryDialog() {
        // Called from setupDialogs and again on every upload error, so each error gets a freshly
        // configured dialog with its retry listener.
        editLogoRetryDialog = MessageDialogFragment.getRetryMessageDialog(this,
                R.string.connection_timed_out, EDIT_LOGO_RETRY_DIALOG_TAG);
        editLogoRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {
            @Override
            public void onRetry(Request request) {
                // A retry takes the organization from the failed request instead of reading the
                // form again, but editLogo still takes the bitmap from setLogoFragment.
                RequestAddOrganizationLogo addLogoOrganizationRequest = (RequestAddOrganizationLogo)request;
                Organization organization = addLogoOrganizationRequest.getOrganization();
                editLogo(organization);
            }
        });
        editLogoRetryDialog.setTitle(getResources().getString(R.string.error_add_organization_logo));
    }

    private void setupConfirmChangeTeamLogoDialog() {
        confirmChangeTeamLogoDialog = ConfirmDialogFragment.getInstance(
                getSupportFragmentManager(), CONFIRM_CHANGE_TEAM_LOGO_DIALOG_TAG);
        confirmChangeTeamLogoDialog.setMessage(getString(R.string.confirm_change_logo_message));
        confirmChangeTeamLogoDialog.setTitle(getString(R.string.confirm_change_logo_title));
        confirmChangeTeamLogoDialog.setCancelLabel(getString(R.string.cancel));
        confirmChangeTeamLogoDialog.setConfirmLabel(getString(R.string.confirm));
        confirmChangeTeamLogoDialog
                .setConfirmDialogListener(new ConfirmDialogFragment.ConfirmDialogListener() {
                    @Override
                    public boolean onConfirm() {
                        // The organization is read from the form at confirm time, so edits made
                        // before confirming are included.
                        Organization organization = setLogoFragment.getFilledOrganization();
                        editLogo(organization);
                        return true;
                    }

                    @Override
                    public boolean onCancel() {
                        return true;
                    }
                });
    }

    /**
     * Creates fresh progress actions for each attempt and starts the task under
     * CALLBACK_UPLOAD_LOGO with the fragment's current logo bitmap. It then shows a non-cancelable
     * progress dialog listing both actions in the same order they were passed to the task.
     */
    private void editLogo(Organization organization) {
        uploadProgressbarAction = new ProgressbarAction(true);
        waitForUploadServerResponseAction = new ProgressbarAction(false);

        getTaskFragment().addOrganizationLogo(CALLBACK_UPLOAD_LOGO, organization,
                setLogoFragment.getLogo(), uploadProgressbarAction, waitForUploadServerResponseAction);

        IntelligentProgressbarDialog uploadProgressDialog = IntelligentProgressbarDialog
                .getInstance(getSupportFragmentManager(), UPLOAD_PROGRESS_DIALOG_TAG);
        uploadProgressDialog.setMessage(getString(R.string.upload_logo_loading_message));
        uploadProgressDialog.setCancelable(false);
        List<ProgressbarAction> actions = new ArrayList<ProgressbarAction>();
        actions.add(uploadProgressbarAction);
        actions.add(waitForUploadServerResponseAction);
        uploadProgressDialog.setActions(actions);

        uploadProgressDialog.show(getSupportFragmentManager());
    }

    private void cancelEditLogo() {
        finish();
    }

    /**
     * Attaching the request lets the retry listener receive it back; the dialog is shown under the
     * given tag so it can be found again.
     */
    private void onRequestError(MessageDialogFragment messageDialog, Request request,
            String message, String tag) {
        messageDialog.setRequest(request);
        messageDialog.setMessage(message);
        messageDialog.show(getSupportFragmentManager(), tag);
    }

    @Override
    public void afterSavedResultsDelivered() {
        // Once saved results have been delivered, a progress dialog that is still added while no
        // upload runs under CALLBACK_UPLOAD_LOGO is left over, so it is dismissed.
        IntelligentProgressbarDialog progressDialog = IntelligentProgressbarDialog.getInstance(
                getSupportFragmentManager(), UPLOAD_PROGRESS_DIALOG_TAG);
        if (progressDialog.isAdded()
                && !getTaskFragment().isTaskRunning(CALLBACK_UPLOAD_LOGO)) {
            progressDialog.dismiss();
        }

    }

}
