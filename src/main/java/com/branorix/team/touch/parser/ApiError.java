package com.branorix.team.touch.parser;

import com.google.gson.annotations.SerializedName;
import com.branorix.team.touch.server.communication.Request;

/**
 * An error reply of the server, read from its JSON body; the status code and the request are set
 * from the response.
 */
public class ApiError {

    @SerializedName("message")
    private String message;

    private transient int statusCode;

    private transient Request request;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }
}
