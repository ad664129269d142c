/*
 * Runs a six-page wizard that collects a new team (an Organization) and its owner's Contact, then
 * saves both on the server as a chain of queued commands. Each form fragment in the pager reads
 * the shared organization and contact fields and writes them back when the user pages forward or
 * back. The last page calls setupRequests, which fills the requests list in a fixed order, and
 * startNextRequest pops and runs one command at a time. Each command starts a RestFragment task
 * under a callback key, and the matching TaskCallbacks either start the next command or show a
 * retry dialog. The organization, contact and pending commands are saved with the instance state,
 * so the chain can continue after the activity is recreated.
 */
package com.branorix.team.touch.organization.screens.add;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.analytics.google.GoogleAnalyticsUtils;
import com.branorix.team.touch.application.BaseActivity;
import com.branorix.team.touch.application.Command;
import com.branorix.team.touch.background.tasks.RestFragment;
import com.branorix.team.touch.contact.screens.contact.detail.ContactDetailFragment;
import com.branorix.team.touch.contact.screens.contacts.list.ContactsListActivity;
import com.branorix.team.touch.dialogs.MessageDialogFragment;
import com.branorix.team.touch.dialogs.SpinnerDialogFragment;
import com.branorix.team.touch.intelligentprgressbar.IntelligentProgressbarDialog;
import com.branorix.team.touch.intelligentprgressbar.ProgressbarAction;
import com.branorix.team.touch.parser.ApiError;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.RequestGetImage;
import com.branorix.team.touch.server.communication.contact.RequestAddContactImage;
import com.branorix.team.touch.server.communication.contact.RequestEditContact;
import com.branorix.team.touch.server.communication.organization.AddOrganizationResponseWrapper;
import com.branorix.team.touch.server.communication.organization.RequestAddOrganization;
import com.branorix.team.touch.server.communication.organization.RequestAddOrganizationLogo;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;
import com.branorix.team.touch.shared.managers.database.contact.ContactImage;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;
import com.branorix.team.touch.utils.BitmapUtils;
import com.branorix.team.touch.utils.Dimensions;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the host for all wizard pages and as the receiver of every task result. It implements
 * the fragment listener interfaces and RestFragment.RestFragmentObserver so pages and the task
 * fragment can call back into it.
 */
