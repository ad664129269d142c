/*
 * Gson model of an authentication response, mapping access_token, token_type, expires_in,
 * systeminfo_text and systeminfo_url onto read-only fields. A key absent from the JSON leaves its
 * String null and expiresIn zero.
 */
package com.branorix.team.touch.server.communication.model;

import com.google.gson.annotations.SerializedName;

public class AuthenticationData {

	@SerializedName("access_token")
	private String	accessToken;

	@SerializedName("token_type")
	private String	tokenType;	

	/**
	 * Holds the raw expires_in number; no unit conversion or expiry time is worked out here.
	 */
	@SerializedName("expires_in")
	private long	expiresIn;

	@SerializedName("systeminfo_text")
	private String		systemInfoText;
	
	@SerializedName("systeminfo_url")
	private String		systeminfoUrl;
        
	public String getAccessToken() {
		return accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public String getSystemInfoText() {
		return systemInfoText;
	}

	public String getSysteminfoUrl() {
		return systeminfoUrl;
	}

	@Override
	public String toString() {
		// Prints every field, the access token included.
		return "AuthenticationData [accessToken=" + accessToken
				+ ", tokenType=" + tokenType + ", expiresIn=" + expiresIn
				+ ", systemInfoText=" + systemInfoText + ", systeminfoUrl="
				+ systeminfoUrl + "]";
	}	
}
