/*
 * Gives each activity a single headless RestFragment under a fixed tag and tracks whether the
 * activity is between onResume and onPause.
 */
package com.branorix.team.touch.application;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.branorix.team.touch.background.tasks.RestFragment;

/**
 *  Base activity which has tasks.
 *
 */
public class BaseActivity extends SherlockFragmentActivity {

	@SuppressWarnings("unused")
	private static final String TAG = BaseActivity.class.getName();
	private static final String TASK_FRAGMENT_TAG = "task_fragment_tag";

	private RestFragment taskFragment;

	/**
	 * Set true in onResume and false in onPause, before the super calls, so subclasses can check
	 * whether the activity is in the foreground.
	 */
	protected boolean resumed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FragmentManager fm = getSupportFragmentManager();
		// On recreation the fragment manager may still hold a fragment under this tag; reusing it
		// avoids adding a second one.
		this.taskFragment = (RestFragment) fm.findFragmentByTag(TASK_FRAGMENT_TAG);
	    if (this.taskFragment == null) {
	    	this.taskFragment = new RestFragment();
	    	fm.beginTransaction().add(taskFragment, TASK_FRAGMENT_TAG).commit();
	    }
	}
	@Override
	protected void onPause() {
		this.resumed = false;
		super.onPause();
	}
	@Override
	protected void onResume() {
		this.resumed = true;
		super.onResume();
	}
	
	public RestFragment getTaskFragment() {
		return this.taskFragment;
	}
}
