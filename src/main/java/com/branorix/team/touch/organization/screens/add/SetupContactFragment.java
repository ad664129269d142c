/*
 * Collects a team contact's first name, surname, phone, position and email in a form, and lets the
 * user set the contact's avatar from the camera, the gallery, the phone book, a stored image URL
 * or Gravatar by email. The mode field decides which views are visible, which fields validateForm
 * checks, and the title and buttons shown. A picked bitmap goes to handleAvatar, which starts a
 * SaveImageTask thread. That thread writes big, medium and small files and posts the result to
 * SaveImageHandler, which stores the paths on the contact and shows the image. Gallery images are
 * first decoded by a DownloadImageTask that reports to DownloadImageHandler. The tasks and
 * handlers are static, so they outlive a recreated fragment: onCreate points the handlers at the
 * new instance and restores the progress spinner if a task is still running.
 */
package com.branorix.team.touch.organization.screens.add;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.analytics.google.GoogleAnalyticsUtils;
import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.background.tasks.RestFragment;
import com.branorix.team.touch.dialogs.MessageDialogFragment;
import com.branorix.team.touch.dialogs.SpinnerDialogFragment;
import com.branorix.team.touch.parser.ApiError;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.RequestGetImage;
import com.branorix.team.touch.server.communication.contact.RequestGravatar;
import com.branorix.team.touch.server.communication.contact.RequestGravatarParams;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.utils.AvatarAdjuster;
import com.branorix.team.touch.utils.BitmapUtils;
import com.branorix.team.touch.utils.ContactUtils;
import com.branorix.team.touch.utils.Dimensions;
import com.branorix.team.touch.utils.DimensionsHelper;
import com.branorix.team.touch.utils.DownloadImageTask;
import com.branorix.team.touch.utils.DrawableUtils;
import com.branorix.team.touch.utils.Log;
import com.branorix.team.touch.utils.Utils;
import com.branorix.team.touch.views.EmailValidator;
import com.branorix.team.touch.views.EmptyPhoneValidator;
import com.branorix.team.touch.views.NonEmptyValidator;
import com.branorix.team.touch.views.SmallAvatarView;
import com.branorix.team.touch.views.UnderlinedEditText;

import java.lang.ref.WeakReference;

/**
 * The host activity must implement LoadImageListener, or onAttach throws. The delete, resend and
 * add listener interfaces are optional, and their fields stay null when the activity does not
 * implement them.
 */
