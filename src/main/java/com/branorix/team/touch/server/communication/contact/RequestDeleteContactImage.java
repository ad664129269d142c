/*
 * Removes a contact's stored image with an authenticated, bodiless DELETE to contacts/{id}/image,
 * and reads the JSON reply with getResponseDeleteContactImage. Unlike RequestDeleteContact, it
 * keeps the whole Contact in a final field and leaves getContentType as inherited.
 */
package com.branorix.team.touch.server.communication.contact;

import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.RequestResponse;
import com.branorix.team.touch.shared.managers.database.contact.Contact;

import java.io.Serializable;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestDeleteContactImage extends RequestContact implements Serializable { 

    private static final long serialVersionUID = 1L;
    private static final String URL = "contacts/";

    private final Contact contact;

	public static AbstractParser parser = new AbstractParser() {
		@Override
		protected Object parseData(RequestResponse response) throws ParserException {
			Parser parser = new Parser();
			return parser.getResponseDeleteContactImage(response.getJsonResult());
		}
	};

    public RequestDeleteContactImage(Contact contact) {
        this.contact = contact;
    }

	@Override
	public String getRelativeRequestUrl() {
		// The id is read each time the path is built, e.g. contact id 7 gives "contacts/7/image".
		return URL + contact.getId() + "/image";
	}

	
	@Override
	protected HttpRequestBase buildRequest() {
		return new HttpDelete();
	}

	public Contact getContact() {
		return contact;
	}

    @Override
    public boolean requiresAuthentication() {
        return true;
    }

}
