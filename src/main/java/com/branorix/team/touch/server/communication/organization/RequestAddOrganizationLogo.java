/*
 * Uploads an organization's logo through the RequestAddImage base. It supplies what that base asks
 * for: the POST method, the logo field name, PNG as the compression format and the
 * organizations/<id>/logo path. The bitmap and both progress actions go straight to the superclass
 * constructor, and this class keeps only the Organization. Its static parser sends the response's
 * JSON result to Parser's add-logo method.
 */
package com.branorix.team.touch.server.communication.organization;

import android.graphics.Bitmap;

import com.branorix.team.touch.intelligentprgressbar.ProgressbarAction;
import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.RequestAddImage;
import com.branorix.team.touch.server.communication.RequestResponse;
import com.branorix.team.touch.shared.managers.database.organization.Organization;

import java.io.Serializable;

public class RequestAddOrganizationLogo extends RequestAddImage implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String FIELD_LOGO = "logo";
	/**
	 * Same prefix as RequestOrganization.URL but held separately, so changing one does not change
	 * the other.
	 */
	private static final String URL = "organizations/";
	private Organization mOrganization;

	public static AbstractParser parser = new AbstractParser() {

		@Override
		protected Object parseData(RequestResponse requestResponse) throws ParserException {
			Parser parser = new Parser();
			return parser.getResponseAddOrganizationLogo(requestResponse
					.getJsonResult());
		}

	};

	public RequestAddOrganizationLogo(Organization organization, Bitmap image,
			ProgressbarAction uploadAction, ProgressbarAction serverResponseAction) {
		// Image and progress handling belong to the base class; only the organization is stored
		// here.
		super(image, uploadAction, serverResponseAction);
		this.mOrganization = organization;
	}

	@Override
	protected String getRelativeRequestUrl() {
		// The id is read each time the URL is requested, so an organization with id 42 gives
		// organizations/42/logo.
		return URL + this.mOrganization.getId() + "/logo";
	}

	@Override
	public String getMethod() {
		return "POST";
	}

	@Override
	public String getImageFieldName() {
		return FIELD_LOGO;
	}

	@Override
	protected Bitmap.CompressFormat getFormat() {
		// PNG is lossless, so Android ignores any compression quality for this format.
		return Bitmap.CompressFormat.PNG;
	}

	public Organization getOrganization() {
		return mOrganization;
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}
}
