/*
 * Shows the contacts of the last selected organization in the main content area, with the
 * organization list in a sliding menu behind it. On create, each fragment is looked up by tag so
 * restored instances are reused, and new ones are built only when none is found. The stored last
 * organization id decides what goes into the content container: -1 shows a no-organization
 * placeholder and opens the menu, and any other id shows the contacts list. Picking a different
 * organization stores its id and swaps in a new contacts fragment once the menu's scroll ends, and
 * the changingContent flag stays set until the menu reports closed. Deleting an organization
 * clears the stored id, removes the row through OrganizationDao, shows the placeholder and opens a
 * dialog whose OK button reopens the organization list.
 */
package com.branorix.team.touch.contact.screens.contacts.list;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.ScrollListener;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.branorix.android.team.touch.R;
import com.branorix.team.touch.actions.CallAction;
import com.branorix.team.touch.actions.OpenContactAction;
import com.branorix.team.touch.analytics.google.GoogleAnalyticsUtils;
import com.branorix.team.touch.authorization.message.AuthorizationMessageHelper;
import com.branorix.team.touch.background.tasks.RestFragment;
import com.branorix.team.touch.dialogs.ConfirmDialogFragment;
import com.branorix.team.touch.dialogs.MessageDialogFragment;
import com.branorix.team.touch.organization.screens.edit.AddContactActivity;
import com.branorix.team.touch.organization.screens.edit.ChangeColorsActivity;
import com.branorix.team.touch.organization.screens.edit.ChangeNameActivity;
import com.branorix.team.touch.organization.screens.edit.EditLogoActivity;
import com.branorix.team.touch.organization.screens.list.OrganizationListFragment;
import com.branorix.team.touch.organization.screens.list.OrganizationListManager;
import com.branorix.team.touch.organization.screens.list.OrganizationMenuListener;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;
import com.branorix.team.touch.utils.Log;

/**
 * Acts as the callback target for the contacts fragment, the organization menu fragment, the
 * sliding menu's open and close events and the placeholder's show-teams button, so most public
 * methods here are called by those components rather than by this class.
 */
