/*
 * Requests an access token by POSTing the client id and client secret, both read from
 * AuthenticationController, as a UTF-8 form body to "auth/token" under the API base URL. The
 * request carries no Authorization header. The default form Content-Type added by the base class
 * matches this body. The static parser passes the reply's JSON to Parser's authentication method.
 */
package com.branorix.team.touch.server.communication;

import com.branorix.team.touch.application.AuthenticationController;
import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class RequestGetToken extends Request {
    private static final String TAG = RequestGetToken.class.getName();
    private static final String URL = "auth/token";
    private static final String FIELD_CLIENT_ID = "client_id";
    private static final String FIELD_CLIENT_SECRET = "client_secret";

    @Override
    public String getRelativeRequestUrl() {
        return URL;
    }

    @Override
    protected HttpRequestBase buildRequest() {
        HttpPost request = new HttpPost();
        // Credentials are read when the request is built, not when this object is created.
        AuthenticationController cController = AuthenticationController.getInstance();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(FIELD_CLIENT_ID, cController.getClientId()));
        nameValuePairs.add(new BasicNameValuePair(FIELD_CLIENT_SECRET, cController.getClientSecret()));
        HttpEntity httpEntity;
        try {
            httpEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
        request.setEntity(httpEntity);
        return request;
    }

    @Override
    public boolean requiresAuthentication() {
        // No existing token is needed, so none is attached.
        return false;
    }

    public static AbstractParser parser = new AbstractParser() {

        @Override
        protected Object parseData(RequestResponse result) throws ParserException {
            Parser parser = new Parser();
            return parser.getResponseAuthenticate(result.getJsonResult());
        }
    };
}
