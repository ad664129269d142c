/*
 * Updates an existing organization with an authenticated PUT to organizations/<id>. It sends the
 * main colour, second colour and name as UTF-8 form fields color1, color2 and name. The id and the
 * field values are read from the held Organization when the URL and request are built, so they
 * reflect its state at that moment. The static parser passes the response's JSON result to
 * Parser's edit-organization method.
 */
package com.branorix.team.touch.server.communication.organization;

import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.RequestResponse;
import com.branorix.team.touch.shared.managers.database.organization.Organization;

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
import org.apache.http.protocol.HTTP;

public class RequestEditOrganization extends RequestOrganization implements Serializable {

	private static final long serialVersionUID = 1L;

	public static AbstractParser parser = new AbstractParser() {

		@Override
		protected Object parseData(RequestResponse requestResponse) throws ParserException {
			Parser parser = new Parser();
			return parser.getResponseEditOrganization(requestResponse.getJsonResult());
		}

	};

	/**
	 * Not copied; edits made to this Organization after construction still reach the request.
	 */
	private Organization organization;

	public RequestEditOrganization(Organization organization) {
		this.organization = organization;
	}

	@Override
	protected String getRelativeRequestUrl() {
		// With id 12 this gives organizations/12; the id travels in the path, never in the form
		// body.
		return URL + this.organization.getId();
	}

	@Override
	protected HttpRequestBase buildRequest() {
		// PUT here, where creation uses POST; the three fields match RequestAddOrganization in
		// name and order.
		HttpPut put = new HttpPut();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// All three fields are sent on every call, unchanged ones included; this request has no
		// partial update.
		nameValuePairs.add(new BasicNameValuePair(FIELD_COLOR_ONE, organization
				.getMainColor()));
		nameValuePairs.add(new BasicNameValuePair(FIELD_COLOR_TWO, organization
				.getSecondColor()));
		nameValuePairs.add(new BasicNameValuePair(FIELD_NAME, organization
				.getName()));
		HttpEntity requestEntity;
		try {
			requestEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			// Only the exception message survives the rethrow; the cause is dropped.
			throw new RuntimeException(e.getMessage());
		}
		put.setEntity(requestEntity);
		return put;
	}

	public Organization getOrganization() {
		return this.organization;
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}
}
