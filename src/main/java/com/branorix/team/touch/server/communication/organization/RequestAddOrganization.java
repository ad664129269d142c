/*
 * Creates an organization on the server with an authenticated POST to the shared organizations/
 * URL. buildRequest reads the main colour, second colour and name from the held Organization. It
 * sends them as UTF-8 form fields color1, color2 and name. The static parser passes the response's
 * JSON result to Parser's add-organization method. getOrganization returns the same instance the
 * caller supplied.
 */
package com.branorix.team.touch.server.communication.organization;

import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.RequestResponse;
import com.branorix.team.touch.shared.managers.database.organization.Organization;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class RequestAddOrganization extends RequestOrganization implements Serializable{

    /**
     * Serializing this request also serializes the held Organization, so that object must be
     * serializable as well.
     */
    private static final long serialVersionUID = 1L;

    public static AbstractParser parser = new AbstractParser() {

        @Override
        protected Object parseData(RequestResponse requestResponse) throws ParserException {
            Parser parser = new Parser();
            return parser.getResponseAddOrganization(requestResponse.getJsonResult());
        }

    };
    /**
     * Not copied: buildRequest reads the Organization's fields when the request is built, not when
     * this object was constructed.
     */
    private Organization mOrganization;

    public RequestAddOrganization(Organization organizaiton) {
        mOrganization = organizaiton;
    }

    @Override
    protected String getRelativeRequestUrl() {
        // No id is appended, unlike the edit and delete requests, which address
        // organizations/<id>.
        return URL;
    }

    @Override
    protected HttpRequestBase buildRequest() {
        HttpPost post = new HttpPost();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Fields go in the order color1, color2, name: with "#FF0000", "#00FF00" and "Team A" the
        // body is color1=%23FF0000&color2=%2300FF00&name=Team+A.
        nameValuePairs.add(new BasicNameValuePair(FIELD_COLOR_ONE, mOrganization.getMainColor()));
        nameValuePairs.add(new BasicNameValuePair(FIELD_COLOR_TWO, mOrganization.getSecondColor()));
        nameValuePairs.add(new BasicNameValuePair(FIELD_NAME, mOrganization.getName()));
        HttpEntity requestEntity;
        try {
            requestEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            // Converts the checked exception into an unchecked one; only the message is kept.
            throw new RuntimeException(e.getMessage());
        }
        post.setEntity(requestEntity);
        return post;
    }

    public Organization getOrganization() {
        return mOrganization;
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }
}
