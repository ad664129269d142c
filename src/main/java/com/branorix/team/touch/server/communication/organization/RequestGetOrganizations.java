/*
 * Lists organizations with an authenticated GET on the bare organizations/ URL. The static parser
 * hands the response's JSON result to Parser's get-organizations method.
 */
package com.branorix.team.touch.server.communication.organization;

import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.RequestResponse;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestGetOrganizations extends RequestOrganization {

	public static AbstractParser parser = new AbstractParser() {

		@Override
		protected Object parseData(RequestResponse requestResponse) throws ParserException {
			Parser parser = new Parser();
			return parser.getResponseGetOrganizations(requestResponse
					.getJsonResult());
		}
	};

	@Override
	protected String getRelativeRequestUrl() {
		// No id is appended, so the request addresses organizations/ itself rather than a single
		// organization.
		return URL;
	}

	@Override
	protected HttpRequestBase buildRequest() {
		// No query parameters or body, so every call sends the same request.
		HttpGet request = new HttpGet();
		return request;
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}
}
