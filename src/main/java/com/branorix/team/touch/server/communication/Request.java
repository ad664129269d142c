/*
 * Sends one HTTP call to the server and wraps the reply. execute records the time and obtains an
 * HttpRequestBase from getRequest, which combines the subclass's buildRequest and buildUri with a
 * Content-Type header and, if needed, an Authorization header. The request then goes out through a
 * ServerCommunication owned by this instance. buildRequestResponse turns the reply into a
 * RequestResponse holding the body text, the status code and this request.
 */
package com.branorix.team.touch.server.communication;

import com.google.common.base.Throwables;
import com.branorix.team.touch.application.AuthenticationController;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.utils.Globals;
import com.branorix.team.touch.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class Request {

    protected static final String HEADER_AUTHORIZATION = "Authorization";

    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    protected static final String HEADER_LAST_UPDATED = "last_updated";

    protected static final String MIME_DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    protected static final String MIME_MULTIPART_CONTENT_TYPE = "multipart/form-data";

    /**
     * Read once when the class loads. buildUri appends the relative URL with no separator, so
     * "auth/token" is placed directly after this value.
     */
    protected static String baseUrl = Globals.getServerApiUrl();

    protected final static String TAG = null;

    private Date timeOfExecution;

    private ServerCommunication serverCommunication;

    {
        // Runs for every instance, subclasses included, so each request has its own
        // ServerCommunication.
        serverCommunication = new ServerCommunication();
    }

    public URI buildUri() throws URISyntaxException {
        return new URI(baseUrl + getRelativeRequestUrl());
    }

    public String getContentType() {
        return MIME_DEFAULT_CONTENT_TYPE;
    }

    protected String addParameter(String url, String name, String value) {
        // Adds "&" unless the URL still ends in the opening "?": "a?" gives "a?n=v", then
        // "a?n=v&m=w".
        if (!url.endsWith("?"))
            url += "&";

        return url + name + "=" + value;
    }

    public String getContent(HttpResponse httpResponse) throws IllegalStateException, IOException {
        HttpEntity entity = httpResponse.getEntity();
        InputStream is = entity.getContent();
        return Utils.convertStreamToString(is);
    }

    public RequestResponse buildRequestResponse(HttpResponse httpResponse) throws ServerCommunicationException {
        try {
            RequestResponse response = new RequestResponse();
            // Reads the whole body as text, which consumes the entity stream.
            String json = getContent(httpResponse);
            response.setJsonResult(json);
            response.setRequest(this);
            response.setStatusCode(httpResponse.getStatusLine().getStatusCode());
            return response;
        } catch (IllegalStateException e) {
            throw new ServerCommunicationException(Throwables.getStackTraceAsString(e), this);
        } catch (IOException e) {
            throw new ServerCommunicationException(Throwables.getStackTraceAsString(e), this);
        }
    }

    public RequestResponse execute() throws ServerCommunicationException {
        try {
            // Set before sending, so it records the attempt even when the call fails.
            timeOfExecution = new Date();
            HttpResponse httpResponse = serverCommunication.executeRequest(getRequest());
            return buildRequestResponse(httpResponse);

        } catch (ServerCommunicationException e) {
            // Attaches this request so callers can tell which call failed.
            e.setRequest(this);
            throw e;
        }

    }

    private HttpRequestBase getRequest() {
        try {
            HttpRequestBase request = buildRequest();
            // set URI
            URI currentUri = buildUri();
            request.setURI(currentUri);
            request.addHeader(HEADER_CONTENT_TYPE, getContentType());
            if (requiresAuthentication()) {
                AuthenticationController controller = AuthenticationController.getInstance();
                // The value is the token type, a space and the token, e.g. "Bearer abc".
                request.addHeader(HEADER_AUTHORIZATION, controller.getTokenType() + " " + controller.getToken());
            }
            return request;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Subclasses override this, and the result must be non-null because getRequest calls setURI on
     * it.
     */
    protected HttpRequestBase buildRequest() {
        return null;
    }

    public abstract boolean requiresAuthentication();

    protected abstract String getRelativeRequestUrl();

    public Date getTimeOfExecution() {
        return timeOfExecution;
    }
}
