/*
 * onActivityCreated wires the mail-box and resend buttons, and onClick forwards each to the
 * activity.
 */
package com.branorix.team.touch.authorization.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branorix.android.team.touch.R;

/**
 * After registering: the confirmation e-mail is on its way; open the mail box, or send it again.
 */
public class FinalFragment extends AuthorizationFormFragment {

    public FinalFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.authorization_final_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.open_email_box).setOnClickListener(this);
        getView().findViewById(R.id.resend_email).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // super handles the back id; ids matching neither case are ignored.
        super.onClick(v);
        switch (v.getId()) {
        case R.id.open_email_box:
            // This is the uninvited variant of the mail-box callback;
            // EmailValidationMasterFragment's button uses the invited one.
            formListener.onOpenEmailBoxUninvitedButtonClicked();
            break;
        case R.id.resend_email:
            formListener.resendEmail();
            break;
        }
    }

    @Override
    protected int getFormTitle() {
        return R.string.final_fragment_title;
    }
}
