/*
 * A form step where the user enters a new organization's name or edits an existing one, in create
 * or edit mode. The factory sets the mode and the organization directly on the instance. On
 * recreation, mode comes back from the saved bundle and the organization is restored by the base
 * class. On activity creation the mode is restored first, then the base binds the title and
 * buttons, and then this fragment binds and fills the name field. Validation shows a dialog when
 * the name fails validation. getFilledOrganization copies the typed name into the organization.
 */
package com.branorix.team.touch.organization.screens.add;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.dialogs.MessageDialogFragment;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.views.NonEmptyValidator;
import com.branorix.team.touch.views.UnderlinedEditText;

public class GiveNameFragment extends NewTeamFormFragment {


    public static final int MODE_EDIT = 0;
    public static final int MODE_CREATE = 1;
    private static final String KEY_MODE = "mode.key";
    private UnderlinedEditText organizationName;
    private int mode = MODE_CREATE;
    private RegularButtonManager regularButtonManager = new RegularButtonManager();

    /**
     * These fields are not stored as arguments, so after the system recreates the fragment only
     * the saved bundle brings them back. Mode defaults to MODE_CREATE.
     */
    public static GiveNameFragment createGiveNameFragment(Organization organization, int mode) {
        GiveNameFragment fragment = new GiveNameFragment();
        fragment.mode = mode;
        fragment.organization = organization;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_team_give_name_fragment, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Mode must be restored before super runs, because the base class calls getTitleResId and
        // manageButtons, and both read mode.
        restoreFromBundle(savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        setupView();
        // Runs after super so that, on recreation, the organization has already been read from the
        // bundle; it must be non-null here.
        setupContent();
    }

    private void restoreFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt(KEY_MODE, MODE_CREATE);
        }
    }

    private void setupContent() {
        organizationName.setText(organization.getName());
    }

    protected void setupView() {
        organizationName = (UnderlinedEditText) getView().findViewById(R.id.team_name);
        organizationName.setValidator(new NonEmptyValidator());
        View giveNameHint = getView().findViewById(R.id.new_team_give_name_hint);

        // The hint is shown only in create mode.
        if (mode == MODE_CREATE) {
            giveNameHint.setVisibility(View.VISIBLE);
        } else {
            giveNameHint.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean validateForm() {
        boolean isOrganizationNameValid = organizationName.validate();

        if (!isOrganizationNameValid) {
            onInvalidOrganizationName(getString(R.string.invalid_organization_name));
        }
        return isOrganizationNameValid;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved next to the organization, which super stores.
        outState.putInt(KEY_MODE, mode);
    }

    @Override
    public Organization getFilledOrganization() {
        // Also hides the soft keyboard attached to the name field's window, so the keyboard is
        // dismissed whenever the filled organization is collected.
        organization.setName(organizationName.getText().toString());
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(organizationName.getWindowToken(), 0);
        return organization;
    }

    private void onInvalidOrganizationName(String validationMessage) {
        MessageDialogFragment message = MessageDialogFragment.getSimpleMessageDialog(getActivity(), validationMessage, "validation_dialog");
        message.setMessage(validationMessage);
        message.show(getChildFragmentManager(), "validation_dialog");
    }

    @Override
    public int getTitleResId() {
        int titleResId = R.string.give_name_title;

        // Any mode other than MODE_EDIT, including MODE_CREATE, keeps the give-name title.
        switch (mode) {
            case MODE_EDIT:
                titleResId = R.string.change_name_title;
                break;
        }

        return titleResId;
    }

    @Override
    public void manageButtons(TextView backButton, TextView nextButton) {
        // The regular layout is applied first; in edit mode the labels are then replaced with done
        // and cancel.
        regularButtonManager.manageButtons(backButton, nextButton, getActivity());
        if (mode == MODE_EDIT) {
            nextButton.setText(R.string.done);
            backButton.setText(R.string.cancel);
        }
    }
}
