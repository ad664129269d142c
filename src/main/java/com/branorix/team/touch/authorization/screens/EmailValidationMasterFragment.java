/*
 * One page serves both modes. onModeChanged swaps the description text and shows exactly one of
 * two buttons: open-mailbox when invited, continue otherwise. Both buttons always get the click
 * listener, and onClick routes each to its own formListener callback.
 */
package com.branorix.team.touch.authorization.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branorix.android.team.touch.R;

/**
 * How the e-mail is checked: an invited user opens the invitation e-mail and its link; a user
 * without an invitation continues to the sign-up form.
 */
public class EmailValidationMasterFragment extends AuthorizationFormFragment {

    public EmailValidationMasterFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.authorization_email_validation_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // super has already run onModeChanged. That only sets text and visibility, so wiring the
        // listeners after it changes nothing.
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.open_email_box).setOnClickListener(this);
        getView().findViewById(R.id.continue_button).setOnClickListener(this);
    }

    @Override
    protected void onModeChanged() {
        // Any mode other than MODE_INVITED, MODE_UNINVITED included, counts as uninvited here.
        boolean invited = mode == MODE_INVITED;
        ((TextView) getView().findViewById(R.id.description)).setText(invited ? R.string.email_validation_invited
                : R.string.email_validation_uninvited);
        getView().findViewById(R.id.open_email_box).setVisibility(invited ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.continue_button).setVisibility(invited ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // super handles the back id; this page's ids fall through to the switch, and other ids do
        // nothing.
        super.onClick(v);
        switch (v.getId()) {
        case R.id.open_email_box:
            formListener.onOpenEmailBoxInvitedButtonClicked();
            break;
        case R.id.continue_button:
            formListener.onContinueButtonClicked();
            break;
        }
    }

    @Override
    protected int getFormTitle() {
        return R.string.email_validation_fragment_title;
    }
}
