/*
 * Shared constants for organization requests: the form keys color1, color2 and name, and the
 * organizations/ path prefix that subclasses use as is or follow with an id.
 */
package com.branorix.team.touch.server.communication.organization;

import com.branorix.team.touch.server.communication.Request;

public abstract class RequestOrganization extends Request {

	protected static final String FIELD_COLOR_ONE = "color1";
	protected static final String FIELD_COLOR_TWO = "color2";
	protected static final String FIELD_NAME = "name";

	protected static final String URL = "organizations/";
}
