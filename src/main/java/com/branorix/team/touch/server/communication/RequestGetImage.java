/*
 * Fetches an image with an unauthenticated GET at an absolute URL chosen at construction. For a
 * contact, the URL comes from the size named by ImageType; for an organization, it is the logo
 * URL. buildRequestResponse is overridden so the body is kept as an unread entity instead of being
 * read as text. The static parser buffers that entity and decodes it into a Bitmap.
 */
package com.branorix.team.touch.server.communication;

import android.graphics.Bitmap;

import com.google.common.base.Throwables;
import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.organization.Organization;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Downloads a contact image or an organization logo; the response keeps the raw entity, which the parser decodes
 * into a Bitmap.
 */
public class RequestGetImage extends Request {

    public enum ImageType {
        IMAGE_BIG, IMAGE_SMALL, IMAGE_MEDIUM
    }

    private String url;

    /**
     * Stays null for requests built from an organization.
     */
    private ImageType imageType;

    private final Contact contact;

    private final Organization organization;

    public RequestGetImage(Contact contact, ImageType imageType) {
        this.contact = contact;
        this.organization = null;
        this.imageType = imageType;

        // A null imageType throws a NullPointerException in this switch.
        switch (imageType) {
        case IMAGE_BIG:
            url = contact.getImageBigUrl();
            break;
        case IMAGE_MEDIUM:
            url = contact.getImageMediumUrl();
            break;
        case IMAGE_SMALL:
            url = contact.getImageSmallUrl();
            break;
        }
    }

    public RequestGetImage(Organization organization) {
        this.contact = null;
        this.organization = organization;
        // Leaves imageType unset, so getImageType returns null for logo requests.
        url = organization.getLogoUrl();
    }

    @Override
    public URI buildUri() throws URISyntaxException {
        // The stored URL is used as is, without the API base URL in front.
        return new URI(url);
    }

    @Override
    protected String getRelativeRequestUrl() {
        return null;
    }

    @Override
    protected HttpRequestBase buildRequest() {
        HttpGet request = new HttpGet();
        return request;
    }

    public String getUrl() {
        return url;
    }

    public static AbstractParser parser = new AbstractParser() {

        @Override
        protected Object parseData(RequestResponse result) throws ParserException {
            Parser parser = new Parser();
            try {
                // Buffers the whole entity in memory before decoding. Any failure, including a
                // null entity, becomes a ParserException carrying the stack trace text.
                BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(result.getEntity());
                InputStream instream = bufHttpEntity.getContent();
                Bitmap image = parser.getResponseBitmap(instream);
                return image;
            } catch (Exception e) {
                throw new ParserException(Throwables.getStackTraceAsString(e));
            }
        }
    };

    @Override
    public RequestResponse buildRequestResponse(HttpResponse httpResponse) throws ServerCommunicationException {
        // getJsonResult stays null on these responses. The entity stream is left unread for the
        // parser.
        RequestResponse response = new RequestResponse();
        response.setEntity(httpResponse.getEntity());
        response.setRequest(this);
        response.setStatusCode(httpResponse.getStatusLine().getStatusCode());
        return response;
    }

    public Contact getContact() {
        return contact;
    }

    public Organization getOrganization() {
        return organization;
    }

    public ImageType getImageType() {
        return imageType;
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

}
