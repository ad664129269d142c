/*
 * Builds an authenticated POST to the contacts path that sends one contact's details as a UTF-8
 * form body, and supplies a static parser that turns the JSON reply into the add-contact result.
 * buildRequest decides only the method and the body, getRelativeRequestUrl gives the fixed path,
 * and the Contact passed to the constructor is read only when the body is built.
 */
package com.branorix.team.touch.server.communication.contact;

import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.RequestResponse;
import com.branorix.team.touch.shared.managers.database.contact.Contact;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class RequestAddContact extends RequestContact {

    private Contact contact;
    private static final String URL = "contacts/";

    /**
     * Shared by every instance; each call makes a new Parser and reads only the JSON result of the
     * response.
     */
    public static AbstractParser parser = new AbstractParser() {
        @Override
        protected Object parseData(RequestResponse response) throws ParserException {
            Parser parser = new Parser();
            return parser.getResponseAddContact(response.getJsonResult());
        }
    };

    public RequestAddContact(Contact contact) {
        this.contact = contact;
    }

    @Override
    protected String getRelativeRequestUrl() {
        return URL;
    }

    @Override
    protected HttpRequestBase buildRequest() {
        // The POST is created with no URI; here only the method and the form body are set.
        HttpPost req = new HttpPost();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Each pair joins a field name inherited from RequestContact with the matching Contact
        // getter, so all six fields are sent on every add.
        nameValuePairs.add(new BasicNameValuePair(FIELD_EMAIL, contact.getEmail()));
        nameValuePairs.add(new BasicNameValuePair(FIELD_NAME, contact.getName()));
        nameValuePairs.add(new BasicNameValuePair(FIELD_SURNAME, contact.getSurname()));
        // The numeric organization id becomes text through concatenation with an empty string,
        // e.g. 42 becomes "42".
        nameValuePairs.add(new BasicNameValuePair(FIELD_ORGANIZATION_ID,
                "" + contact.getOrganizationId()));
        nameValuePairs.add(new BasicNameValuePair(FIELD_PHONE, contact.getPhoneNumber()));
        nameValuePairs.add(new BasicNameValuePair(FIELD_POSITION, contact.getPosition()));
        HttpEntity entity;
        // Java platforms are required to support UTF-8, so this catch exists only because the
        // constructor declares the checked exception; it rethrows unchecked and keeps only the
        // message.
        try {
            entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
        req.setEntity(entity);
        return req;
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }
}
