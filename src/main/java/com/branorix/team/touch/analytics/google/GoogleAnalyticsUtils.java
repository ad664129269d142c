/*
 * Sends screen views and GUI events to Google Analytics through the application's APP_TRACKER.
 */
package com.branorix.team.touch.analytics.google;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.branorix.team.touch.application.TeamTouchApplication;

public class GoogleAnalyticsUtils {
	public static void sendScreenView(String screenName) {
		// Get tracker.
		TeamTouchApplication application = (TeamTouchApplication)TeamTouchApplication.getContext();
		Tracker t = application.getTracker(TeamTouchApplication.TrackerName.APP_TRACKER);

		// The screen name stays set on the tracker, so later hits sent through it also carry this
		// name.
		t.setScreenName(screenName);
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	public static void sendGUIEvent(String label) {
		// Get tracker.
		TeamTouchApplication application = (TeamTouchApplication)TeamTouchApplication.getContext();
		Tracker t = application.getTracker(TeamTouchApplication.TrackerName.APP_TRACKER);
		// Every event uses the fixed category "GUI Events", with the label as the event action.
		t.send(new HitBuilders.EventBuilder()
			.setCategory("GUI Events")
			.setAction(label)
			.build());
	}
}
