/*
 * Updates an existing contact with an authenticated PUT to contacts/{id}, sending the same six
 * form fields as the add request in UTF-8 form encoding, and parses the reply with
 * getResponseEditContact. The contact's id chooses the address, and its other fields make up the
 * body.
 */
package com.branorix.team.touch.server.communication.contact;

import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.RequestResponse;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.utils.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class RequestEditContact extends RequestContact implements Serializable {

    private static final long serialVersionUID = 1L;
    private Contact mContact;
    private static final String URL = "contacts/";

    public static AbstractParser parser = new AbstractParser() {
        @Override
        protected Object parseData(RequestResponse response) throws ParserException {
            Parser parser = new Parser();
            return parser.getResponseEditContact(response.getJsonResult());
        }
    };

    public RequestEditContact(Contact contact) {
        this.mContact = contact;
    }

    @Override
    protected String getRelativeRequestUrl() {
        // The id goes only into the path, e.g. id 3 gives "contacts/3"; it is not repeated in the
        // body.
        return URL + mContact.getId();
    }

    @Override
    protected HttpRequestBase buildRequest() {
        // All six fields are sent on every edit, whether or not they changed.
        HttpPut req = new HttpPut();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Writes the contact's toString at error level under the inherited TAG before the body is
        // built.
        Log.e(TAG, "Contact:" + mContact.toString());
        nameValuePairs.add(new BasicNameValuePair(FIELD_EMAIL, mContact.getEmail()));
        nameValuePairs.add(new BasicNameValuePair(FIELD_NAME, mContact.getName()));
        nameValuePairs.add(new BasicNameValuePair(FIELD_SURNAME, mContact.getSurname()));
        // The organization id is turned into text by concatenation, e.g. 42 becomes "42".
        nameValuePairs.add(new BasicNameValuePair(FIELD_ORGANIZATION_ID,
                "" + mContact.getOrganizationId()));
        nameValuePairs.add(new BasicNameValuePair(FIELD_PHONE, mContact.getPhoneNumber()));
        nameValuePairs.add(new BasicNameValuePair(FIELD_POSITION, mContact.getPosition()));
        HttpEntity entity;
        try {
            // UTF-8 is always available on Java, so the catch only satisfies the checked exception
            // and rethrows unchecked with the message alone.
            entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
        req.setEntity(entity);
        return req;
    }

    public Contact getContact() {
        return mContact;
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }
}