public class ContactsListActivity extends SlidingFragmentActivity
        implements ContactListManager, OrganizationMenuListener, SlidingMenu.OnClosedListener, OrganizationListManager,
        NoOrganizationSelectedFragment.OnShowListOfTeamsButtonClickedListener, SlidingMenu.OnOpenedListener {
    private static final String GA_BOTTOM_NEW_MEMBER = "NewMemberBottomBar";
    private static final String GA_BOTTOM_CHANGE_LOGO = "ChangeLogoBottomBar";
    private static final String GA_BOTTOM_CHANGE_COLOR = "ChangeColorBottomBar";
    private static final String GA_BOTTOM_CHANGE_TEAM_NAME = "ChangeTeamNameBottomBar";
    private static final String GA_SHOW_TEAM_LIST_AFTER_MENU_CLICK = "ShowTeamListAfterMenuClick";
    private static final String GA_BOTTOM_NEW_MEMBER_GRID_CLICK = "NewMemberGridClick";
    private static final String GA_SHOW_TEAM_LIST = "ShowTeamList";

    /**
     * Boolean intent extra. When true, showMenu starts out set and the organization list slides
     * open without animation on the first onResume.
     */
    public static final String INTENT_SHOW_ORGANIZATION_LIST_AFTER_LAUNCH = "list_after_launch";

    protected static final String SCREEN_NAME = "ContactsList";

    protected static final String TAG = ContactsListActivity.class.getName();

    /**
     * Bundle key for showMenu. The flag is cleared once onResume has opened the menu, so only a
     * request that is still pending is carried across recreation.
     */
    private static final String KEY_SHOW_MENU = "key_show_menu";
    private static final String ORGANIZATION_DELETED_DIALOG_TAG = "organization_deleted_dialog_tag";
    private static final String CONFIRM_CALL_DIALOG_TAG = "confirm_call_dialog_tag";
    private static final String CONTACTS_LIST_FRAGMENT_TAG = "contacts_list_fragment_tag";
    private static final String MENU_FRAGMENT_TAG = "menu_fragment_tag";
    private static final String NO_ORGANIZATION_SELECTED_FRAGMENT_TAG = "no_organization_selected_fragment_tag";
    /**
     * Tag of the RestFragment, which has no view. Looking it up by tag lets a recreated activity
     * reuse the instance already held by the fragment manager, which getTaskFragment hands out.
     */
    private static final String TASK_FRAGMENT_TAG = "task_fragment_tag";

    private ContactsListFragment contactsListFragment;

    private RestFragment restFragment;

    /**
     * True from the moment replaceOrganization starts a switch until onClosed runs. While it is
     * set, further organization clicks do nothing, so two swaps cannot overlap.
     */
    private boolean changingContent = false;
    private OrganizationListFragment organizationListFragment;
    private NoOrganizationSelectedFragment noOrganizationSelectedFragment;
    private MessageDialogFragment organizationDeletedDialogFragment;

    private ConfirmDialogFragment confirmCallDialog;
    /**
     * Pending request to open the organization list. It comes from the intent extra or saved
     * state, or onResume sets it when the stored id has become -1. onResume consumes it and resets
     * it to false.
     */
    private boolean showMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleAuthorizationMessage();

        // -1 means no organization is selected. The branch after setContentView uses this value to
        // choose between the contacts list and the placeholder.
        long organizationId = Preferences.getLastOrganizationId();
        showMenu = getIntent().getBooleanExtra(INTENT_SHOW_ORGANIZATION_LIST_AFTER_LAUNCH, false);
        // This flag reaches the contacts fragment only when a new one is built. A fragment
        // restored after recreation keeps the arguments it was created with.
        boolean isAfterTeamCreation = getIntent().getBooleanExtra("team_first_launch", false);

        // Runs after the intent extra is read, so on recreation the saved value replaces the
        // extra.
        recreateSavedState(savedInstanceState);

        // Every setup helper below first looks its fragment up by tag, which prevents duplicate
        // instances after a configuration change.
        setupRestFragment();

        setupContactsListFragment(organizationId, isAfterTeamCreation);
        setupOrganizationListFragment();
        setupNoOrganizationSelectedFragment();
        setupOrganizationDeletedDialog();
        setupChangeTeamNameDialog();

        setContentView(R.layout.activity_contacts_list);

        // The window draws no background of its own, so only the layouts' backgrounds are visible.
        getWindow().setBackgroundDrawable(null);

        if (organizationId != -1) {

            getSupportFragmentManager().beginTransaction().replace(R.id.contacts_list_fragment_container, contactsListFragment, CONTACTS_LIST_FRAGMENT_TAG).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.contacts_list_fragment_container, noOrganizationSelectedFragment, NO_ORGANIZATION_SELECTED_FRAGMENT_TAG).commit();
            // With no organization stored, the list opens at once without animation so the user
            // can pick one. The call is posted, so it runs after the content view is in place.
            showOrganizationList(false);

        }

        // R.id.menu_frame belongs to the behind layout, so that layout must be set before the menu
        // fragment is placed into it.
        setBehindContentView(R.layout.menu_frame);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, organizationListFragment, MENU_FRAGMENT_TAG).commit();

        setupSlidingMenu();

        GoogleAnalyticsUtils.sendScreenView(SCREEN_NAME);
    }

    /**
     * Shows a dialog that cannot be dismissed by back or an outside tap, holding the stored
     * authorization message, when the helper says one is due. If a URL is stored, the confirm
     * button reads "go" and opens the URL in an ACTION_VIEW intent, and the message is left in
     * place. If no URL is stored, the button reads "ok" and the stored message is cleared straight
     * away.
     */
    private void handleAuthorizationMessage() {
        if (AuthorizationMessageHelper.shouldShowAuthorizationDialog()) {
            Log.i(TAG, "Displaying authorization dialog");
            // getInstance receives the manager and the tag, so it can hand back a dialog already
            // attached there. The isAdded check below stops that dialog from being shown a second
            // time.
            ConfirmDialogFragment authorizationDialog = ConfirmDialogFragment.getInstance(getSupportFragmentManager(), "authorization_dialog_tag");
            authorizationDialog.setCancelable(false);
            authorizationDialog.setMessage(Preferences.getAuthorizationMessage());
            final String url = Preferences.getAuthorizationUrl();
            authorizationDialog.setConfirmLabel(getString(R.string.ok));
            if (!TextUtils.isEmpty(url)) {
                authorizationDialog.setConfirmLabel(getString(R.string.go));
                authorizationDialog.setConfirmDialogListener(new ConfirmDialogFragment.ConfirmDialogListener() {
                    @Override
                    public boolean onConfirm() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return false;
                    }

                    @Override
                    public boolean onCancel() {
                        return false;
                    }
                });
            } else {
                // Clear authorization message
                Preferences.setAuthorizationMessage(null);
            }
            if (!authorizationDialog.isAdded()) {
                authorizationDialog.show(getSupportFragmentManager(), "authorization_dialog_tag");
            }

        }
    }

    /**
     * Does something only on recreation. A missing key yields false.
     */
    private void recreateSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            showMenu = savedInstanceState.getBoolean(KEY_SHOW_MENU, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved before super so the flag is in the bundle along with the fragment state.
        outState.putBoolean(KEY_SHOW_MENU, showMenu);
        super.onSaveInstanceState(outState);
    }

    private void setupNoOrganizationSelectedFragment() {
        noOrganizationSelectedFragment = (NoOrganizationSelectedFragment) getSupportFragmentManager().findFragmentByTag(NO_ORGANIZATION_SELECTED_FRAGMENT_TAG);
        if (noOrganizationSelectedFragment == null) {
            noOrganizationSelectedFragment = new NoOrganizationSelectedFragment();
        }
    }

    private void setupOrganizationListFragment() {
        organizationListFragment = (OrganizationListFragment) getSupportFragmentManager().findFragmentByTag(MENU_FRAGMENT_TAG);
        if (organizationListFragment == null) {
            organizationListFragment = new OrganizationListFragment();
        }
    }

    private void setupContactsListFragment(long organizationId, boolean isAtferTeamCreation) {
        contactsListFragment = (ContactsListFragment) getSupportFragmentManager().findFragmentByTag(CONTACTS_LIST_FRAGMENT_TAG);
        if (contactsListFragment == null) {
            contactsListFragment = ContactsListFragment.createContactsListFragment(organizationId, isAtferTeamCreation);
        }
    }

    /**
     * Called each time the menu is about to be shown. It removes the list_of_teams item while the
     * sliding menu is open and appends it at the end otherwise. The findItem checks prevent a
     * duplicate item. Returning false when no organization is current keeps the options menu from
     * being displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (getSlidingMenu().isMenuShowing()) {
            if (menu.findItem(R.id.list_of_teams) != null) {
                menu.removeItem(R.id.list_of_teams);
            }
        } else {
            if (menu.findItem(R.id.list_of_teams) == null) {
                menu.add(0, R.id.list_of_teams, menu.size(), R.string.list_of_teams);
            }
        }

        return organizationListFragment.getCurrentOrganization() != null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.contacts_list, menu);
        return true;
    }

    /**
     * Every recognised item sends its analytics event before acting. The result always comes from
     * super, including for items handled here, and unknown ids fall straight through to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.new_member:
                GoogleAnalyticsUtils.sendGUIEvent(GA_BOTTOM_NEW_MEMBER);
                createNewMember();
                break;
            case R.id.change_logo:
                GoogleAnalyticsUtils.sendGUIEvent(GA_BOTTOM_CHANGE_LOGO);
                changeLogo();
                break;
            case R.id.change_colors:
                GoogleAnalyticsUtils.sendGUIEvent(GA_BOTTOM_CHANGE_COLOR);
                changeColors();
                break;
            case R.id.change_name:
                GoogleAnalyticsUtils.sendGUIEvent(GA_BOTTOM_CHANGE_TEAM_NAME);
                changeOrganizationName();
                break;
            case R.id.list_of_teams:
                GoogleAnalyticsUtils.sendGUIEvent(GA_SHOW_TEAM_LIST_AFTER_MENU_CLICK);
                showOrganizationList(true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routed through addNewMember, so choosing this from the options menu sends both the
     * bottom-bar event and the grid-click event.
     */
    private void createNewMember() {
        addNewMember(organizationListFragment.getCurrentOrganization());
    }

    /**
     * The three editing screens all receive the current organization under the "organization_key"
     * extra.
     */
    private void changeColors() {
        Intent intent = new Intent(this, ChangeColorsActivity.class);
        intent.putExtra("organization_key", organizationListFragment.getCurrentOrganization());
        startActivity(intent);
    }

    private void changeLogo() {
        Intent intent = new Intent(this, EditLogoActivity.class);
        intent.putExtra("organization_key", organizationListFragment.getCurrentOrganization());
        startActivity(intent);
    }

    private void changeOrganizationName() {
        Intent intent = new Intent(this, ChangeNameActivity.class);
        intent.putExtra("organization_key", organizationListFragment.getCurrentOrganization());
        startActivity(intent);
    }

    /**
     * The stored id is read again on every start and set before super.onStart, so the contacts
     * fragment already holds the current id when its own start runs.
     */
    @Override
    protected void onStart() {
        long organizationId = Preferences.getLastOrganizationId();
        contactsListFragment.setOrganizationId(organizationId);
        super.onStart();
    }

    /**
     * A behind-scroll scale of 0 keeps the menu still while the content slides over it. The
     * full-screen touch mode lets a drag anywhere on the content open the menu. This activity
     * listens for both the opened and closed events.
     */
    private void setupSlidingMenu() {
        SlidingMenu sm = getSlidingMenu();

        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setBehindScrollScale(0.0f);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setOnClosedListener(this);
        sm.setOnOpenedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Covers an organization being cleared, so the stored id became -1, while the contacts
        // fragment is still attached. The placeholder replaces the list, and showMenu is set so
        // the menu opens just below.
        if (Preferences.getLastOrganizationId() == -1 && contactsListFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.contacts_list_fragment_container, noOrganizationSelectedFragment, NO_ORGANIZATION_SELECTED_FRAGMENT_TAG).commit();
            showMenu = true;
        }
        if (showMenu) {
            showOrganizationList(false);
            showMenu = false;
        }


    }

    /**
     * The fragment is added without a container and committed only when the tag lookup finds
     * nothing, so the manager holds at most one instance under this tag.
     */
    private void setupRestFragment() {
        FragmentManager fm = getSupportFragmentManager();
        restFragment = (RestFragment) fm.findFragmentByTag(TASK_FRAGMENT_TAG);
        if (restFragment == null) {
            restFragment = new RestFragment();
            fm.beginTransaction().add(restFragment, TASK_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onContactClick(final Contact contact) {
        OpenContactAction openContact = new OpenContactAction();
        openContact.executeAction(this, contact);
    }

    /**
     * Reuses the single confirmation dialog and replaces its listener and message on every long
     * click, so confirming always calls the contact that was pressed last. Confirming runs a
     * CallAction.
     */
    @Override
    public void onContactLongClick(final Contact contact) {
        confirmCallDialog.setConfirmDialogListener(new ConfirmDialogFragment.ConfirmDialogListener() {
            @Override
            public boolean onConfirm() {
                CallAction call = new CallAction();
                call.executeAction(ContactsListActivity.this, contact);
                return true;
            }

            @Override
            public boolean onCancel() {
                return true;
            }
        });
        confirmCallDialog.setMessage("Call " + contact.getFullName() + "?");
        confirmCallDialog.show(getSupportFragmentManager());
    }

    @Override
    public void onConfigureOrganization() {
        openOptionsMenu();
    }

    /**
     * Posting to the content container's message queue delays the slide until the pending work on
     * the UI thread, such as just-committed transactions, has run. Pass false for an instant open
     * and true for an animated one.
     */
    private void showOrganizationList(final boolean animate) {
        findViewById(R.id.contacts_list_fragment_container).post(new Runnable() {
            @Override
            public void run() {
                getSlidingMenu().showMenu(animate);
            }
        });
    }

    @Override
    public RestFragment getTaskFragment() {
        return restFragment;
    }

    @Override
    public void onOrganizationClick(final Organization organization) {

        // If the contacts fragment has no organization, the id comparison is skipped and a
        // replacement happens. Clicking the organization already shown only slides the content
        // back into view.
        if ((contactsListFragment.getOrganization() != null) && (contactsListFragment.getOrganization().getId() == organization.getId())) {
            getSlidingMenu().showContent(true);
        } else {
            replaceOrganization(organization);
        }

    }

    /**
     * The new id is stored first, so a later onStart or onResume reads it. The fragment swap waits
     * for the menu's scroll to end. The new fragment is flagged as changing content, and
     * executePendingTransactions attaches it at once instead of on a later pass of the main loop.
     * Note that this call to createContactsListFragment takes only the id, unlike the one in
     * setupContactsListFragment.
     */
    private void replaceOrganization(final Organization organization) {
        if (!changingContent) {
            Preferences.setLastOrganizationId(organization.getId());
            changingContent = true;
            getSlidingMenu().changeContent(new ScrollListener() {
                @Override
                public void afterScrollEnded() {
                    contactsListFragment = ContactsListFragment.createContactsListFragment(organization.getId());
                    contactsListFragment.setChangingContent(true);
                    getSupportFragmentManager().beginTransaction().replace(R.id.contacts_list_fragment_container, contactsListFragment, CONTACTS_LIST_FRAGMENT_TAG).commit();
                    getSupportFragmentManager().executePendingTransactions();
                }
            });
        }


    }

    /**
     * Only a close that ends an organization switch notifies the list fragment and clears the
     * contacts fragment's flag. The activity's own flag is reset on every close.
     */
    @Override
    public void onClosed() {
        if (changingContent) {
            organizationListFragment.afterOrganizationChanged();
            contactsListFragment.setChangingContent(false);
        }
        changingContent = false;

    }

    @Override
    public void onOpened() {
        GoogleAnalyticsUtils.sendGUIEvent(GA_SHOW_TEAM_LIST);
    }

    @Override
    public void setLogo(final Bitmap logo) {
        contactsListFragment.setLogo(logo);

    }

    /**
     * Built on each onCreate. The OK button reopens the organization list with animation so
     * another team can be chosen.
     */
    private void setupOrganizationDeletedDialog() {
        organizationDeletedDialogFragment = MessageDialogFragment.getSimpleMessageDialog(this, R.string.contact_removed, ORGANIZATION_DELETED_DIALOG_TAG);
        organizationDeletedDialogFragment.setOnOkButtonClickedListener(new MessageDialogFragment.onOkButtonClickListener() {
            @Override
            public void onOkButtonClicked() {
                showOrganizationList(true);
            }
        });
    }

    /**
     * Despite its name, this configures the call confirmation dialog with yes and no labels.
     * onContactLongClick supplies the message and listener each time.
     */
    private void setupChangeTeamNameDialog() {
        confirmCallDialog = ConfirmDialogFragment.getInstance(getSupportFragmentManager(), CONFIRM_CALL_DIALOG_TAG);
        confirmCallDialog.setCancelLabel(getString(R.string.no));
        confirmCallDialog.setConfirmLabel(getString(R.string.yes));
    }

    /**
     * The current organization is read before the list fragment is told about the deletion, so the
     * row passed to the DAO is the one that was current when this method was entered.
     */
    @Override
    public void onDeviceOwnerDeletedFromOrganization() {
        Log.i(TAG, "On device owner deleted from team");

        closeOptionsMenu();

        Organization currentOrganization = organizationListFragment.getCurrentOrganization();
        organizationListFragment.onCurrentOrganizationDeleted();

        OrganizationDao organizationDao = new OrganizationDao(getApplicationContext());
        organizationDao.delete(currentOrganization);

        getSupportFragmentManager().beginTransaction().replace(R.id.contacts_list_fragment_container, noOrganizationSelectedFragment, NO_ORGANIZATION_SELECTED_FRAGMENT_TAG).commit();

        // With the id set to -1, the next onStart passes -1 to the contacts fragment. onResume
        // does not swap again because the contacts fragment is no longer added.
        Preferences.setLastOrganizationId(-1L);

        showOrganizationDeletedDialog();
    }

    @Override
    public void onCurrentOrganizationDeleted(Organization organization) {
        Log.i(TAG, "On current organization deleted");
        Log.i(TAG, "Organization name:" + organization.getName());

        closeOptionsMenu();
        // Background work on the contacts fragment is stopped before the organization's row is
        // deleted and the fragment is replaced by the placeholder.
        contactsListFragment.stopBackgroundTasks();

        OrganizationDao organizationDao = new OrganizationDao(getApplicationContext());
        organizationDao.delete(organization);

        getSupportFragmentManager().beginTransaction().replace(R.id.contacts_list_fragment_container, noOrganizationSelectedFragment, NO_ORGANIZATION_SELECTED_FRAGMENT_TAG).commit();

        Preferences.setLastOrganizationId(-1L);

        showOrganizationDeletedDialog();
    }

    private void showOrganizationDeletedDialog() {
        organizationDeletedDialogFragment.show(getSupportFragmentManager(), ORGANIZATION_DELETED_DIALOG_TAG);
    }

    @Override
    public void changeTeamColors(int mainColor, int secondaryColor) {
        contactsListFragment.changeTeamColors(mainColor, secondaryColor);
    }

    @Override
    public void onAddMemberClick() {
    }

    @Override
    public void onShowListOfTeamsButtonClicked() {
        showOrganizationList(true);
    }

    /**
     * Unlike the editing screens, AddContactActivity receives the organization under the
     * "INTENT_KEY_ORGANIZATION" extra key. The grid-click event is sent on every call, including
     * calls made through createNewMember.
     */
    @Override
    public void addNewMember(Organization organization) {
        GoogleAnalyticsUtils.sendGUIEvent(GA_BOTTOM_NEW_MEMBER_GRID_CLICK);
        Intent intent = new Intent(this, AddContactActivity.class);
        intent.putExtra("INTENT_KEY_ORGANIZATION", organization);
        startActivity(intent);
    }
}
