/*
 * Confirms an invitation with an unauthenticated GET whose full address is built in buildUri from
 * the plain server URL, "/confirm/invitation", the token and android=true. The static parser hands
 * the reply's JSON to Parser for the invitation result.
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

public class RequestConfirmInvitation extends Request {

    private static final String FIELD_CONFIRMATION_TOKEN = "token";

    private static final String FIELD_ANDROID = "android";

    private static final String URL = "/confirm/invitation";

    private final String confirmationToken;

    public RequestConfirmInvitation(String confirmationToken) {
        this.confirmationToken = confirmationToken;
    }

    @Override
    protected String getRelativeRequestUrl() {
        // Never read, because buildUri is overridden.
        return null;
    }

    @Override
    public URI buildUri() throws URISyntaxException {
        String url = Globals.getServerUrl() + URL + "?";
        // A null token is sent as the text "null". Token "abc" yields "?token=abc&android=true".
        url = addParameter(url, FIELD_CONFIRMATION_TOKEN, confirmationToken + "");
        url = addParameter(url, FIELD_ANDROID, "true");
        return new URI(url);
    }

    @Override
    protected HttpRequestBase buildRequest() {
        HttpGet request = new HttpGet();
        return request;
    }

    @Override
    public boolean requiresAuthentication() {
        // No Authorization header is added to this request.
        return false;
    }

    public String getConfirmationToken() {
        return confirmationToken;
    }

    public static AbstractParser parser = new AbstractParser() {

        @Override
        protected Object parseData(RequestResponse result) throws ParserException {
            Parser parser = new Parser();
            return parser.getResponseConfirmInvitation(result.getJsonResult());
        }
    };

}
