/*
 * Confirms a registration with a GET to a fixed path on the plain server URL, not on the API base
 * URL. The token, the client id and android=true are passed as query parameters. buildUri is
 * overridden to build the full address, so the null relative URL is never read. The static parser
 * turns the reply's JSON into a confirmation result.
 */
package com.branorix.team.touch.server.communication;

import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.utils.Globals;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestConfirm extends Request {

    public static final String FIELD_CONFIRMATION_TOKEN = "token";

    public static final String FIELD_CLIENT_ID = "client_id";

    private static final String FIELD_ANDROID = "android";

    private static final String URL = "/confirm/registration";

    private final String confirmationToken;

    private final String clientId;

    public RequestConfirm(String confirmationToken, String clientId) {
        this.confirmationToken = confirmationToken;
        this.clientId = clientId;
    }

    @Override
    protected String getRelativeRequestUrl() {
        // Unused because buildUri below replaces the base version that would read it.
        return null;
    }

    @Override
    protected HttpRequestBase buildRequest() {
        HttpGet request = new HttpGet();
        return request;
    }

    @Override
    public URI buildUri() throws URISyntaxException {
        String url = Globals.getServerUrl() + URL + "?";
        // A null token or id becomes the text "null" through the string concatenation.
        url = addParameter(url, FIELD_CONFIRMATION_TOKEN, confirmationToken + "");
        url = addParameter(url, FIELD_CLIENT_ID, clientId + "");
        // With token "abc" and id "42", the query becomes "?token=abc&client_id=42&android=true".
        url = addParameter(url, FIELD_ANDROID, "true");
        return new URI(url);
    }

    public String getConfirmationToken() {
        return confirmationToken;
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public boolean requiresAuthentication() {
        // No Authorization header is added, so a token is not needed to confirm.
        return false;
    }

    public static AbstractParser parser = new AbstractParser() {

        @Override
        protected Object parseData(RequestResponse result) throws ParserException {
            Parser parser = new Parser();
            return parser.getResponseConfirm(result.getJsonResult());
        }
    };
}
