/*
 * Deletes one organization with an authenticated HTTP DELETE to organizations/<id>. The id comes
 * from the Organization given to the constructor. The static parser passes the response's JSON
 * result to Parser's delete-organization method, and getOrganization returns the held instance.
 */
package com.branorix.team.touch.server.communication.organization;

import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.RequestResponse;
import com.branorix.team.touch.shared.managers.database.organization.Organization;

import java.io.Serializable;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestDeleteOrganization extends RequestOrganization implements Serializable{

    private static final long serialVersionUID = 1L;

    public static AbstractParser parser = new AbstractParser() {

        @Override
        protected Object parseData(RequestResponse requestResponse) throws ParserException {
            Parser parser = new Parser();
            return parser.getResponseDeleteOrganization(requestResponse.getJsonResult());
        }

    };
    private Organization organization;

    public RequestDeleteOrganization(Organization organization) {
        this.organization = organization;
    }

    @Override
    protected String getRelativeRequestUrl() {
        // The id is appended by string concatenation, so id 7 gives organizations/7. A null
        // organization fails here with NullPointerException.
        return URL + organization.getId();
    }

    @Override
    protected HttpRequestBase buildRequest() {
        // Bare DELETE with no entity; the organization is identified by the path alone.
        HttpDelete request = new HttpDelete();
        return request;
    }

    /**
     * Returns the same instance given to the constructor, not a copy.
     */
    public Organization getOrganization() {
        return organization;
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }
}
