/*
 * Keeps the app's login, identity, server and UI-flag settings in one private SharedPreferences
 * file, exposed as static getters and setters that each touch one key. Getters return a fixed
 * default when a key was never written, so callers must treat null, 0, -1, false or true as "not
 * set", depending on the key. Setters write through apply(), which updates the in-memory values at
 * once and saves to disk in the background. Every method but setReferrer reaches the file through
 * the application context, and clear() removes all keys at once.
 */
package com.branorix.team.touch.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.branorix.team.touch.application.TeamTouchApplication;

public class Preferences {

    /* simple tag names */
    private static final String AUTHORIZATION_URL = "authorization_url";

    /**
     * Key strings are what is stored on disk; renaming one leaves the value saved under the old
     * name unread.
     */
    private static final String AUTHORIZATION_VERSION = "authorization_version";

    private static final String AUTHORIZATION_MESSAGE = "authorization_message";

    private static final String SERVER_URL = "server_url";;

    private static final String EMAIL_KEY = "email_key";

    private static final String REFERRER_KEY = "referrer";

    private static final String WELCOME_TEAM_DIALOG_SHOWN = "welcome_team_dialog_shown_key";

    private static final String AUTHORIZED_KEY = "authorized";

    private static final String LAST_ORGANIZATION_ID_KEY = "last_organization_id";

    private static final String TEAM_CREATED_DIALOG_SHOWN = "team_created_dialog";

    private static final String LAST_UPDATED_ORGANIZATIONS_KEY = "last_updated_organizations";

    private static final String HANDLE_REFFERER = "handle_refferer";

    /**
     * Default returned by getLastOrganizationId when no organization id was stored.
     */
    public static final long UNDEFINED_ORGANIZATION_ID = -1;

    private final static String AUTHENTICATION_TOKEN = "token";

    private static final String AUTHENTICATION_TOKEN_TYPE = "token_type";

    private final static String AUTHENTICATION_TOKEN_EXPIRATION_TIMESTAMP = "token__expiration_timestamp";

    private final static String AUTHENTICATION_CLIENT_ID = "clientID";

    private static final String AUTHENTICATION_CLIENT_SECRET = "client_secret";

    private static final String OWN_CONTACT_ID = "own_contact_id";

    private static final String OWN_USER_ID = "own_user_id";

    private static final String SHOW_CONFIRM_INVITATION_DIALOG = "show_confirm_invitation_dialog";;

    /**
     * File name shared by both getPreferences overloads; changing it starts an empty file.
     */
    private static final String PREFERENCES_NAME = "contactsPreferencesBranorix";

    /**
     * Null until setToken has stored a value, and again after clear.
     */
    public static String getToken() {
        return getPreferences().getString(AUTHENTICATION_TOKEN, null);
    }

    public static String getTokenType() {
        return getPreferences().getString(AUTHENTICATION_TOKEN_TYPE, null);
    }

    /**
     * Returns 0 when no expiry was stored.
     */
    public static long getTokenExpirationTimestamp() {
        return getPreferences().getLong(AUTHENTICATION_TOKEN_EXPIRATION_TIMESTAMP, 0);
    }

    /**
     * apply() returns before the disk write, but a getToken call right after already sees the new
     * value.
     */
    public static void setToken(String token) {
        SharedPreferences preferences = getPreferences();
        preferences.edit().putString(AUTHENTICATION_TOKEN, token).apply();
    }

    public static void setClientId(String clientId) {
        SharedPreferences preferences = getPreferences();
        preferences.edit().putString(AUTHENTICATION_CLIENT_ID, clientId).apply();
    }

    public static String getClientId() {
        return getPreferences().getString(AUTHENTICATION_CLIENT_ID, null);
    }

    public static void setEmail(String email) {
        SharedPreferences preferences = getPreferences();
        preferences.edit().putString(EMAIL_KEY, email).apply();
    }

    public static String getEmail() {
        return getPreferences().getString(EMAIL_KEY, null);
    }

    /**
     * Takes a Context instead of using TeamTouchApplication.getContext(), so it works where the
     * caller supplies one. The file name is the same, so getReferrer reads the value back.
     */
    public static void setReferrer(String referrer, Context context) {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putString(REFERRER_KEY, referrer).apply();
    }

    public static String getReferrer() {
        return getPreferences().getString(REFERRER_KEY, null);
    }

    /**
     * Stored as a long under LAST_UPDATED_ORGANIZATIONS_KEY; the getter has a different name but
     * reads this key.
     */
    public static void setLastFetchedOrganizationsTime(long lastUpdated) {
        SharedPreferences preferences = getPreferences();
        preferences.edit().putLong(LAST_UPDATED_ORGANIZATIONS_KEY, lastUpdated).apply();
    }

    /**
     * Reads the value written by setLastFetchedOrganizationsTime, or 0 when none was written.
     */
    public static long getFetchedUpdatedOrganizationsTime() {
        return getPreferences().getLong(LAST_UPDATED_ORGANIZATIONS_KEY, 0);
    }

    /**
     * Null until setClientSecret stores a value.
     */
    public static String getClientSecret() {
        return getPreferences().getString(AUTHENTICATION_CLIENT_SECRET, null);
    }

