/*
 * Shared base for device-name requests: fixes the relative URL to device/name and supplies the
 * device_name form key that subclasses use.
 */
package com.branorix.team.touch.server.communication.device;

import com.branorix.team.touch.server.communication.Request;

public abstract class RequestDeviceName extends Request {

	protected static final String DEVICE_NAME = "device_name";
	
	private static final String URL = "device/name";
	
	@Override
	protected String getRelativeRequestUrl() {
		return URL;
	} 

}
