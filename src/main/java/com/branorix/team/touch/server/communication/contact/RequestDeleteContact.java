/*
 * Sends an authenticated DELETE to contacts/{id}, identified only by the numeric contact id, and
 * parses the JSON reply with getResponseDeleteContact. The request carries no body.
 */
package com.branorix.team.touch.server.communication.contact;

import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.RequestResponse;

import java.io.Serializable;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestDeleteContact extends RequestContact implements Serializable {

	private static final long serialVersionUID = 1L;
    private long contactId;
    private static final String URL = "contacts/";

	public static AbstractParser parser = new AbstractParser() {
		@Override
		protected Object parseData(RequestResponse response) throws ParserException {
			Parser parser = new Parser();
			return parser.getResponseDeleteContact(response.getJsonResult());
		}
	};

    public RequestDeleteContact(long contactId) {
        this.contactId = contactId;
    }
    
    @Override
    protected String getRelativeRequestUrl() {
        // With contactId 15 the path becomes "contacts/15".
        return URL + contactId;
    }

	/**
	 * Because the DELETE has no body, an empty content type is reported in place of the base
	 * class's value.
	 */
	@Override
	public String getContentType() {
		return "";
	}

    @Override
    protected HttpRequestBase buildRequest() {
        HttpDelete req = new HttpDelete();
        return req;
    }
    
    public long getContactId() {
        return contactId;
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }
}