    public static void setClientSecret(String clientSecret) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AUTHENTICATION_CLIENT_SECRET, clientSecret).apply();
    }

    /**
     * Returns -1 when no own contact id was stored.
     */
    public static long getOwnContactId() {
        return getPreferences().getLong(OWN_CONTACT_ID, -1);
    }

    public static void setOwnContactId(long ownContactId) {
        SharedPreferences preferences = getPreferences();
        preferences.edit().putLong(OWN_CONTACT_ID, ownContactId).apply();
    }

    /**
     * The own user id is a String, unlike the long own contact id.
     */
    public static String getOwnUserId() {
        return getPreferences().getString(OWN_USER_ID, null);
    }

    public static void setOwnUserId(String ownUserId) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(OWN_USER_ID, ownUserId).apply();
    }

    /**
     * Defaults to true, so the dialog is shown until this flag is set to false.
     */
    public static boolean showConfirmInvitationDialog() {
        return getPreferences().getBoolean(SHOW_CONFIRM_INVITATION_DIALOG, true);
    }

    public static void setShowConfirmInvitationDialog(boolean showConfirmInvitationDialog) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHOW_CONFIRM_INVITATION_DIALOG, showConfirmInvitationDialog).apply();
    }

    /**
     * Stores the given string as the token type, which getTokenType reads.
     */
    public static void setTokenType(String token) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AUTHENTICATION_TOKEN_TYPE, token).apply();
    }

    public static void setTokenExpirationTimestamp(long timestamp) {
        SharedPreferences preferences = getPreferences();
        preferences.edit().putLong(AUTHENTICATION_TOKEN_EXPIRATION_TIMESTAMP, timestamp).apply();
    }

    /**
     * Depends on TeamTouchApplication.getContext() returning a Context; used by every accessor
     * except setReferrer.
     */
    private static SharedPreferences getPreferences() {
        return getPreferences(TeamTouchApplication.getContext());
    }

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file to this app. Android returns the same SharedPreferences
        // instance for the same name, so all accessors see one set of values.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Returns UNDEFINED_ORGANIZATION_ID (-1) until an id is stored.
     */
    public static long getLastOrganizationId() {
        return getPreferences().getLong(LAST_ORGANIZATION_ID_KEY, UNDEFINED_ORGANIZATION_ID);
    }

    public static void setLastOrganizationId(long organizationId) {
        SharedPreferences preferences = getPreferences();
        preferences.edit().putLong(LAST_ORGANIZATION_ID_KEY, organizationId).apply();
    }

    public static void setAuthorized(boolean authorized) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(AUTHORIZED_KEY, authorized).apply();
    }

    /**
     * False until setAuthorized(true) is called, and again after clear.
     */
    public static boolean isAuthorized() {
        return getPreferences().getBoolean(AUTHORIZED_KEY, false);
    }

    public static void setWelcomeTeamDialogAlreadyShown(boolean dialogShown) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(WELCOME_TEAM_DIALOG_SHOWN, dialogShown).apply();
    }

    /**
     * False until set, so the welcome dialog counts as not yet shown on a fresh install or after
     * clear.
     */
    public static boolean wasWelcomeTeamDialogAlreadyShown() {
        return getPreferences().getBoolean(WELCOME_TEAM_DIALOG_SHOWN, false);
    }

    /**
     * Same false default as the welcome-dialog flag.
     */
    public static boolean wasTeamCreatedDialogAlreadyShown() {
        return getPreferences().getBoolean(TEAM_CREATED_DIALOG_SHOWN, false);
    }

    public static void setTeamCreatedDialogAlreadyShown(boolean dialogShown) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(TEAM_CREATED_DIALOG_SHOWN, dialogShown).apply();
    }

    /**
     * Removes every key, including the token, client credentials and server URL. Afterwards each
     * getter returns its default, so showConfirmInvitationDialog and shouldHandleReferrer go back
     * to true.
     */
    public static void clear() {
        SharedPreferences preferences = getPreferences();
        preferences.edit().clear().apply();
    }

    /**
     * Null when no server URL was stored.
     */
    public static String getServerUrl() {
        return getPreferences().getString(SERVER_URL, null);
    }

    public static void setServerUrl(String serverUrl) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SERVER_URL, serverUrl).apply();
    }

    /**
     * Null when no authorization message was stored.
     */
    public static String getAuthorizationMessage() {
        return getPreferences().getString(AUTHORIZATION_MESSAGE, null);
    }

    public static void setAuthorizationMessage(String authorizationMessage) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AUTHORIZATION_MESSAGE, authorizationMessage).apply();
    }

    public static void setAuthorizationVersion(int version) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AUTHORIZATION_VERSION, version).apply();
    }

    /**
     * Returns -1 when no authorization version was stored.
     */
    public static int getAuthorizationVersion() {
        return getPreferences().getInt(AUTHORIZATION_VERSION, -1);
    }

    public static void setAuthorizationUrl(String url) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AUTHORIZATION_URL, url).apply();
    }

    /**
     * Null when no authorization URL was stored.
     */
    public static String getAuthorizationUrl() {
        return getPreferences().getString(AUTHORIZATION_URL, null);
    }

    /**
     * Defaults to true until setShouldHandleReferrer(false) is stored.
     */
    public static boolean shouldHandleReferrer() {
        return getPreferences().getBoolean(HANDLE_REFFERER, true);
    }

    public static void setShouldHandleReferrer(boolean shouldHandleRefferer) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(HANDLE_REFFERER, shouldHandleRefferer).apply();
    }

}
