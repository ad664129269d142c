package com.branorix.team.touch.authorization.message;

import android.text.TextUtils;

import com.branorix.team.touch.preferences.Preferences;

/**
 * The system-information message that the server sends with each token. A message is kept until
 * the contacts screen has shown it; the same message sent again is not shown again. A token
 * without a message clears the stored one.
 */
public class AuthorizationMessageHelper {

    public static void setAuthorizationMessage(String text, String url) {
        if (TextUtils.isEmpty(text)) {
            // The server no longer sends a message, so the stored one is cleared.
            Preferences.setAuthorizationVersion(-1);
            Preferences.setAuthorizationMessage(null);
            Preferences.setAuthorizationUrl(null);
            return;
        }
        int version = text.hashCode();
        if (version != Preferences.getAuthorizationVersion()) {
            Preferences.setAuthorizationVersion(version);
            Preferences.setAuthorizationMessage(text);
            Preferences.setAuthorizationUrl(url);
        }
    }

    public static boolean shouldShowAuthorizationDialog() {
        return !TextUtils.isEmpty(Preferences.getAuthorizationMessage());
    }
}
