/*
 * Base class for the steps of the new-team form. It owns the shared title, the back and next
 * buttons and the Organization being edited, and it forwards button taps to the host activity. The
 * host must implement TaskExecutorProvider, or attaching throws. It may also implement
 * NewTeamFormListener to receive back and next taps. Subclasses supply the title resource and the
 * button setup; the base applies them once the activity is created and again on invalidateButtons.
 * The organization is serialized into the saved state and read back when the fragment is
 * recreated.
 */
package com.branorix.team.touch.organization.screens.add;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.utils.Log;
import com.branorix.team.touch.utils.Utils;
import com.branorix.team.touch.views.OnSingleClickListener;

public abstract class NewTeamFormFragment extends Fragment implements android.view.View.OnClickListener {
    protected static final String TAG = NewTeamFormFragment.class.getName();
    private static final String STATE_ORGANIZATION = "state_organization";
    protected Organization organization;
    private NewTeamFormListener newTeamFormListener;
    private TextView formTitle;
    private TextView backButton;
    private TextView nextButton;
    /**
     * One listener instance serves both buttons and tells them apart by view id.
     */
    private OnButtonClickListener onButtonClickListener = new OnButtonClickListener();

    protected TaskExecutorProvider backgroundTaskProvider;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only on recreation; a new fragment keeps the organization given by its factory or by
        // setOrganization.
        if (savedInstanceState != null) {
            organization = (Organization) savedInstanceState.getSerializable(STATE_ORGANIZATION);
        }
        setupView();
    }

    /**
     * Private, so the setupView methods in subclasses are separate methods and do not replace this
     * one.
     */
    private void setupView() {
        formTitle = (TextView) getView().findViewById(R.id.form_title);
        nextButton = (TextView) getView().findViewById(R.id.next);
        nextButton.setOnClickListener(onButtonClickListener);
        backButton = (TextView) getView().findViewById(R.id.back);
        backButton.setOnClickListener(onButtonClickListener);

        // Sets the gap between each button's text and its compound drawable to 4 dp, converted to
        // pixels for the activity's display.
        nextButton.setCompoundDrawablePadding((int) Utils.convertDpToPixel(4, getActivity()));
        backButton.setCompoundDrawablePadding((int) Utils.convertDpToPixel(4, getActivity()));

        formTitle.setText(getTitleResId());
        manageButtons(backButton, nextButton);
    }

    /**
     * Lets subclasses apply their button setup again after a state change. The buttons are bound
     * only in setupView, so before that this passes nulls.
     */
    protected void invalidateButtons() {
        manageButtons(backButton, nextButton);
    }

    /**
     * The default accepts every form; subclasses override it to check their input.
     */
    public boolean validateForm() {
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(!(activity instanceof TaskExecutorProvider)) {
            throw new RuntimeException("This fragment's activity must implement " +
                    TaskExecutorProvider.class.getName());
        } else {
            backgroundTaskProvider = (TaskExecutorProvider) activity;
        }
        // Optional: without it, taps on back and next are only logged.
        if (activity instanceof NewTeamFormListener) {
            newTeamFormListener = (NewTeamFormListener) activity;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(STATE_ORGANIZATION, organization);
        super.onSaveInstanceState(outState);
    }

    /**
     * No-op hook that subclasses may override.
     */
    public void beforeShown() {

    }

    public Organization getFilledOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    /**
     * Empty default; the back and next buttons go through OnButtonClickListener, not this method.
     */
    @Override
    public void onClick(View v) {
    }

    public abstract int getTitleResId();

    public abstract void manageButtons(TextView backButton, TextView nextButton);

    public interface NewTeamFormListener {
        public void onBackButton();

        public void onNextButton();
    }

    private class OnButtonClickListener extends OnSingleClickListener {
        @Override
        public void onSingleClick(View v) {
            // Dispatches by view id; any other id is ignored.
            switch (v.getId()) {
                case R.id.back:
                    Log.d(TAG, "Back");
                    if (newTeamFormListener != null) {
                        Log.d(TAG, "Back Listener");
                        newTeamFormListener.onBackButton();
                    }
                    break;
                case R.id.next:
                    Log.d(TAG, "Next");
                    if (newTeamFormListener != null) {
                        Log.d(TAG, "Next Listener");
                        newTeamFormListener.onNextButton();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
