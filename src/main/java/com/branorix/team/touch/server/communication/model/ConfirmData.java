package com.branorix.team.touch.server.communication.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the confirm and confirm-invitation replies: the confirmed e-mail, the organization
 * of an invitation, and the client credentials that the token fetch needs afterwards.
 */
public class ConfirmData {

    @SerializedName("email")
    private String email;

    @SerializedName("organization_id")
    private long organizationId;

    @SerializedName("client_id")
    private String clientId;

    @SerializedName("client_secret")
    private String clientSecret;

    public String getEmail() {
        return email;
    }

    public long getOrganizationId() {
        return organizationId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
