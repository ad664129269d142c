package com.branorix.team.touch.authorization.screens;

import com.branorix.team.touch.application.AuthenticationController;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.server.communication.model.ConfirmData;
import com.branorix.team.touch.server.communication.model.RegisterData;

/**
 * The sign-up state: who the user is, and the client credentials that the next token fetch uses.
 * All state lives in Preferences.
 */
public class AuthorizationController {
    private static AuthorizationController instance = null;

    public static synchronized AuthorizationController getInstance() {
        if (instance == null) {
            instance = new AuthorizationController();
        }
        return instance;
    }

    private AuthorizationController() {

    }

    public boolean isAuthorized() {
        return Preferences.isAuthorized();
    }

    public void setAuthorized(boolean authorized) {
        Preferences.setAuthorized(authorized);
    }

    public String getEmail() {
        return Preferences.getEmail();
    }

    public String getClientId() {
        return Preferences.getClientId();
    }

    /**
     * Keeps the client that the registration created; its confirmation link names it.
     */
    public void register(RegisterData registerData) {
        Preferences.setClientId(registerData.getClientId());
        Preferences.setOwnUserId(registerData.getOwnUserId());
    }

    public void authorizeUninvited(ConfirmData confirmData) {
        authorize(confirmData);
    }

    public void authorizeInvited(ConfirmData confirmData) {
        authorize(confirmData);
    }

    /**
     * Stores the confirmed e-mail and client credentials; the next authenticated request fetches a
     * token with them.
     */
    private void authorize(ConfirmData confirmData) {
        AuthenticationController authenticationController = AuthenticationController.getInstance();
        Preferences.setEmail(confirmData.getEmail());
        authenticationController.setClientId(confirmData.getClientId());
        authenticationController.setClientSecret(confirmData.getClientSecret());
        authenticationController.setNotAuthenticated();
    }
}
