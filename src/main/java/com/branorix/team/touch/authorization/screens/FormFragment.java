/*
 * Sets up an e-mail field checked by an EmailValidator and a device-name field. On register the
 * e-mail is trimmed, written back to the field and validated. Then both trimmed values go to the
 * activity, or a long toast reports an invalid address.
 */
package com.branorix.team.touch.authorization.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.utils.Utils;
import com.branorix.team.touch.views.EmailValidator;
import com.branorix.team.touch.views.UnderlinedEditText;

/**
 * The sign-up form: the e-mail to confirm and this device's name.
 */
public class FormFragment extends AuthorizationFormFragment {

    private UnderlinedEditText email;

    private UnderlinedEditText deviceName;

    public FormFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.authorization_form_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        email = (UnderlinedEditText) getView().findViewById(R.id.email);
        email.setValidator(new EmailValidator());
        deviceName = (UnderlinedEditText) getView().findViewById(R.id.device_name);
        // Only on a fresh start, so a recreated page does not get the default name put into its
        // field again.
        if (savedInstanceState == null) {
            deviceName.setText(Utils.createDefaultDeviceName());
        }
        getView().findViewById(R.id.register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.register) {
            // The address is sent trimmed, so it is checked trimmed.
            email.setText(getEmail());
            if (email.validate()) {
                formListener.onRegisterButtonClicked(getEmail(), getUninvitedDeviceName());
            } else {
                Toast.makeText(getActivity(), R.string.error_invalid_email, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Both getters need onActivityCreated to have run; before that the fields are null.
     */
    public String getEmail() {
        return email.getText().toString().trim();
    }

    public String getUninvitedDeviceName() {
        return deviceName.getText().toString().trim();
    }

    @Override
    protected int getFormTitle() {
        return R.string.form_fragment_title;
    }
}
