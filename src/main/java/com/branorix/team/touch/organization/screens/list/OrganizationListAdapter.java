/*
 * Feeds a caller-supplied list of organizations to a list view and shows each organization's name
 * in an inflated row. The adapter keeps the list by reference without copying it, so remove and
 * insert change the caller's list and then notify the view. insert uses binary search to keep the
 * order, which needs the list to be already sorted by Organization's natural ordering. A single
 * flag enables or disables all rows at once.
 */
package com.branorix.team.touch.organization.screens.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.utils.Log;

import java.util.Collections;
import java.util.List;

/**
 * An OrganizationAdapter is the list adapter for organization list.
 */
public class OrganizationListAdapter extends BaseAdapter {

    /** The Constant TAG. */
    private static final String TAG = OrganizationListAdapter.class.getName();

    private Context context;
    private List<Organization> organizations;
    private boolean viewsEnabled = true;

    /**
     * Instantiates a new organization adapter.
     * 
     * @param context the context
     * @param organizations the organization
     */
    public OrganizationListAdapter(Context context, List<Organization> organizations) {
        super();
        this.organizations = organizations;
        this.context = context;
    }

    @Override
    public int getCount() {
        return organizations.size();
    }

    @Override
    public Object getItem(int position) {
        return organizations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row view is inflated only when no recycled view is given. The ViewHolder stored in its
        // tag saves a findViewById lookup each time the row is reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.organization_item, parent, false);

            ViewHolder holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();
        Organization org = organizations.get(position);
        holder.getOrganizationName().setText(org.getName());

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returns the same value for every position; it changes only through setViewsEnabled.
        return viewsEnabled;
    }

    public void setViewsEnabled(boolean viewsEnabled) {
        this.viewsEnabled = viewsEnabled;
    }

    public void remove(Organization organization) {
        // Removes the first element equal to the argument by equals. If none matches the list is
        // unchanged, but the view is still notified.
        organizations.remove(organization);
        notifyDataSetChanged();
    }

    public void insert(Organization currentOrganization) {
        // A miss returns -(insertion point) - 1, and ~ turns that back into the insertion point:
        // for [A, C], inserting B returns -2, ~(-2) = 1, so B lands between them. A match inserts
        // the new element at the found index, ahead of the equal one.
        int index = Collections.binarySearch(organizations, currentOrganization);
        if (index < 0) {
            index = ~index;
        }
        organizations.add(index, currentOrganization);
        notifyDataSetChanged();

    }

    public List<Organization> getOrganizations() {
        return organizations;
    }

    /**
     * The Class ViewHolder.
     */
    private static class ViewHolder {

        /** The organization name. */
        private TextView organizationName;

        /**
         * Instantiates a new view holder.
         * 
         * @param parent the parent view
         */
        public ViewHolder(View parent) {
            organizationName = (TextView)parent.findViewById(R.id.organization_name);
        }

        public TextView getOrganizationName() {
            return organizationName;
        }
    }

    /**
     * For each organization, logs a blank line and then its name at info level.
     */
    public void printOrganizations() {
        for (Organization organization : organizations) {
            Log.i("\n");
            Log.i(organization.getName());
        }
    }
}
