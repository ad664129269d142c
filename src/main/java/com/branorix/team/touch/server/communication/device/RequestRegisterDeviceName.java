/*
 * Sends a device name to the server with an authenticated POST to the inherited device/name URL,
 * as a single UTF-8 form field keyed device_name. The static parser hands the response's JSON
 * result to Parser's update-device-name method. getDeviceName exposes the same name that was sent.
 */
package com.branorix.team.touch.server.communication.device;

import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.RequestResponse;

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

public class RequestRegisterDeviceName extends RequestDeviceName {

	public static AbstractParser parser = new AbstractParser() {

		@Override
		protected Object parseData(RequestResponse requestResponse) throws ParserException {
			Parser parser = new Parser();
			return parser.getResponseUpdateDeviceName(requestResponse.getJsonResult());
		}
	};
        
        /**
         * Set once in the constructor; the same value goes into the form body and is returned by
         * getDeviceName.
         */
        private final String deviceName;
	
	public RequestRegisterDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	
        @Override
	protected HttpRequestBase buildRequest() {
		HttpPost post = new HttpPost();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// The value is passed through as given: a name such as "Tablet 1" is form-encoded as
		// device_name=Tablet+1.
		nameValuePairs.add(new BasicNameValuePair(DEVICE_NAME, deviceName));
		HttpEntity requestEntity;
		try {
			requestEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			// The JVM is required to support UTF-8, so this only turns the checked exception into
			// an unchecked one, keeping the message but not the cause.
			throw new RuntimeException(e.getMessage());
		}
		post.setEntity(requestEntity);
		return post;
	}

        public String getDeviceName() {
            return deviceName;
        }
	
	@Override
	public boolean requiresAuthentication() {
		return true;
	}
}
