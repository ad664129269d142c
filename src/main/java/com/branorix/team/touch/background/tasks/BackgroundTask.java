/*
 * Post-processes a successful parsed response on FragmentTask's background thread.
 */
package com.branorix.team.touch.background.tasks;

import com.branorix.team.touch.server.communication.Request;

public interface BackgroundTask {
	
	public Object execute(Object object, Request request); 
}
