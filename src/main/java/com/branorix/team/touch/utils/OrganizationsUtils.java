package com.branorix.team.touch.utils;

import com.branorix.team.touch.preferences.Preferences;

public class OrganizationsUtils {

    /**
     * Organizations are fetched again once this many milliseconds (30 minutes) have passed.
     */
    private static final long FETCH_INTERVAL = 1000 * 60 * 30;

    /**
     * True when the last fetch is older than the interval; the time of this fetch is then recorded.
     */
    public static boolean shouldFetchOrganizations() {
        long now = System.currentTimeMillis();
        if (now - Preferences.getFetchedUpdatedOrganizationsTime() > FETCH_INTERVAL) {
            Preferences.setLastFetchedOrganizationsTime(now);
            return true;
        }
        return false;
    }
}
