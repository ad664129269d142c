/*
 * Adds a contact to an organization in steps. A SetupContactFragment collects the contact, and an
 * optional confirmation dialog runs before sending. Then a queue of serializable commands runs in
 * order: invite, then edit, then an avatar upload only when there is a local image. Each command
 * starts a RestFragment task under a fixed callback key. That key's listener either starts the
 * next queued command or finishes the activity when the queue is empty. Failures show a retry
 * dialog that keeps the failed request. The queue and contact are saved in the instance-state
 * bundle, and static progress actions let a recreated instance reattach the upload progress
 * dialog.
 */
package com.branorix.team.touch.organization.screens.edit;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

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
import com.branorix.team.touch.organization.screens.add.OnAddContactCommandListener;
import com.branorix.team.touch.organization.screens.add.SetupContactFragment;
import com.branorix.team.touch.organization.screens.add.TaskExecutorProvider;
import com.branorix.team.touch.parser.ApiError;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.RequestGetImage;
import com.branorix.team.touch.server.communication.contact.RequestAddContactImage;
import com.branorix.team.touch.server.communication.contact.RequestEditContact;
import com.branorix.team.touch.server.communication.contact.RequestInviteContact;
import com.branorix.team.touch.server.communication.model.InviteContactData;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;
import com.branorix.team.touch.shared.managers.database.contact.ContactImage;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.utils.BitmapUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity allows add new {@link Contact} to selected {@link Organization}.
 */
