/*
 * Shows the user's organizations in a pull-to-refresh list, loading them from the local database
 * on start and reconciling them with the server's list when a fetch completes. The host activity
 * must implement both listener interfaces and supplies the task fragment that runs organization
 * and logo requests, whose results come back here through two string keys registered in
 * onActivityCreated. mergeOrganizations updates, inserts and deletes rows in both the database and
 * the adapter, treating the selected organization specially so its colors, logo and checked row
 * follow the server data. Call order matters: onAttach sets the manager, onActivityCreated creates
 * the DAO, onStart builds the adapter and onStop cancels pending requests.
 */
package com.branorix.team.touch.organization.screens.list;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branorix.android.team.touch.R;
import com.branorix.team.touch.analytics.google.GoogleAnalyticsUtils;
import com.branorix.team.touch.background.tasks.RestFragment;
import com.branorix.team.touch.info.screens.about.AboutActivity;
import com.branorix.team.touch.organization.screens.add.NewTeamActivity;
import com.branorix.team.touch.parser.ApiError;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.RequestGetImage;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;
import com.branorix.team.touch.utils.Log;
import com.branorix.team.touch.utils.OrganizationsUtils;

import java.util.Collections;
import java.util.List;

public class OrganizationListFragment extends Fragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    protected static final String TAG = OrganizationListFragment.class.getName();

    /**
     * Keys naming each request kind in the task fragment; the same key must be used for
     * registerCallback, isTaskRunning, fetch and cancelRequest so results reach the matching
     * listener below.
     */
    private static final String CALLBACK_GET_ORGANIZATIONS = "com.Branorix.connect.organizationScreens.organizationsList.OrganizationListFragment.callback.Get.Organizations";
    private static final String CALLBACK_GET_ORGANIZATION_LOGO = "com.Branorix.connect.organizationScreens.organizationsList.OrganizationListFragment.callback.GetOrganizationLogo";
    private static final String GA_CLICK_ABOUT_ICON = "AboutIconClickTeamList";
    private static final String GA_CLICK_ADD_ORGANIZATION = "AddOrganizationClickTeamList";

    private PullToRefreshListView organizationsPullToRefreshListView;
    private OrganizationListAdapter adapter;
    private OrganizationMenuListener menuListener;
    private ListView organizationList;
    private Organization currentOrganization;
    private OrganizationListManager organizationListManager;

    private OrganizationDao organizationDao;
    /**
     * Set on the first tap that opens NewTeamActivity and cleared in onResume, so repeated taps
     * before the screen changes start only one activity.
     */
    private boolean disableCreateNewTeam = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.organization_list_fragment, null);
        organizationsPullToRefreshListView = (PullToRefreshListView) view
                .findViewById(R.id.organization_list);
        organizationList = organizationsPullToRefreshListView.getRefreshableView();
        organizationsPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                // A pull while a fetch is still running starts nothing new; the indicator stops
                // when that running task's callback calls onRefreshComplete.
                if (!organizationListManager.getTaskFragment().isTaskRunning(CALLBACK_GET_ORGANIZATIONS)) {
                    organizationListManager.getTaskFragment().fetchAllOrganizations(CALLBACK_GET_ORGANIZATIONS);
                }
            }
        });
        organizationsPullToRefreshListView.setOnItemClickListener(this);
        return view;
    }

    /**
     * Matching relies on Organization.equals through contains and indexOf. Server entries equal to
     * the current organization update it, its colors and its logo; other known entries are merged
     * in place, unknown ones are inserted and get a logo fetch. Afterwards local entries absent
     * from the server list are deleted, and the current organization's row is checked again.
     */
    protected void mergeOrganizations(final List<Organization> organizations) {
        for (Organization organization : organizations) {
            if (currentOrganization != null && currentOrganization.equals(organization)) {
                if (currentOrganization.shouldBeUpdated(organization)) {
                    // Computed before merge because merge overwrites the current organization's
                    // colors; it is 0 only when both colors are unchanged, so team colors are
                    // reapplied only on a real change.
                    int colorChange = organization.getColorOne() == currentOrganization.getColorOne()
                            && organization.getColorTwo() == currentOrganization.getColorTwo() ? 0 : 1;
                    currentOrganization.merge(organization);
                    organizationDao.update(currentOrganization);
                    updateCurrentOrganization(currentOrganization);
                    int index = adapter.getOrganizations().indexOf(currentOrganization);
                    adapter.getOrganizations().set(index, currentOrganization);
                    adapter.notifyDataSetChanged();
                    if (colorChange != 0) {
                        organizationListManager.changeTeamColors(
                                currentOrganization.getColorOne(),
                                currentOrganization.getColorTwo());
                    }
                    // An empty logo path after the merge means no stored logo, so the shown logo
                    // is cleared and a new one is fetched when the URL is valid.
                    if (TextUtils.isEmpty(currentOrganization.getLogoPath())) {
                        organizationListManager.setLogo(null);
                        if (currentOrganization.isLogoUrlValid()) {
                            organizationListManager.getTaskFragment().fetchImage(CALLBACK_GET_ORGANIZATION_LOGO,
                                    currentOrganization);
                        }
                    }
                }
            } else {
                // Existing entries are written to the adapter and database only when
                // shouldBeUpdated reports a change, avoiding needless list refreshes.
                if (adapter.getOrganizations().contains(organization)) {
                    int index = adapter.getOrganizations().indexOf(organization);

                    Organization organizationOnList = adapter.getOrganizations().get(index);
                    if (organizationOnList.shouldBeUpdated(organization)) {

                        organizationOnList.merge(organization);
                        adapter.getOrganizations().set(index, organizationOnList);
                        adapter.notifyDataSetChanged();
                        organizationDao.update(organizationOnList);
                    }
                } else {
                    organizationDao.insert(organization);
                    adapter.insert(organization);
                    if (organization.isLogoUrlValid()) {
                        organizationListManager.getTaskFragment().fetchImage(CALLBACK_GET_ORGANIZATION_LOGO, organization);
                    }
                }
            }
        }

        List<Organization> currentOrganizations = adapter.getOrganizations();
        // The current organization is skipped here and handled below. Decrementing i after a
        // removal keeps the loop from skipping the entry that shifts into slot i: with [A, B, C]
        // and B stale, C moves to index 1 and the next pass reads index 1 again.
        for (int i = 0; i < currentOrganizations.size(); i++) {
            Organization organization = currentOrganizations.get(i);
            if ((currentOrganization ==  null || currentOrganization.getId() != organization.getId())
                    && !organizations.contains(organization)) {
                organizationDao.delete(organization);
                adapter.remove(organization);
                i--;
            }
        }

        // The manager is notified while currentOrganization is still set, before the local handler
        // removes it from the adapter and clears the field.
        if (currentOrganization != null && !organizations.contains(currentOrganization)) {
            Log.i(TAG, "Deleting current organization " + currentOrganization.getName());
            organizationListManager.onCurrentOrganizationDeleted(currentOrganization);
            onCurrentOrganizationDeleted();
        }

        // Inserts and removals shift positions, so the selection is re-applied from the current
        // index.
        if (currentOrganization != null) {
            int currentOrganizationIndex = adapter.getOrganizations().indexOf(currentOrganization);
            setItemChecked(currentOrganizationIndex, true);
        }
    }

    private RestFragment.TaskCallbacks<List<Organization>> getOrganizationsListener =
            new RestFragment.TaskCallbacks<List<Organization>>() {

        // The fetch time is stored before merging, so it is recorded even if the merge changes
        // nothing.
        public void onPostExecute(final List<Organization> result, final Request request) {
            organizationsPullToRefreshListView.onRefreshComplete();
            Preferences.setLastFetchedOrganizationsTime(System.currentTimeMillis());
            mergeOrganizations(result);
        }

        // Failures only stop the refresh indicator; the list keeps its locally stored
        // organizations.
        public void onError(final ApiError error) {
            organizationsPullToRefreshListView.onRefreshComplete();
        }

        public void onServerCommunicationError(final ServerCommunicationException ex) {
            organizationsPullToRefreshListView.onRefreshComplete();
        }
    };

    private RestFragment.TaskCallbacks<Bitmap> getLogoListener = new RestFragment.TaskCallbacks<Bitmap>() {

        // A null bitmap is ignored. The request is cast back to RequestGetImage to learn which
        // organization the logo belongs to; its path is saved for all, but the logo is shown only
        // for the current organization.
        public void onPostExecute(final Bitmap logo, final Request request) {
            if (logo != null) {
                RequestGetImage requestGetImage = (RequestGetImage) request;
                Organization organization = requestGetImage.getOrganization();
                organizationDao.upadteLogoPath(organization);
                if (currentOrganization != null && currentOrganization.equals(organization)) {
                    organizationListManager.setLogo(logo);
                }
            }
        }

        // Logo failures are ignored; the organization simply keeps no logo until a later fetch.
        public void onError(final ApiError error) {
        }

        public void onServerCommunicationError(final ServerCommunicationException ex) {
            ex.printStackTrace();

        }

    };

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Both interfaces are required up front, so a host missing either fails at attach time
        // rather than on first use.
        if (!(activity instanceof OrganizationMenuListener)) {
            throw new RuntimeException("Activity must implement "
                    + OrganizationMenuListener.class.getName());
        }

        if (!(activity instanceof OrganizationListManager)) {
            throw new RuntimeException("Activity must implement "
                    + OrganizationListManager.class.getName());
        }
        menuListener = (OrganizationMenuListener) activity;
        organizationListManager = (OrganizationListManager) activity;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerCallbacks();
        // Created here, after the activity exists and before onStart, which reads from it
        // immediately.
        organizationDao = new OrganizationDao(getActivity().getApplicationContext());
        setupView();
        setupGA();
    }

    private void setupGA() {
    }

    private void registerCallbacks() {
        organizationListManager.getTaskFragment().registerCallback(CALLBACK_GET_ORGANIZATIONS, getOrganizationsListener);
        organizationListManager.getTaskFragment().registerCallback(CALLBACK_GET_ORGANIZATION_LOGO, getLogoListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupView() {
        View addOrganization = getView().findViewById(R.id.add_organization);
        addOrganization.setOnClickListener(this);
        setupAboutIcon();
    }

    private void setupAboutIcon() {
        ImageView infoAbout = (ImageView) getView().findViewById(R.id.info_about);
        infoAbout.setOnClickListener(this);
    }

    @Override
    public void onStop() {
        // Cancelling both request kinds in onStop keeps late results from touching views and the
        // adapter while the fragment is stopped.
        organizationsPullToRefreshListView.onRefreshComplete();
        organizationListManager.getTaskFragment().cancelRequest(CALLBACK_GET_ORGANIZATIONS);
        organizationListManager.getTaskFragment().cancelRequest(CALLBACK_GET_ORGANIZATION_LOGO);
        super.onStop();
    }

    @Override
    public void onResume() {
        // Re-enables the add-team action whenever the fragment becomes visible again, e.g. after
        // returning from NewTeamActivity.
        disableCreateNewTeam = false;
        super.onResume();
    }

    @Override
    public void onStart() {
        // The selection is restored from the last organization ID saved in preferences.
        updateCurrentOrganization(organizationDao.getById(Preferences.getLastOrganizationId()));

        List<Organization> organizations = organizationDao.findAll();

        // Only organizations without a stored logo path are fetched; the later sort does not
        // affect which requests start.
        fetchTeamLogos(organizations);

        Collections.sort(organizations);
        // A fresh adapter is built on every start, so the list always reflects the database
        // contents at that moment.
        adapter = new OrganizationListAdapter(getActivity(), organizations);
        organizationsPullToRefreshListView.setAdapter(adapter);

        if (currentOrganization != null) {
            setItemChecked(adapter.getOrganizations().indexOf(currentOrganization), true);
        }

        // A server fetch starts only when the utility decides the stored list needs refreshing;
        // otherwise the local data is shown alone.
        if (OrganizationsUtils.shouldFetchOrganizations()) {
            organizationListManager.getTaskFragment().fetchAllOrganizations(CALLBACK_GET_ORGANIZATIONS);
        }

        super.onStart();
    }

    // List positions are shifted by one because of the pull-to-refresh header.
    private void setItemChecked(final int item, final boolean checked) {
        organizationList.setItemChecked(item + 1, checked);
    }

    private void fetchTeamLogos(final List<Organization> organizations) {
        for (Organization organization : organizations) {
            // Only a null path triggers a fetch here, whereas mergeOrganizations also refetches on
            // an empty path.
            if (organization.getLogoPath() == null && organization.isLogoUrlValid()) {
                organizationListManager.getTaskFragment().fetchImage(CALLBACK_GET_ORGANIZATION_LOGO, organization);
            }
        }
    }

    /**
     * Clears list choices first so no row stays checked, then drops the current organization from
     * the adapter and the field.
     */
    public void onCurrentOrganizationDeleted() {
        organizationList.clearChoices();
        adapter.remove(currentOrganization);
        currentOrganization = null;
    }

    private void updateCurrentOrganization(final Organization organization) {
        currentOrganization = organization;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View organizationItem, final int pos, final long id) {
        // Row 0 is the pull-to-refresh header, so taps there are ignored and row pos maps to
        // adapter item pos - 1; e.g. row 3 is item 2.
        if (pos == 0) {
            Log.d("0 view clicked, ignore it");
            return;
        }
        Organization organization = (Organization) adapter.getItem(pos - 1);
        // Picking a different organization disables all rows until the host calls
        // afterOrganizationChanged; tapping the current one leaves rows enabled. The menu listener
        // is notified either way.
        if (currentOrganization == null
                || organization.getId() != currentOrganization.getId()) {
            setOrganizationsClickable(false);
            updateCurrentOrganization(organization);
        }
        menuListener.onOrganizationClick(organization);
    }

    /**
     * Counterpart of the disabling in onItemClick; the host calls it once the switch to the tapped
     * organization is done.
     */
    public void afterOrganizationChanged() {
        setOrganizationsClickable(true);

    }

    private void setOrganizationsClickable(final boolean clickable) {
        adapter.setViewsEnabled(clickable);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.info_about:
                GoogleAnalyticsUtils.sendGUIEvent(GA_CLICK_ABOUT_ICON);
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.add_organization:
                GoogleAnalyticsUtils.sendGUIEvent(GA_CLICK_ADD_ORGANIZATION);
                goToNewTeamActivity();
            break;
        default:
            break;
        }
    }

    private void goToNewTeamActivity() {
        if (!disableCreateNewTeam) {
            disableCreateNewTeam = true;
            Intent intent = new Intent(getActivity(), NewTeamActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Null when no organization is selected or after the current one was deleted.
     */
    public Organization getCurrentOrganization() {
        return currentOrganization;
    }
}
