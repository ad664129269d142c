/*
 * Shows the signed-in e-mail in the description and reads the device-name field. The acquire
 * button hands the trimmed name to the activity through formListener, and the back button is
 * hidden.
 */
package com.branorix.team.touch.authorization.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.branorix.android.team.touch.R;

/**
 * An invitation opened by a user who is already signed in: the device's name may be changed
 * before the teams are fetched.
 */
public class AlreadyAuthorizedFragment extends AuthorizationFormFragment {

    private EditText deviceName;

    public AlreadyAuthorizedFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.authorization_already_authorized_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // super comes first: the base sets the title, back button and mode on the view, and
        // onAttach has already set formListener.
        super.onActivityCreated(savedInstanceState);
        ((TextView) getView().findViewById(R.id.description)).setText(getString(R.string.already_authorized_description,
                AuthorizationController.getInstance().getEmail()));
        deviceName = (EditText) getView().findViewById(R.id.device_name);
        getView().findViewById(R.id.acquire).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the back id, so only acquire needs checking here.
        super.onClick(v);
        if (v.getId() == R.id.acquire) {
            // Trimmed so surrounding spaces are not sent; an empty field passes an empty string.
            formListener.onAcquiredButtonClicked(deviceName.getText().toString().trim());
        }
    }

    @Override
    protected int getFormTitle() {
        return R.string.already_authorized_fragment_title;
    }

    @Override
    protected void manageBackButton(TextView backButton) {
        // the activity ends on back from this page
        backButton.setVisibility(View.GONE);
    }
}
