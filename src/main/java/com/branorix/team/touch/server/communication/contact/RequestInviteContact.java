/*
 * Invites a contact's email address to an organization with an authenticated POST to
 * organizations/{id}/invite. The form body carries the email and, only when requested,
 * ignore_already_invited=1, all in UTF-8; the reply is parsed by getResponseInviteContact. The
 * class extends Request directly and declares its own email field name.
 */
package com.branorix.team.touch.server.communication.contact;

import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.RequestResponse;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.organization.Organization;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class RequestInviteContact extends Request {
	
	/**
	 * %d accepts only integral values, so organization.getId() must return an integer type, or
	 * String.format throws; for example, id 12 gives "organizations/12/invite".
	 */
	private static final String URL = "organizations/%d/invite"; 
    private static final String FIELD_EMAIL = "email";
	private static final String FIELD_IGNORE_ALREADY_INVITED = "ignore_already_invited";

	private final Contact contact;
	private final Organization organization;
	private final boolean ignoreAlreadyInvited;
	 
	public static AbstractParser parser = new AbstractParser() {
		@Override
		protected Object parseData(RequestResponse response) throws ParserException {
			Parser parser = new Parser();
			return parser.getResponseInviteContact(response.getJsonResult());
		}
	};
        
    public RequestInviteContact(Contact contact, Organization organization, boolean ignoreAlreadyInvited) {
		this.contact = contact;
		this.organization = organization;
		this.ignoreAlreadyInvited = ignoreAlreadyInvited;
	}
    
    @Override
    protected HttpRequestBase buildRequest() {
        HttpPost req = new HttpPost();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(FIELD_EMAIL, contact.getEmail()));
        // When the flag is false, the field is left out entirely rather than sent as "0".
        if (isIgnoreAlreadyInvited()) {
        	nameValuePairs.add(new BasicNameValuePair(FIELD_IGNORE_ALREADY_INVITED, "1"));
        }
        HttpEntity entity;
        try {
            // UTF-8 is always supported, so the catch only turns the checked exception into an
            // unchecked one that keeps the message.
            entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
        req.setEntity(entity);
        return req;
    }

	@Override
	protected String getRelativeRequestUrl() {
	    String url = String.format(URL,  organization.getId());
	    return url;
	}
	
	public Contact getContact() {
		return contact;
	}

	public Organization getOrganization() {
		return organization;
	}

    @Override
    public boolean requiresAuthentication() {
        return true;
    }

	public boolean isIgnoreAlreadyInvited() {
		return ignoreAlreadyInvited;
	}

}
