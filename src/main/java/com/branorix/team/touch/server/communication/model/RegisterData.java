/*
 * Mutable Gson model of a registration response holding client_id and own_user_id. Both stay null
 * when absent from the JSON.
 */
package com.branorix.team.touch.server.communication.model;

import com.google.gson.annotations.SerializedName;

public class RegisterData {

    @SerializedName("client_id")
    private String clientId;
    /**
     * The user id is kept as a String, so no numeric parsing is done on it.
     */
    @SerializedName("own_user_id")
    private String ownUserId;

    public String getOwnUserId() {
        return ownUserId;
    }

    public void setOwnUserId(String ownUserId) {
        this.ownUserId = ownUserId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
