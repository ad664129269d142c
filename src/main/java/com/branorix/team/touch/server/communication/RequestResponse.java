/*
 * Carries the result of one call. It holds either body text set by Request.buildRequestResponse or
 * an unread entity set by RequestGetImage, plus the status code and the originating request, for
 * the parsers to consume.
 */
package com.branorix.team.touch.server.communication;

import java.io.Serializable;

import org.apache.http.HttpEntity;

public class RequestResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the response was built by RequestGetImage.
     */
    private String jsonResult;

    private int statusCode;

    /**
     * Set only by RequestGetImage. Its stream can be read once.
     */
    private HttpEntity entity;

    private Request request;

    public String getJsonResult() {
        return jsonResult;
    }

    public void setJsonResult(String jsonResult) {
        this.jsonResult = jsonResult;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public HttpEntity getEntity() {
        return entity;
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }

}