public class AddContactActivity extends BaseActivity implements TaskExecutorProvider, View.OnClickListener, RestFragment.RestFragmentObserver,
        SetupContactFragment.LoadImageListener, NewTeamFormFragment.NewTeamFormListener, OnAddContactCommandListener {

    /**
     * Lets a recreated activity find the fragment the fragment manager restored, so a second copy
     * is not added.
     */
    private static final String TAG_SETUP_CONTACT_FRAGMENT = "tag_setup_member_fragment";

    /**
     * onCreate reads a Serializable Organization from the launching intent under this key.
     */
    public static final String INTENT_KEY_ORGANIZATION = "INTENT_KEY_ORGANIZATION";

    /**
     * Each key registers its listener in registerCallbacks and starts its task.
     * afterSavedResultsDelivered also uses it to ask whether that task is still running.
     */
    private static final String CALLBACK_EDIT_CONTACT = "com.Branorix.connect.organizationScreens.editOrganization.AddContactActivity.callback.add.contact";
    private static final String CALLBACK_INVITE_CONTACT = "com.Branorix.connect.organizationScreens.editOrganization.AddContactActivity.callback.invite.contact";
    private static final String CALLBACK_UPLOAD_AVATAR = "com.Branorix.connect.organizationScreens.editOrganization.AddContactActivity.callback.add.avatar";

    /**
     * Bundle keys used by onSaveInstanceState and recreateStateFromBundle.
     */
    private static final String KEY_REQUESTS_QUEUE = "request_queue";
    private static final String KEY_CONTACT = "key_contact";

    /**
     * Tags under which the retry dialogs are shown. The upload tag is also used to look up the
     * progress dialog by the same tag each time.
     */
    private static final String EDIT_CONTACT_RETRY_DIALOG_TAG = "edit.contact.retry.dialog.tag";
    private static final String INVITE_CONTACT_RETRY_DIALOG_TAG = "invite.contact.retry.dialog.tag";
    private static final String UPLOAD_AVATAR_RETRY_DIALOG_TAG = "upload.avatar.retry.dialog.tag";
    private static final String UPLOAD_PROGRESS_DIALOG_TAG = "upload_progress_tag";

    private static final String CONFIRM_CONTACT_INVITE_DIALOG_TAG = "confirm.contact.invite.dialog.tag";

    protected static final String SCREEN_NAME = "AddContact";

    /**
     * These are static so a recreated instance can give the restored progress dialog the same
     * actions the running upload reports to. They are assigned only in uploadAvatar, so they are
     * null before the first upload.
     */
    private static ProgressbarAction uploadProgressbarAction;
    private static ProgressbarAction waitForUploadServerResponseAction;

    private MessageDialogFragment uploadAvatarRetryDialog;
    private MessageDialogFragment editContactRetryDialog;
    private Organization organization;
    private SetupContactFragment setupContactFragment;

    private View fetchImagePanel;

    /**
     * Commands still to run, with the head running next. It stays null until the user submits or
     * the bundle restores it.
     */
    private List<Command> requestsQueue;

    /**
     * The contact being added. It is filled from the form, gets its id from the invite response
     * and is written to the database by the edit and avatar listeners.
     */
    private Contact contact;

    private ConfirmDialogFragment confirmInvitationDialog;

    private ContactDao contactDao;

    private MessageDialogFragment inviteContactRetryDialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // State is restored before the callbacks are registered below, so listeners that read
        // requestsQueue and contact see the saved values.
        recreateStateFromBundle(savedInstanceState);

        setContentView(R.layout.activity_add_contact);

        contactDao = new ContactDao(this.getApplicationContext());

        // Must be read before setupContactFragment and setupView, because the fragment is created
        // with it and the dialogs format its name.
        organization = (Organization) getIntent().getSerializableExtra(INTENT_KEY_ORGANIZATION);

        // Runs on every creation, so the fixed keys point at this instance's listener fields.
        registerCallbacks();
        setupContactFragment();
        setupDialogs();
        setupView();
        GoogleAnalyticsUtils.sendScreenView(SCREEN_NAME);
    }

    @SuppressWarnings("unchecked")
    private void recreateStateFromBundle(final Bundle savedInstanceState) {
        // On a first launch the bundle is null, and requestsQueue and contact stay null until
        // createMember runs.
        if (savedInstanceState != null) {
            // Only the three nested command classes are ever queued, and all of them are
            // Serializable, so the list survives the bundle round trip.
            this.requestsQueue = (List<Command>) savedInstanceState.getSerializable(KEY_REQUESTS_QUEUE);
            this.contact = (Contact) savedInstanceState.getSerializable(KEY_CONTACT);
        }
    }

    private void registerCallbacks() {
        getTaskFragment().registerCallback(CALLBACK_EDIT_CONTACT, editContactListener);
        getTaskFragment().registerCallback(CALLBACK_UPLOAD_AVATAR, addAvatarListener);
        getTaskFragment().registerCallback(CALLBACK_INVITE_CONTACT, inviteContactListener);
    }

    private void setupContactFragment() {
        // initialize UI
        setupContactFragment = (SetupContactFragment) getSupportFragmentManager().findFragmentByTag(
                TAG_SETUP_CONTACT_FRAGMENT);

        // A fragment is created and added only on first creation. After recreation the one found
        // by tag is reused.
        if (setupContactFragment == null) {
            setupContactFragment = SetupContactFragment.createEditFragment(organization, 1);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.setup_contact_fragment_container, setupContactFragment, TAG_SETUP_CONTACT_FRAGMENT)
                    .commit();
        }
    }

    private void setupView() {
        getWindow().setBackgroundDrawable(null);
        // initialize UI panel for fetching images and bottom sheet
        fetchImagePanel = findViewById(R.id.fetch_image_panel);
        // initialize fetching image UI
        View fetchFromGallery = fetchImagePanel.findViewById(R.id.edit_contact_get_from_gallery);
        // All three image-source buttons go through onClick, which tells them apart by view id.
        fetchFromGallery.setOnClickListener(this);
        View fetchFromCamera = fetchImagePanel.findViewById(R.id.edit_contact_get_from_camera);
        fetchFromCamera.setOnClickListener(this);
        View fetchFromGravtar = fetchImagePanel.findViewById(R.id.edit_contact_get_from_gravatar);
        fetchFromGravtar.setOnClickListener(this);
    }

    private void setupDialogs() {
        setupEditContactRetryDialog();
        setupUploadAvatarRetryDialog();
        setupInviteContactRetryDialog();
        setupConfirmInvitationDialog();
        setupProgressDialog();
    }

    /**
     * If the dialog is already added, an upload progress dialog was showing before recreation. It
     * gets back the actions held in the static fields.
     */
    private void setupProgressDialog() {
        final IntelligentProgressbarDialog progressDialog =
                IntelligentProgressbarDialog.getInstance(getSupportFragmentManager(), UPLOAD_PROGRESS_DIALOG_TAG);
        if (progressDialog.isAdded()) {
            List<ProgressbarAction> actions = new ArrayList<ProgressbarAction>();
            actions.add(uploadProgressbarAction);
            actions.add(waitForUploadServerResponseAction);
            progressDialog.setActions(actions);
        }
    }

    private void setupEditContactRetryDialog() {
        editContactRetryDialog =
                MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out,
                        EDIT_CONTACT_RETRY_DIALOG_TAG);
        // A retry resends the contact carried by the failed request, not the contact field.
        editContactRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {
            @Override
            public void onRetry(final Request request) {
                final RequestEditContact editContactRequest = (RequestEditContact) request;
                final Contact contact = editContactRequest.getContact();
                editContact(contact);
            }
        });
        editContactRetryDialog.setTitle(getResources().getString(R.string.error_add_contact));
    }

    private void setupInviteContactRetryDialog() {
        inviteContactRetryDialog = MessageDialogFragment.getRetryMessageDialog(
                this, R.string.connection_timed_out, INVITE_CONTACT_RETRY_DIALOG_TAG);
        // Both the contact and the organization come from the failed request, so the retry repeats
        // exactly what was sent.
        inviteContactRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {
            @Override
            public void onRetry(final Request request) {
                final RequestInviteContact inviteContactRequest = (RequestInviteContact) request;
                final Contact contact = inviteContactRequest.getContact();
                final Organization organization = inviteContactRequest.getOrganization();
                inviteContact(contact, organization);
            }
        });

        inviteContactRetryDialog.setTitle(getResources().getString(R.string.error_inviting_contact));
    }

    private void setupConfirmInvitationDialog() {
        confirmInvitationDialog = ConfirmDialogFragment.getInstance(this.getSupportFragmentManager(),
                CONFIRM_CONTACT_INVITE_DIALOG_TAG, true);
        confirmInvitationDialog.setConfirmDialogListener(new ConfirmDialogFragment.ConfirmDialogListener() {
            @Override
            public boolean onConfirm() {
                // A checked box means "do not ask again", so the preference stores its negation.
                // Confirm and cancel both save it.
                Preferences.setShowConfirmInvitationDialog(!confirmInvitationDialog.isCheckBoxChecked());
                // Confirming follows the same path createMember takes when the dialog is turned
                // off.
                onCreateMemberConfirmed();
                return true;
            }

            @Override
            public boolean onCancel() {
                Preferences.setShowConfirmInvitationDialog(!confirmInvitationDialog.isCheckBoxChecked());
                return true;
            }
        });
    }

    /**
     * Called just before each show, so the message uses the form's current full name and the
     * organization name.
     */
    private void setupContentConfirmInvitationDialog() {
        confirmInvitationDialog.setMessage(String.format(getString(R.string.confirm_invitation_message),
                setupContactFragment.getFilledContact().getFullName(), organization.getName()));
        confirmInvitationDialog.setTitle(getString(R.string.confirm_invitation_title));
        confirmInvitationDialog.setCancelLabel(getString(R.string.cancel));
        confirmInvitationDialog.setConfirmLabel(getString(R.string.confirm));
    }

    private void setupUploadAvatarRetryDialog() {
        uploadAvatarRetryDialog =
                MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out,
                        UPLOAD_AVATAR_RETRY_DIALOG_TAG);
        // Skip ends the activity without the avatar. By then the invite and edit have succeeded,
        // and the edit listener has stored the contact without paths.
        uploadAvatarRetryDialog.setCancelButtonMessage(getResources().getString(R.string.skip));
        uploadAvatarRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {
            @Override
            public void onRetry(final Request request) {
                final RequestAddContactImage addContactImageRequest = (RequestAddContactImage) request;
                final Contact contact = addContactImageRequest.getContact();
                final Bitmap image = addContactImageRequest.getImage();
                uploadAvatar(contact, image);
            }
        });

        uploadAvatarRetryDialog.setOnCancelButtonClickedListener(new MessageDialogFragment.onCancelButtonClickListener() {
            @Override
            public void onCancelButtonClicked() {
                finish();
            }
        });
        uploadAvatarRetryDialog.setTitle(getResources().getString(R.string.error_add_avatar));
    }

    /**
     * Pops the head of the queue and runs it with this activity as invoker. Removing it before
     * execute means a retry, which calls the request methods directly, does not run it twice.
     * Example: [Invite, Edit, Avatar] becomes [Edit, Avatar]. An empty queue throws. Listeners
     * check isEmpty first, and onCreateMemberConfirmed calls this right after setupRequestsQueue,
     * which always queues at least two commands.
     */
    private void startNextRequest() {
        if (requestsQueue.size() == 0) {
            throw new IllegalStateException("Cannot start request when no requests available");
        }

        final Command request = requestsQueue.get(0);
        requestsQueue.remove(0);
        request.execute(this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // The cast works because requestsQueue is null, an ArrayList, or the list restored from
        // the bundle.
        outState.putSerializable(KEY_REQUESTS_QUEUE, (Serializable) requestsQueue);
        outState.putSerializable(KEY_CONTACT, this.contact);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNextButton() {
        createMember();
    }

    @Override
    public void onBackButton() {
        cancelAddContact();
    }

    @Override
    public void onClick(final View v) {
        // Each source hides the panel first and starts the fetch only when the slide-down
        // animation ends. If the panel is not shown, the hide does nothing and no fetch starts.
        switch (v.getId()) {
        case R.id.edit_contact_get_from_gravatar:
            hideFetchImagePanel(new Runnable() {
                @Override
                public void run() {
                    setupContactFragment.fetchImageFromGravatar();
                }
            });
            break;
        case R.id.edit_contact_get_from_gallery:
            hideFetchImagePanel(new Runnable() {
                @Override
                public void run() {
                    setupContactFragment.fetchImageFromGallery();
                }
            });
            break;
        case R.id.edit_contact_get_from_camera:
            hideFetchImagePanel(new Runnable() {
                @Override
                public void run() {
                    setupContactFragment.fetchImageFromCamera();
                }
            });
            break;
        default:
            break;
        }
    }

    /**
     * An invalid form does nothing here. With confirmation turned on, the request is sent only
     * after onConfirm.
     */
    private void createMember() {
        if (setupContactFragment.validateForm()) {
            if (Preferences.showConfirmInvitationDialog()) {
                contact = setupContactFragment.getFilledContact();
                setupContentConfirmInvitationDialog();
                confirmInvitationDialog.show(getSupportFragmentManager());
            } else {
                onCreateMemberConfirmed();
            }
        }
    }

    /**
     * The contact is read from the form again, then checked locally by email within the
     * organization. A match shows a message and sends nothing.
     */
    private void onCreateMemberConfirmed() {
        contact = this.setupContactFragment.getFilledContact();
        if (this.contactDao.getByEmailAndOrganization(contact.getEmail(), organization) == null) {
            setupRequestsQueue();
            startNextRequest();
        } else {
            MessageDialogFragment dialog = MessageDialogFragment.getSimpleMessageDialog(this,
                    R.string.error_user_already_added, "userAlreadyAddedDialogTag");
            dialog.show(getSupportFragmentManager(), "userAlreadyAddedDialogTag");
        }
    }

    private void cancelAddContact() {
        finish();
    }

    /**
     * Reached from the fragment through onLoadImage. It slides up only if the panel is not already
     * visible.
     */
    public void showFetchImagePanel() {
        if (!fetchImagePanel.isShown()) {
            Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            fetchImagePanel.startAnimation(bottomUp);
            fetchImagePanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used by the back button. It hides the panel with no follow-up action.
     */
    private void hideFetchImagePanel() {
        if (fetchImagePanel.isShown()) {
            Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
            fetchImagePanel.startAnimation(bottomDown);
            fetchImagePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Visibility changes to GONE right after the animation starts. The runnable runs only from
     * onAnimationEnd.
     */
    private void hideFetchImagePanel(final Runnable runnable) {
        if (fetchImagePanel.isShown()) {
            Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
            bottomDown.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {
                    // empty
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    runnable.run();
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                    // empty
                }
            });
            fetchImagePanel.startAnimation(bottomDown);
            fetchImagePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the restored spinner and progress dialogs while any of the three tasks is still
     * running, and dismisses them otherwise. Example: with only the edit task running, the second
     * assignment sets true and the third keeps it.
     */
    @Override
    public void afterSavedResultsDelivered() {
        boolean shouldShowDialog;
        shouldShowDialog = getTaskFragment().isTaskRunning(CALLBACK_UPLOAD_AVATAR) ? true : false;
        shouldShowDialog = getTaskFragment().isTaskRunning(CALLBACK_EDIT_CONTACT) ? true : shouldShowDialog;
        shouldShowDialog = getTaskFragment().isTaskRunning(CALLBACK_INVITE_CONTACT) ? true : shouldShowDialog;
        if (!shouldShowDialog) {
            dismissDialogs();
        }
    }

    /**
     * Invite runs first because its response sets the contact id before the edit is sent. The
     * avatar command is added only when a big image path exists and the image did not come from
     * Gravatar.
     */
    private void setupRequestsQueue() {
        this.requestsQueue = new ArrayList<Command>();
        requestsQueue.add(new InviteContactCommand());
        requestsQueue.add(new EditContactCommand());
        if (contact.getBitmapPath(RequestGetImage.ImageType.IMAGE_BIG) != null && !contact.isFromGravatar()) {
            requestsQueue.add(new AddAvatarCommand());
        }
    }

    /**
     * The commands are static and Serializable and carry no state. They reach the activity only
     * through the invoker passed to execute, so a command restored from the bundle acts on the
     * current instance.
     */
    private static class InviteContactCommand implements Command, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public void execute(final Object commandInvoker) {
            final AddContactActivity addContactActivity = (AddContactActivity) commandInvoker;
            addContactActivity.inviteContact(addContactActivity.contact, addContactActivity.organization);
        }
    }

    private static class EditContactCommand implements Command, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public void execute(final Object commandInvoker) {
            final AddContactActivity addContactActivity = (AddContactActivity) commandInvoker;
            addContactActivity.editContact(addContactActivity.contact);
        }
    }

    private static class AddAvatarCommand implements Command, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public void execute(final Object commandInvoker) {
            final AddContactActivity addContactActivity = (AddContactActivity) commandInvoker;
            // The bitmap is loaded from the stored big-image path when the command runs, not when
            // it is queued.
            final String pathName = addContactActivity.contact.getBitmapPath(RequestGetImage.ImageType.IMAGE_BIG);
            final Bitmap avatar = BitmapUtils.getBitmapFromDirectory(pathName);
            addContactActivity.uploadAvatar(addContactActivity.contact, avatar);
        }
    }

    /**
     * Each upload creates fresh actions, passes them to the task and to the dialog, and stores
     * them statically for setupProgressDialog. The dialog is made non-cancelable.
     */
    private void uploadAvatar(final Contact contact, final Bitmap avatar) {
        uploadProgressbarAction = new ProgressbarAction(true);
        waitForUploadServerResponseAction = new ProgressbarAction(false);
        getTaskFragment().addAvatar(CALLBACK_UPLOAD_AVATAR, contact, avatar, uploadProgressbarAction,
                waitForUploadServerResponseAction);

        IntelligentProgressbarDialog progressDialog =
                IntelligentProgressbarDialog.getInstance(getSupportFragmentManager(), UPLOAD_PROGRESS_DIALOG_TAG);
        progressDialog.setMessage(getString(R.string.upload_avatar_loading_message));
        progressDialog.setCancelable(false);
        List<ProgressbarAction> actions = new ArrayList<ProgressbarAction>();
        actions.add(uploadProgressbarAction);
        actions.add(waitForUploadServerResponseAction);
        progressDialog.setActions(actions);
        progressDialog.show(getSupportFragmentManager());
    }

    /**
     * The organization id is set on the given contact before sending, whether it comes from the
     * queue or from a retried request.
     */
    private void editContact(final Contact contact) {
        contact.setOrganizationId(organization.getId());
        getTaskFragment().editContact(CALLBACK_EDIT_CONTACT, contact);
        final SpinnerDialogFragment spinnerDialog =
                SpinnerDialogFragment.getInstance(getSupportFragmentManager());
        spinnerDialog.setMessage(getResources().getString(R.string.add_contact_loading_message));
        // Invite and edit share one spinner dialog. It is shown only if not already added, and its
        // message is replaced.
        if (!spinnerDialog.isAdded()) {
            spinnerDialog.show(this);
        }
    }

    private void inviteContact(Contact contact, Organization organization) {
        getTaskFragment().inviteContact(CALLBACK_INVITE_CONTACT, contact, organization);
        final SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
        String inviteMessage = getResources().getString(R.string.invite_contact_loading_message);
        // The loading text is formatted with the contact's full name.
        inviteMessage = String.format(inviteMessage, contact.getFullName());
        spinnerDialog.setMessage(inviteMessage);
        if (!spinnerDialog.isAdded()) {
            spinnerDialog.show(this);
        }
    }

    @Override
    public void onAddContactCommand() {
        createMember();
    }

    @Override
    public void onLoadImage() {
        showFetchImagePanel();
    }

    @Override
    public void onBackPressed() {
        if (fetchImagePanel.isShown()) {
            hideFetchImagePanel();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * After the edit succeeds, an empty queue means there is no avatar step. The contact is then
     * stored with its image paths and the activity finishes. Otherwise it is stored without paths,
     * and the avatar upload starts. That upload's success updates the record with the server URLs.
     */
    private RestFragment.TaskCallbacks<String> editContactListener = new RestFragment.TaskCallbacks<String>() {
        @Override
        public void onPostExecute(String t, Request request) {
            SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
            if (dialog.isAdded()) {
                dialog.dismiss();
            }
            if (requestsQueue.isEmpty()) {
                if (!contactDao.exists(contact)) {
                    contactDao.insert(contact);
                } else {
                    contactDao.update(contact);
                }
                finish();
            } else {
                if (!contactDao.exists(contact)) {
                    contactDao.insertWithoutPaths(contact);
                } else {
                    contactDao.updateWithoutPaths(contact);
                }
                startNextRequest();
            }

        }

        @Override
        public void onError(ApiError apiError) {
            onError(apiError.getRequest(), apiError.getMessage());
        }

        @Override
        public void onServerCommunicationError(ServerCommunicationException ex) {
            onError(ex.getRequest(), getResources().getString(R.string.connection_timed_out));
        }

        private void onError(Request request, String message) {
            SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment
                    .getInstance(getSupportFragmentManager());
            if (spinnerDialog.isAdded()) {
                spinnerDialog.dismiss();
            }

            // The retry dialog is rebuilt before each error, so its listener and title belong to
            // this instance.
            setupEditContactRetryDialog();
            onRequestError(editContactRetryDialog, request, message, EDIT_CONTACT_RETRY_DIALOG_TAG);
        }
    };

    private RestFragment.TaskCallbacks<InviteContactData> inviteContactListener = new RestFragment.TaskCallbacks<InviteContactData>() {
        @Override
        public void onPostExecute(InviteContactData inviteContactData, Request request) {
            // If the contact was already invited, the message is shown and the queued edit and
            // avatar commands are left unrun. Otherwise the server's contact id is copied onto the
            // contact before the edit is sent.
            if (!inviteContactData.isAlreadyInvited()) {
                contact.setId(inviteContactData.getContactId());
                // Invite is queued first with edit after it, so an empty queue here only finishes.
                if (requestsQueue.isEmpty()) {
                    finish();
                } else {
                    startNextRequest();
                }
            } else {
                SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
                if (dialog.isAdded()) {
                    dialog.dismiss();
                }
                MessageDialogFragment messageDialog = MessageDialogFragment.getSimpleMessageDialog(
                        AddContactActivity.this, R.string.error_user_already_added,
                        "userAlreadyAddedDialogTag");
                messageDialog.show(getSupportFragmentManager(), "userAlreadyAddedDialogTag");
            }
        }

        @Override
        public void onError(ApiError apiError) {
            onError(apiError.getRequest(), apiError.getMessage());
        }

        @Override
        public void onServerCommunicationError(ServerCommunicationException ex) {
            onError(ex.getRequest(), getResources().getString(R.string.connection_timed_out));
        }

        private void onError(Request request, String message) {
            SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment
                    .getInstance(getSupportFragmentManager());
            if (spinnerDialog.isAdded()) {
                spinnerDialog.dismiss();
            }
            setupInviteContactRetryDialog();
            onRequestError(inviteContactRetryDialog, request, message, INVITE_CONTACT_RETRY_DIALOG_TAG);
        }
    };

    private RestFragment.TaskCallbacks<ContactImage> addAvatarListener = new RestFragment.TaskCallbacks<ContactImage>() {
        @Override
        public void onPostExecute(ContactImage contactImage, Request request) {
            // The contact was already stored by the edit listener, so it is updated with the URLs
            // from the uploaded image and the activity finishes.
            contact.updateUrls(contactImage);
            contactDao.update(contact);
            finish();
        }

        @Override
        public void onError(ApiError apiError) {
            onError(apiError.getRequest(), apiError.getMessage());
        }

        @Override
        public void onServerCommunicationError(ServerCommunicationException ex) {
            onError(ex.getRequest(), getResources().getString(R.string.connection_timed_out));
        }

        private void onError(Request request, String message) {
            IntelligentProgressbarDialog progressDialog = IntelligentProgressbarDialog
                    .getInstance(getSupportFragmentManager(), UPLOAD_PROGRESS_DIALOG_TAG);
            // The progress dialog is dismissed before the retry dialog is shown.
            if (progressDialog.isAdded()) {
                progressDialog.dismiss();
            }

            setupUploadAvatarRetryDialog();
            onRequestError(uploadAvatarRetryDialog, request, message, UPLOAD_AVATAR_RETRY_DIALOG_TAG);
        }
    };

    /**
     * Looks up both dialogs through the fragment manager and dismisses each one that is added.
     */
    private void dismissDialogs() {
        final IntelligentProgressbarDialog progressDialog =
                IntelligentProgressbarDialog.getInstance(getSupportFragmentManager(), UPLOAD_PROGRESS_DIALOG_TAG);
        if (progressDialog.isAdded()) {
            progressDialog.dismiss();
        }
        final SpinnerDialogFragment spinnerDialog =
                SpinnerDialogFragment.getInstance(getSupportFragmentManager());
        if (spinnerDialog.isAdded()) {
            spinnerDialog.dismiss();
        }
    }

    /**
     * The failed request is stored in the dialog so its onRetry can rebuild the call from it.
     */
    private void onRequestError(MessageDialogFragment dialog, Request request, String message, String fragmentTag) {
        dialog.setRequest(request);
        dialog.setMessage(message);
        dialog.show(getSupportFragmentManager(), fragmentTag);
    }
}
