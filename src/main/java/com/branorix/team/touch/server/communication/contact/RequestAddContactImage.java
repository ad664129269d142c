/*
 * Uploads a bitmap as a contact's image. RequestAddImage receives the bitmap and the two progress
 * actions, while this subclass supplies the contacts/{id}/image path, the POST method, the form
 * field name "image" and JPEG as the compression format. The static parser reads the JSON reply
 * through getResponseAddAvatar.
 */
package com.branorix.team.touch.server.communication.contact;

import android.graphics.Bitmap;

import com.branorix.team.touch.intelligentprgressbar.ProgressbarAction;
import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.RequestAddImage;
import com.branorix.team.touch.server.communication.RequestResponse;
import com.branorix.team.touch.shared.managers.database.contact.Contact;

import java.io.Serializable;

public class RequestAddContactImage extends RequestAddImage implements Serializable { 

	private static final long serialVersionUID = 1L;
    private Contact contact;
    private static final String URL = "contacts/";
    private static final String FIELD_IMAGE = "image";

	public static AbstractParser parser = new AbstractParser() {
		@Override
		protected Object parseData(RequestResponse response) throws ParserException {
			Parser parser = new Parser();
			return parser.getResponseAddAvatar(response.getJsonResult());
		}
	};

    /**
     * Only the contact is kept here; its id is not read until the URL is built.
     */
    public RequestAddContactImage(Contact contact, Bitmap bitmap, 
            ProgressbarAction progressBarAction, ProgressbarAction waitForResponseAction) {
        super(bitmap, progressBarAction, waitForResponseAction);
        this.contact = contact;
    }

    /**
     * For contact id 7 the path is "contacts/7/image", so the contact's server id must be set
     * before this runs.
     */
    @Override
    public String getRelativeRequestUrl() {
        return URL + contact.getId() + "/image";
    }

    @Override
    public String getMethod() {
    	return "POST";
    }

    
	@Override
	public String getImageFieldName() {
		return FIELD_IMAGE;
	}

    public Contact getContact() {
        return contact;
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }

	/**
	 * Tells the base class to encode the bitmap as JPEG before upload.
	 */
	@Override
	protected Bitmap.CompressFormat getFormat() {
		return Bitmap.CompressFormat.JPEG;
	}
}
