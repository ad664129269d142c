/*
 * Lets the user rename an existing organization passed in the launch intent, confirm the new name,
 * and save it to the server and then to the local database. A GiveNameFragment holds the form.
 * Pressing next validates it, writes the entered name into the confirm dialog's text and shows the
 * dialog. Confirming starts the edit task under CALLBACK_EDIT_ORGANIZATION and shows a spinner.
 * The registered callbacks then either store the sent organization and finish, or offer a retry
 * that resends the failed request's organization.
 */
package com.branorix.team.touch.organization.screens.edit;

import android.os.Bundle;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.analytics.google.GoogleAnalyticsUtils;
import com.branorix.team.touch.application.BaseActivity;
import com.branorix.team.touch.background.tasks.RestFragment;
import com.branorix.team.touch.dialogs.ConfirmDialogFragment;
import com.branorix.team.touch.dialogs.MessageDialogFragment;
import com.branorix.team.touch.dialogs.SpinnerDialogFragment;
import com.branorix.team.touch.organization.screens.add.GiveNameFragment;
import com.branorix.team.touch.organization.screens.add.NewTeamFormFragment;
import com.branorix.team.touch.organization.screens.add.TaskExecutorProvider;
import com.branorix.team.touch.parser.ApiError;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.organization.RequestEditOrganization;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;

