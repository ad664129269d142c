/*
 * Shows one organization's contacts in a pull-to-refresh list, loading them first from the local
 * database and then merging a server fetch into what is shown. onAttach requires the activity to
 * be a ContactListManager, onActivityCreated registers three per-organization callbacks with its
 * task fragment and binds the views, and each onStart builds a ContactsLoader that reads, orders
 * and pre-decodes contacts before filling the adapter. Server results reach contactsListener,
 * which waits for a running loader through one-shot observers and then diffs the response against
 * the adapter's list in updateContacts. Database writes go through runDatabaseOperation onto one
 * single-threaded executor, and contact clicks wait on those writes before reaching the activity.
 * Image and Gravatar callbacks put decoded bitmaps into the AvatarLoader memory cache and redraw
 * the matching row.
 */
package com.branorix.team.touch.contact.screens.contacts.list;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branorix.android.team.touch.R;
import com.branorix.team.touch.analytics.google.GoogleAnalyticsUtils;
import com.branorix.team.touch.application.BitmapCache;
import com.branorix.team.touch.application.RecycableBitmap;
import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.background.tasks.RestFragment;
import com.branorix.team.touch.dialogs.MessageDialogFragment;
import com.branorix.team.touch.logic.Painter;
import com.branorix.team.touch.parser.ApiError;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.RequestGetImage;
import com.branorix.team.touch.server.communication.contact.RequestGetContacts;
import com.branorix.team.touch.server.communication.contact.RequestGravatar;
import com.branorix.team.touch.server.communication.contact.RequestGravatarParams;
import com.branorix.team.touch.server.communication.model.GetContactsResponseWrapper;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactComparatorAlphabetical;
import com.branorix.team.touch.shared.managers.database.contact.ContactComparatorUsagePoints;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;
import com.branorix.team.touch.utils.BitmapUtils;
import com.branorix.team.touch.utils.Dimensions;
import com.branorix.team.touch.utils.DimensionsHelper;
import com.branorix.team.touch.utils.DrawableUtils;
import com.branorix.team.touch.utils.Log;
import com.branorix.team.touch.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Acts as click listener for its own footer, logo, options and retry views, as contact and
 * configure listener for the adapter, and as footer state manager for the list view helper.
 */
public class ContactsListFragment extends Fragment implements View.OnClickListener, OnContactClickListener, ContactsListViewHelper.FooterStateManager, OnOrganizationConfigureListener {

    protected static final String TAG = ContactsListFragment.class.getName();

    /**
     * Event names sent to analytics when the bottom bar or the logo is clicked; those clicks do
     * nothing else.
     */
    public static final String GA_CLICK_BOTTOM_BAR = "ContactsListBottomBarClick";
    public static final String GA_CLICK_LOGO = "ContactsListLogoClick";

    /**
     * Argument keys read in onActivityCreated and onStart; KEY_TEAM_CREATED decides whether the
     * team-created dialog may be shown.
     */
    private static final String KEY_ORGANIZATION_ID = "organization_id";
    private static final String KEY_TEAM_CREATED = "team_created";

    /**
     * These initial values are replaced in onActivityCreated before registerCallbacks runs; the
     * same three keys are later used to start, cancel and unregister requests.
     */
    private String callback_key_get_contacts = "com.Branorix.connect.contactScreens.contactsList.ContactsListFragment.callback.getContacts";
    private String callback_key_fetch_image = "com.Branorix.connect.contactScreens.contactsList.ContactsListFragment.callback.fetchImage";
    private String callback_gravatar_callback = "com.Branorix.connect.contactScreens.contactsList.ContactsListFragment.callback.gravatar";

    /**
     * One thread, so database writes run one at a time in the order submitted, and a later update
     * cannot overtake an earlier insert.
     */
    private ExecutorService databaseOperationExecutor = Executors.newFixedThreadPool(1);
    /**
     * One thread, so on API 11 and later a loader started by a new onStart waits until the
     * previous loader has returned.
     */
    private ExecutorService contactsLoaderExecutor = Executors.newFixedThreadPool(1);

    private ContactListManager contactListManager;

    private PullToRefreshListView contactsList;
    private ImageView logo;
    private Button retryFetchContacts;
    private View fragmentFooter;
    private ProgressBar progressBarLoadContacts;

    private ContactsLoader contactsLoader;
    /**
     * When true, setupContactsListContent runs the loader synchronously on the calling thread and
     * doInBackground ignores cancellation.
     */
    private boolean changingContent = false;
    private boolean isAfterTeamCreation = false;

    private ContactsListAdapter adapter;
    private AvatarLoader avatarLoader;

    private ContactDao contactDao;
    private Organization organization;
    private OrganizationDao organizationDao;

    /**
     * Futures of submitted writes; waitForDatabaseOperations removes each one once it has
     * completed.
     */
    private List<Future<?>> databaseOperations = new ArrayList<Future<?>>();

    private ContactsListViewHelper contactsListViewHelper;

    /**
     * Posts the welcome dialogs; onStop clears everything still queued on it.
     */
    private final Handler dialogHandler = new Handler();

