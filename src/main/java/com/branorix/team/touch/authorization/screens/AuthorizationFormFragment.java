package com.branorix.team.touch.authorization.screens;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.branorix.android.team.touch.R;

/**
 * A sign-up page: a title, a back button, and the mode (invited or not) that the activity gives
 * it. Pages created by FormPagerAdapter get the mode before their view exists, and again on each
 * change.
 */
public abstract class AuthorizationFormFragment extends Fragment implements View.OnClickListener {

    protected static final int MODE_INVITED = 1;

    protected static final int MODE_UNINVITED = 2;

    protected AuthorizationFormListener formListener;

    protected int mode = MODE_INVITED;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        formListener = (AuthorizationFormListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView title = (TextView) getView().findViewById(R.id.form_title);
        title.setText(getFormTitle());
        TextView backButton = (TextView) getView().findViewById(R.id.back);
        backButton.setOnClickListener(this);
        manageBackButton(backButton);
        onModeChanged();
    }

    public void setMode(int mode) {
        this.mode = mode;
        if (getView() != null) {
            onModeChanged();
        }
    }

    /**
     * Shows what differs between the modes; called once the view exists and on each change.
     */
    protected void onModeChanged() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            getActivity().onBackPressed();
        }
    }

    protected abstract int getFormTitle();

    protected void manageBackButton(TextView backButton) {
        backButton.setVisibility(View.VISIBLE);
    }
}
