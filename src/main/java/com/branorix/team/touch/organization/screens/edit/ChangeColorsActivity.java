/*
 * Lets the user pick new team colors for an existing organization passed in the launch intent,
 * confirm the change, and save it to the server and then to the local database. A
 * PickColorsFragment holds the form, and a view-less ContactDetailFragment draws the previews that
 * the form asks for through createPreview. Pressing next validates the form and opens a confirm
 * dialog. Confirming starts the edit task on the task fragment under CALLBACK_EDIT_ORGANIZATION
 * and shows a spinner. The registered callbacks then either store the sent organization and close
 * the screen, or show a retry dialog that resends the failed request's organization.
 */
package com.branorix.team.touch.organization.screens.edit;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.analytics.google.GoogleAnalyticsUtils;
import com.branorix.team.touch.application.BaseActivity;
import com.branorix.team.touch.background.tasks.RestFragment;
import com.branorix.team.touch.contact.screens.contact.detail.ContactDetailFragment;
import com.branorix.team.touch.dialogs.ConfirmDialogFragment;
import com.branorix.team.touch.dialogs.MessageDialogFragment;
import com.branorix.team.touch.dialogs.SpinnerDialogFragment;
import com.branorix.team.touch.organization.screens.add.NewTeamFormFragment;
import com.branorix.team.touch.organization.screens.add.PickColorsFragment;
import com.branorix.team.touch.organization.screens.add.PreviewProvider;
import com.branorix.team.touch.organization.screens.add.TaskExecutorProvider;
import com.branorix.team.touch.parser.ApiError;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.organization.RequestEditOrganization;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;
import com.branorix.team.touch.utils.Dimensions;

