package com.branorix.team.touch.utils;

import com.branorix.team.touch.preferences.Preferences;

public class OrganizationsUtils {

    /**
     * Organizations are fetched again once this many milliseconds (30 minutes) have passed.
     */
    private static final long FETCH_INTERVAL = 1000 * 60 * 30;

    /**
     * True when the last successful fetch is older than the interval.
     */
    public static boolean shouldFetchOrganizations() {
        return System.currentTimeMillis() - Preferences.getFetchedUpdatedOrganizationsTime() > FETCH_INTERVAL;
    }
}
