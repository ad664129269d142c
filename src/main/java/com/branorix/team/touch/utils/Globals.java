package com.branorix.team.touch.utils;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.application.TeamTouchApplication;

/**
 * Addresses of the team server and of Gravatar. Each comes from its string resource; a run may
 * override one with a system property of the resource's name (server_url, gravatar_url).
 */
public class Globals {

    private static final String API_PATH = "/api/";

    private static String setting(String name, int resource) {
        return System.getProperty(name, TeamTouchApplication.getContext().getString(resource));
    }

    /**
     * The server's root, without a trailing "/".
     */
    public static String getServerUrl() {
        return setting("server_url", R.string.server_url);
    }

    /**
     * The REST API's root, ending with "/" so that relative request URLs join to it.
     */
    public static String getServerApiUrl() {
        return getServerUrl() + API_PATH;
    }

    /**
     * Gravatar's avatar address, ending with "/" so that the e-mail hash joins to it.
     */
    public static String getGravatarUrl() {
        return setting("gravatar_url", R.string.gravatar_url);
    }
}
