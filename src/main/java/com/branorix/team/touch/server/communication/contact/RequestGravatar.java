/*
 * The constructor hashes the email once and takes a pixel size from DimensionsHelper for the image
 * type. buildUri then adds the hash and the "d" and "size" parameters to the configured address,
 * and the request goes out as a plain GET. buildRequestResponse wraps the raw entity and status
 * code instead of JSON, and the static parser buffers that entity and decodes it into a Bitmap.
 * Any decoding failure is rethrown as a ParserException that carries the stack trace as text.
 */
package com.branorix.team.touch.server.communication.contact;

import android.graphics.Bitmap;

import com.google.common.base.Throwables;
import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.RequestGetImage;
import com.branorix.team.touch.server.communication.RequestResponse;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.utils.DimensionsHelper;
import com.branorix.team.touch.utils.Globals;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Fetches a contact's avatar straight from Gravatar, using an MD5 of the trimmed, lower-case email
 * as the key. No authentication is used and baseUrl is not involved; the address is the
 * gravatar_url setting.
 */
public class RequestGravatar extends Request {
    /**
     * buildUri sets this to "404", which makes Gravatar answer with HTTP 404 instead of a default
     * picture when no image exists for the hash.
     */
    private static final String FIELD_D = "d"; // default behaviour if user can't
                                               // be found
    private static final String FIELD_SIZE = "size";

    private static final String TAG = RequestGravatar.class.getName();

    public static AbstractParser parser = new AbstractParser() {
        @Override
        protected Object parseData(RequestResponse response) throws ParserException {
            Parser parser = new Parser();
            try {
                // Buffering makes the body a repeatable in-memory stream, even if the original
                // entity could be read only once.
                BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(response.getEntity());
                InputStream instream = bufHttpEntity.getContent();
                Bitmap image = parser.getResponseBitmap(instream);
                return image;
            } catch (Exception e) {
                // Every failure, including stream errors, reaches callers as a ParserException
                // whose message is the full stack trace text.
                throw new ParserException(Throwables.getStackTraceAsString(e));
            }
        }
    };

    private Contact contact;
    private RequestGetImage.ImageType type;
    private int size;
    private String emailHash;

    public RequestGravatar(Contact contact, RequestGetImage.ImageType type) {
        super();
        this.contact = contact;
        // Must run after contact is assigned, because it reads contact.getEmail(); a null email
        // throws NullPointerException at trim.
        generateHash();
        this.type = type;
        // Uses the larger of the two dimensions for the type, so the square Gravatar image covers
        // both sides.
        size = DimensionsHelper.getDimensions(type, true).maxDimen();
    }

    private void generateHash() {
        String email = contact.getEmail();
        email = email.trim().toLowerCase(Locale.US);
        emailHash = md5(email);
    }

    @Override
    protected String getRelativeRequestUrl() {
        // Unused here, because buildUri is overridden and builds the whole address without it.
        return null;
    }

 	@Override
	public RequestResponse buildRequestResponse(HttpResponse httpResponse)
			throws ServerCommunicationException {
		// Only the raw entity, the request and the status code are set, so the parser can read
		// image bytes; no JSON result is stored.
		RequestResponse response = new RequestResponse();
		response.setEntity(httpResponse.getEntity());
		response.setRequest(this);
		response.setStatusCode(httpResponse.getStatusLine().getStatusCode());
		return response;
	}


	@Override
    protected HttpRequestBase buildRequest() {
        HttpGet get = new HttpGet();
        return get;
    }

    @Override
    public URI buildUri() throws URISyntaxException {
        // The hash becomes the last path segment, then d=404 and size are added in that order.
        String url = Globals.getGravatarUrl() + emailHash + "?";
        url = addParameter(url, FIELD_D, "404");
        url = addParameter(url, FIELD_SIZE, String.valueOf(size));
        return new URI(url);
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    /**
     * Hashes s.getBytes() in the platform default charset and writes each of the 16 digest bytes
     * as two lowercase hex digits, giving 32 characters. If MD5 is unavailable, the trace is
     * printed and "" is returned.
     */
    public final String md5(final String s) {
        final String MD5 = "MD5";
        String result = "";
        try {// Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // The mask maps a signed byte to 0..255, e.g. byte -1 becomes "ff"; a byte of 10
                // gives "a", which the loop pads to "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            result = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Contact getContact() {
        return contact;
    }

    public RequestGetImage.ImageType getType() {
        return type;
    }
}