public class SetupContactFragment extends NewTeamFormFragment implements View.OnClickListener,
        View.OnFocusChangeListener {

    private static final String TAG = SetupContactFragment.class.getName();

    /**
     * Bundle keys that onSaveInstanceState writes and onActivityCreated reads back, so the contact
     * and the pending camera Uri survive recreation.
     */
    private static final String KEY_CONTACT = "key_contact";
    private static final String KEY_IMAGE_FROM_CAMERA_URI = "image_uri";

    /**
     * Request code for the phone-book picker. onActivityResult uses it to tell the picker's result
     * apart from the two image request codes below.
     */
    private static final int CONTACT_PICKER_RESULT = 125;
    /**
     * Names of the analytics events that onClick sends before acting on each button.
     */
    private static final String GA_SETUP_CONTACT_IMPORT = "SetupContactImport";
    private static final String GA_SETUP_CONTACT_ADD = "SetupContactAdd";
    private static final String GA_SETUP_CONTACT_DELETE = "SetupContactDelete";
    private static final String GA_SETUP_CONTACT_RESEND = "SetupContactResend";
    private static final String GA_SETUP_CONTACT_LOAD_IMAGE = "SetupContactLoadImage";
    /**
     * Tag of the spinner dialog in the child fragment manager. showPrepareImageDialog, onResume
     * and both handlers look the dialog up by this tag, so they all act on the same instance.
     */
    private static final String TAG_PREPARE_IMAGES_DIALOG = "save_images_dialog";
    private static final String KEY_MODE = "key_mode";

    /**
     * Request codes for the camera and gallery intents, routed in onActivityResult.
     */
    private static final int IMAGE_FROM_CAMERA_RESULT = 123;
    private static final int IMAGE_FROM_GALLERY = 124;

    /**
     * Values for mode. A mode is given at creation and restored from saved state, and it drives
     * setupView, validateForm, getTitleResId and manageButtons.
     */
    public static final int MODE_CREATE_NEW_CONTACT = 1;
    public static final int MODE_SETUP_OWNER = 2;
    public static final int MODE_EDIT_CONTACT = 3;

    /**
     * Names under which the two listeners are registered with the task fragment. The same names
     * are used to check whether a request is running and to cancel it.
     */
    private static final String CALLBACK_GRAVATAR = "gravatar_callback";
    private static final String CALLBACK_FETCH_IMAGE = "fetch_image_callback";

    /**
     * Tinted default avatar, built once by prepareDefaultAvatarDrawable and reused by every
     * setupDefaultAvatar call.
     */
    private Drawable defaultAvatarDrawable;

    /**
     * MediaStore row created by fetchImageFromCamera for the camera to write into. It is kept in
     * saved state because the activity may be recreated while the camera is open, and
     * onActivityResult deletes the row after reading it.
     */
    private Uri imageFromCameraUri;

    private SmallAvatarView avatar;
    private ProgressBar progressBarLoadAvatar;
    private UnderlinedEditText emailEditText;
    private TextView emailTextView;
    private UnderlinedEditText firstNameEditText;
    private UnderlinedEditText lastNameEditText;
    private UnderlinedEditText phoneEditText;
    private UnderlinedEditText positionEditText;
    private LoadImageListener loadImageListener;

    private Contact contact;

    private OnDeleteContactCommandListener deleteContactCommandListener;
    private OnResendInvitationCommandListener resendInvitationCommandListener;
    private OnAddContactCommandListener addContactCommandListener;

    private Toast toast;

    /**
     * Setup-owner is both the default and the fallback when saved state has no mode.
     */
    private int mode = MODE_SETUP_OWNER;

    /**
     * Applies the common back/next button setup that manageButtons then adjusts per mode.
     */
    private ButtonManager regularButtonManager = new RegularButtonManager();
    /**
     * Static so a task started by one fragment instance can still be seen by the next one.
     * onCreate checks whether either task is running to decide whether to show the spinner again.
     */
    private static DownloadImageTask downloadImageTask;
    private static SaveImageTask saveImageTask;
    /**
     * Set when the spinner should be shown but the fragment is not resumed. onResume shows the
     * spinner while the flag is set and dismisses a leftover one once it is cleared.
     */
    private boolean shouldShowPrepareImageDialog = false;

    /**
     * Factory method to create fragment for EDIT contact. Allows to Edit contact and load avatar.
     * 
     * @param organization
     * @param mode
     */
    public static SetupContactFragment createEditFragment(Organization organization, int mode) {
        // Starts from a new, empty Contact rather than a caller-supplied one. The given mode is
        // passed through unchanged.
        return createContactFragment(organization, new Contact(), mode);
    }

    /**
     * Factory method to create fragment for new contact. Allows to Add new contact (setup owner/add member)
     * 
     * @param organization
     * @param contact
     * @param mode
     */
    public static SetupContactFragment createContactFragment(Organization organization, Contact contact, int mode) {
        // These values are set before the fragment is attached. After recreation,
        // onActivityCreated replaces contact and mode with the saved ones.
        SetupContactFragment fragment = new SetupContactFragment();
        fragment.setContact(contact);
        fragment.setOrganization(organization);
        fragment.mode = mode;
        return fragment;
    }

    /**
     * Carries the three saved file paths and the big bitmap from the worker thread to
     * SaveImageHandler in Message.obj.
     */
    private static class SaveImageTaskResult {

        private final String imageMediumPath;
        private final String imageSmallPath;
        private final String imageBigPath;
        private final Bitmap bigAvatar;

        public SaveImageTaskResult(Bitmap avatar, String imageBigPath, String imageMediumPath, String imageSmallPath) {
            this.bigAvatar = avatar;
            this.imageBigPath = imageBigPath;
            this.imageMediumPath = imageMediumPath;
            this.imageSmallPath = imageSmallPath;
        }

        public Bitmap getBigAvatar() {
            return bigAvatar;
        }

        public String getImageBigPath() {
            return imageBigPath;
        }

        public String getImageSmallPath() {
            return imageSmallPath;
        }

        public String getImageMediumPath() {
            return imageMediumPath;
        }
    }

    /**
     * Worker thread that scales one source bitmap into big, medium and small versions and saves
     * each to a file. It reports the result through the given handler with arg1 set to STATUS_OK
     * or STATUS_FAILURE.
     */
    private static class SaveImageTask extends Thread {
        private final boolean fromGravatar;
        private final Bitmap avatar;
        private final Handler handler;
        /**
         * True only while run() is executing. onCreate reads it on the main thread to decide
         * whether the spinner must be shown again.
         */
        private boolean isRunning = false;

        public static final int STATUS_OK = 129;
        public static final int STATUS_FAILURE = 130;

        public SaveImageTask(Handler handler, boolean fromGravatar, Bitmap avatar) {
            this.handler = handler;
            this.fromGravatar = fromGravatar;
            this.avatar = avatar;
        }

        @Override
        public void run() {
            isRunning = true;
            // Only the big file follows this choice: PNG for Gravatar images, JPEG otherwise. The
            // medium and small files are always saved as PNG.
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            if (!fromGravatar) {
                format = Bitmap.CompressFormat.JPEG;
            }

            Bitmap bigAvatar = AvatarAdjuster.adjustAvatar(avatar, RequestGetImage.ImageType.IMAGE_BIG, fromGravatar);
            String imageBigPath = BitmapUtils.saveBitmap(bigAvatar, format);

            Bitmap mediumAvatar = AvatarAdjuster.adjustAvatar(avatar, RequestGetImage.ImageType.IMAGE_MEDIUM,
                    fromGravatar);
            String imageMediumPath = BitmapUtils.saveBitmap(mediumAvatar, Bitmap.CompressFormat.PNG);

            // The small version is scaled from the medium bitmap, not from the original, so it
            // reuses the medium result.
            Bitmap smallAvatar = AvatarAdjuster.adjustAvatar(mediumAvatar, RequestGetImage.ImageType.IMAGE_SMALL,
                    fromGravatar);
            String imageSmallPath = BitmapUtils.saveBitmap(smallAvatar, Bitmap.CompressFormat.PNG);
            if (bigAvatar != mediumAvatar && bigAvatar != smallAvatar) {
                // do not recycle bigAvatar - it has to be shown
                // do not recycle medium and small avatars if either is the same as bigAvatar
                mediumAvatar.recycle();
                smallAvatar.recycle();
            }

            Message message = new Message();
            // Success depends on the big path alone. A null medium or small path is still reported
            // as STATUS_OK.
            if (imageBigPath == null) {
                message.arg1 = STATUS_FAILURE;
                message.obj = TeamTouchApplication.getContext().getString(R.string.error_saving_image);
            } else {
                message.arg1 = STATUS_OK;
                message.obj = new SaveImageTaskResult(bigAvatar, imageBigPath, imageMediumPath, imageSmallPath);
            }
            // The message is handled on the handler's thread. The handler is created in onCreate,
            // so that is the main thread, which allows it to touch views.
            handler.sendMessage(message);
            isRunning = false;
        }
    }

    /**
     * Main-thread receiver for SaveImageTask results. It holds the fragment only through a weak
     * reference, so this static object does not keep a destroyed fragment alive. setFragment must
     * have been called before a message arrives, and onCreate does this.
     */
    private static class SaveImageHandler extends Handler {
        private WeakReference<SetupContactFragment> fragmentReference;

        public SaveImageHandler() {
        }

        @Override
        public void handleMessage(Message message) {

            switch (message.arg1) {
            case SaveImageTask.STATUS_OK:
                SetupContactFragment fragment = fragmentReference.get();
                if (fragment != null) {
                    SaveImageTaskResult result = (SaveImageTaskResult) message.obj;
                    // The flag is cleared even when the fragment is paused, so the next onResume
                    // dismisses the spinner instead of showing it again.
                    fragment.shouldShowPrepareImageDialog = false;
                    SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(fragment.getChildFragmentManager(),
                            TAG_PREPARE_IMAGES_DIALOG);

                    // When the fragment is not resumed, the result is dropped: no paths are stored
                    // on the contact and the bitmap is not shown.
                    if (fragment.isResumed()) {
                        fragment.contact.setImageBigPath(result.getImageBigPath());
                        fragment.contact.setImageMediumPath(result.getImageMediumPath());
                        fragment.contact.setImageSmallPath(result.getImageSmallPath());
                        fragment.setAvatar(result.getBigAvatar());
                        if (dialog.isAdded()) {
                            dialog.dismiss();
                        }
                    }
                }
                break;
            case SaveImageTask.STATUS_FAILURE:
                fragment = fragmentReference.get();
                if (fragment != null) {
                    fragment.shouldShowPrepareImageDialog = false;
                    if (fragment.isResumed()) {
                        SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(
                                fragment.getChildFragmentManager(), TAG_PREPARE_IMAGES_DIALOG);
                        if (dialog.isAdded()) {
                            dialog.dismiss();
                        }
                        // message.obj holds the localized error text that SaveImageTask put there.
                        MessageDialogFragment.getSimpleMessageDialog(fragment.getActivity(), (String) message.obj,
                                "SAVE_IMEAGE_FAIL_DIALOG_TAG").show(fragment.getChildFragmentManager(),
                                "SAVE_IMEAGE_FAIL_DIALOG_TAG");
                    }
                }
                break;
            }
        }

        public void setFragment(SetupContactFragment fragment) {
            this.fragmentReference = new WeakReference<SetupContactFragment>(fragment);
        }
    }

    private static SaveImageHandler saveImageHandler;

    /**
     * Main-thread receiver for the gallery DownloadImageTask. Like SaveImageHandler, it reaches
     * the fragment through a weak reference set in onCreate.
     */
    private static class DownloadImageHandler extends Handler {
        private WeakReference<SetupContactFragment> fragmentReference;

        public DownloadImageHandler() {
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.arg1) {
            // arg1 0 carries the decoded Bitmap in obj. It goes through handleAvatar, which starts
            // the save task that later dismisses the spinner. arg1 1 ends the spinner and shows a
            // toast.
            case 0:
                if (fragmentReference.get() != null) {
                    Bitmap result = (Bitmap) message.obj;
                    // No spinner call is needed here, because onActivityResult already showed it
                    // before starting the download. The save task that handleAvatar starts is what
                    // dismisses it.
                    fragmentReference.get().handleAvatar(result);
                }
                break;
            case 1:
                if (fragmentReference.get() != null) {
                    // Not resumed, the next onResume dismisses the spinner once the flag is clear.
                    fragmentReference.get().shouldShowPrepareImageDialog = false;
                    if (fragmentReference.get().isResumed()) {
                        SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(
                                fragmentReference.get().getChildFragmentManager(), TAG_PREPARE_IMAGES_DIALOG);
                        if (dialog.isAdded()) {
                            dialog.dismiss();
                        }
                    }
                    // The toast is stored in the field so that onPause can cancel it. It is
                    // created whether or not the fragment is resumed.
                    fragmentReference.get().toast = Toast.makeText(fragmentReference.get().getActivity(),
                            R.string.fetch_from_gallery_failure, Toast.LENGTH_LONG);
                    fragmentReference.get().toast.show();
                }
                break;
            }
        }

        public void setFragment(SetupContactFragment fragment) {
            this.fragmentReference = new WeakReference<SetupContactFragment>(fragment);
        }
    }

    private static DownloadImageHandler downloadImageHandler;

    /**
     * Each new instance re-points the shared static handlers at itself, so results from a task
     * started before recreation reach the live fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (downloadImageHandler == null) {
            downloadImageHandler = new DownloadImageHandler();
        }
        downloadImageHandler.setFragment(this);
        if (saveImageHandler == null) {
            saveImageHandler = new SaveImageHandler();
        }
        saveImageHandler.setFragment(this);
        // A task left running by a previous instance means its result is still due, so the spinner
        // has to come back when this instance resumes.
        if ((saveImageTask != null && saveImageTask.isRunning)
                || (downloadImageTask != null && downloadImageTask.isRunning())) {
            shouldShowPrepareImageDialog = true;
        }
    }

    /**
     * Binds the two listeners to their callback names on the task fragment, so results of requests
     * started under those names come back here.
     */
    private void registerCallbacks() {
        backgroundTaskProvider.getTaskFragment().registerCallback(CALLBACK_GRAVATAR, gravatarListener);
        backgroundTaskProvider.getTaskFragment().registerCallback(CALLBACK_FETCH_IMAGE, fetchImageListener);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_tem_new_contact, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Callbacks are registered before setupView, because setupAvatar may start requests under
        // these names.
        registerCallbacks();
        // Mode and contact are restored before setupView, so fillForm and setupAvatar work on the
        // saved state and not on the values given at construction.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt(KEY_MODE, MODE_SETUP_OWNER);
            imageFromCameraUri = savedInstanceState.getParcelable(KEY_IMAGE_FROM_CAMERA_URI);
            contact = (Contact) savedInstanceState.getSerializable(KEY_CONTACT);
        }
        super.onActivityCreated(savedInstanceState);
        setupView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof LoadImageListener) {
            loadImageListener = (LoadImageListener) activity;
        } else {
            throw new RuntimeException("Activity should implement " + LoadImageListener.class.getName());
        }

        if (activity instanceof OnDeleteContactCommandListener) {
            deleteContactCommandListener = (OnDeleteContactCommandListener) activity;
        }

        if (activity instanceof OnResendInvitationCommandListener) {
            resendInvitationCommandListener = (OnResendInvitationCommandListener) activity;
        }

        if (activity instanceof OnAddContactCommandListener) {
            addContactCommandListener = (OnAddContactCommandListener) activity;
        }
    }

    /**
     * Called from onClick, after the keyboard is hidden, when the user taps the load-image view.
     * The activity decides how to get the image.
     */
    public static interface LoadImageListener {

        public void onLoadImage();

    }

    @Override
    public void onDetach() {
        backgroundTaskProvider.getTaskFragment().unRegisterCallback(CALLBACK_FETCH_IMAGE);
        backgroundTaskProvider.getTaskFragment().unRegisterCallback(CALLBACK_GRAVATAR);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        SpinnerDialogFragment dialog = (SpinnerDialogFragment) getChildFragmentManager().findFragmentByTag(
                TAG_PREPARE_IMAGES_DIALOG);

        if ((dialog != null) && dialog.isAdded() && !shouldShowPrepareImageDialog) {
            dialog.dismiss();
        }
        if (shouldShowPrepareImageDialog) {
            showPrepareImageDialog();
        }
    }

    @Override
    public void onPause() {
        if (toast != null) {
            toast.cancel();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        cancelFetchAvatarRequests();
        super.onDestroyView();
    }

    /**
     * Sizes the avatar and form columns from the screen width, then wires and shows views per mode
     * and fills them. For example, on a 1080 px wide screen where 20 dp is 40 px and 16 dp is 32
     * px, the avatar column is floor(486) = 486 px wide and 526 px tall. The form is ceil(594) −
     * 32 = 562 px wide and also 526 px tall.
     */
    protected void setupView() {
        final View avatarContainer = getView().findViewById(R.id.avatar_container);
        final View formContainer = getView().findViewById(R.id.form_container);
        Dimensions screenDimensions = DimensionsHelper.getScreenDimensions();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) avatarContainer.getLayoutParams();
        float avatarWidthRatio = 0.45f;
        final int avatarHeight = (int) (screenDimensions.getWidth() * avatarWidthRatio + Utils.convertDpToPixel(20,
                getActivity()));
        params.width = (int) Math.floor(screenDimensions.getWidth() * avatarWidthRatio);
        params.height = avatarHeight;
        avatarContainer.setLayoutParams(params);

        LinearLayout.LayoutParams formParams = (LinearLayout.LayoutParams) formContainer.getLayoutParams();
        formParams.width = (int) ((int) Math.ceil(screenDimensions.getWidth() * (1 - avatarWidthRatio)) - Utils
                .convertDpToPixel(16, getActivity()));
        formParams.height = avatarHeight;
        formContainer.setLayoutParams(formParams);

        progressBarLoadAvatar = (ProgressBar) getView().findViewById(R.id.progressbar_load_gravatar);
        final View loadImage = getView().findViewById(R.id.edit_contact_load_image);
        loadImage.setOnClickListener(this);

        avatar = (SmallAvatarView) getView().findViewById(R.id.edit_contact_avatar);

        phoneEditText = (UnderlinedEditText) getView().findViewById(R.id.edit_phone_number);
        phoneEditText.setValidator(new EmptyPhoneValidator());

        positionEditText = (UnderlinedEditText) getView().findViewById(R.id.edit_position);

        firstNameEditText = (UnderlinedEditText) getView().findViewById(R.id.edit_first_name);
        firstNameEditText.setValidator(new NonEmptyValidator());
        // Typing into either name clears the error on both fields, because validateForm marks both
        // only when both are empty.
        firstNameEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if (s.toString().length() != 0) {
                    firstNameEditText.setError(false);
                    lastNameEditText.setError(false);
                }
            }
        });

        lastNameEditText = (UnderlinedEditText) getView().findViewById(R.id.edit_last_name);
        lastNameEditText.setValidator(new NonEmptyValidator());
        lastNameEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    firstNameEditText.setError(false);
                    lastNameEditText.setError(false);
                }
            }
        });

        emailEditText = (UnderlinedEditText) getView().findViewById(R.id.edit_email);
        emailEditText.setValidator(new EmailValidator());
        emailEditText.setOnFocusChangeListener(this);

        final View addFromPhoneBook = getView().findViewById(R.id.add_contact_from_contact_book);
        emailTextView = (TextView) getView().findViewById(R.id.email_field);
        final View editButtonsContainer = getView().findViewById(R.id.edit_buttons_container);
        final View addContact = getView().findViewById(R.id.add_contact_button);
        addContact.setOnClickListener(this);
        // Create mode shows an editable email field and the add button. Setup-owner and edit modes
        // show the email as read-only text. Only edit mode shows the delete and resend buttons.
        switch (mode) {
        case MODE_CREATE_NEW_CONTACT:
            emailEditText.setVisibility(View.VISIBLE);
            addFromPhoneBook.setVisibility(View.VISIBLE);
            addFromPhoneBook.setOnClickListener(this);
            emailTextView.setVisibility(View.GONE);
            editButtonsContainer.setVisibility(View.GONE);
            addContact.setVisibility(View.VISIBLE);
            break;
        case MODE_SETUP_OWNER:
            emailEditText.setVisibility(View.GONE);
            addFromPhoneBook.setVisibility(View.GONE);
            emailTextView.setVisibility(View.VISIBLE);
            addContact.setVisibility(View.GONE);
            editButtonsContainer.setVisibility(View.GONE);
            break;
        case MODE_EDIT_CONTACT:
            editButtonsContainer.setVisibility(View.VISIBLE);
            final Button deleteContact = (Button) getView().findViewById(R.id.delete_contact);
            deleteContact.setBackgroundResource(R.drawable.red_button_background);
            final View resendInvitation = getView().findViewById(R.id.resend_invitation);
            resendInvitation.setOnClickListener(this);
            emailEditText.setVisibility(View.GONE);
            addFromPhoneBook.setVisibility(View.VISIBLE);
            addFromPhoneBook.setOnClickListener(this);
            addContact.setVisibility(View.GONE);
            emailTextView.setVisibility(View.VISIBLE);
            deleteContact.setVisibility(View.VISIBLE);
            deleteContact.setOnClickListener(this);
            break;
        }
        // The form is filled before the avatar is set up, and setupAvatar reads the same contact.
        fillForm();

        setupAvatar();
    }

    /**
     * Prefers an already saved big image file. Failing that, it shows the default avatar and may
     * fetch from the contact's stored URL, or from Gravatar when there is no valid URL. One
     * condition needs a valid URL and the other needs an invalid one, so at most one fetch starts.
     * Neither starts if the user already changed the avatar or the same request is running.
     */
    private void setupAvatar() {
        Bitmap bitmapAvatar = BitmapUtils.getBitmapFromDirectory(contact.getImageBigPath());
        if (bitmapAvatar != null) {
            // if we have big avatar then set it and done
            setAvatar(bitmapAvatar);
        } else {
            setupDefaultAvatar();
            if (contact.isBigUrlValid() && !contact.isAvatarChanged()
                    && !backgroundTaskProvider.getTaskFragment().isTaskRunning(CALLBACK_FETCH_IMAGE)) {
                // Passes a new Contact built from the current one. fetchImageListener later copies
                // the saved big path back from the request's contact.
                backgroundTaskProvider.getTaskFragment().fetchImage(CALLBACK_FETCH_IMAGE,
                        new Contact(contact), RequestGetImage.ImageType.IMAGE_BIG, mode == MODE_EDIT_CONTACT);
                progressBarLoadAvatar.setVisibility(View.VISIBLE);
                avatar.drawOverlay(true);
            }
            if (!contact.isBigUrlValid() && contact.shouldFetchFromGravtar() && !TextUtils.isEmpty(contact.getEmail())
                    && !contact.isAvatarChanged()
                    && !backgroundTaskProvider.getTaskFragment().isTaskRunning(CALLBACK_GRAVATAR)) {
                fetchImageFromGravatar();
            }
        }
    }

    /**
     * Used before applying a user-picked image too, so that a pending remote fetch does not
     * compete with the image the user just chose.
     */
    private void cancelFetchAvatarRequests() {
        progressBarLoadAvatar.setVisibility(View.GONE);
        avatar.drawOverlay(false);
        backgroundTaskProvider.getTaskFragment().cancelRequest(CALLBACK_GRAVATAR);
        backgroundTaskProvider.getTaskFragment().cancelRequest(CALLBACK_FETCH_IMAGE);
    }

    /**
     * Shows the spinner only once. executePendingTransactions makes isAdded true at once, so a
     * second call in the same frame sees the dialog. When the fragment is not resumed, the flag
     * defers the spinner to onResume.
     */
    private void showPrepareImageDialog() {
        if (isResumed()) {
            SpinnerDialogFragment dialog = SpinnerDialogFragment.getInstance(getChildFragmentManager(),
                    TAG_PREPARE_IMAGES_DIALOG);
            if (!dialog.isAdded()) {
                dialog.setMessage(getResources().getString(R.string.fetch_from_gallery_loading));
                dialog.show(getChildFragmentManager(), TAG_PREPARE_IMAGES_DIALOG);
                getChildFragmentManager().executePendingTransactions();
            }
        } else {
            shouldShowPrepareImageDialog = true;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent intent) {

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case IMAGE_FROM_CAMERA_RESULT:

                cancelFetchAvatarRequests();

                // The photo is decoded at the big-avatar dimensions before it is saved.
                Dimensions dimensions = DimensionsHelper.getDimensions(RequestGetImage.ImageType.IMAGE_BIG, false);
                Bitmap bitmap = BitmapUtils.getBitmapFromUri(imageFromCameraUri, dimensions.getWidth(),
                        dimensions.getHeight());
                if (bitmap != null) {
                    showPrepareImageDialog();
                    handleAvatar(bitmap);
                    contact.setFromGravatar(false);
                } else {
                    MessageDialogFragment.getSimpleMessageDialog(getActivity(),
                            getString(R.string.error_fetch_from_camera), "FETCH_FROM_CAMERA_FAIL_DIALOG_TAG").show(
                            getChildFragmentManager(), "FETCH_FROM_CAMERA_FAIL_DIALOG_TAG");
                }
                // The MediaStore row made for the capture is deleted whether or not decoding
                // succeeded.
                getActivity().getContentResolver().delete(imageFromCameraUri, null, null);
                break;
            case IMAGE_FROM_GALLERY:
                // The spinner goes up first. DownloadImageTask decodes the chosen image off the
                // main thread and reports to downloadImageHandler with arg1 0 and the bitmap, or
                // arg1 1 on failure.
                showPrepareImageDialog();

                cancelFetchAvatarRequests();
                Uri selectedImage = intent.getData();
                Dimensions avatarBigDimensions = DimensionsHelper.getDimensions(RequestGetImage.ImageType.IMAGE_BIG,
                        false);

                downloadImageTask = new DownloadImageTask(selectedImage, downloadImageHandler,
                        avatarBigDimensions.getWidth(), avatarBigDimensions.getHeight());
                downloadImageTask.start();

                break;
            case CONTACT_PICKER_RESULT:
                cancelFetchAvatarRequests();
                // Reads the picked contact's id from its row and looks up each field by that id.
                // An empty cursor leaves the contact and the form unchanged.
                Uri contactUri = intent.getData();
                ContentResolver contentResolver = TeamTouchApplication.getContext().getContentResolver();
                Cursor cursor = contentResolver.query(contactUri, null, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        // The old email is kept because in edit mode the email is read-only and
                        // must survive clearData.
                        String oldEmail = contact.getEmail();
                        contact.clearData(mode == MODE_CREATE_NEW_CONTACT);
                        resetForm();

                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        contact.setName(ContactUtils.readFirstname(id, getActivity().getContentResolver()));
                        contact.setSurname(ContactUtils.readSurname(id, getActivity().getContentResolver()));
                        contact.setPosition(ContactUtils.readPosition(id, contentResolver));
                        contact.setPhoneNumber(ContactUtils.readPhoneNumber(id, contentResolver));
                        // In create mode the email comes from the phone book. In edit mode the
                        // previous email is put back.
                        if (mode == MODE_CREATE_NEW_CONTACT) {
                            contact.setEmail(ContactUtils.readEmail(id, contentResolver));
                        }
                        if (mode == MODE_EDIT_CONTACT) {
                            contact.setEmail(oldEmail);
                        }

                        // The phone-book photo, if any, goes through the same spinner and save
                        // path as camera and gallery images.
                        Bitmap avatarBitmap = ContactUtils.loadContactPhoto(Long.parseLong(id), contentResolver);
                        if (avatarBitmap != null) {
                            showPrepareImageDialog();
                            handleAvatar(avatarBitmap);
                        }

                        // Refills the views that resetForm just emptied, using the imported
                        // values.
                        fillForm();
                    }
                } finally {
                    cursor.close();
                }

                break;
            default:
                break;
            }
        } else {
            Log.e("Activity resultCode not ok:" + resultCode);
        }
    }

    /**
     * Marks the avatar as user-changed so setupAvatar will not start a remote fetch for it again.
     * It scales the image to big size and recycles the original unless scaling returned the same
     * object. The save thread then stores the files, and its handler dismisses the spinner the
     * caller showed.
     */
    private void handleAvatar(Bitmap avatar) {
        contact.setAvatarChanged(true);
        contact.setFromGravatar(false);
        Bitmap imageBig = AvatarAdjuster.adjustAvatar(avatar, RequestGetImage.ImageType.IMAGE_BIG, false);
        if (imageBig != avatar) {
            avatar.recycle();
        }
        saveImageTask = new SaveImageTask(saveImageHandler, false, imageBig);
        saveImageTask.start();
    }

    /**
     * Shows a real image and clears the default flag, the overlay and the progress bar that a
     * fetch may have left on.
     */
    private void setAvatar(Bitmap bitmapAvatar) {
        avatar.setImageBitmap(bitmapAvatar);
        avatar.setDefaultAvatar(false);
        avatar.drawOverlay(false);
        progressBarLoadAvatar.setVisibility(View.GONE);
    }

    /**
     * Receives the Gravatar result. A null bitmap keeps the default avatar. Otherwise only the big
     * path is copied from the request's contact before the image is shown.
     */
    private RestFragment.TaskCallbacks<Bitmap> gravatarListener = new RestFragment.TaskCallbacks<Bitmap>() {
        @Override
        public void onPostExecute(Bitmap result, Request request) {
            progressBarLoadAvatar.setVisibility(View.GONE);
            avatar.drawOverlay(false);
            if (result == null) {
                setupDefaultAvatar();
            } else {
                Contact contactFromRequest = ((RequestGravatar) request).getContact();
                contact.setImageBigPath(contactFromRequest.getBitmapPath(RequestGetImage.ImageType.IMAGE_BIG));
                setAvatar(result);
            }
        }

        @Override
        public void onServerCommunicationError(ServerCommunicationException ex) {
            progressBarLoadAvatar.setVisibility(View.GONE);
            avatar.drawOverlay(false);
        }

        @Override
        public void onError(final ApiError error) {
            progressBarLoadAvatar.setVisibility(View.GONE);
            avatar.drawOverlay(false);
        }
    };

    /**
     * Receives the stored-URL image fetch. Every outcome hides the progress indicators, and only a
     * non-null bitmap replaces the avatar.
     */
    private RestFragment.TaskCallbacks<Bitmap> fetchImageListener = new RestFragment.TaskCallbacks<Bitmap>() {
        @Override
        public void onServerCommunicationError(ServerCommunicationException ex) {
            progressBarLoadAvatar.setVisibility(View.GONE);
            avatar.drawOverlay(false);
        }

        @Override
        public void onError(ApiError error) {
            progressBarLoadAvatar.setVisibility(View.GONE);
            avatar.drawOverlay(false);
        }

        @Override
        public void onPostExecute(Bitmap bitmap, Request request) {
            if (bitmap == null) {
                progressBarLoadAvatar.setVisibility(View.GONE);
                avatar.drawOverlay(false);
            } else {
                RequestGetImage getImage = (RequestGetImage) request;
                Contact requestContact = getImage.getContact();
                progressBarLoadAvatar.setVisibility(View.GONE);
                avatar.drawOverlay(false);
                setAvatar(bitmap);
                // need to set paths since bitmap has been fetched and saved
                contact.setImageBigPath(requestContact.getImageBigPath());

            }
        }
    };

    /**
     * Starts a Gravatar fetch for the contact's email, taking the email from the editable field
     * when it is visible. With no email, it only shows a toast. Otherwise it clears the saved
     * paths, marks the avatar as changed and from Gravatar, and cancels any stored-URL fetch so
     * the two cannot both set the avatar. The default avatar shows under a progress overlay until
     * gravatarListener runs.
     */
    public void fetchImageFromGravatar() {
        if (emailEditText.isShown()) {
            contact.setEmail(emailEditText.getText().toString());
        }
        if (TextUtils.isEmpty(contact.getEmail())) {
            toast = Toast.makeText(getActivity(), R.string.cannot_fetch_from_gravatar, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            contact.removePaths();
            contact.setFromGravatar(true);
            contact.setAvatarChanged(true);
            // cancel previous fetch image from other source
            backgroundTaskProvider.getTaskFragment().cancelRequest(CALLBACK_FETCH_IMAGE);
            // scale and save after gravatar fetch
            RequestGravatarParams params = new RequestGravatarParams.Builder(RequestGetImage.ImageType.IMAGE_BIG)
                    .scaleAfter().saveAfter().build();
            backgroundTaskProvider.getTaskFragment().fetchImageFromGravatar(CALLBACK_GRAVATAR,
                    new Contact(contact), params);
            setupDefaultAvatar();
            progressBarLoadAvatar.setVisibility(View.VISIBLE);
            avatar.drawOverlay(true);
        }
    }

    @Override
    public boolean validateForm() {
        boolean validationResult;
        boolean isFormValid = true;
        String validationMessage = "";

        boolean isLastnameValid = lastNameEditText.isValid();
        boolean isFirstnameValid = firstNameEditText.isValid();
        // A name error is raised only when both names are invalid, so one of the two is enough.
        if (!isLastnameValid && !isFirstnameValid) {
            lastNameEditText.setError(true);
            firstNameEditText.setError(true);
            isFormValid = false;
            int messageResId = mode == MODE_SETUP_OWNER ? R.string.invalid_firstname_lastname
                    : R.string.invalid_member_firstname_lastname;
            validationMessage += getResources().getString(messageResId) + "\n";
        }

        if (mode == MODE_CREATE_NEW_CONTACT) {
            validationResult = emailEditText.validate();
            isFormValid &= validationResult;
            if (!validationResult) {
                // check if field is empty
                if (emailEditText.getText().length() == 0) {
                    int messageResId = mode == MODE_SETUP_OWNER ? R.string.invalid_email_missing
                            : R.string.invalid_member_email_missing;
                    validationMessage += getResources().getString(messageResId) + "\n";
                } else {
                    validationMessage += getResources().getString(R.string.invalid_email_format) + "\n";
                }
            }
        }

        // The phone is validated in every mode. An empty field and a badly formatted one get
        // different messages.
        validationResult = phoneEditText.validate();
        isFormValid &= validationResult;
        if (!validationResult) {
            // check if field is empty
            if (phoneEditText.getText().length() == 0) {
                validationMessage += getResources().getString(R.string.invalid_phonenumber_missing) + "\n";
            } else {
                validationMessage += getResources().getString(R.string.invalid_phonenumber_format) + "\n";
            }
        }

        if (!isFormValid) {
            if (validationMessage.endsWith("\n")) {
                validationMessage = validationMessage.substring(0, validationMessage.length() - 1);
            }
            MessageDialogFragment message = MessageDialogFragment.getSimpleMessageDialog(getActivity(),
                    validationMessage, "validation_dialog");
            message.setMessage(validationMessage);
            message.show(getChildFragmentManager(), "validation_dialog");
        }
        return isFormValid;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_IMAGE_FROM_CAMERA_URI, imageFromCameraUri);
        outState.putSerializable(KEY_CONTACT, contact);
        outState.putInt(KEY_MODE, mode);

        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the form into the contact, hides the keyboard and returns the same Contact object,
     * not a copy.
     */
    public Contact getFilledContact() {
        fillContactFromForm();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(positionEditText.getWindowToken(), 0);
        return contact;
    }

    private void fillContactFromForm() {
        contact.setName(firstNameEditText.getText().toString());
        contact.setSurname(lastNameEditText.getText().toString());
        contact.setPhoneNumber(phoneEditText.getText().toString());
        contact.setPosition(positionEditText.getText().toString());
        // isShown is false when the email field is hidden (setup-owner and edit modes), so there
        // the contact keeps its existing email.
        if (emailEditText.isShown()) {
            contact.setEmail(emailEditText.getText().toString());
        }
    }

    /**
     * Writes the email into both the editable field and the read-only text. Only one of them is
     * visible in any mode.
     */
    private void fillForm() {
        firstNameEditText.setText(contact.getName());
        lastNameEditText.setText(contact.getSurname());
        phoneEditText.setText(contact.getPhoneNumber());
        positionEditText.setText(contact.getPosition());
        emailEditText.setText(contact.getEmail());
        emailTextView.setText(contact.getEmail());
    }

    /**
     * Clears the editable fields and the avatar image. The read-only email text is left as it is.
     */
    private void resetForm() {
        firstNameEditText.setText("");
        lastNameEditText.setText("");
        phoneEditText.setText("");
        positionEditText.setText("");
        emailEditText.setText("");
        setupDefaultAvatar();
    }

    private void setupDefaultAvatar() {
        avatar.setDefaultAvatar(true);
        if (defaultAvatarDrawable == null) {
            prepareDefaultAvatarDrawable();
        }
        avatar.setImageDrawable(defaultAvatarDrawable);
    }

    /**
     * mutate() gives this drawable its own state, so the tint does not change other drawables
     * loaded from the same resource.
     */
    private void prepareDefaultAvatarDrawable() {
        defaultAvatarDrawable = getResources().getDrawable(R.drawable.large_profile_default);
        int defaultAvatarDrawableColor = getResources().getColor(R.color.avatar_default_color);
        defaultAvatarDrawable.mutate();
        DrawableUtils.adjustDrawable(defaultAvatarDrawable, defaultAvatarDrawableColor);
    }

    /**
     * The picked image comes back in onActivityResult under IMAGE_FROM_GALLERY.
     */
    public void fetchImageFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, IMAGE_FROM_GALLERY);
    }

    /**
     * Creates a private MediaStore row and asks the camera to write the photo into it. The Uri is
     * kept in the field, and in saved state, for onActivityResult to read and delete.
     */
    public void fetchImageFromCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.IS_PRIVATE, 1);
        values.put(MediaStore.Images.Media.TITLE, "Team Touch Private Image");
        values.put(MediaStore.Images.Media.DESCRIPTION, "Avatar Picture taken via Team Touch.");
        imageFromCameraUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values);

        Intent takePictureFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFromCameraUri);
        startActivityForResult(takePictureFromCameraIntent, IMAGE_FROM_CAMERA_RESULT);
    }

    /**
     * Handles this fragment's own buttons first, then always passes the click on to the parent's
     * onClick.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.delete_contact:
            GoogleAnalyticsUtils.sendGUIEvent(GA_SETUP_CONTACT_DELETE);
            // The delete button is wired only in edit mode, and this call relies on the activity
            // implementing the delete listener.
            deleteContactCommandListener.deleteContactCommand();
            break;
        case R.id.add_contact_from_contact_book:
            GoogleAnalyticsUtils.sendGUIEvent(GA_SETUP_CONTACT_IMPORT);
            addContactFromPhoneBook();
            break;
        case R.id.edit_contact_load_image:
            GoogleAnalyticsUtils.sendGUIEvent(GA_SETUP_CONTACT_LOAD_IMAGE);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(positionEditText.getWindowToken(), 0);
            loadImageListener.onLoadImage();
            break;
        case R.id.resend_invitation:
            GoogleAnalyticsUtils.sendGUIEvent(GA_SETUP_CONTACT_RESEND);
            resendInvitation();
            break;
        case R.id.add_contact_button:
            GoogleAnalyticsUtils.sendGUIEvent(GA_SETUP_CONTACT_ADD);
            addContactCommandListener.onAddContactCommand();
            break;

        default:
            break;
        }
        super.onClick(v);
    }

    /**
     * Hands the current contact, not a form-filled one, to the activity's resend listener.
     */
    private void resendInvitation() {
        Log.i("Resend invitation");
        resendInvitationCommandListener.resendInvitatationCommand(contact);
    }

    /**
     * Fetches from Gravatar when the email field loses focus holding a valid email, the contact
     * has no big image path and no Gravatar request is running. A user-picked or already fetched
     * image sets the big path, so later focus changes do not replace it.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if ((v == emailEditText) && !hasFocus && emailEditText.isValid()
                && TextUtils.isEmpty(contact.getBitmapPath(RequestGetImage.ImageType.IMAGE_BIG))
                && // if email validation was successfully and having no already set avatar by
                   // the user
                !backgroundTaskProvider.getTaskFragment().isTaskRunning(CALLBACK_GRAVATAR)) {
            contact.setEmail(emailEditText.getText().toString());
            fetchImageFromGravatar();
        }
    }

    /**
     * The chosen contact comes back in onActivityResult under CONTACT_PICKER_RESULT.
     */
    private void addContactFromPhoneBook() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
    }

    /**
     * Keeps the caller's object, which the fragment then edits in place.
     */
    public void setContact(Contact contact) {
        this.contact = contact;
    }

    @Override
    public int getTitleResId() {
        int titleResId = R.string.setup_owner_title;
        switch (mode) {
        case MODE_CREATE_NEW_CONTACT:
            titleResId = R.string.add_member_title;
            break;
        case MODE_EDIT_CONTACT:
            titleResId = R.string.edit_member_title;
            break;

        default:
            break;
        }
        return titleResId;
    }

    @Override
    public void manageButtons(TextView backButton, TextView nextButton) {
        regularButtonManager.manageButtons(backButton, nextButton, getActivity());
        if (mode == MODE_EDIT_CONTACT) {
            nextButton.setText(R.string.done);
            backButton.setText(R.string.cancel);
        }
        if (mode == MODE_CREATE_NEW_CONTACT) {
            nextButton.setVisibility(View.GONE);
            backButton.setText(R.string.cancel);
        }
    }

}
