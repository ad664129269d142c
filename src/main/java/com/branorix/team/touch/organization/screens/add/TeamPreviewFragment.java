/*
 * Final wizard step, showing the team name, the logo and an embedded PreviewFragment that draws
 * the team preview for the contact. setupContentView refreshes this content on activity creation
 * and again from beforeShown. It reuses a child PreviewFragment found by tag, or creates and adds
 * one, then requests a redraw and waits for the drawing thread to finish. The contact comes from
 * setContact or, if that was not called, from saved state.
 */
package com.branorix.team.touch.organization.screens.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.shared.managers.database.contact.Contact;

public class TeamPreviewFragment extends NewTeamFormFragment {

    private static final String TAG = TeamPreviewFragment.class.getName();

    private static final String KEY_CONTACT = "keyContactTeamPreview";

    /**
     * The tag lets setupContentView find an existing child after recreation instead of adding a
     * second one.
     */
    private static final String TAG_PREVIEW_FRAGMENT = "teampreview_fragment_tag";

    private PreviewFragment previewFragment;

    private TextView teamName;

    private ImageView previewTeamLogo;

    private TextView noLogoDesc;

    private Contact contact;

    private ButtonManager teamPreviewButtonManager = new TeamPreviewButtonManager();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_team_preview, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state is used only when setContact has not already supplied a contact.
        if (savedInstanceState != null && contact == null) {
            contact = (Contact) savedInstanceState.getSerializable(KEY_CONTACT);
        }

        // setupView must run first because setupContentView uses the views it looks up.
        setupView();
        setupContentView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_CONTACT, contact);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void beforeShown() {
        super.beforeShown();
        setupContentView();
    }

    private void setupContentView() {
        teamName.setText(organization.getName());

        // With no valid logo path, the image is cleared and the no-logo text is shown.
        if (organization.isLogoPathValid()) {
            previewTeamLogo.setImageBitmap(organization.getLogo());
            noLogoDesc.setVisibility(View.GONE);
        } else {
            previewTeamLogo.setImageBitmap(null);
            noLogoDesc.setVisibility(View.VISIBLE);
        }

        previewFragment = (PreviewFragment) getChildFragmentManager().findFragmentByTag(TAG_PREVIEW_FRAGMENT);
        if (previewFragment != null) {
            // An existing child is given the current contact and organization; a new one receives
            // them through the factory.
            previewFragment.setContact(contact);
            previewFragment.setOrganization(organization);
        } else {
            previewFragment = PreviewFragment.createPreviewFragment(organization, contact);
            // commit runs asynchronously, so a newly added child is not yet resumed and its
            // redrawPreview below does nothing; drawing starts in its onResume.
            getChildFragmentManager().beginTransaction().add(R.id.preview_fragment_container, previewFragment, TAG_PREVIEW_FRAGMENT).commit();
        }
        previewFragment.redrawPreview();
        // Blocks until the child's latest worker thread ends, and returns at once if none was
        // started.
        previewFragment.waitForPreviewRedraw();
    }

    private void setupView() {
        teamName = (TextView) getView().findViewById(R.id.preview_team_name);
        previewTeamLogo = (ImageView) getView().findViewById(R.id.preview_team_logo);
        noLogoDesc = (TextView) getView().findViewById(R.id.preview_no_logo_desc);
    }

    @Override
    public int getTitleResId() {
        return R.string.team_preview_title;
    }

    public void setContact(Contact contact) {
        // The contact reaches the preview on the next setupContentView.
        this.contact = contact;
    }

    @Override
    public void manageButtons(TextView backButton, TextView nextButton) {
        teamPreviewButtonManager.manageButtons(backButton, nextButton, getActivity());
    }
}
