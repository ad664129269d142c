/*
 * Shows a placeholder screen with one button and forwards that button's click to the hosting
 * activity. onAttach requires the activity to implement OnShowListOfTeamsButtonClickedListener and
 * keeps it as the callback target, so onAttach must have run before any click arrives.
 */
package com.branorix.team.touch.contact.screens.contacts.list;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.branorix.android.team.touch.R;

public class NoOrganizationSelectedFragment extends Fragment implements View.OnClickListener {

    /**
     * Callback target set in onAttach from the hosting activity.
     */
    private OnShowListOfTeamsButtonClickedListener onShowListOfTeamsButtonClickedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.no_organization_selected_fragment, null);
        Button listOfTeams = (Button) view.findViewById(R.id.button_list_of_teams);
        listOfTeams.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement the interface fails at attach time rather than on the
        // first click.
        if (!(activity instanceof OnShowListOfTeamsButtonClickedListener))
            throw new RuntimeException("Activity should implement " + OnShowListOfTeamsButtonClickedListener.class.getSimpleName());
        onShowListOfTeamsButtonClickedListener = (OnShowListOfTeamsButtonClickedListener) activity;
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        // Only clicks from the list-of-teams button reach the listener; any other view id is
        // ignored.
        switch (v.getId()) {
            case R.id.button_list_of_teams:
                onShowListOfTeamsButtonClickedListener.onShowListOfTeamsButtonClicked();
                break;
            default:
                break;
        }
    }

    public interface OnShowListOfTeamsButtonClickedListener {
        public void onShowListOfTeamsButtonClicked();
    }
}