public class ChangeColorsActivity extends BaseActivity implements TaskExecutorProvider,
		NewTeamFormFragment.NewTeamFormListener, RestFragment.RestFragmentObserver, PreviewProvider {

	/**
	 * Intent extra key under which the caller puts the Organization, read back as a Serializable,
	 * whose colors are being edited.
	 */
	public static final String KEY_ORGANIZATION = "organization_key";

	private static final String TAG_CHANGE_COLORS_FRAGMENT = "change_colors_fragement";

	private static final String EDIT_ORGANIZATION_RETRY_DIALOG_TAG = "edit_organization_logo_retry_dialog_tag";
	/**
	 * Key that ties the edit task to editOrganizationListener; afterSavedResultsDelivered checks
	 * the same key to tell whether an edit is still in flight.
	 */
	private static final String CALLBACK_EDIT_ORGANIZATION = "callback_edit_organization";

	private static final String CONFIRM_CHANGE_COLORS_DIALOG_TAG = "change_colors_dialog_tag";
	private static final String TAG_PREVIEW_FRAGMENT = "preview_fragment_tag";

	private PickColorsFragment changeColorsFragment;
	private ContactDetailFragment previewContactDetail;

	private ConfirmDialogFragment confirmChangeColorsDialog;

	private MessageDialogFragment editOrganizationRetryDialog;

	protected static final String SCREEN_NAME = "ChangeColors";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_colors);

		// Runs on every creation, including recreation, so the task fragment holds this instance's
		// listener for the key before any edit is started.
		registerCallbacks();
		setupPreviewFragment();
		setupChangeColorsFragment();
		setupDialogs();
        GoogleAnalyticsUtils.sendScreenView(SCREEN_NAME);
	}

	private void setupDialogs() {
		setupConfirmChangeColorsDialog();
		setupEditOrganizationRetryDialog();
	}

	@Override
	public void onNextButton() {
		// The confirm dialog opens only when the form validates; on failure nothing else happens
		// here.
		if (changeColorsFragment.validateForm()) {
			confirmChangeColorsDialog.show(getSupportFragmentManager());
		}
	}

	@Override
	public void onBackButton() {
		cancelChangeColors();
	}

	@Override
	public void afterSavedResultsDelivered() {
		final SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
		if (dialog.isAdded() && !getTaskFragment().isTaskRunning(CALLBACK_EDIT_ORGANIZATION)) {
			dialog.dismiss();
		}
	}

	@Override
	public Bitmap createPreview(Organization organization, Contact contact, Dimensions dimension, Bitmap cachedBitmap) {
		// Passes the caller's organization, contact, size and cached bitmap straight through to
		// the preview fragment.
		return previewContactDetail.createPreview(organization, contact, dimension, cachedBitmap);
	}

	private void setupChangeColorsFragment() {
		// Looks the fragment up by tag first, because after recreation the fragment manager
		// restores it and adding another would put a second copy in the container.
		changeColorsFragment = (PickColorsFragment) getSupportFragmentManager().findFragmentByTag(
				TAG_CHANGE_COLORS_FRAGMENT);
		if (changeColorsFragment == null) {
			// The organization is read from the intent only on first creation; a restored fragment
			// keeps its own state.
			Organization organization = (Organization) getIntent().getSerializableExtra(KEY_ORGANIZATION);
			changeColorsFragment = PickColorsFragment.createPickColorsFragment(2,
					organization);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.change_colors_fragment_container, changeColorsFragment, TAG_CHANGE_COLORS_FRAGMENT)
					.commit();
		}
	}

	private void setupPreviewFragment() {
		previewContactDetail = (ContactDetailFragment) getSupportFragmentManager().findFragmentByTag(
				TAG_PREVIEW_FRAGMENT);
		if (previewContactDetail == null) {
			// The preview fragment starts with an empty organization and contact; createPreview
			// callers supply the ones to draw.
			Organization organization = new Organization();
			Contact contact = new Contact();
			previewContactDetail = ContactDetailFragment.createContactDetailFragment(organization, contact,
					1);
			// Added without a container, so it puts no view in the layout and serves only to build
			// preview bitmaps.
			getSupportFragmentManager().beginTransaction().add(previewContactDetail, TAG_PREVIEW_FRAGMENT).commit();
		}
	}

	private void completeChangeColors(Organization organization) {
		// Both the first attempt and every retry pass through here, so each attempt starts the
		// task and shows the spinner again with the loading message.
		getTaskFragment().editOrganization(CALLBACK_EDIT_ORGANIZATION, organization);
		final SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
		final String message = getResources().getString(R.string.edit_organization_loading_message);
		dialog.setMessage(message);
		dialog.show(this);
	}

	private void cancelChangeColors() {
		finish();
	}

	private void registerCallbacks() {
		getTaskFragment().registerCallback(CALLBACK_EDIT_ORGANIZATION, editOrganizationListener);
	}

	private void onRequestError(MessageDialogFragment dialog, Request request, String message, String fragmentTag) {
		dialog.setRequest(request);
		dialog.setMessage(message);
		dialog.show(getSupportFragmentManager(), fragmentTag);
	}

	private void setupEditOrganizationRetryDialog() {
		editOrganizationRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out,
				EDIT_ORGANIZATION_RETRY_DIALOG_TAG);
		editOrganizationRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {
			@Override
			public void onRetry(Request request) {
				// The failed request carries the organization it sent, so a retry resends those
				// colors rather than reading the form again.
				RequestEditOrganization editOrganizationRequest = (RequestEditOrganization) request;
				Organization organization = editOrganizationRequest.getOrganization();
				completeChangeColors(organization);
			}
		});
		editOrganizationRetryDialog.setTitle(getResources().getString(R.string.error_edit_organization));
	}

	private void setupConfirmChangeColorsDialog() {
		confirmChangeColorsDialog = ConfirmDialogFragment.getInstance(getSupportFragmentManager(),
				CONFIRM_CHANGE_COLORS_DIALOG_TAG);
		confirmChangeColorsDialog.setMessage(getString(R.string.confirm_change_team_colors_message));
		confirmChangeColorsDialog.setTitle(getString(R.string.confirm_change_team_colors_title));
		confirmChangeColorsDialog.setCancelLabel(getString(R.string.cancel));
		confirmChangeColorsDialog.setConfirmLabel(getString(R.string.confirm));
		confirmChangeColorsDialog.setConfirmDialogListener(new ConfirmDialogFragment.ConfirmDialogListener() {

			@Override
			public boolean onConfirm() {
				// The form is read at confirm time, so the colors sent are the ones shown when the
				// user confirms.
				completeChangeColors(changeColorsFragment.getFilledOrganization());
				return true;
			}

			@Override
			public boolean onCancel() {
				return true;
			}
		});
	}

	private RestFragment.TaskCallbacks<String> editOrganizationListener = new RestFragment.TaskCallbacks<String>() {

		@Override
		public void onPostExecute(String result, Request request) {
			SpinnerDialogFragment.getInstance(getSupportFragmentManager()).dismiss();

			OrganizationDao organizationDao = new OrganizationDao(getApplicationContext());
			RequestEditOrganization requestEditOrganization = (RequestEditOrganization) request;
			// The local record is updated from the organization held by the request, and only
			// after the server edit has succeeded.
			organizationDao.update(requestEditOrganization.getOrganization());
			finish();
		}

		@Override
		public void onError(ApiError error) {
			// A server-reported failure shows its own message in the retry dialog.
			onError(error.getRequest(), error.getMessage());
		}

		@Override
		public void onServerCommunicationError(ServerCommunicationException ex) {
			// A transport failure always shows the connection-timed-out text, whatever the
			// exception says.
			onError(ex.getRequest(), getResources().getString(R.string.connection_timed_out));
		}

		private void onError(Request request, String message) {
			SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
			if (spinnerDialog.isAdded()) {
				spinnerDialog.dismiss();
			}
			// The retry dialog is rebuilt before each showing, so it is a fresh instance bound to
			// this activity with a new retry listener. Only then is it filled with the failed
			// request and message.
			setupEditOrganizationRetryDialog();
			onRequestError(editOrganizationRetryDialog, request, message, EDIT_ORGANIZATION_RETRY_DIALOG_TAG);

		}
	};

}
