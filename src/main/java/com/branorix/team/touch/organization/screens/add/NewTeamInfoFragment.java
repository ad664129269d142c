/*
 * The opening step of the new-team form, showing team info and a start control that tells the host
 * activity to begin creating the team. On attach, the host must implement
 * OnStartTeamCreatingListener as well as the base class's TaskExecutorProvider. The back and next
 * buttons are set up by a TeamInfoButtonManager.
 */
package com.branorix.team.touch.organization.screens.add;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branorix.android.team.touch.R;

public class NewTeamInfoFragment extends NewTeamFormFragment implements
		View.OnClickListener {
	private OnStartTeamCreatingListener onStartTeamCreatingListener;
	private TeamInfoButtonManager teamInfoButtonManager = new TeamInfoButtonManager();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_team_info_fragment, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// super runs first so the base binds the title and buttons before the start control is
		// wired.
		super.onActivityCreated(savedInstanceState);
		View start = getView().findViewById(R.id.start_creating_team);
		start.setOnClickListener(this);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails on attach so the start tap never reaches a missing listener.
		if (!(activity instanceof OnStartTeamCreatingListener)) {
			throw new RuntimeException("Activity should implement "
					+ OnStartTeamCreatingListener.class.getName());
		}
		onStartTeamCreatingListener = (OnStartTeamCreatingListener) activity;
	}

	@Override
	public int getTitleResId() {
		return R.string.title_team_info_fragment;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_creating_team:
			onStartTeamCreatingListener.onStartTeamCreating();
			break;
		}

		// The base onClick is empty, so this call adds nothing beyond the switch.
		super.onClick(v);
	}

	@Override
	public void manageButtons(TextView backButton, TextView nextButton) {
		teamInfoButtonManager.manageButtons(backButton, nextButton, getActivity());
	}

	public interface OnStartTeamCreatingListener {
		public void onStartTeamCreating();
	}
}
