/*
 * Edits an existing contact of an organization: the screen hosts a contact form fragment, and when
 * the user presses next it validates the form, builds a queue of serializable commands (edit the
 * contact, then maybe upload or delete its avatar) and runs them one at a time through the task
 * fragment. Each server call reports back through a TaskCallbacks listener registered under its
 * own callback key. The edit, avatar and delete listeners update the local contact database on
 * success, then start the next queued command or finish the activity; the invite listener only
 * shows a toast. On failure the progress dialog is dismissed and a retry dialog re-issues the
 * failed request. The queue and the edited contact are saved into the instance state so a
 * recreated activity can carry on the same sequence.
 */
package com.branorix.team.touch.organization.screens.edit;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.analytics.google.GoogleAnalyticsUtils;
import com.branorix.team.touch.application.BaseActivity;
import com.branorix.team.touch.application.Command;
import com.branorix.team.touch.background.tasks.RestFragment;
import com.branorix.team.touch.dialogs.ConfirmDialogFragment;
import com.branorix.team.touch.dialogs.MessageDialogFragment;
import com.branorix.team.touch.dialogs.SpinnerDialogFragment;
import com.branorix.team.touch.intelligentprgressbar.IntelligentProgressbarDialog;
import com.branorix.team.touch.intelligentprgressbar.ProgressbarAction;
import com.branorix.team.touch.organization.screens.add.NewTeamFormFragment;
import com.branorix.team.touch.organization.screens.add.OnDeleteContactCommandListener;
import com.branorix.team.touch.organization.screens.add.OnResendInvitationCommandListener;
import com.branorix.team.touch.organization.screens.add.SetupContactFragment;
import com.branorix.team.touch.organization.screens.add.TaskExecutorProvider;
import com.branorix.team.touch.parser.ApiError;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.RequestGetImage;
import com.branorix.team.touch.server.communication.contact.RequestAddContactImage;
import com.branorix.team.touch.server.communication.contact.RequestDeleteContact;
import com.branorix.team.touch.server.communication.contact.RequestDeleteContactImage;
import com.branorix.team.touch.server.communication.contact.RequestEditContact;
import com.branorix.team.touch.server.communication.contact.RequestInviteContact;
import com.branorix.team.touch.server.communication.model.InviteContactData;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;
import com.branorix.team.touch.shared.managers.database.contact.ContactImage;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;
import com.branorix.team.touch.utils.BitmapUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the host for the contact form fragment and receives its callbacks: image loading
 * requests, back/next buttons, delete and resend-invitation commands. It also observes the task
 * fragment, so server results arrive through the listeners below.
 */
public class EditContactActivity extends BaseActivity implements TaskExecutorProvider, View.OnClickListener, RestFragment.RestFragmentObserver, SetupContactFragment.LoadImageListener, OnDeleteContactCommandListener, NewTeamFormFragment.NewTeamFormListener, OnResendInvitationCommandListener {

    /**
     * Intent extras read in onCreate; both values must be Serializable, and the contact from the
     * intent is replaced by the saved one after recreation.
     */
    public static final String INTENT_KEY_ORGANIZATION = "INTENT_KEY_ORGANIZATION";
    public static final String INTENT_KEY_CONTACT = "INTENT_KEY_CONTACT";

    /**
     * Bundle keys under which onSaveInstanceState stores the pending command queue and the contact
     * being edited.
     */
    private static final String KEY_REQUESTS_QUEUE = "request_queue";
    private static final String KEY_CONTACT = "key_contact";

    protected static final String TAG = EditContactActivity.class.getName();
    protected static final String SCREEN_NAME = "EditContact";

    /**
     * Tag used to find an already attached form fragment after recreation, so it is not added a
     * second time.
     */
    private static final String TAG_SETUP_CONTACT_FRAGMENT = "tag_setup_member_fragment";

    /**
     * Retry dialogs, rebuilt by their setup methods in onCreate and again just before each error
     * is shown.
     */
    private MessageDialogFragment editContactRetryDialog;
    private MessageDialogFragment inviteContactRetryDialog;
    private MessageDialogFragment uploadAvatarRetryDialog;
    private MessageDialogFragment deleteAvatarRetryDialog;
    private MessageDialogFragment deleteContactRetryDialog;
    private ConfirmDialogFragment confirmDeletingContactDialog;

