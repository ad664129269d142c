/*
 * Builds the first authorization page, which offers two buttons, invited by email and not invited.
 * Each click is forwarded to the inherited formListener. The back button is hidden on this page.
 */
package com.branorix.team.touch.authorization.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branorix.android.team.touch.R;

public class WelcomeFragment extends AuthorizationFormFragment implements View.OnClickListener {

	public WelcomeFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The null parent means the layout's root LayoutParams are not applied.
		View view = inflater.inflate(R.layout.authorization_welcome_fragment, null);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views are looked up here because getView() is only available after onCreateView has
		// returned.
		View invited = getView().findViewById(R.id.invited_via_email);
		invited.setOnClickListener(this);
		
		View nonInvited = getView().findViewById(R.id.not_invited);
		nonInvited.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// super.onClick runs first, so shared handling happens before the choice is forwarded.
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.not_invited:
			formListener.onUninvitedButtonClicked();
			break;
		case R.id.invited_via_email:
			formListener.onInvitedButtonClicked();
			break;
		}
	}
	
	@Override
	protected int getFormTitle() {
		return R.string.welcome_authorize_fragment_title;
	}
	

	@Override
	protected void manageBackButton(TextView backButton) {
		backButton.setVisibility(View.GONE);
	}
	
}
