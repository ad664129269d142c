/*
 * Stand-in for Apache Cordova's PluginResult (Cordova's Android framework is not served as a Java
 * package): a plug-in's answer to the page, a status and a JSON message.
 */
package org.apache.cordova;

import org.json.JSONObject;

public class PluginResult {

    public enum Status {
        NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, INSTANTIATION_EXCEPTION,
        MALFORMED_URL_EXCEPTION, IO_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
    }

    private final Status status;

    private final String message;

    public PluginResult(Status status) {
        this(status, status.name());
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = JSONObject.quote(message);
    }

    public PluginResult(Status status, boolean message) {
        this.status = status;
        this.message = String.valueOf(message);
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The message as JSON.
     */
    public String getMessage() {
        return message;
    }
}