    /**
     * Keys that tie each background task in the task fragment to its listener; the same keys are
     * used in afterSavedResultsDelivered to ask whether a task is still running.
     */
    private static final String CALLBACK_EDIT_CONTACT = "com.Branorix.connect.organizationScreens.editOrganization.EditContactActivity.callback.edit.contact";
    private static final String CALLBACK_INVITE_CONTACT = "com.Branorix.connect.organizationScreens.editOrganization.EditContactActivity.callback.invite.contact";
    private static final String CALLBACK_DELETE_CONTACT = "com.Branorix.connect.organizationScreens.editOrganization.EditContactActivity.callback.delete.contact";
    private static final String CALLBACK_ADD_AVATAR = "com.Branorix.connect.organizationScreens.editOrganization.EditContactActivity.callback.add.avatar";
    private static final String CALLBACK_DELETE_CONTACT_IMAGE = "com.Branorix.connect.organizationScreens.editOrganization.EditContactActivity.callback.delete.contact.image";

    /**
     * Fragment tags for the confirmation and retry dialogs, passed when each dialog is created and
     * shown.
     */
    private static final String CONFIRM_DELETE_CONTACT_DIALOG_TAG = "confirm.delete.contact.dialog.tag";
    private static final String EDIT_CONTACT_RETRY_DIALOG_TAG = "edit.contact.retry.dialog.tag";
    private static final String INVITE_CONTACT_RETRY_DIALOG_TAG = "invite.contact.retry.dialog.tag";
    private static final String DELETE_CONTACT_RETRY_DIALOG_TAG = "delete.contact.retry.dialog.tag";
    private static final String UPLOAD_AVATAR_RETRY_DIALOG_TAG = "upload.avatar.retry.dialog.tag";
    private static final String DELETE_AVATAR_RETRY_DIALOG_TAG = "delete.avatar.retry.dialog.tag";
    private SetupContactFragment setupEditContactFragment;
    /**
     * Tag shared by every lookup of the upload progress dialog, so uploadAvatar,
     * setupProgressDialog, the upload error path and dismissDialogs all reach the same instance.
     */
    private static final String UPLOAD_PROGRESS_DIALOG_TAG = "upload_progress_tag";
    private Organization organization;
    private Contact contact;
    /**
     * Pending commands, run head first by startNextRequest; null until setupRequestsQueue builds
     * it or it is restored from the Bundle.
     */
    private List<Command> requestsQueue;
    private View fetchImagePanel;
    private ContactDao contactDao;
    /**
     * Static, so these progress actions outlive a recreated activity instance; setupProgressDialog
     * attaches them again to a progress dialog that is still showing.
     */
    private static ProgressbarAction uploadProgressbarAction;
    private static ProgressbarAction waitForUploadServerResponseAction;

