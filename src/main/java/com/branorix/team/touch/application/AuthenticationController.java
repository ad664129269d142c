/*
 * Lazily created singleton for token data: token type, token, client id, client secret and an
 * expiration timestamp. All of it is kept in Preferences rather than in fields, so values survive
 * the process. update stores a server response, and setNotAuthenticated clears the timestamp that
 * isAuthenticated checks.
 */
package com.branorix.team.touch.application;

import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.server.communication.model.AuthenticationData;

public class AuthenticationController {
	private static AuthenticationController instance = null;
	@SuppressWarnings("unused")
	private static final String TAG = AuthenticationController.class.getName();

	public static synchronized AuthenticationController getInstance() {
		if (instance == null) {
			instance = new AuthenticationController();
		}
		return instance;
	}
	
	private AuthenticationController() {
		
	}
	
	public String getTokenType() {
		return Preferences.getTokenType();
	}
	
	public String getToken() {
		return Preferences.getToken();
	}
	
	public void setTokenType(String tokenType) {
		Preferences.setTokenType(tokenType);
	}
	
	public void setToken(String token) {
		Preferences.setToken(token);
	}
	
	public String getClientId() {
		return Preferences.getClientId();
	}

	public void setClientId(String clientId) {
		Preferences.setClientId(clientId);
	}
	public String getClientSecret() {
		return Preferences.getClientSecret();
	}

	public void setClientSecret(String clientSecret) {
		Preferences.setClientSecret(clientSecret);
	}

	/**
	 * Zero marks the logged-out state; any other timestamp counts only while it lies in the
	 * future.
	 */
	public boolean isAuthenticated() {
		final long time = Preferences.getTokenExpirationTimestamp();
		return (time != 0 && time > System.currentTimeMillis()) ? true : false;
	}

	public void update(AuthenticationData authenticationData) {
		setTokenType(authenticationData.getTokenType());
		setToken(authenticationData.getAccessToken());
		// Expire the token one minute early
		final long expiresIn = Math.max(authenticationData.getExpiresIn() - 60L, 0L) * 1000L;
		Preferences.setTokenExpirationTimestamp(System.currentTimeMillis() + expiresIn);
	}

	public void setNotAuthenticated() {
		// Zero is the value isAuthenticated reads as not authenticated, whatever token is still
		// stored.
		Preferences.setTokenExpirationTimestamp(0);
	}
}
