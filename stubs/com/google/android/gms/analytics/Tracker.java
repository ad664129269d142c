/*
 * Stand-in for Google Analytics' Tracker (an analytics service that can't be had here): it takes
 * the screen name and the hits it is given and sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // nothing is sent
    }
}