    /**
     * Handles the result of the contact edit request, which is always the first command in the
     * queue.
     */
    private RestFragment.TaskCallbacks<String> editContactListener = new RestFragment.TaskCallbacks<String>() {

        @Override
        public void onPostExecute(String response, Request request) {

            //NOTE : Updating contact after edit
            List<String> fields = new ArrayList<String>();
            fields.add("contactName");
            fields.add("contactPhoneNumber");
            fields.add("contactSurname");
            fields.add("contactPosition");
            // Only the name, surname, phone number and position columns are written to the local
            // database; avatar columns are handled by the avatar listeners.
            contactDao.update(contact, fields);

            // An empty queue means no avatar step was needed, so the screen closes; otherwise the
            // spinner stays up and the next command (avatar upload or delete) starts.
            if (requestsQueue.isEmpty()) {
                EditContactActivity.this.finish();
            } else {
                startNextRequest();
            }
        }

        @Override
        public void onError(ApiError error) {
            // The ApiError carries the failed request, which the retry dialog later hands back for
            // a new attempt.
            onError(error.getRequest(), error.getMessage());
        }

        public void onServerCommunicationError(ServerCommunicationException ex) {
            // A communication failure is shown with the generic timeout text rather than a server
            // message.
            onError(ex.getRequest(), getResources().getString(R.string.connection_timed_out));
        }

        // Shared failure path: hide the spinner, then show the edit retry dialog holding the
        // failed request.
        private void onError(Request request, String message) {
            SpinnerDialogFragment spinnerDialogFragment = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialogFragment.isAdded()) {
                spinnerDialogFragment.dismiss();
            }
            // A fresh retry dialog is built each time before it is shown, so it has its retry
            // listener and title set.
            setupEditContactRetryDialog();
            onRequestError(editContactRetryDialog, request, message, EDIT_CONTACT_RETRY_DIALOG_TAG);
        }

    };

    /**
     * If the upload progress dialog survived a recreation, the static progress actions are handed
     * to it again so it keeps following the running upload; if it is not attached nothing happens.
     */
    private void setupProgressDialog() {
        IntelligentProgressbarDialog progressbarDialog = IntelligentProgressbarDialog.getInstance(getSupportFragmentManager(), UPLOAD_PROGRESS_DIALOG_TAG);
        if (progressbarDialog.isAdded()) {
            List<ProgressbarAction> actions = new ArrayList<ProgressbarAction>();
            actions.add(uploadProgressbarAction);
            actions.add(waitForUploadServerResponseAction);
            progressbarDialog.setActions(actions);
        }

    }

    /**
     * Handles the resend-invitation result; unlike the other listeners it leaves the activity
     * open.
     */
    private RestFragment.TaskCallbacks<InviteContactData> inviteContactListener = new RestFragment.TaskCallbacks<InviteContactData>() {

        @Override
        public void onPostExecute(InviteContactData invitation, Request request) {

            SpinnerDialogFragment spinnerDialogFragment = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialogFragment.isAdded()) {
                spinnerDialogFragment.dismiss();
            }

            String theme = getResources().getString(R.string.inviting_successfull);
            // The localized template is filled with the contact's full name through String.format.
            String message = String.format(theme, contact.getFullName());

            Toast.makeText(EditContactActivity.this, message, Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onError(ApiError error) {
            onError(error.getRequest(), error.getMessage());
        }

        public void onServerCommunicationError(ServerCommunicationException ex) {
            onError(ex.getRequest(), getResources().getString(R.string.connection_timed_out));
        }

        private void onError(Request request, String message) {
            SpinnerDialogFragment spinnerDialogFragment = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialogFragment.isAdded()) {
                spinnerDialogFragment.dismiss();
            }
            setupInviteContactRetryDialog();
            onRequestError(inviteContactRetryDialog, request, message, INVITE_CONTACT_RETRY_DIALOG_TAG);
        }

    };

    /**
     * Handles the contact delete result and removes the matching local data.
     */
    private RestFragment.TaskCallbacks<String> deleteContactListener = new RestFragment.TaskCallbacks<String>() {

        @Override
        public void onPostExecute(String response, Request request) {

            SpinnerDialogFragment spinnerDialogFragment = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialogFragment.isAdded()) {
                spinnerDialogFragment.dismiss();
            }

            // When the deleted contact's email equals the signed-in user's email, the user has
            // left the organization, so the whole organization is deleted locally instead of just
            // the contact.
            if (contact.getEmail().equals(Preferences.getEmail())) {
                OrganizationDao organizationDao = new OrganizationDao(getApplicationContext());
                Organization organization = organizationDao.getByContact(contact);
                organizationDao.delete(organization);
                // The remembered last organization is reset to -1 only when it pointed at the
                // organization just removed.
                if (Preferences.getLastOrganizationId() == organization.getId()) {
                    Preferences.setLastOrganizationId(-1);
                }
            } else {
                contactDao.delete(contact);
            }
            // The screen closes after either branch, since the edited contact no longer exists.
            EditContactActivity.this.finish();
        }

        @Override
        public void onError(ApiError error) {
            onError(error.getRequest(), error.getMessage());
        }

        public void onServerCommunicationError(ServerCommunicationException ex) {
            onError(ex.getRequest(), getResources().getString(R.string.connection_timed_out));
        }

        private void onError(Request request, String message) {
            SpinnerDialogFragment spinnerDialogFragment = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (spinnerDialogFragment.isAdded()) {
                spinnerDialogFragment.dismiss();
            }
            setupDeleteContactRetryDialog();
            onRequestError(deleteContactRetryDialog, request, message, DELETE_CONTACT_RETRY_DIALOG_TAG);
        }

    };

    /**
     * Handles the avatar upload result; the upload is always the last queued command, so success
     * closes the screen.
     */
    private RestFragment.TaskCallbacks<ContactImage> addAvatarListener = new RestFragment.TaskCallbacks<ContactImage>() {

        @Override
        public void onPostExecute(ContactImage urls, Request request) {

            // The image URLs returned by the server are copied into the contact and only the image
            // columns are persisted.
            contact.updateUrls(urls);
            contactDao.updateImages(contact);

            EditContactActivity.this.finish();
        }

        @Override
        public void onError(ApiError error) {
            onError(error.getRequest(), error.getMessage());
        }

        public void onServerCommunicationError(ServerCommunicationException ex) {
            onError(ex.getRequest(), getResources().getString(R.string.connection_timed_out));
        }

        // Uploads use the progress bar dialog rather than the spinner, so that is the dialog
        // dismissed here.
        private void onError(Request request, String message) {
            IntelligentProgressbarDialog progressDialog = IntelligentProgressbarDialog.getInstance(getSupportFragmentManager(),
                    UPLOAD_PROGRESS_DIALOG_TAG);
            if (progressDialog.isAdded()) {
                progressDialog.dismiss();
            }
            setupUploadAvatarRetryDialog();
            onRequestError(uploadAvatarRetryDialog, request, message, UPLOAD_AVATAR_RETRY_DIALOG_TAG);
        }

    };

    /**
     * Handles the avatar delete result; like the upload it is the last queued command, so success
     * closes the screen.
     */
    private RestFragment.TaskCallbacks<String> deleteAvatarListener = new RestFragment.TaskCallbacks<String>() {

        @Override
        public void onPostExecute(String urls, Request request) {
            // Clears the contact's image URLs and writes the emptied image columns to the
            // database.
            contact.removeUrls();
            contactDao.updateImages(contact);
            finish();
        }

        @Override
        public void onError(ApiError error) {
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
            setupDeleteAvatarRetryDialog();
            onRequestError(deleteAvatarRetryDialog, request, message, DELETE_AVATAR_RETRY_DIALOG_TAG);
        }

    };

    /**
     * Stores the failed request in the dialog so its retry listener can cast it back to the
     * concrete request type and resend it.
     */
    private void onRequestError(MessageDialogFragment retryDialog, Request request, String errorMessage, String dialogTag) {
        retryDialog.setRequest(request);
        retryDialog.setMessage(errorMessage);
        retryDialog.show(getSupportFragmentManager(), dialogTag);
    }

    /**
     * Queue commands are static, have no fields and are Serializable so the queue can be put into
     * the Bundle; at run time they receive the activity as sender and act on its current contact.
     */
    private static class EditContactCommand implements Command, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public void execute(Object sender) {
            EditContactActivity activity = (EditContactActivity) sender;
            activity.editContact(activity.contact);
        }

    }

    /**
     * Queued when the avatar changed to none while the server still has one.
     */
    private static class DeleteAvatarCommand implements Command, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public void execute(Object sender) {
            EditContactActivity activity = (EditContactActivity) sender;
            activity.deleteAvatar(activity.contact);
        }

    }

    /**
     * Queued when the avatar changed to a local picture; it reads the big image back from its file
     * path before uploading.
     */
    private static class AddAvatarCommand implements Command, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public void execute(Object sender) {
            EditContactActivity activity = (EditContactActivity) sender;
            final String bitmapPath = activity.contact.getBitmapPath(RequestGetImage.ImageType.IMAGE_BIG);
            Bitmap avatar = BitmapUtils.getBitmapFromDirectory(bitmapPath);
            activity.uploadAvatar(activity.contact, avatar);
        }

    }

    /**
     * Order matters: the contact must be known (from the intent or the saved state) before
     * setupDialogs, since the delete confirmation reads its email, and listeners are registered
     * before the task fragment can deliver results.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        organization = (Organization) getIntent().getSerializableExtra(INTENT_KEY_ORGANIZATION);
        contact = (Contact) getIntent().getSerializableExtra(INTENT_KEY_CONTACT);
        // Saved state wins over the intent, so edits made before a recreation are kept.
        recreateStateFromBundle(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);
        contactDao = new ContactDao(getApplicationContext());

        registerCallbacks();
        setupEditContactFragment();
        setupDialogs();
        setupView();

        GoogleAnalyticsUtils.sendScreenView(SCREEN_NAME);

    }

    /**
     * On a fresh start nothing is restored and the queue stays null until the user presses next.
     */
    @SuppressWarnings("unchecked")
    private void recreateStateFromBundle(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            requestsQueue = (List<Command>) savedInstanceState.getSerializable(KEY_REQUESTS_QUEUE);
            contact = (Contact) savedInstanceState.getSerializable(KEY_CONTACT);
        }
    }

    /**
     * Registered on every create so results of tasks started by an earlier instance reach this
     * instance's listeners.
     */
    private void registerCallbacks() {
        getTaskFragment().registerCallback(CALLBACK_EDIT_CONTACT, editContactListener);
        getTaskFragment().registerCallback(CALLBACK_ADD_AVATAR, addAvatarListener);
        getTaskFragment().registerCallback(CALLBACK_DELETE_CONTACT, deleteContactListener);
        getTaskFragment().registerCallback(CALLBACK_DELETE_CONTACT_IMAGE, deleteAvatarListener);
        getTaskFragment().registerCallback(CALLBACK_INVITE_CONTACT, inviteContactListener);
    }

    /**
     * Reuses the fragment restored by the fragment manager after recreation and only creates and
     * adds one when none is found by tag.
     */
    private void setupEditContactFragment() {

        setupEditContactFragment = (SetupContactFragment) getSupportFragmentManager().findFragmentByTag(TAG_SETUP_CONTACT_FRAGMENT);

        if (setupEditContactFragment == null) {
            setupEditContactFragment = SetupContactFragment.createContactFragment(organization, contact, 3);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.edit_contact_fragment_container, setupEditContactFragment, TAG_SETUP_CONTACT_FRAGMENT).commit();
        }
    }

    /**
     * Wires the three image source buttons of the slide-up panel to onClick.
     */
    private void setupView() {
        getWindow().setBackgroundDrawable(null);

        fetchImagePanel = findViewById(R.id.fetch_image_panel);
        View getImageGalleryButton = fetchImagePanel.findViewById(R.id.edit_contact_get_from_gallery);
        getImageGalleryButton.setOnClickListener(this);

        View getImageCameraButton = fetchImagePanel.findViewById(R.id.edit_contact_get_from_camera);
        getImageCameraButton.setOnClickListener(this);

        View getImageGravatarButton = fetchImagePanel.findViewById(R.id.edit_contact_get_from_gravatar);
        getImageGravatarButton.setOnClickListener(this);

    }

    /**
     * Builds every dialog up front so a dialog restored after recreation gets its listeners and
     * labels again.
     */
    private void setupDialogs() {
        setupConfirmDeleteDialog();
        setupEditContactRetryDialog();
        setupUploadAvatarRetryDialog();
        setupDeleteContactRetryDialog();
        setupDeleteAvatarRetryDialog();
        setupProgressDialog();
        setupInviteContactRetryDialog();
    }

    /**
     * Retry for a failed invitation: the stored request is cast to the invite request and its
     * contact is invited again.
     */
    private void setupInviteContactRetryDialog() {
        inviteContactRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out, INVITE_CONTACT_RETRY_DIALOG_TAG);
        inviteContactRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {
            @Override
            public void onRetry(Request request) {
                RequestInviteContact requestInviteContact = (RequestInviteContact) request;
                Contact contact = requestInviteContact.getContact();
                resendInvitatationCommand(contact);

            }

        });
        inviteContactRetryDialog.setTitle(getResources().getString(R.string.error_inviting_contact));
    }

    /**
     * Retry for a failed edit: the contact inside the stored request is sent again directly, not
     * through the queue.
     */
    private void setupEditContactRetryDialog() {

        editContactRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out, EDIT_CONTACT_RETRY_DIALOG_TAG);
        editContactRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {
            @Override
            public void onRetry(Request request) {
                RequestEditContact requestEditContact = (RequestEditContact) request;
                Contact contact = requestEditContact.getContact();
                editContact(contact);

            }

        });
        editContactRetryDialog.setTitle(getResources().getString(R.string.error_edit_contact));
    }

    /**
     * Retry for a failed upload reuses the bitmap held by the request; the cancel button, labelled
     * skip, just closes the screen, keeping the contact edit already saved.
     */
    private void setupUploadAvatarRetryDialog() {

        uploadAvatarRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out, UPLOAD_AVATAR_RETRY_DIALOG_TAG);
        uploadAvatarRetryDialog.setCancelButtonMessage(getResources().getString(R.string.skip));
        uploadAvatarRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {
            @Override
            public void onRetry(Request request) {
                RequestAddContactImage requestAddContactImage = (RequestAddContactImage) request;
                Contact contact = requestAddContactImage.getContact();
                Bitmap avatar = requestAddContactImage.getImage();
                uploadAvatar(contact, avatar);

            }

        });
        uploadAvatarRetryDialog.setOnCancelButtonClickedListener(new MessageDialogFragment.onCancelButtonClickListener() {

            @Override
            public void onCancelButtonClicked() {
                EditContactActivity.this.finish();
            }
        });
        uploadAvatarRetryDialog.setTitle(getResources().getString(R.string.error_add_avatar));

    }

    /**
     * The confirmation text differs when the contact is the signed-in user; confirming starts the
     * delete request for the current contact id.
     */
    private void setupConfirmDeleteDialog() {
        confirmDeletingContactDialog = ConfirmDialogFragment.getInstance(getSupportFragmentManager(), CONFIRM_DELETE_CONTACT_DIALOG_TAG);
        confirmDeletingContactDialog.setTitle(getResources().getString(R.string.confirm_delete_contact_dialog_title));
        confirmDeletingContactDialog.setCancelLabel(getResources().getString(R.string.cancel));
        confirmDeletingContactDialog.setConfirmLabel(getResources().getString(R.string.delete_contact));

        if (contact.getEmail().equals(Preferences.getEmail())) {
            confirmDeletingContactDialog.setMessage(getResources().getString(R.string.confirm_delete_own_contact_dialog_message));
        } else {
            confirmDeletingContactDialog.setMessage(getResources().getString(R.string.confirm_delete_contact_dialog_message));
        }

        confirmDeletingContactDialog.setConfirmDialogListener(new ConfirmDialogFragment.ConfirmDialogListener() {

            @Override
            public boolean onConfirm() {
                deleteContact(contact.getId());
                return true;
            }

            @Override
            public boolean onCancel() {
                return true;
            }
        });
    }

    /**
     * Retry for a failed delete needs only the contact id stored in the request.
     */
    private void setupDeleteContactRetryDialog() {
        deleteContactRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out, DELETE_CONTACT_RETRY_DIALOG_TAG);
        deleteContactRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {
            @Override
            public void onRetry(Request request) {
                RequestDeleteContact requestDeleteContact = (RequestDeleteContact) request;
                long contactId = requestDeleteContact.getContactId();
                deleteContact(contactId);

            }

        });
        deleteContactRetryDialog.setTitle(getResources().getString(R.string.error_delete_contact));
    }

    /**
     * Retry for a failed avatar delete resends it for the request's contact; skip closes the
     * screen with the edit already saved.
     */
    private void setupDeleteAvatarRetryDialog() {
        deleteAvatarRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out, DELETE_AVATAR_RETRY_DIALOG_TAG);
        deleteAvatarRetryDialog.setCancelButtonMessage(getResources().getString(R.string.skip));
        deleteAvatarRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {
            @Override
            public void onRetry(Request request) {
                RequestDeleteContactImage requestDeleteContactImage = (RequestDeleteContactImage) request;
                Contact contact = requestDeleteContactImage.getContact();
                deleteAvatar(contact);
            }

        });

        deleteAvatarRetryDialog.setOnCancelButtonClickedListener(new MessageDialogFragment.onCancelButtonClickListener() {

            @Override
            public void onCancelButtonClicked() {
                EditContactActivity.this.finish();
            }
        });

        deleteAvatarRetryDialog.setTitle(getResources().getString(R.string.error_delete_avatar));
    }

    /**
     * Removes the head before executing it, so a command is never run twice; calling this on an
     * empty queue throws. Example: with [edit, upload], the first call runs the edit leaving
     * [upload], and the edit success runs the upload leaving [].
     */
    private void startNextRequest() {

        if (requestsQueue.size() == 0) {
            throw new IllegalStateException("Cannot start request when no requests available");
        }
        Command nextRequest = requestsQueue.get(0);
        requestsQueue.remove(0);
        nextRequest.execute(this);

    }

    /**
     * Always starts with the edit command, then adds at most one avatar command.
     */
    private void setupRequestsQueue() {

        requestsQueue = new ArrayList<Command>();

        requestsQueue.add(new EditContactCommand());

        // Example: a changed avatar with a local big-image path not from Gravatar queues an
        // upload; a changed avatar with no such path (or from Gravatar) queues a delete only when
        // the server has an image; an unchanged avatar queues nothing more.
        if (contact.isAvatarChanged()) {

            final String bitmapPath = contact.getBitmapPath(RequestGetImage.ImageType.IMAGE_BIG);
            if (bitmapPath != null && !contact.isFromGravatar()) {
                requestsQueue.add(new AddAvatarCommand());
            } else if (contact.hasAvatarOnServer()) {
                requestsQueue.add(new DeleteAvatarCommand());
            }

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The ArrayList and every command in it are Serializable, which makes this cast and the
        // later restore work.
        outState.putSerializable(KEY_REQUESTS_QUEUE, (Serializable) requestsQueue);
        outState.putSerializable(KEY_CONTACT, contact);
        super.onSaveInstanceState(outState);
    }

    /**
     * Each source button first slides the panel away and only starts the fetch once the hide
     * animation has ended.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.edit_contact_get_from_gravatar:
                hideFetchImagePanel(new Runnable() {

                    @Override
                    public void run() {
                        setupEditContactFragment.fetchImageFromGravatar();

                    }
                });
                break;

            case R.id.edit_contact_get_from_gallery:
                hideFetchImagePanel(new Runnable() {

                    @Override
                    public void run() {
                        setupEditContactFragment.fetchImageFromGallery();

                    }
                });

                break;

            case R.id.edit_contact_get_from_camera:
                hideFetchImagePanel(new Runnable() {

                    @Override
                    public void run() {
                        setupEditContactFragment.fetchImageFromCamera();

                    }
                });
                break;

            default:
                break;
        }

    }

    /**
     * The form must validate; the filled contact replaces the current one before the queue is
     * built, because the queue reads its avatar state.
     */
    private void editMember() {

        if (setupEditContactFragment.validateForm()) {
            contact = setupEditContactFragment.getFilledContact();
            setupRequestsQueue();
            startNextRequest();
        }
    }

    private void cancelEditMember() {
        this.finish();
    }

    /**
     * Animates in only when the panel is not already shown, so repeated requests do not restart
     * the animation.
     */
    public void showFetchImagePanel() {

        if (!fetchImagePanel.isShown()) {
            Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            fetchImagePanel.startAnimation(bottomUp);
            fetchImagePanel.setVisibility(View.VISIBLE);
        }
    }

    public void hideFetchImagePanel() {
        if (fetchImagePanel.isShown()) {
            Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
            fetchImagePanel.startAnimation(bottomDown);
            fetchImagePanel.setVisibility(View.GONE);
        }
    }

    /**
     * The runnable runs only from the end of the hide animation, so when the panel is already
     * hidden no animation starts and the runnable is not run.
     */
    private void hideFetchImagePanel(final Runnable runnable) {
        if (fetchImagePanel.isShown()) {
            Animation bottomDown = AnimationUtils.loadAnimation(EditContactActivity.this, R.anim.bottom_down);
            bottomDown.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    runnable.run();
                }
            });

            fetchImagePanel.startAnimation(bottomDown);
            fetchImagePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Called after the task fragment has delivered stored results; dialogs are kept while any of
     * the listed tasks is still running and dismissed otherwise.
     */
    @Override
    public void afterSavedResultsDelivered() {

        // dialogs are dismissed only when none of the tasks is still running
        boolean shouldShowDialog = getTaskFragment().isTaskRunning(CALLBACK_EDIT_CONTACT);
        shouldShowDialog = shouldShowDialog || getTaskFragment().isTaskRunning(CALLBACK_EDIT_CONTACT);
        shouldShowDialog = shouldShowDialog || getTaskFragment().isTaskRunning(CALLBACK_ADD_AVATAR);
        shouldShowDialog = shouldShowDialog || getTaskFragment().isTaskRunning(CALLBACK_DELETE_CONTACT_IMAGE);
        shouldShowDialog = shouldShowDialog || getTaskFragment().isTaskRunning(CALLBACK_DELETE_CONTACT);
        shouldShowDialog = shouldShowDialog || getTaskFragment().isTaskRunning(CALLBACK_INVITE_CONTACT);

        if (!shouldShowDialog) {
            dismissDialogs();
        }

    }

    /**
     * New progress actions are made for each upload and passed both to the task and to the dialog,
     * which uses them to track progress.
     */
    private void uploadAvatar(Contact contact, Bitmap avatar) {

        uploadProgressbarAction = new ProgressbarAction(true);
        waitForUploadServerResponseAction = new ProgressbarAction(false);
        // Removes the spinner left by the edit step before the progress dialog appears.
        dismissDialogs();
        getTaskFragment().addAvatar(CALLBACK_ADD_AVATAR, contact, avatar, uploadProgressbarAction, waitForUploadServerResponseAction);
        IntelligentProgressbarDialog progressDialog = IntelligentProgressbarDialog.getInstance(getSupportFragmentManager(),
                UPLOAD_PROGRESS_DIALOG_TAG);
        progressDialog.setMessage(getString(R.string.upload_avatar_loading_message));
        // The upload dialog cannot be cancelled by the user; it is closed only by success (finish)
        // or by the error path.
        progressDialog.setCancelable(false);

        List<ProgressbarAction> actions = new ArrayList<ProgressbarAction>();
        actions.add(uploadProgressbarAction);
        actions.add(waitForUploadServerResponseAction);
        progressDialog.setActions(actions);
        progressDialog.show(getSupportFragmentManager());
    }

    /**
     * Only asks for confirmation; the delete request starts from the dialog's onConfirm.
     */
    @Override
    public void deleteContactCommand() {
        confirmDeletingContactDialog.show(getSupportFragmentManager(), CONFIRM_DELETE_CONTACT_DIALOG_TAG);
    }

    /**
     * Starts the invite task, then shows a spinner naming the contact until the invite listener
     * dismisses it.
     */
    @Override
    public void resendInvitatationCommand(Contact contact) {
        getTaskFragment().reinviteContact(CALLBACK_INVITE_CONTACT, contact, organization);
        SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
        String themeMessage = getResources().getString(R.string.invite_contact_loading_message);
        String message = String.format(themeMessage, contact.getFullName());
        spinnerDialog.setMessage(message);
        spinnerDialog.show(this);
    }

    /**
     * Used both by the confirmation dialog and by the delete retry dialog.
     */
    private void deleteContact(long contactId) {
        getTaskFragment().deleteContact(CALLBACK_DELETE_CONTACT, contactId);
        SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
        spinnerDialog.setMessage(getResources().getString(R.string.delete_contact_loading_message));
        spinnerDialog.show(this);
    }

    /**
     * Shows the spinner only when it is not attached yet, and flushes pending fragment
     * transactions so it is attached at once.
     */
    private void editContact(Contact contact) {
        getTaskFragment().editContact(CALLBACK_EDIT_CONTACT, contact);
        SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
        spinnerDialog.setMessage(getResources().getString(R.string.edit_contact_loading_message));
        if (!spinnerDialog.isAdded()) {
            spinnerDialog.show(this);
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * When reached from the queue after an edit, the spinner is still attached, so only its
     * message changes.
     */
    private void deleteAvatar(Contact contact) {
        getTaskFragment().deleteContactImage(CALLBACK_DELETE_CONTACT_IMAGE, contact);
        SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
        spinnerDialog.setMessage(getResources().getString(R.string.delete_avatar_loading_message));
        if (!spinnerDialog.isAdded()) {
            spinnerDialog.show(this);
        }
    }

    /**
     * The form asks for a new picture, which opens the image source panel.
     */
    @Override
    public void onLoadImage() {
        showFetchImagePanel();

    }

    /**
     * Back first closes an open image panel and only leaves the screen when the panel is hidden.
     */
    @Override
    public void onBackPressed() {
        if (fetchImagePanel.isShown()) {
            hideFetchImagePanel();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * The form's back button leaves without sending anything.
     */
    @Override
    public void onBackButton() {
        cancelEditMember();

    }

    /**
     * The form's next button validates and starts the request queue.
     */
    @Override
    public void onNextButton() {
        editMember();

    }

    /**
     * Dismisses whichever of the upload progress dialog and the spinner is currently attached.
     */
    private void dismissDialogs() {
        IntelligentProgressbarDialog progressDialog = IntelligentProgressbarDialog.getInstance(getSupportFragmentManager(),
                UPLOAD_PROGRESS_DIALOG_TAG);
        if (progressDialog.isAdded()) {
            progressDialog.dismiss();
        }
        SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
        if (spinnerDialog.isAdded()) {
            spinnerDialog.dismiss();
        }
    }

}