public class NewTeamActivity extends BaseActivity implements TaskExecutorProvider, View.OnClickListener,
        NewTeamInfoFragment.OnStartTeamCreatingListener, PreviewProvider, RestFragment.RestFragmentObserver,
        SetupContactFragment.LoadImageListener, NewTeamFormFragment.NewTeamFormListener {
    private static final String TAG = NewTeamActivity.class.getName();

    /**
     * *****************************************
     * ********** Constants starts  ************
     * ***************************************** 
     */

    protected static final String SCREEN_NAME = "CreateNewTeam";

    /**
     * Each key is used twice: in registerCallbacks to bind a TaskCallbacks, and when a task is
     * started through getTaskFragment(). A result is delivered to the handler registered under the
     * same key, so these pairs must stay in step.
     */
    private static final String CALLBACK_EDIT_CONTACT = "com.Branorix.connect.organizationScreens.addOrganization.NewTeamActivity.callback.edit.contact";
    private static final String CALLBACK_ADD_ORGANIZATION_LOGO = "com.Branorix.connect.organizationScreens.addOrganization.NewTeamActivity.callback.add.organization.logo";
    private static final String CALLBACK_ADD_CONTACT_AVATAR = "com.Branorix.connect.organizationScreens.addOrganization.NewTeamActivity.callback.add.contact.avatar";
    private static final String CALLBACK_ADD_ORGANIZATION = "com.Branorix.connect.organizationScreens.addOrganization.NewTeamActivity.callback.add.organization";
    private static final String CALLBACK_FETCH_AVATAR = "com.Branorix.connect.organizationScreens.addOrganization.NewTeamActivity.callback.fetch.image";

    /**
     * These are static, so they outlive a recreated activity in the same process.
     * setupAvatarProgressDialog and setupLogoProgressDialog give them back to a progress dialog
     * that is still showing. They stay null until the first upload starts in the process.
     */
    private static ProgressbarAction uploadAvatarProgressbarAction;
    private static ProgressbarAction waitForAvatarUploadServerResponseAction;
    private static ProgressbarAction uploadLogoProgressbarAction;
    private static ProgressbarAction waitForLogoUploadServerResponseAction;

    /**
     * These fragment tags are used both to show each dialog and to look it up again through
     * getInstance, so a dialog restored by the FragmentManager is found rather than duplicated.
     */
    private static final String ADD_ORGANIZATION_LOGO_RETRY_DIALOG_TAG = "add_organization_logo_retry_dialog_tag";
    private static final String ADD_ORGANIZATION_RETRY_DIALOG_TAG = "add_organization_retry_dialog_tag";
    private static final String UPLOAD_AVATAR_PROGRESS_DIALOG_TAG = "upload_avatar_progress_tag";
    private static final String UPLOAD_LOGO_PROGRESS_DIALOG_TAG = "upload_logo_progress_tag";
    private static final String EDIT_CONTACT_RETRY_DIALOG_TAG = "edit_contact_retry_dialog_tag";
    private static final String FETCH_AVATAR_RETRY_DIALOG_TAG = "fetch_avatar_retry_dialog_tag";
    private static final String ADD_AVATAR_RETRY_DIALOG_TAG = "add_avatar_retry_dialog_tag";

    /**
     * Lets setupPreviewFragment find the preview fragment the FragmentManager restored, instead of
     * adding a second one on every recreation.
     */
    private static final String TAG_PREVIEW_FRAGMENT = "preview_fragment_tag";

    // Keys used to save state
    private static final String KEY_ORGANIZATION = "organization_key";
    /**
     * These keys store the three fields that onSaveInstanceState writes and readStateFromBundle
     * reads back.
     */
    private static final String KEY_CONTACT = "teamactivity.contact_key";
    private static final String KEY_REQUESTS_LIST = "requests_list";

    /**
     * goToContactsList always sets this extra to true on the Intent that opens the contacts list.
     */
    public static final String EXTRAS_TEAM_CREATED = "team_first_launch";

    /**
     * *****************************************
     * ********** Constants ends  **************
     * *****************************************
     */

    // variables
    private Organization organization;
    /**
     * This is the owner's contact being built for the new team. Pages replace it through
     * getFilledContact, and the task callbacks fill in its server ids, URLs and image path.
     */
    private Contact contact;

    /**
     * This is the queue of pending server steps, with index 0 run next. It stays null until
     * finishTeamSetUp builds it, unless it was restored from saved state.
     */
    private List<Command> requests;

    // views
    private CustomViewPager pager;
    /**
     * The adapter's pageReferenceMap is how this activity reaches the live form fragment at a
     * given pager position.
     */
    private FormPagerAdapter pagerAdapter;
    /**
     * This is the slide-up panel with the gallery, camera and Gravatar buttons. Its isShown state
     * decides what the back key does.
     */
    private View fetchImagePanel;

    // dialogs
    private MessageDialogFragment fetchAvatarRetryDialog;
    /**
     * The retry dialogs are prepared once in setupDialogs and prepared again just before each one
     * is shown by an error callback.
     */
    private MessageDialogFragment addAvatarRetryDialog;
    private MessageDialogFragment editContactRetryDialog;
    private MessageDialogFragment addOrganizationLogoRetryDialog;
    private MessageDialogFragment addOrganizationRetryDialog;

    /**
     * This fragment is added with a tag but no container, so it has no place in the layout. It is
     * used only to render preview bitmaps for createPreview.
     */
    private ContactDetailFragment previewContactDetail;
    private OrganizationDao organizationDao;
    private ContactDao contactDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The DAOs must exist before readStateFromBundle runs, because a fresh start looks up the
        // owner's contact through contactDao.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_new_team);

        organizationDao = new OrganizationDao(getApplicationContext());
        contactDao = new ContactDao(getApplicationContext());

        readStateFromBundle(savedInstanceState);

        setupPreviewFragment();

        pager = (CustomViewPager) findViewById(R.id.pager);
        // The adapter reads organization and contact in getItem, so readStateFromBundle must run
        // before pages are created.
        pagerAdapter = new FormPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // The pager keeps up to three pages on each side alive. From page 2 of 6, every page stays
        // instantiated, which keeps pageReferenceMap filled for the neighbours that nextForm and
        // onBackButton read.
        pager.setOffscreenPageLimit(3);

        setupView(savedInstanceState);
        // Callbacks are registered again on every onCreate, so results of tasks still running are
        // delivered to this activity instance.
        registerCallbacks();
        setupDialogs();

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        GoogleAnalyticsUtils.sendScreenView(SCREEN_NAME);
    }

    /**
     * Reuses the restored preview fragment when one exists. Otherwise it adds a new one built from
     * an empty Organization and Contact, with the value 1 passed through unchanged.
     */
    private void setupPreviewFragment() {
        previewContactDetail = (ContactDetailFragment) getSupportFragmentManager().findFragmentByTag(TAG_PREVIEW_FRAGMENT);

        if (previewContactDetail == null) {
            Organization organization = new Organization();
            Contact contact = new Contact();
            previewContactDetail = ContactDetailFragment.createContactDetailFragment(organization, contact, 1);
            getSupportFragmentManager().beginTransaction().add(previewContactDetail, TAG_PREVIEW_FRAGMENT).commit();
        }
    }

    /**
     * With saved state, this restores the three fields, and requests may come back null if the
     * chain had not started. On a fresh start, it builds an empty organization and seeds the
     * contact from the locally stored contact whose email matches the signed-in email.
     */
    private void readStateFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            organization = (Organization) savedInstanceState.getSerializable(KEY_ORGANIZATION);
            contact = (Contact) savedInstanceState.getSerializable(KEY_CONTACT);
            // This is an unchecked cast to List<Command>. It works because setupRequests always
            // builds an ArrayList of Serializable commands.
            requests = (List<Command>) savedInstanceState.getSerializable(KEY_REQUESTS_LIST);
        } else {
            organization = new Organization();

            String email = Preferences.getEmail();

            Contact ownerContact = contactDao.getByEmail(email);

            // When no local contact has the signed-in email, the new contact starts with only that
            // email set.
            if (ownerContact == null) {
                contact = new Contact();
                contact.setEmail(Preferences.getEmail());
            } else {
                // The copy gets id and organizationId set to -1 and its paths removed, so it keeps
                // none of the existing row's identity, team or local files.
                contact = new Contact(ownerContact);
                contact.setId(-1L);
                contact.setOrganizationId(-1L);
                contact.removePaths();
            }
        }
    }

    /**
     * Closes the shared spinner and both upload progress dialogs. It checks isAdded first so that
     * only dialogs actually attached are dismissed. It runs before every error dialog and when
     * afterSavedResultsDelivered finds no task running.
     */
    protected void dismissDialogs() {
        if (SpinnerDialogFragment.getInstance(getSupportFragmentManager()).isAdded()) {
            SpinnerDialogFragment.getInstance(getSupportFragmentManager()).dismiss();
        }

        if (IntelligentProgressbarDialog.getInstance(getSupportFragmentManager(), UPLOAD_AVATAR_PROGRESS_DIALOG_TAG).isAdded()) {
            IntelligentProgressbarDialog.getInstance(getSupportFragmentManager(), UPLOAD_AVATAR_PROGRESS_DIALOG_TAG).dismiss();
        }
        if (IntelligentProgressbarDialog.getInstance(getSupportFragmentManager(), UPLOAD_LOGO_PROGRESS_DIALOG_TAG).isAdded()) {
            IntelligentProgressbarDialog.getInstance(getSupportFragmentManager(), UPLOAD_LOGO_PROGRESS_DIALOG_TAG).dismiss();
        }
    }

    private void registerCallbacks() {
        getTaskFragment().registerCallback(CALLBACK_EDIT_CONTACT, editContact);
        getTaskFragment().registerCallback(CALLBACK_ADD_ORGANIZATION, addOrganization);
        getTaskFragment().registerCallback(CALLBACK_ADD_ORGANIZATION_LOGO, addOrganizationLogo);
        getTaskFragment().registerCallback(CALLBACK_ADD_CONTACT_AVATAR, addContactAvatar);
        getTaskFragment().registerCallback(CALLBACK_FETCH_AVATAR, fetchAvatar);
    }

    /**
     * Shows panel asking user where he wants to obtain image from
     */
    public void showFetchImagePanel() {
        // The isShown check stops the slide-up animation from replaying when the panel is already
        // visible.
        if (!fetchImagePanel.isShown()) {
            Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            fetchImagePanel.startAnimation(bottomUp);
            fetchImagePanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides panel asking user where he wants to obtain image from
     */
    public void hideFetchImagePanel() {
        if (fetchImagePanel.isShown()) {
            Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
            fetchImagePanel.startAnimation(bottomDown);
            fetchImagePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the runnable only after the slide-down animation ends. If the panel is not shown,
     * nothing happens and the runnable never runs.
     */
    private void hideFetchImagePanel(final Runnable runnable) {
        if (fetchImagePanel.isShown()) {
            Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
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

    private void setupView(Bundle savedInstanceState) {
        // Clears the window's background drawable, so only the layout's own views are drawn.
        this.getWindow().setBackgroundDrawable(null);

        fetchImagePanel = this.findViewById(R.id.fetch_image_panel);

        // All three image-source buttons share this activity as their listener. onClick tells them
        // apart by view id.
        View fetchFromGallery = fetchImagePanel.findViewById(R.id.edit_contact_get_from_gallery);
        fetchFromGallery.setOnClickListener(this);
        View fetchFromCamera = fetchImagePanel.findViewById(R.id.edit_contact_get_from_camera);
        fetchFromCamera.setOnClickListener(this);
        View fetchFromGravtar = fetchImagePanel.findViewById(R.id.edit_contact_get_from_gravatar);
        fetchFromGravtar.setOnClickListener(this);
    }

    private void goToContactsList() {
        // The id saved here is the one the server assigned in the addOrganization callback. Every
        // path into this method runs after that callback.
        Preferences.setLastOrganizationId(organization.getId());
        Intent intent = new Intent(this, ContactsListActivity.class);
        // this moves the ContactsListActivity to top of history and
        // destroys all activities created above
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRAS_TEAM_CREATED, true);
        startActivity(intent);
        // The wizard finishes itself, so the back key from the contacts list does not return to
        // it.
        finish();
    }

    /**
     * Saves user created values & pending requests
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The cast relies on requests being an ArrayList, or null if the chain never started.
        // Every queued command is a static nested Serializable class with no hidden reference to
        // the activity, so the list can be written to the Bundle.
        outState.putSerializable(KEY_ORGANIZATION, organization);
        outState.putSerializable(KEY_CONTACT, contact);
        outState.putSerializable(KEY_REQUESTS_LIST, (Serializable) requests);
        super.onSaveInstanceState(outState);
    }

    /**
     * Removes the head command and runs it against this activity. It throws if the queue is empty,
     * so any callback that may be the last step checks requests.size() before calling it. For
     * example, [AddOrganization, EditContact, UploadLogo] becomes [EditContact, UploadLogo] while
     * AddOrganization runs.
     */
    private void startNextRequest() {
        if (requests.size() == 0) {
            throw new IllegalStateException("Cannot start request when no requests available");
        }
        Command request = requests.get(0);
        // The command is removed before it runs, because UploadContactAvatarCommand can call
        // startNextRequest synchronously. Removing it afterwards would drop the wrong entry.
        requests.remove(0);
        request.execute(this);
    }

    /**
     * On the first page this closes the wizard. On any other page it keeps the current page's
     * values without validating them, hands them to the previous page, and moves back one
     * position.
     */
    @Override
    public void onBackButton() {
        hideFetchImagePanel();

        if (pager.getCurrentItem() == FormPagerAdapter.POS_INFO) {
            finish();
        } else {
            // read and save data
            int currentPosition = pager.getCurrentItem();

            // This relies on the current page being in pageReferenceMap, which holds every page
            // the adapter has instantiated and not yet destroyed.
            NewTeamFormFragment currentFragment = pagerAdapter.pageReferenceMap.get(currentPosition);

            organization = currentFragment.getFilledOrganization();
            if (currentFragment instanceof SetupContactFragment) {
                contact = ((SetupContactFragment) currentFragment).getFilledContact();
            }

            // The previous page receives the latest organization before the pager shows it, so
            // edits made further on are not lost when going back.
            setupNextFragment(pagerAdapter.pageReferenceMap.get(pager.getCurrentItem() - 1));

            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onNextButton() {
        nextForm();
    }

    @Override
    public void onBackPressed() {
        // The back key first closes the image panel. Only a second press navigates back.
        if (fetchImagePanel.isShown()) {
            hideFetchImagePanel();
        } else {
            onBackButton();
        }
    }

    /**
     * Overridden in order to make this method public
     */
    @Override
    public RestFragment getTaskFragment() {
        return super.getTaskFragment();
    }

    /**
     * All requests share a single spinner instance. The message is updated even while it is
     * showing, and show is called only when it is not yet added. This way, moving from adding the
     * organization to saving the contact just changes the text.
     */
    private void showSpinnerDialog(int resMessageId) {
        String message = getResources().getString(resMessageId);
        SpinnerDialogFragment spinnerDialog = SpinnerDialogFragment.getInstance(getSupportFragmentManager());
        spinnerDialog.setMessage(message);
        if (!spinnerDialog.isAdded()) {
            spinnerDialog.show(this);
        }
    }

    /**
     * Reads organization from the activity when it runs, not when it is queued, so it sends the
     * state as it is at that moment. After recreation, the restored command receives the new
     * activity through execute.
     */
    private static class AddOrganizationCommand implements Command, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public void execute(Object commandInvoker) {
            NewTeamActivity newTeamActivity = (NewTeamActivity) commandInvoker;
            newTeamActivity.addOrganization(newTeamActivity.organization);
        }

    }

    /**
     * The task is started first and the spinner shown after. The spinner stays until a callback
     * dismisses it.
     */
    private void addOrganization(Organization organization) {
        getTaskFragment().addOrganization(CALLBACK_ADD_ORGANIZATION, organization);
        showSpinnerDialog(R.string.setup_team_loading_message);
    }

    /**
     * When this runs, the contact already holds the id and organizationId set by the
     * addOrganization callback, because setupRequests always queues it after
     * AddOrganizationCommand.
     */
    private static class EditContactCommand implements Command, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public void execute(Object commandInvoker) {
            NewTeamActivity newTeamActivity = (NewTeamActivity) commandInvoker;
            newTeamActivity.editContact(newTeamActivity.contact);
        }
    }

    private void editContact(Contact contact) {
        getTaskFragment().editContact(CALLBACK_EDIT_CONTACT, contact);
        showSpinnerDialog(R.string.add_contact_loading_message);
    }

    /**
     * Loads the big avatar from the contact's stored path. That path comes either from the user's
     * choice or from the fetchAvatar callback.
     */
    private static class UploadContactAvatarCommand implements Command, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public void execute(Object commandInvoker) {
            NewTeamActivity newTeamActivity = (NewTeamActivity) commandInvoker;
            Bitmap avatar = BitmapUtils.getBitmapFromDirectory(newTeamActivity.contact.getImageBigPath());
            // Without a readable file, the upload is skipped. If the queue is empty the wizard
            // finishes; otherwise the next command runs. For example, [UploadOrganizationLogo]
            // left in the queue means the logo upload starts immediately.
            if (avatar == null) {
                if (newTeamActivity.requests.size() == 0) {
                    // FIXME: here should be some information user that something goes wrong with his/her last uploaded image
                    newTeamActivity.goToContactsList();
                } else {
                    // FIXME: here should be some information user that something goes wrong with his/her last uploaded image
                    newTeamActivity.startNextRequest();
                }
            } else {
                newTeamActivity.uploadAvatar(newTeamActivity.contact, avatar);
            }
        }
    }

    /**
     * The same two ProgressbarAction objects go to the upload task and to the progress dialog, so
     * the dialog follows the task's progress. They are stored in static fields so a recreated
     * activity can hand them to the restored dialog.
     */
    private void uploadAvatar(Contact contact, Bitmap image) {
        uploadAvatarProgressbarAction = new ProgressbarAction(true);
        waitForAvatarUploadServerResponseAction = new ProgressbarAction(false);
        getTaskFragment().addAvatar(CALLBACK_ADD_CONTACT_AVATAR, contact, image, uploadAvatarProgressbarAction,
                waitForAvatarUploadServerResponseAction);

        IntelligentProgressbarDialog progressDialog = IntelligentProgressbarDialog.getInstance(getSupportFragmentManager(),
                UPLOAD_AVATAR_PROGRESS_DIALOG_TAG);
        progressDialog.setMessage(getString(R.string.upload_avatar_loading_message));
        // The dialog cannot be cancelled and starts at 0, so it closes only through dismissDialogs
        // from a callback.
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        List<ProgressbarAction> actions = new ArrayList<ProgressbarAction>();
        actions.add(uploadAvatarProgressbarAction);
        actions.add(waitForAvatarUploadServerResponseAction);
        progressDialog.setActions(actions);

        progressDialog.show(getSupportFragmentManager());
    }

    private static class FetchAvatarCommand implements Command, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public void execute(Object commandInvoker) {
            NewTeamActivity newTeamActivity = (NewTeamActivity) commandInvoker;
            newTeamActivity.fetchAvatar(newTeamActivity.contact);
        }

    }

    /**
     * Asks for the contact's big image without generating new paths. The callback then takes the
     * resulting path from the request's contact.
     */
    private void fetchAvatar(Contact contact) {
        RequestGetImage.ImageType type = RequestGetImage.ImageType.IMAGE_BIG;
        boolean generatePaths = false;
        getTaskFragment().fetchImage(CALLBACK_FETCH_AVATAR, contact, type, generatePaths);
        showSpinnerDialog(R.string.setup_team_loading_message);
    }

    /**
     * Sends the bitmap returned by organization.getLogo(). setupRequests queues this only when the
     * organization has a logo path.
     */
    private static class UploadOrganizationLogoCommand implements Command, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public void execute(Object commandInvoker) {
            NewTeamActivity newTeamActivity = (NewTeamActivity) commandInvoker;
            newTeamActivity.uploadOrganizationLogo(newTeamActivity.organization, newTeamActivity.organization.getLogo());
        }
    }

    /**
     * Works like uploadAvatar, with its own pair of actions, progress dialog tag, message and
     * callback key.
     */
    private void uploadOrganizationLogo(Organization organization, Bitmap image) {
        uploadLogoProgressbarAction = new ProgressbarAction(true);
        waitForLogoUploadServerResponseAction = new ProgressbarAction(false);
        getTaskFragment().addOrganizationLogo(CALLBACK_ADD_ORGANIZATION_LOGO, organization, image, uploadLogoProgressbarAction,
                waitForLogoUploadServerResponseAction);

        IntelligentProgressbarDialog progressDialog = IntelligentProgressbarDialog.getInstance(getSupportFragmentManager(),
                UPLOAD_LOGO_PROGRESS_DIALOG_TAG);
        progressDialog.setMessage(getString(R.string.upload_logo_loading_message));
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        List<ProgressbarAction> actions = new ArrayList<ProgressbarAction>();
        actions.add(uploadLogoProgressbarAction);
        actions.add(waitForLogoUploadServerResponseAction);
        progressDialog.setActions(actions);

        progressDialog.show(getSupportFragmentManager());
    }

    /**
     * Rebuilds the queue from scratch each time the last page is confirmed. The order matters: the
     * fetch step sets the image path the avatar upload reads, and AddOrganization supplies the ids
     * EditContact needs. For example, a contact with a valid big URL, no local big image and not
     * from Gravatar, in a team with a logo path, gives [FetchAvatar, AddOrganization, EditContact,
     * UploadContactAvatar, UploadOrganizationLogo]. A Gravatar contact with no logo gives
     * [AddOrganization, EditContact].
     */
    private void setupRequests() {
        requests = new ArrayList<Command>();

        // The image is fetched only when there is no local big image but a valid big URL, and the
        // contact is not from Gravatar.
        if (contact.getBitmapPath(RequestGetImage.ImageType.IMAGE_BIG) == null && contact.isBigUrlValid()
                && !contact.isFromGravatar()) {
            requests.add(new FetchAvatarCommand());
        }

        requests.add(new AddOrganizationCommand());
        requests.add(new EditContactCommand());

        // The avatar is uploaded when there is a local big image or a valid URL, which covers the
        // case where the fetch step above was queued. Gravatar contacts are never uploaded.
        if ((contact.getBitmapPath(RequestGetImage.ImageType.IMAGE_BIG) != null || contact.isBigUrlValid())
                && !contact.isFromGravatar()) {
            requests.add(new UploadContactAvatarCommand());
        }

        // The logo step is always added last, which is why skipping its retry can go straight to
        // the contacts list.
        if (organization.getLogoPath() != null) {
            requests.add(new UploadOrganizationLogoCommand());
        }
    }

    /**
     * Choose behavior depending on button clicked and hides fetch image panel
     */
    @Override
    public void onClick(View v) {
        // Each button first slides the panel away. The current page is looked up only when the
        // animation ends, and the cast expects that page to be a SetupContactFragment.
        switch (v.getId()) {
        case R.id.edit_contact_get_from_gravatar:
            hideFetchImagePanel(new Runnable() {
                @Override
                public void run() {
                    SetupContactFragment setupMemberFragment = (SetupContactFragment) pagerAdapter.pageReferenceMap.get(pager
                            .getCurrentItem());
                    setupMemberFragment.fetchImageFromGravatar();
                }
            });
            break;
        case R.id.edit_contact_get_from_gallery:
            hideFetchImagePanel(new Runnable() {
                @Override
                public void run() {
                    SetupContactFragment setupMemberFragment = (SetupContactFragment) pagerAdapter.pageReferenceMap.get(pager
                            .getCurrentItem());
                    setupMemberFragment.fetchImageFromGallery();
                }
            });
            break;
        case R.id.edit_contact_get_from_camera:
            hideFetchImagePanel(new Runnable() {
                @Override
                public void run() {
                    SetupContactFragment setupMemberFragment = (SetupContactFragment) pagerAdapter.pageReferenceMap.get(pager
                            .getCurrentItem());
                    setupMemberFragment.fetchImageFromCamera();
                }
            });
            break;
        default:
            break;
        }
    }

    /** set previous fragment */
    private void previousForm() {
        // Moves back one page with animation, or closes the wizard on page 0.
        if (pager.getCurrentItem() != 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
        } else {
            finish();
        }
    }

    /** set next fragment */
    private void nextForm() {
        // we always hide panel
        hideFetchImagePanel();

        // read and save data
        int currentPosition = pager.getCurrentItem();

        // The current page must be instantiated and present in pageReferenceMap.
        NewTeamFormFragment currentFragment = pagerAdapter.pageReferenceMap.get(currentPosition);

        // Forward navigation needs validateForm to return true. If it returns false, nothing
        // changes and the pager stays where it is.
        if (currentFragment.validateForm()) {
            organization = currentFragment.getFilledOrganization();
            if (currentFragment instanceof SetupContactFragment) {
                contact = ((SetupContactFragment) currentFragment).getFilledContact();
            }

            // With 6 pages, only position 5 (the preview) starts the server chain. For example, a
            // valid page 4 stores the contact, hands the organization and contact to page 5, and
            // scrolls there.
            if (currentPosition != pagerAdapter.getCount() - 1) {
                // This relies on the neighbouring page being instantiated, which the pager keeps
                // within its offscreen limit.
                NewTeamFormFragment nextFragment = pagerAdapter.pageReferenceMap.get(pager.getCurrentItem() + 1);
                setupNextFragment(nextFragment);
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            } else {
                finishTeamSetUp();
            }
        }
    }

    /**
     * Reads values from the first form in order to change form state and go to next form
     */
    @Override
    public void onStartTeamCreating() {
        // The first page's start action uses the same validate-and-advance path as the Next
        // button.
        nextForm();
    }

    /**
     * Every page receives the current organization, but only the preview page receives the contact
     * here. The contact page gets its contact only when getItem creates it. beforeShown is called
     * last, after the data is set.
     */
    private void setupNextFragment(NewTeamFormFragment nextFragment) {
        nextFragment.setOrganization(organization);
        if (nextFragment instanceof TeamPreviewFragment) {
            ((TeamPreviewFragment) nextFragment).setContact(contact);
        }
        nextFragment.beforeShown();
    }

    /**
     * Starts request chain to save Organization object on server and upload organization & contact photos to server
     */
    private void finishTeamSetUp() {
        // setupRequests always queues AddOrganizationCommand, so the queue is never empty here and
        // startNextRequest cannot throw.
        setupRequests();
        startNextRequest();
    }

    /**
     * Prepares dialogs for first use
     */
    private void setupDialogs() {
        // This runs on every onCreate, so dialogs restored by the FragmentManager get listeners
        // bound to the new activity.
        setupAddOrganizationRetryDialog();
        setupEditRetryContactDialog();
        setupAddOrganizationLogoRetryDialog();
        setupAddAvatarRetryDialog();
        setupFetchAvatarRetryDialog();
        setupAvatarProgressDialog();
        setupLogoProgressDialog();
    }

    /**
     * This matters only when the dialog survived recreation. It hands the static actions back to
     * the dialog so it keeps following the running upload. Those fields hold the actions from the
     * most recent uploadAvatar call in this process.
     */
    private void setupAvatarProgressDialog() {
        IntelligentProgressbarDialog progressDialog = IntelligentProgressbarDialog.getInstance(getSupportFragmentManager(),
                UPLOAD_AVATAR_PROGRESS_DIALOG_TAG);
        if (progressDialog.isAdded()) {
            List<ProgressbarAction> actions = new ArrayList<ProgressbarAction>();
            actions.add(uploadAvatarProgressbarAction);
            actions.add(waitForAvatarUploadServerResponseAction);
            progressDialog.setActions(actions);
        }
    }

    private void setupLogoProgressDialog() {
        IntelligentProgressbarDialog progressDialog = IntelligentProgressbarDialog.getInstance(getSupportFragmentManager(),
                UPLOAD_LOGO_PROGRESS_DIALOG_TAG);
        if (progressDialog.isAdded()) {
            List<ProgressbarAction> actions = new ArrayList<ProgressbarAction>();
            actions.add(uploadLogoProgressbarAction);
            actions.add(waitForLogoUploadServerResponseAction);
            progressDialog.setActions(actions);
        }
    }

    /**
     * Works as a short-circuit OR over the five task keys: once one reports running, the rest are
     * not queried. When none is running, any restored spinner or progress dialog is left over and
     * is closed.
     */
    @Override
    public void afterSavedResultsDelivered() {
        boolean shouldShowDialog = getTaskFragment().isTaskRunning(CALLBACK_ADD_CONTACT_AVATAR);
        shouldShowDialog = shouldShowDialog ? shouldShowDialog : getTaskFragment().isTaskRunning(CALLBACK_ADD_ORGANIZATION);
        shouldShowDialog = shouldShowDialog ? shouldShowDialog : getTaskFragment().isTaskRunning(CALLBACK_ADD_ORGANIZATION_LOGO);
        shouldShowDialog = shouldShowDialog ? shouldShowDialog : getTaskFragment().isTaskRunning(CALLBACK_EDIT_CONTACT);
        shouldShowDialog = shouldShowDialog ? shouldShowDialog : getTaskFragment().isTaskRunning(CALLBACK_FETCH_AVATAR);

        if (!shouldShowDialog) {
            dismissDialogs();
        }
    }

    /**
     * Prepares dialog in which user can retry adding new Organization
     */
    private void setupAddOrganizationRetryDialog() {
        // Retry sends the organization carried by the failed request, not the activity's current
        // organization field.
        addOrganizationRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out,
                ADD_ORGANIZATION_RETRY_DIALOG_TAG);
        addOrganizationRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {

            @Override
            public void onRetry(Request request) {
                RequestAddOrganization addOrganizationRequest = (RequestAddOrganization) request;
                Organization organization = addOrganizationRequest.getOrganization();
                addOrganization(organization);
            }
        });
        addOrganizationRetryDialog.setTitle(getResources().getString(R.string.error_add_organization));
    }

    /**
     * Prepares dialog in which user can retry adding contact
     */
    private void setupEditRetryContactDialog() {
        // Retry resends the contact held by the failed edit request.
        editContactRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out,
                EDIT_CONTACT_RETRY_DIALOG_TAG);
        editContactRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {

            @Override
            public void onRetry(Request request) {
                RequestEditContact editContactRequest = (RequestEditContact) request;
                Contact contact = editContactRequest.getContact();
                editContact(contact);
            }
        });
        editContactRetryDialog.setTitle(getResources().getString(R.string.error_add_contact));
    }

    /**
     * Prepares dialog in which user can retry connection in order to fetch image
     */
    private void setupFetchAvatarRetryDialog() {
        // Retry fetches again for the contact stored in the failed request.
        fetchAvatarRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out,
                FETCH_AVATAR_RETRY_DIALOG_TAG);
        fetchAvatarRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {

            @Override
            public void onRetry(Request request) {
                RequestGetImage getImageRequest = (RequestGetImage) request;
                fetchAvatar(getImageRequest.getContact());
            }
        });
        fetchAvatarRetryDialog.setTitle(getResources().getString(R.string.error_add_organization));
    }

    /**
     * Prepares dialog in which user can retry adding contact image
     */
    private void setupAddAvatarRetryDialog() {
        // Retry uploads the same contact and bitmap from the failed request. The cancel button is
        // relabelled as skip.
        addAvatarRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out,
                ADD_AVATAR_RETRY_DIALOG_TAG);
        addAvatarRetryDialog.setCancelButtonMessage(getResources().getString(R.string.skip));
        addAvatarRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {

            @Override
            public void onRetry(Request request) {
                RequestAddContactImage addImageRequest = (RequestAddContactImage) request;
                uploadAvatar(addImageRequest.getContact(), addImageRequest.getImage());
            }
        });
        // Skip goes on with the commands still in requests, such as a queued logo upload.
        addAvatarRetryDialog.setOnCancelButtonClickedListener(new MessageDialogFragment.onCancelButtonClickListener() {

            @Override
            public void onCancelButtonClicked() {
                // When the avatar was the last step, skipping finishes the wizard, because
                // startNextRequest would throw on an empty queue.
                if (requests.size() == 0) {
                    goToContactsList();
                } else {
                    startNextRequest();
                }
            }
        });
        addAvatarRetryDialog.setTitle(getResources().getString(R.string.error_add_avatar));
    }

    /**
     * Prepares dialog in which user can retry adding team logo
     */
    private void setupAddOrganizationLogoRetryDialog() {
        // Retry reuses the organization and bitmap from the failed request. Skip goes straight to
        // the contacts list, because the logo step is always last in the queue.
        addOrganizationLogoRetryDialog = MessageDialogFragment.getRetryMessageDialog(this, R.string.connection_timed_out,
                ADD_ORGANIZATION_LOGO_RETRY_DIALOG_TAG);
        addOrganizationLogoRetryDialog.setCancelButtonMessage(getResources().getString(R.string.skip));
        addOrganizationLogoRetryDialog.setRetryLisener(new MessageDialogFragment.OnRetryClickListener() {

            @Override
            public void onRetry(Request request) {
                RequestAddOrganizationLogo addLogoRequest = (RequestAddOrganizationLogo) request;
                uploadOrganizationLogo(addLogoRequest.getOrganization(), addLogoRequest.getImage());
            }
        });
        addOrganizationLogoRetryDialog.setOnCancelButtonClickedListener(new MessageDialogFragment.onCancelButtonClickListener() {

            @Override
            public void onCancelButtonClicked() {
                goToContactsList();
            }
        });
        addOrganizationLogoRetryDialog.setTitle(getResources().getString(R.string.error_add_organization_logo));
    }

    @Override
    public Bitmap createPreview(Organization organisation, Contact user, Dimensions dimension, Bitmap cachedBitmap) {
        // Delegates to the preview fragment, which renders the bitmap for the given team, user and
        // size. The cached bitmap is passed through unchanged.
        return previewContactDetail.createPreview(organisation, user, dimension, cachedBitmap);
    }

    /**
     * Shows particular dialog on error signal received from any restfull task
     */
    private void onRequestError(MessageDialogFragment dialog, Request request, String message, String fragmentTag) {
        // The failed request is stored on the dialog so the retry listener can cast it back and
        // send it again.
        dialog.setRequest(request);
        dialog.setMessage(message);
        dialog.show(this.getSupportFragmentManager(), fragmentTag);
    }

    /**
     * Shows panel for fetching image from user device
     */
    @Override
    public void onLoadImage() {
        // The panel is only shown here; hiding happens on navigation, on the back key, or after a
        // source is chosen.
        if (!fetchImagePanel.isShown()) {
            showFetchImagePanel();
        }
    }

    /**
     * On success, the server's new team id goes to both the organization and the contact, along
     * with the owner's contact id. The organization is then stored locally without its path.
     * EditContactCommand always follows in the queue, so startNextRequest is called without a size
     * check.
     */
    RestFragment.TaskCallbacks<AddOrganizationResponseWrapper> addOrganization = new RestFragment.TaskCallbacks<AddOrganizationResponseWrapper>() {

        @Override
        public void onPostExecute(AddOrganizationResponseWrapper result, Request request) {
            organization.setId(result.getId());
            contact.setOrganizationId(result.getId());
            contact.setId(result.getOwnContactId());

            organizationDao.insertWithoutPath(organization);
            startNextRequest();
        }

        @Override
        public void onError(ApiError error) {
            onError(error.getRequest(), error.getMessage());
        }

        @Override
        public void onServerCommunicationError(ServerCommunicationException ex) {
            onError(ex.getRequest(), NewTeamActivity.this.getResources().getString(R.string.connection_timed_out));
        }

        // API errors show the server's message, while communication failures show the fixed
        // timeout text. Either way, open dialogs are closed and the retry dialog is prepared again
        // before it is shown.
        private void onError(Request request, String message) {
            dismissDialogs();
            setupAddOrganizationRetryDialog();
            onRequestError(addOrganizationRetryDialog, request, message, ADD_ORGANIZATION_RETRY_DIALOG_TAG);
        }

    };

    /**
     * Copies the URLs from the returned image record onto the contact and updates its local row,
     * which the editContact callback inserted earlier. The chain ends if nothing is queued;
     * otherwise the next command runs.
     */
    RestFragment.TaskCallbacks<ContactImage> addContactAvatar = new RestFragment.TaskCallbacks<ContactImage>() {

        @Override
        public void onPostExecute(ContactImage result, Request request) {
            contact.updateUrls(result);
            contactDao.update(contact);

            if (requests.size() == 0) {
                goToContactsList();
            } else {
                startNextRequest();
            }
        }

        @Override
        public void onError(ApiError error) {
            onError(error.getRequest(), error.getMessage());
        }

        @Override
        public void onServerCommunicationError(ServerCommunicationException ex) {
            onError(ex.getRequest(), NewTeamActivity.this.getResources().getString(R.string.connection_timed_out));
        }

        private void onError(Request request, String message) {
            dismissDialogs();
            setupAddAvatarRetryDialog();
            onRequestError(addAvatarRetryDialog, request, message, ADD_AVATAR_RETRY_DIALOG_TAG);
        }

    };

    /**
     * The result string becomes the organization's logo URL, which is saved locally before the
     * chain ends or continues.
     */
    RestFragment.TaskCallbacks<String> addOrganizationLogo = new RestFragment.TaskCallbacks<String>() {

        @Override
        public void onPostExecute(String result, Request request) {
            dismissDialogs();

            organization.setLogoUrl(result);
            organizationDao.update(organization);

            if (requests.size() == 0) {
                goToContactsList();
            } else {
                startNextRequest();
            }
        }

        @Override
        public void onError(ApiError error) {
            onError(error.getRequest(), error.getMessage());
        }

        @Override
        public void onServerCommunicationError(ServerCommunicationException ex) {
            onError(ex.getRequest(), NewTeamActivity.this.getResources().getString(R.string.connection_timed_out));
        }

        private void onError(Request request, String message) {
            dismissDialogs();
            setupAddOrganizationLogoRetryDialog();
            onRequestError(addOrganizationLogoRetryDialog, request, message, ADD_ORGANIZATION_LOGO_RETRY_DIALOG_TAG);
        }

    };

    /**
     * Only the listed columns are written for the contact. The image path columns are added when
     * the contact comes from Gravatar.
     */
    RestFragment.TaskCallbacks<String> editContact = new RestFragment.TaskCallbacks<String>() {

        @Override
        public void onPostExecute(String status, Request request) {
            dismissDialogs();

            // These are column names for the contact table write, listed in the order the DAO
            // receives them.
            List<String> projection = new ArrayList<String>();
            projection.add("contactEmail");
            projection.add("fail_fetch_from_gravatar_at");
            projection.add("contactName");
            projection.add("organizationID");
            projection.add("contactPhoneNumber");
            projection.add("contactPosition");
            projection.add("contactSurname");
            projection.add("contactUsagePoints");

            if (contact.isFromGravatar()) {
                projection.add("contactImageSmallPath");
                projection.add("contactImageMediumPath");
                projection.add("contactImageBigPath");
            }

            // The contact is inserted locally in both branches before leaving or continuing, so
            // the avatar callback can later update an existing row.
            if (requests.size() == 0) {
                contactDao.insert(contact, projection);

                goToContactsList();
            } else {
                contactDao.insert(contact, projection);
                startNextRequest();
            }
        }

        @Override
        public void onError(ApiError error) {
            onError(error.getRequest(), error.getMessage());
        }

        @Override
        public void onServerCommunicationError(ServerCommunicationException ex) {
            onError(ex.getRequest(), NewTeamActivity.this.getResources().getString(R.string.connection_timed_out));
        }

        private void onError(Request request, String message) {
            dismissDialogs();
            setupEditRetryContactDialog();
            onRequestError(editContactRetryDialog, request, message, EDIT_CONTACT_RETRY_DIALOG_TAG);
        }
    };

    /**
     * The returned bitmap is not used. The big image path is copied from the contact held by the
     * request onto the activity's contact, where UploadContactAvatarCommand reads it.
     * AddOrganizationCommand always follows, so the queue is not empty.
     */
    RestFragment.TaskCallbacks<Bitmap> fetchAvatar = new RestFragment.TaskCallbacks<Bitmap>() {

        @Override
        public void onPostExecute(Bitmap avatar, Request request) {
            final RequestGetImage getImage = (RequestGetImage) request;
            contact.setImageBigPath(getImage.getContact().getBitmapPath(RequestGetImage.ImageType.IMAGE_BIG));
            startNextRequest();
        }

        @Override
        public void onError(ApiError error) {
            onError(error.getRequest(), error.getMessage());
        }

        @Override
        public void onServerCommunicationError(ServerCommunicationException ex) {
            onError(ex.getRequest(), NewTeamActivity.this.getResources().getString(R.string.connection_timed_out));
        }

        private void onError(Request request, String message) {
            dismissDialogs();
            setupFetchAvatarRetryDialog();
            onRequestError(fetchAvatarRetryDialog, request, message, FETCH_AVATAR_RETRY_DIALOG_TAG);
        }
    };

    /**
     * Builds the six wizard pages by reflection and keeps its own map from position to live
     * fragment, which the activity uses to read and feed form data.
     */
    @SuppressLint("UseSparseArrays")
    private class FormPagerAdapter extends FixedFragmentStatePagerAdapter {
        // positions
        private static final int POS_INFO = 0;

        // fragments
        private static final int FRAGMENTS_COUNT = 6;
        /**
         * The array index is the pager position. POS_INFO is 0, and the last index, 5, is the page
         * whose confirmation starts finishTeamSetUp.
         */
        private Class<?>[] fragments = { NewTeamInfoFragment.class, GiveNameFragment.class, SetLogoFragment.class,
                PickColorsFragment.class, SetupContactFragment.class, TeamPreviewFragment.class };

        /**
         * Need custom map that will store only valid references
         */
        protected HashMap<Integer, NewTeamFormFragment> pageReferenceMap = new HashMap<Integer, NewTeamFormFragment>();

        public FormPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * A state adapter may return a restored fragment here without calling getItem, so the map
         * is filled here to cover both new and restored pages.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            NewTeamFormFragment fragment = (NewTeamFormFragment) super.instantiateItem(container, position);
            pageReferenceMap.put(position, fragment);
            return fragment;
        }

        /**
         * New pages start with the activity's current organization and contact. Pages restored
         * from saved state keep their own state instead.
         */
        @Override
        public Fragment getItem(int position) {
            NewTeamFormFragment fragment = createFragment(fragments[position]);
            fragment.setOrganization(organization);
            if (fragment instanceof SetupContactFragment) {
                ((SetupContactFragment) fragment).setContact(contact);
            }
            if (fragment instanceof TeamPreviewFragment) {
                ((TeamPreviewFragment) fragment).setContact(contact);
            }
            return fragment;
        }

        /**
         * Both destroyItem overloads end here, so the map drops a page once the adapter releases
         * it and never holds a destroyed fragment.
         */
        private void destroyItem(int position) {
            // when element is removed
            // remove reference to this item
            pageReferenceMap.remove(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            destroyItem(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            super.destroyItem(container, position, object);
            destroyItem(position);
        }

        /**
         * Each page class needs a public no-argument constructor. Otherwise instantiation fails
         * and is rethrown as a RuntimeException.
         */
        private NewTeamFormFragment createFragment(Class<?> fragmentClass) {
            try {
                return (NewTeamFormFragment) fragmentClass.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException("Fragments must have empty constructors", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot happen", e);
            }
        }

        /**
         * This value must match the length of the fragments array, since getItem indexes the array
         * by position.
         */
        @Override
        public int getCount() {
            return FRAGMENTS_COUNT;
        }
    }
}
