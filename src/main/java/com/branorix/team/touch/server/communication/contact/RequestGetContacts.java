/*
 * Fetches one organization's contacts with an authenticated GET on "contacts". The organization id
 * goes in the query string, and the organization's last-updated value goes in a header when it has
 * one. buildUri builds the full address itself from baseUrl, the path and the query, and the JSON
 * reply is parsed by getResponseAllContacts.
 */
package com.branorix.team.touch.server.communication.contact;

import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.RequestResponse;
import com.branorix.team.touch.shared.managers.database.organization.Organization;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestGetContacts extends RequestContact {

    private Organization organization;

    private static final String URL = "contacts";
    /**
     * This TAG hides the inherited one and holds this class's full name.
     */
    private static final String TAG = RequestGetContacts.class.getName();

    public static AbstractParser parser = new AbstractParser() {
        @Override
        protected Object parseData(RequestResponse response) throws ParserException {
            Parser parser = new Parser();
            return parser.getResponseAllContacts(response.getJsonResult());
        }
    };

    public RequestGetContacts(Organization organization) {
        this.organization = organization;
    }

    @Override
    protected String getRelativeRequestUrl() {
        return URL;
    }

    @Override
    protected HttpRequestBase buildRequest() {
        HttpGet req = new HttpGet();
        // When there is no last-updated value, no header is added at all.
        if (organization.getLastUpdated() != null) {
            req.addHeader("last_updated", organization.getLastUpdated());
        }
        return req;
    }

    @Override
    public URI buildUri() throws URISyntaxException {
        // The path has no trailing slash, and the "?" is appended before addParameter adds the
        // organization_id pair.
        String url = baseUrl + getRelativeRequestUrl() + "?";
        url = addParameter(url, FIELD_ORGANIZATION_ID, "" + organization.getId());
        return new URI(url);
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }

    public Organization getOrganization() {
        return organization;
    }
}
