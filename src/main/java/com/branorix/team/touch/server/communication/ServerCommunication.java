/*
 * Executes an HttpRequestBase with a new DefaultHttpClient for each call. Connection setup is
 * limited to 5 seconds, waiting for data to 25 seconds, and the user agent is "android". The reply
 * is returned with its body unread for the caller. Protocol and I/O failures become
 * ServerCommunicationExceptions that carry the stack trace text and the cause.
 */
package com.branorix.team.touch.server.communication;

import com.google.common.base.Throwables;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.utils.Log;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ServerCommunication {

    private static final String TAG = ServerCommunication.class.getName();

    /**
     * Milliseconds allowed to open the connection.
     */
    private static final int CONNECTION_TIMEOUT = 5000;

    /**
     * Milliseconds allowed between incoming data packets once connected.
     */
    private static final int SOCKET_TIMEOUT = 25000;

    private static final String USER_AGENT_NAME = "android";

    public HttpResponse executeRequest(HttpRequestBase request) throws ServerCommunicationException {

        // the query may carry confirmation tokens, so it is left out of the log
        URI uri = request.getURI();
        // Logs the scheme, authority and path only.
        Log.i(TAG, "SEND REQUEST URL " + uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath());

        Log.i(TAG, "REQUEST METHOD " + request.getMethod());

        DefaultHttpClient httpClient = new DefaultHttpClient(prepareConnectionParams());
        httpClient.getParams().setParameter("http.useragent", USER_AGENT_NAME);
        try {
            HttpResponse httpResponse = httpClient.execute(request);
            return httpResponse;
        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException, so it must be caught before the general
            // case.
            throw new ServerCommunicationException(Throwables.getStackTraceAsString(e), e);
        } catch (IOException e) {
            throw new ServerCommunicationException(Throwables.getStackTraceAsString(e), e);
        }
    }

    private HttpParams prepareConnectionParams() {
        HttpParams connectionParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(connectionParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(connectionParams, SOCKET_TIMEOUT);
        return connectionParams;
    }
}
