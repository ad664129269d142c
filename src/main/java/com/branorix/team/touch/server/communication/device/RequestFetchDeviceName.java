/*
 * Reads the device name back from the server with an authenticated GET. The request path comes
 * from the inherited device/name URL. The static parser, shared by all instances, creates a fresh
 * Parser on each call and gives it the response's JSON result.
 */
package com.branorix.team.touch.server.communication.device;

import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.RequestResponse;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestFetchDeviceName extends RequestDeviceName {

	public static AbstractParser parser = new AbstractParser() {

		@Override
		protected Object parseData(RequestResponse requestResponse) throws ParserException {
			Parser parser = new Parser();
			return parser.getResponseFetchDeviceName(requestResponse.getJsonResult());
		}
	};
        
	@Override
	protected HttpRequestBase buildRequest() {
		// Built with no URI, parameters or body; the path for this request is given separately by
		// getRelativeRequestUrl.
		HttpGet request = new HttpGet();
                return request;
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}

}