    /**
     * Receives the result of fetchAllContacts under callback_key_get_contacts; both error paths
     * end in onFailedToFetchContacts.
     */
    private RestFragment.TaskCallbacks<GetContactsResponseWrapper> contactsListener = new RestFragment.TaskCallbacks<GetContactsResponseWrapper>() {

        @Override
        public void onServerCommunicationError(ServerCommunicationException ex) {
            onFailedToFetchContacts();
        }

        @Override
        public void onError(ApiError error) {
            onFailedToFetchContacts();
        }

        // Stores the fetch time and the server's last-updated value for the organization, clears
        // the loading and retry views, then merges the contacts. If the ContactsLoader is still
        // running, the merge is queued as a one-shot observer, because the loader's onPostExecute
        // calls adapter.setContacts and would replace a list merged before it.
        @Override
        public void onPostExecute(final GetContactsResponseWrapper response, Request request) {

            RequestGetContacts requestGetContacts = (RequestGetContacts) request;

            final OrganizationDao dao = new OrganizationDao(TeamTouchApplication.getContext());
            final Organization organization = requestGetContacts.getOrganization();

            runDatabaseOperation(new Runnable() {

                @Override
                public void run() {
                    // The time is taken when the queued write runs on the executor thread, not
                    // when the response arrived.
                    organization.setLastFetched(System.currentTimeMillis());
                    organization.setLastUpdated(response.getLastUpadted());
                    List<String> projection = new ArrayList<String>();
                    projection.add("lastFetched");
                    projection.add("lastUpdated");
                    dao.update(organization, projection);
                }
            });

            if (progressBarLoadContacts.isShown()) {
                progressBarLoadContacts.setVisibility(View.GONE);
            }
            contactsList.onRefreshComplete();
            retryFetchContacts.setVisibility(View.GONE);
            // An empty contact list skips the merge, so the adapter keeps whatever the loader
            // showed.
            if (response.getContacts().size() != 0) {
                if (contactsLoader != null && contactsLoader.getStatus() == AsyncTask.Status.RUNNING) {
                    contactsLoader.addOneShotObserver(new ContactsLoaderObserver() {

                        @Override
                        public void onAfterPostExecute() {
                            updateContacts(response.getContacts());
                        }
                    });
                } else {
                    updateContacts(response.getContacts());
                }
            }
        }

        // Ends the pull-to-refresh state and hides the progress bar; the retry button appears only
        // when the adapter holds no contacts. A running loader is waited for first, so emptiness
        // is judged after the database contacts are in the adapter. Example: the database holds 4
        // contacts and the fetch fails, so no retry button appears.
        private void onFailedToFetchContacts() {
            contactsList.onRefreshComplete();
            if (contactsLoader != null && contactsLoader.getStatus() == AsyncTask.Status.RUNNING) {
                contactsLoader.addOneShotObserver(new ContactsLoaderObserver() {

                    @Override
                    public void onAfterPostExecute() {
                        progressBarLoadContacts.setVisibility(View.GONE);
                        if (adapter.getContacts().size() == 0) {
                            retryFetchContacts.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                progressBarLoadContacts.setVisibility(View.GONE);
                if (adapter.getContacts().size() == 0) {
                    retryFetchContacts.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Handles Gravatar downloads; errors are ignored, and a null bitmap counts as a failed lookup.
     */
    private RestFragment.TaskCallbacks<Bitmap> gravatarListener = new RestFragment.TaskCallbacks<Bitmap>() {

        @Override
        public void onServerCommunicationError(ServerCommunicationException ex) {
        }

        @Override
        public void onError(ApiError error) {
        }

        @Override
        public void onPostExecute(Bitmap bitmap, Request request) {

            RequestGravatar gravatarRequest = (RequestGravatar) request;
            final Contact contact = gravatarRequest.getContact();

            // A failed lookup stores the failure time on the contact and in the database; nothing
            // in the list changes.
            if (bitmap == null) {
                contact.setFailedFetchFromGravatarAt(System.currentTimeMillis());
                runDatabaseOperation(new Runnable() {

                    @Override
                    public void run() {
                        contactDao.updateDailedFetchFromGravatarAt(contact);
                    }
                });
            } else {
                // A found image is cached under the contact's path for the requested type, the
                // adapter's copy of the contact is updated, and the visible row is redrawn with
                // the new bitmap.
                RecycableBitmap recycableBitmap = new RecycableBitmap(bitmap);
                avatarLoader.addRecycableBitmapToMemoryCache(contact.getBitmapPath(gravatarRequest.getType()), recycableBitmap);
                adapter.updateContact(contact);
                contactsListViewHelper.invalidateContact(contact, recycableBitmap);
            }
        }
    };

    /**
     * Works like the Gravatar result handling, except that a null bitmap is dropped without
     * recording anything.
     */
    private RestFragment.TaskCallbacks<Bitmap> fetchImageListener = new RestFragment.TaskCallbacks<Bitmap>() {

        @Override
        public void onServerCommunicationError(ServerCommunicationException ex) {
        }

        @Override
        public void onError(ApiError error) {
        }

        @Override
        public void onPostExecute(Bitmap bitmap, Request request) {

            if (bitmap != null) {
                RequestGetImage getImage = (RequestGetImage) request;
                Contact contact = getImage.getContact();
                RecycableBitmap recycableBitmap = new RecycableBitmap(bitmap);
                avatarLoader.addRecycableBitmapToMemoryCache(contact.getBitmapPath(getImage.getImageType()), recycableBitmap);
                adapter.updateContact(contact);
                contactsListViewHelper.invalidateContact(contact, recycableBitmap);
            }
        }
    };

    /**
     * Same as the two-argument factory with the team-created flag false, so the team-created
     * dialog is never shown for this fragment.
     */
    public static ContactsListFragment createContactsListFragment(long organizationId) {
        return createContactsListFragment(organizationId, false);
    }

    /**
     * Stores both values in the arguments bundle, where onActivityCreated and onStart read them.
     */
    public static ContactsListFragment createContactsListFragment(long organizationId, boolean isAtferTeamCreation) {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_ORGANIZATION_ID, organizationId);
        bundle.putBoolean(KEY_TEAM_CREATED, isAtferTeamCreation);
        ContactsListFragment fragment = new ContactsListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Work that must run after a ContactsLoader has filled the adapter; each observer runs once
     * and is then dropped.
     */
    private interface ContactsLoaderObserver {

        public void onAfterPostExecute();
    }

    /**
     * Reads the organization's contacts from the database off the main thread, orders them with
     * prepareContactList and decodes the first images into the memory cache. onPostExecute then
     * hands the list to the adapter, starts downloads for missing images and runs queued
     * observers. A new instance is made on every onStart, since an AsyncTask can be executed only
     * once.
     */
    private class ContactsLoader extends AsyncTask<Void, Void, List<Contact>> {

        /**
         * Only this many leading entries of the ordered list get their images decoded before
         * display; the rest are not decoded here.
         */
        private static final int EAGERLY_LOAD_IMAGES_COUNT = 15;

        private List<ContactsLoaderObserver> oneShotObservers;
        private Painter painter;

        public ContactsLoader(Painter painter) {
            this.painter = painter;
            // Synchronized because observers can be added from callbacks while the task is
            // running.
            this.oneShotObservers = Collections.synchronizedList(new ArrayList<ContactsListFragment.ContactsLoaderObserver>());
        }

        public void addOneShotObserver(ContactsLoaderObserver observer) {
            this.oneShotObservers.add(observer);
        }

        /**
         * Checks cancellation after each slow step; a cancelled task returns null, which AsyncTask
         * hands to onCancelled rather than onPostExecute. With changingContent set, cancellation
         * is ignored, because the synchronous path in setupContactsListContent passes the result
         * straight to onPostExecute, which needs a list.
         */
        @Override
        protected List<Contact> doInBackground(Void... params) {
            List<Contact> list = contactDao.findByOrganization(organization);
            if (!isCancelled() || changingContent) {
                list = prepareContactList(list);
                if (!isCancelled() || changingContent) {
                    loadImages(list);
                } else {
                    list = null;
                }
            } else {
                list = null;
            }
            return list;
        }

        /**
         * For each of the first EAGERLY_LOAD_IMAGES_COUNT contacts, picks the medium image for
         * enlarged contacts and the small one otherwise; prepareContactList has already set the
         * enlarged flags. Contacts with no local path or with a bitmap already cached are skipped.
         */
        private void loadImages(List<Contact> list) {
            for (int i = 0; i < Math.min(list.size(), EAGERLY_LOAD_IMAGES_COUNT); i++) {
                Contact contact = list.get(i);
                RequestGetImage.ImageType imageType = RequestGetImage.ImageType.IMAGE_SMALL;
                String path = contact.getImageSmallPath();
                if (contact.isEnlarged()) {
                    path = contact.getImageMediumPath();
                    imageType = RequestGetImage.ImageType.IMAGE_MEDIUM;
                }
                if (path != null && avatarLoader.getRecycableBitmapFromMemCache(path) == null) {
                    Dimensions bitmapDimensions = DimensionsHelper.getDimensions(imageType, false);
                    // Asks BitmapCache for a recyclable bitmap of the target size to decode into,
                    // and uses a new empty RecycableBitmap when none is available.
                    RecycableBitmap recycableBitmap = BitmapCache.popRecycableBitmap(bitmapDimensions.getWidth(),
                            bitmapDimensions.getHeight(), new BitmapCache.Options.Builder().requireInBitmapFeature().synchronizeAccess().build());
                    if (recycableBitmap == null) {
                        recycableBitmap = new RecycableBitmap();
                    }
                    if (!TextUtils.isEmpty(path)) {
                        RecycableBitmap avatar = BitmapUtils.getBitmapFromDirectory(path, recycableBitmap);
                        // Only a successful decode is cached; a missing or unreadable file leaves
                        // the row without an eager image.
                        if (avatar != null && avatar.getBitmap() != null) {
                            avatarLoader.addRecycableBitmapToMemoryCache(path, avatar);
                        }
                    }
                }
            }
        }

        /**
         * For an empty list the progress bar stays visible until the server fetch succeeds or
         * fails. Observers run last, so a deferred merge or failure check sees the list just set.
         */
        @Override
        protected void onPostExecute(List<Contact> contacts) {

            adapter.setContacts(contacts);
            if (contacts.size() != 0) {
                progressBarLoadContacts.setVisibility(View.GONE);
            }
            fetchImages(contacts);
            adapter.setPainter(painter);
            adapter.setOnContactListener(ContactsListFragment.this);
            adapter.setOrganizationConfirgureListener(ContactsListFragment.this);
            notifyObservers();
        }

        private void notifyObservers() {
            // Always works on index 0: after a call and a removal, i drops to -1 and the loop
            // increment brings it back to 0. The loop ends only when the list is empty, so an
            // observer added during notification also runs.
            for (int i = 0; oneShotObservers.size() > 0; i++) {
                oneShotObservers.get(i).onAfterPostExecute();
                oneShotObservers.remove(i);
                i--;
            }
        }
    }

    /**
     * Runs after onAttach, so contactListManager is set when callbacks are registered. setupView
     * must come before setupGA, which uses the footer and logo views that setupView looks up.
     */
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Callback keys include the organization id, so fragments for different organizations
        // register separate callbacks with the shared task fragment. They come from the
        // arguments, which a fragment that the system recreates keeps.
        long organizationId = getArguments().getLong(KEY_ORGANIZATION_ID);
        callback_gravatar_callback = "gravatar" + organizationId;
        callback_key_fetch_image = "fetchImage" + organizationId;
        callback_key_get_contacts = "getContacts" + organizationId;
        registerCallbacks();

        avatarLoader = new AvatarLoader();
        contactDao = new ContactDao(getActivity().getApplicationContext());
        organizationDao = new OrganizationDao(getActivity().getApplicationContext());

        setupView();
        setupGA();
    }

    private void setupGA() {
        fragmentFooter.setClickable(true);
        fragmentFooter.setFocusable(true);
        fragmentFooter.setOnClickListener(this);

        logo.setClickable(true);
        logo.setFocusable(true);
        logo.setOnClickListener(this);
    }

    private void setupView() {

        // Called first because it also creates contactsListViewHelper, which the footer callbacks
        // use.
        setupContactsList();

        retryFetchContacts = (Button) getView().findViewById(R.id.button_retry_fetch_contacts);

        fragmentFooter = getView().findViewById(R.id.organization_footer_fragment_container);
        logo = (ImageView) getView().findViewById(R.id.organization_logo_footer_fragment);
        progressBarLoadContacts = (ProgressBar) getView().findViewById(R.id.progressbar_loading_contacts);

        View options = fragmentFooter.findViewById(R.id.contacts_list_options_fragment);
        options.setOnClickListener(this);

        ImageView settingsIcon = (ImageView) fragmentFooter.findViewById(R.id.contacts_list_settings_icon);
        settingsIcon.setImageDrawable(DrawableUtils.prepareSelectorDrawable(settingsIcon.getDrawable(), null, Color.GRAY));

        retryFetchContacts.setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, since every request, navigation and callback registration goes
        // through contactListManager.
        if (!(activity instanceof ContactListManager)) {
            throw new RuntimeException("Parent of " + ContactsListFragment.class.getName() + " must implement "
                    + ContactListManager.class.getName());
        }
        contactListManager = (ContactListManager) activity;
    }

    /**
     * Runs on each start, so the organization is reread from the database and the list reloaded
     * every time the fragment starts; an organization id of -1 skips all of it. At most one
     * welcome dialog is posted per start, and the invited-user dialog takes precedence over the
     * team-created one.
     */
    @Override
    public void onStart() {
        super.onStart();

        contactsList.onRefreshComplete();
        fragmentFooter.setVisibility(View.GONE);
        long organizationId = getArguments().getLong(KEY_ORGANIZATION_ID);
        if (organizationId != -1) {
            organization = organizationDao.getById(organizationId);

            Painter painter = new Painter(organization);

            setupContactsListContent(painter);
            setupBackground(painter);

            if (organization.shouldFetchContacts()) {
                contactListManager.getTaskFragment().fetchAllContacts(callback_key_get_contacts, organization);
            }

            setupLogo();

            if (organization.isInvitationAcceptedFromEmail() && !Preferences.wasWelcomeTeamDialogAlreadyShown()) {
                showDialog(showWelcomeDialogForInvitedUserFunction());
            } else if (getArguments().getBoolean(KEY_TEAM_CREATED) && !Preferences.wasTeamCreatedDialogAlreadyShown()) {
                showDialog(showWelcomeDialogForTeamOwnerFunction());
            }
        }
    }

    private void showDialog(Runnable openFunction) {
        // show the dialog after a short delay; onStop drops it, and the next onStart posts it again
        dialogHandler.postDelayed(openFunction, 250);
    }

    /**
     * The shown flag is set inside the runnable, so it is recorded only when the dialog actually
     * opens; title and message both insert the organization name into a format string.
     */
    private Runnable showWelcomeDialogForInvitedUserFunction() {
        return new Runnable() {

            @Override
            public void run() {
                Preferences.setWelcomeTeamDialogAlreadyShown(true);
                final String welcomeMessage = String.format(getString(R.string.welcome_to_team_message), organization.getName());
                final String welcomeTitle = String.format(getString(R.string.welcome_to_team_title), organization.getName());
                MessageDialogFragment welcomeDialog = MessageDialogFragment.getSimpleMessageDialog(getActivity(), welcomeMessage, "WelcomeTeamDialogTag");
                welcomeDialog.setTitle(welcomeTitle);
                welcomeDialog.show(getActivity().getSupportFragmentManager(), "WelcomeTeamDialogTag");
            }
        };
    }

    private Runnable showWelcomeDialogForTeamOwnerFunction() {
        return new Runnable() {

            @Override
            public void run() {
                Preferences.setTeamCreatedDialogAlreadyShown(true);
                final String title = getString(R.string.team_created_title);
                final String message = String.format(getString(R.string.team_created_message), organization.getName());
                MessageDialogFragment welcomeDialog = MessageDialogFragment.getSimpleMessageDialog(getActivity(), message, "TeamCreatedDialogTag");
                welcomeDialog.setTitle(title);
                welcomeDialog.show(getActivity().getSupportFragmentManager(), "TeamCreatedDialogTag");
            }
        };
    }

    /**
     * A null logo path clears the logo in both the footer and the adapter.
     */
    private void setupLogo() {
        if (organization.getLogoPath() != null) {
            setLogo(BitmapUtils.getBitmapFromDirectory(organization.getLogoPath()));
        } else {
            setLogo(null);
        }
    }

    /**
     * Changes the colors only on the in-memory organization; nothing here writes them to the
     * database. Needs organization and adapter, so it must not be called before onStart has run.
     */
    public void changeTeamColors(int mainColor, int secondaryColor) {
        organization.setColorOne(mainColor);
        organization.setColorTwo(secondaryColor);
        Painter painter = new Painter(organization);

        setupBackground(painter);
        adapter.setPainter(painter);
    }

    /**
     * Cancels all three kinds of request; the callbacks themselves stay registered until onDetach.
     */
    @Override
    public void onPause() {
        cancelRequests();
        super.onPause();
    }

    /**
     * Interrupts a running loader, whose doInBackground then returns null unless changingContent
     * is set, and drops any welcome dialog not yet shown.
     */
    @Override
    public void onStop() {
        if (contactsLoader != null) {
            contactsLoader.cancel(true);
        }
        dialogHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    private void cancelRequests() {
        contactListManager.getTaskFragment().cancelRequest(callback_gravatar_callback);
        contactListManager.getTaskFragment().cancelRequest(callback_key_fetch_image);
        contactListManager.getTaskFragment().cancelRequest(callback_key_get_contacts);
    }

    @Override
    public void onDestroy() {
        avatarLoader.onDestroy();
        // Queued writes still finish before the threads end.
        databaseOperationExecutor.shutdown();
        contactsLoaderExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        contactsListViewHelper.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contacts_list_fragment, null);
        return v;
    }

    /**
     * Uses the painter's main color; changeTeamColors calls this again to repaint after a color
     * change.
     */
    private void setupBackground(Painter painter) {
        ColorDrawable backgroundDrawable = new ColorDrawable(painter.getMainColor());
        backgroundDrawable.mutate();
        Utils.setViewBackground(getView(), backgroundDrawable);
    }

    /**
     * The adapter is created once and kept across stops, so the progress bar is shown only on the
     * first start; later starts keep the old list visible while the new loader runs.
     */
    private void setupContactsListContent(Painter painter) {
        contactsLoader = new ContactsLoader(painter);

        if (adapter == null) {
            adapter = new ContactsListAdapter(getActivity().getApplicationContext(), avatarLoader, painter);
            progressBarLoadContacts.setVisibility(View.VISIBLE);
            contactsList.setAdapter(adapter);
        }

        adapter.showFooter();
        adapter.notifyDataSetChanged();

        // when changing content, contacts are loaded synchronously on the current thread
        if (!changingContent) {

            // executeOnExecutor exists only from API 11, so contactsLoaderExecutor orders loaders
            // only on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                contactsLoader.executeOnExecutor(contactsLoaderExecutor, new Void[0]);
            } else {
                contactsLoader.execute(new Void[0]);
            }

        } else {
            List<Contact> contacts = contactsLoader.doInBackground();
            contactsLoader.onPostExecute(contacts);
        }
        // The list's cache color hint follows the organization's first color.
        contactsList.getRefreshableView().setCacheColorHint(organization.getColorOne());
    }

    /**
     * Looks up the list, points the view helper's footer callbacks at this fragment and sets up
     * pull to refresh.
     */
    private void setupContactsList() {

        contactsList = (PullToRefreshListView) getView().findViewById(R.id.contactsList);

        contactsListViewHelper = new ContactsListViewHelper(getActivity(), contactsList.getRefreshableView());
        contactsListViewHelper.setFooterStateManager(this);

        contactsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // A pull while a contacts fetch under the same key is still running adds no second
                // request; the running one's result ends the refresh through contactsListener.
                boolean isTaskRunning = contactListManager.getTaskFragment().isTaskRunning(callback_key_get_contacts);
                if (!isTaskRunning) {
                    contactListManager.getTaskFragment().fetchAllContacts(callback_key_get_contacts, getOrganization());
                }
            }
        });

    }

    /**
     * One bitmap feeds both the footer logo view and the adapter; null clears both.
     */
    public void setLogo(Bitmap bitmapLogo) {
        logo.setImageBitmap(bitmapLogo);
        adapter.setLogoBitmap(bitmapLogo);
    }

    private void fetchImages(List<Contact> contacts) {
        for (Contact contact : contacts) {
            fetchImage(contact);
        }
    }

    /**
     * Requests at most one download per contact, and only when the local path for its size is
     * missing: medium for enlarged contacts, small for the rest. A valid server URL wins;
     * otherwise Gravatar is tried if the contact allows it. Example: a regular contact with no
     * small path and an invalid small URL gets a Gravatar request for IMAGE_SMALL, whose result
     * arrives in gravatarListener.
     */
    private void fetchImage(Contact contact) {

        if (contact.isEnlarged()) {
            if (contact.getImageMediumPath() == null) {
                if (contact.isMediumUrlValid()) {
                    contactListManager.getTaskFragment().fetchImage(callback_key_fetch_image, contact, RequestGetImage.ImageType.IMAGE_MEDIUM, true);
                } else {
                    // try to fetch image from gravatar service
                    if (contact.shouldFetchFromGravtar()) {
                        RequestGravatarParams params = new RequestGravatarParams.Builder(RequestGetImage.ImageType.IMAGE_MEDIUM).saveAfter().scaleAfter().saveInDatabase()
                                .build();
                        contactListManager.getTaskFragment().fetchImageFromGravatar(callback_gravatar_callback, contact, params);
                    }
                }
            }
        } else if (contact.getImageSmallPath() == null) {

            if (contact.isSmallUrlValid()) {

                contactListManager.getTaskFragment().fetchImage(callback_key_fetch_image, contact, RequestGetImage.ImageType.IMAGE_SMALL, true);

            } else {
                // try to fetch image from gravatar service
                if (contact.shouldFetchFromGravtar()) {
                    RequestGravatarParams params = new RequestGravatarParams.Builder(RequestGetImage.ImageType.IMAGE_SMALL).saveAfter().scaleAfter().saveInDatabase()
                            .build();
                    contactListManager.getTaskFragment().fetchImageFromGravatar(callback_gravatar_callback, contact, params);
                }
            }

        }
    }

    /**
     * Afterwards the database executor is shut down, so any later runDatabaseOperation call is
     * rejected and only logged.
     */
    public void stopBackgroundTasks() {
        cancelRequests();
        stopBackgroundDatabaseOperations();
    }

    /**
     * Diffs a server batch against the adapter's list, matching contacts with contains and
     * indexOf. Deleted contacts already shown are removed, deleted ones not shown are ignored,
     * shown ones are merged into the existing object and new ones appended; kept contacts get
     * missing images requested. All writes go to the database in one queued runnable, and the list
     * is reordered last because the changed set alters what prepareContactList enlarges.
     */
    protected void updateContacts(List<Contact> list) {

        final List<Contact> contactsToInsert = new ArrayList<Contact>();
        final List<Contact> contactsToUpdate = new ArrayList<Contact>();
        final List<Contact> contactsToDelete = new ArrayList<Contact>();

        String deviceOwnerEmail = Preferences.getEmail();

        // A deleted contact's email is compared by calling equals on it, so deleted contacts must
        // carry a non-null email.
        for (Contact contact : list) {
            // if deleted and contains in list, and not the device owner
            if (contact.isDeleted() && !contact.getEmail().equals(deviceOwnerEmail) && adapter.getContacts().contains(contact)) {
                contactsToDelete.add(contact);
                adapter.getContacts().remove(contact);
            }
            // if device owner is deleted
            else if (contact.isDeleted() && contact.getEmail().equals(deviceOwnerEmail)) {
                // Shown in the list or not, a deleted device owner leaves the team. It returns
                // before any database write, so nothing from this batch is saved.
                stopBackgroundTasks();
                contactListManager.onDeviceOwnerDeletedFromOrganization();
                return;
            }
            // if not deleted
            else if (!contact.isDeleted()) {
                // if contains in list
                if (adapter.getContacts().contains(contact)) {
                    int index = adapter.getContacts().indexOf(contact);
                    Contact currentContact = adapter.getContacts().get(index);
                    // The shown object is kept and merged into, so that object is both what the
                    // list keeps and what is written to the database.
                    currentContact.merge(contact);
                    contactsToUpdate.add(currentContact);
                    adapter.getContacts().set(index, currentContact);
                    fetchImage(currentContact);
                } else {
                    contactsToInsert.add(contact);
                    fetchImage(contact);
                    adapter.getContacts().add(contact);
                }
            }
        }

        runDatabaseOperation(new Runnable() {

            @Override
            public void run() {
                contactDao.insertAllFromServer(contactsToInsert);
                contactDao.updateAll(contactsToUpdate);
                contactDao.deleteAll(contactsToDelete);
            }
        });

        // prepareContactList returns a new list and empties part of the one passed in, so the
        // adapter is given the returned list.
        adapter.setContacts(prepareContactList(adapter.getContacts()));
    }

    /**
     * Blocks the calling thread until each queued write has finished, walking the list at index 0
     * the way notifyObservers does. A future that failed or was interrupted is logged and left in
     * the list; the loop moves past it, and the next call meets it again.
     */
    private void waitForDatabaseOperations() {
        for (int i = 0; i < databaseOperations.size(); i++) {
            try {
                Future<?> future = databaseOperations.get(i);
                future.get();
                databaseOperations.remove(i);
                i--;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Interrupts a running write, drops queued ones and waits at most 500 ms for the thread to
     * end; the executor takes no work afterwards.
     */
    private void stopBackgroundDatabaseOperations() {
        databaseOperationExecutor.shutdownNow();
        try {
            databaseOperationExecutor.awaitTermination(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Background database operations still pending", e);
        }
    }

    private List<Contact> prepareContactList(List<Contact> contactsList) {
        return resizeAndOrderContacts(contactsList);
    }

    /**
     * Clears every enlarged flag, sorts with ContactComparatorUsagePoints and takes the leading
     * contacts as enlargement candidates, cutting the group at the first one with fewer than 3
     * usage points. Both groups are then sorted alphabetically and interleaved by mergeLists.
     * Example: 25 contacts give 2 candidates; if the second has 2 points, only the first is
     * enlarged.
     */
    private List<Contact> resizeAndOrderContacts(List<Contact> contactsList) {
        ContactComparatorAlphabetical alphabeticalComparator = new ContactComparatorAlphabetical();
        for (Contact contact : contactsList) {
            contact.setEnlarged(false);
        }
        Collections.sort(contactsList, new ContactComparatorUsagePoints());
        int contactsNumberToResize = getContactsNumberToResize(contactsList.size());
        int minimalPoints = 3;
        // The range also checks the contact just past the group; cutting there leaves the count
        // unchanged. For an empty list the bound is -1 and the loop does not run.
        for (int i = 0; i <= Math.min(contactsNumberToResize, contactsList.size() - 1); i++) {
            if (contactsList.get(i).getUsagePoints() < minimalPoints) {
                contactsNumberToResize = i;
                break;
            }
        }
        List<Contact> enlargedContacts = new ArrayList<Contact>(contactsList.subList(0, contactsNumberToResize));
        // A view on the argument list, so sorting it and the removals in mergeLists change the
        // caller's list too.
        List<Contact> list = contactsList.subList(contactsNumberToResize, contactsList.size());

        Collections.sort(enlargedContacts, alphabeticalComparator);
        Collections.sort(list, alphabeticalComparator);

        List<Contact> result = mergeLists(list, enlargedContacts);
        return result;
    }

    /**
     * 0 to 5 contacts give 0, 6 to 21 give 1, and from there one more per 11 contacts: 22 gives 2,
     * 33 gives 3.
     */
    private int getContactsNumberToResize(int contactsCount) {
        if (contactsCount >= 6 && contactsCount <= 10)
            return 1;
        int floor = (int) Math.floor(contactsCount / 11.0);
        return floor;
    }

    /**
     * Fills rows of three; while regular contacts remain, a row gets at most one enlarged contact,
     * placed at the first cell where it sorts before the next regular one, with ties going to the
     * regular one. Leftover enlarged contacts are appended, both argument lists end empty, and a
     * second pass moves an enlarged contact from a row's second cell to its first. Example:
     * regulars Ann, Dan and enlarged Bob give Ann, Bob, Dan, and the swap makes Bob, Ann, Dan.
     */
    private List<Contact> mergeLists(List<Contact> contactsList, List<Contact> enlargedContacts) {
        List<Contact> result = new ArrayList<Contact>();
        int size = contactsList.size() + enlargedContacts.size();
        int colNum = 3;
        ContactComparatorAlphabetical alphabeticalComparator = new ContactComparatorAlphabetical();

        int rowNum = (int) Math.ceil((double) size / colNum);

        for (int i = 0; i < rowNum; i++) {
            boolean containsEnlarged = false;
            for (int j = 0; j < Math.min(size - colNum * i, colNum); j++) {
                if (contactsList.size() == 0) {
                    result.add(enlargedContacts.get(0));
                    enlargedContacts.remove(0).setEnlarged(true);
                } else if (!containsEnlarged && enlargedContacts.size() != 0) {
                    if (alphabeticalComparator.compare(enlargedContacts.get(0), contactsList.get(0)) < 0) {
                        containsEnlarged = true;
                        Contact contact = enlargedContacts.remove(0);
                        contact.setEnlarged(true);
                        result.add(contact);
                    } else {
                        result.add(contactsList.get(0));
                        contactsList.remove(0);
                    }
                } else {
                    result.add(contactsList.get(0));
                    contactsList.remove(0);
                }
            }
        }

        for (int i = 0; i < rowNum; i++) {
            if (result.size() > i * colNum + 1) {
                if (result.get(i * colNum + 1).isEnlarged()) {
                    Collections.swap(result, i * colNum, i * colNum + 1);
                }
            }
        }

        return result;
    }

    private void removeOwnContact(List<Contact> list) {
        long ownContactId = Preferences.getOwnContactId();
        for (int i = 0; i < list.size(); i++) {
            Contact contact = list.get(i);
            if (contact.getId() == ownContactId) {
                list.remove(contact);
                break;
            }
        }
    }

    /**
     * Must run after the keys are set in onActivityCreated; onDetach unregisters the same three
     * keys.
     */
    private void registerCallbacks() {
        contactListManager.getTaskFragment().registerCallback(callback_key_get_contacts, contactsListener);
        contactListManager.getTaskFragment().registerCallback(callback_key_fetch_image, fetchImageListener);
        contactListManager.getTaskFragment().registerCallback(callback_gravatar_callback, gravatarListener);
    }

    /**
     * Waits for pending database writes first, so the manager acts on stored contacts that already
     * include them.
     */
    @Override
    public void onContactClick(Contact contact) {
        waitForDatabaseOperations();
        contactListManager.onContactClick(contact);
    }

    @Override
    public void onContactLongClick(Contact contact) {
        waitForDatabaseOperations();
        contactListManager.onContactLongClick(contact);
    }

    /**
     * Retry swaps the button for the progress bar and starts a new fetch; footer and logo clicks
     * only send analytics events.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_retry_fetch_contacts:
                progressBarLoadContacts.setVisibility(View.VISIBLE);
                retryFetchContacts.setVisibility(View.GONE);
                contactListManager.getTaskFragment().fetchAllContacts(callback_key_get_contacts, organization);
            break;
            case R.id.organization_footer_fragment_container:
                GoogleAnalyticsUtils.sendGUIEvent(GA_CLICK_BOTTOM_BAR);
            break;
            case R.id.organization_logo_footer_fragment:
                GoogleAnalyticsUtils.sendGUIEvent(GA_CLICK_LOGO);
            break;
            case R.id.contacts_list_options_fragment:
                onConfigureOrganization();
            break;
        }
    }

    /**
     * Read by setupContactsListContent when choosing how to run the next loader, and by
     * doInBackground when checking cancellation.
     */
    public void setChangingContent(boolean changingContent) {
        this.changingContent = changingContent;
    }

    @Override
    public void onDetach() {
        contactListManager.getTaskFragment().unRegisterCallback(callback_key_get_contacts);
        contactListManager.getTaskFragment().unRegisterCallback(callback_key_fetch_image);
        contactListManager.getTaskFragment().unRegisterCallback(callback_gravatar_callback);
        super.onDetach();
    }

    public Organization getOrganization() {
        return organization;
    }

    /**
     * Creates an arguments bundle when none exists; the id is read in onActivityCreated and
     * onStart, so it must be set before those run.
     */
    public void setOrganizationId(long organizationId) {
        if (this.getArguments() == null) {
            Bundle bundle = new Bundle();
            this.setArguments(bundle);
        }
        this.getArguments().putLong(KEY_ORGANIZATION_ID, organizationId);
    }

    /**
     * Shows the in-list footer and hides the fragment's bottom footer; returns true only when the
     * state changed, so a second call returns false.
     */
    @Override
    public boolean showFooter() {
        boolean result = false;
        if (!adapter.isFooterVisible()) {
            adapter.showFooter();
            contactsListViewHelper.showFooter();
            fragmentFooter.setVisibility(View.GONE);
            result = true;
        }
        return result;
    }

    /**
     * The reverse of showFooter: the bottom footer becomes visible instead of the in-list one, and
     * only a real change returns true.
     */
    @Override
    public boolean hideFooter() {
        boolean result = false;
        if (adapter.isFooterVisible()) {
            adapter.hideFooter();
            contactsListViewHelper.hideFooter();
            fragmentFooter.setVisibility(View.VISIBLE);
            result = true;
        }
        return result;
    }

    @Override
    public void onConfigureOrganization() {
        contactListManager.onConfigureOrganization();
    }

    /**
     * Submissions rejected because the executor is shut down are logged and not tracked in
     * databaseOperations.
     */
    private void runDatabaseOperation(Runnable runnable) {

        try {
            Future<?> future = databaseOperationExecutor.submit(runnable);
            databaseOperations.add(future);
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Background database operation rejected", e);
        }
    }

    /**
     * Passes the current organization, which stays null until onStart has loaded it.
     */
    @Override
    public void onAddMemberClick() {
        contactListManager.addNewMember(getOrganization());
    }

}