public class ChangeNameActivity extends BaseActivity implements TaskExecutorProvider,
		NewTeamFormFragment.NewTeamFormListener, RestFragment.RestFragmentObserver {

	/**
	 * Intent extra key holding the Organization, read as a Serializable, whose name is being
	 * changed.
	 */
	public static final String KEY_ORGANIZATION = "organization_key";

	private static final String TAG_GIVE_NAME_FRAGMENT = "give_name_fragement";

	private static final String EDIT_ORGANIZATION_RETRY_DIALOG_TAG = "edit_organization_logo_retry_dialog_tag";
	/**
	 * Key linking the edit task to editOrganizationListener; afterSavedResultsDelivered also uses
	 * it to ask whether the edit is still running.
	 */
	private static final String CALLBACK_EDIT_ORGANIZATION = "callback_edit_organization";

	private GiveNameFragment giveNameFragment;
	private ConfirmDialogFragment confirmChangeTeamNameDialog;
	private static final String CONFIRM_CHANGE_TEAM_NAME_DIALOG_TAG = "confirm_change_team_name_dialog_tag";

	private MessageDialogFragment editOrganizationRetryDialog;

	protected static final String SCREEN_NAME = "ChangeName";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_name);

		// Registered on every creation so the listener of the current instance is the one held for
		// the key.
		registerCallbacks();
		setupGiveNameFragment();
		setupDialogs();
        GoogleAnalyticsUtils.sendScreenView(SCREEN_NAME);
	}

	private void setupDialogs() {
		setupEditOrganizationRetryDialog();
		setupChangeTeamNameDialog();
	}

	@Override
	public void onNextButton() {
		if (giveNameFragment.validateForm()) {
			// The content is set on every press rather than once in setupDialogs, because the
			// message embeds the name typed at that moment.
			setupContentChangeTeamNameDialog();
			confirmChangeTeamNameDialog.show(getSupportFragmentManager());
		}
	}

	@Override
	public void onBackButton() {
		cancelChangeName();
	}

	@Override
	public void afterSavedResultsDelivered() {
		final SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
		// The leftover spinner is dismissed only if it is showing and no edit task is running; an
		// edit still in flight keeps its spinner.
		if (dialog.isAdded() && !getTaskFragment().isTaskRunning(CALLBACK_EDIT_ORGANIZATION)) {
			dialog.dismiss();
		}
	}

	private void setupGiveNameFragment() {
		// The tag lookup finds a fragment restored by the fragment manager after recreation, which
		// avoids adding a duplicate to the container.
		giveNameFragment = (GiveNameFragment) getSupportFragmentManager().findFragmentByTag(TAG_GIVE_NAME_FRAGMENT);
		if (giveNameFragment == null) {
			// The intent's organization is used only when the fragment is first created.
			giveNameFragment = GiveNameFragment.createGiveNameFragment(
					(Organization) getIntent().getSerializableExtra(KEY_ORGANIZATION),
					0);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.give_name_fragment_container, giveNameFragment, TAG_GIVE_NAME_FRAGMENT).commit();
		}
	}

	private void registerCallbacks() {
		getTaskFragment().registerCallback(CALLBACK_EDIT_ORGANIZATION, editOrganizationListener);
	}

	private void completeChangeName(Organization organization) {
		// Shared by confirm and retry: it starts the task, then shows the spinner with the loading
		// message.
		getTaskFragment().editOrganization(CALLBACK_EDIT_ORGANIZATION, organization);
		final SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
		final String message = getResources().getString(R.string.edit_organization_loading_message);
		dialog.setMessage(message);
		dialog.show(this);
	}

	private void cancelChangeName() {
		finish();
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
				// A retry resends the organization stored in the failed request, not the current
				// form contents.
				RequestEditOrganization editOrganizationRequest = (RequestEditOrganization) request;
				Organization organization = editOrganizationRequest.getOrganization();
				completeChangeName(organization);
			}
		});
		editOrganizationRetryDialog.setTitle(getResources().getString(R.string.error_edit_organization));
	}

	private void setupChangeTeamNameDialog() {
		confirmChangeTeamNameDialog = ConfirmDialogFragment.getInstance(getSupportFragmentManager(),
				CONFIRM_CHANGE_TEAM_NAME_DIALOG_TAG);
		// Only the listener is set here. Title, message and labels are filled by
		// setupContentChangeTeamNameDialog just before each showing.
		confirmChangeTeamNameDialog.setConfirmDialogListener(new ConfirmDialogFragment.ConfirmDialogListener() {

			@Override
			public boolean onCancel() {
				return true;
			}

			@Override
			public boolean onConfirm() {
				// Reads the form at confirm time, so the name sent matches what the user
				// confirmed.
				completeChangeName(giveNameFragment.getFilledOrganization());
				return true;
			}
		});
	}

	private void setupContentChangeTeamNameDialog() {
		// The entered name is formatted into the message. For example, with one %s in the string
		// and the name Lions, the message shows Lions in that place.
		confirmChangeTeamNameDialog.setMessage(String.format(getString(R.string.confirm_change_team_name_message),
				giveNameFragment.getFilledOrganization().getName()));
		confirmChangeTeamNameDialog.setTitle(getString(R.string.confirm_change_team_name_title));
		confirmChangeTeamNameDialog.setCancelLabel(getString(R.string.cancel));
		confirmChangeTeamNameDialog.setConfirmLabel(getString(R.string.confirm));
	}

	private RestFragment.TaskCallbacks<String> editOrganizationListener = new RestFragment.TaskCallbacks<String>() {

		@Override
		public void onPostExecute(String result, Request request) {
			SpinnerDialogFragment.getInstance(getSupportFragmentManager()).dismiss();

			OrganizationDao organizationDao = new OrganizationDao(getApplicationContext());
			RequestEditOrganization requestEditOrganization = (RequestEditOrganization) request;
			// The local database receives the organization that was sent, and only after a
			// successful server edit.
			organizationDao.update(requestEditOrganization.getOrganization());
			finish();
		}

		@Override
		public void onError(ApiError error) {
			// A server-side error shows the server's message; a communication error below shows
			// the connection-timed-out text instead.
			onError(error.getRequest(), error.getMessage());
		}

		@Override
		public void onServerCommunicationError(ServerCommunicationException ex) {
			onError(ex.getRequest(), getResources().getString(R.string.connection_timed_out));
		}

		private void onError(Request request, String message) {
			SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
			if (spinnerDialog.isAdded()) {
				spinnerDialog.dismiss();
			}
			// Building a new retry dialog bound to this activity before each showing keeps its
			// retry listener tied to the current instance.
			setupEditOrganizationRetryDialog();
			onRequestError(editOrganizationRetryDialog, request, message, EDIT_ORGANIZATION_RETRY_DIALOG_TAG);
		}
	};
}
