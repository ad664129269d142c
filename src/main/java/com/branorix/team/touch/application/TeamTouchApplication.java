/*
 * Publishes the running Application object through a static field set in onCreate, so static
 * helpers can reach resources and the app context. Trackers are made lazily, one per TrackerName,
 * under this object's lock.
 */
package com.branorix.team.touch.application;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: gives the code that has no Context of its own the app's context, and keeps the
 * analytics trackers.
 */
public class TeamTouchApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Null until onCreate has run; before then getContext returns null and getPixelSize throws a
     * NullPointerException.
     */
    private static TeamTouchApplication instance;

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    public static int getPixelSize(int dimensionResource) {
        return instance.getResources().getDimensionPixelSize(dimensionResource);
    }

    public synchronized Tracker getTracker(TrackerName trackerName) {
        Tracker tracker = trackers.get(trackerName);
        if (tracker == null) {
            tracker = new Tracker();
            trackers.put(trackerName, tracker);
        }
        return tracker;
    }
}
