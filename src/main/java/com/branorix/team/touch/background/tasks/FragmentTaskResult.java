/*
 * Holds a finished FragmentTask's result together with its request, so RestFragment can deliver it
 * later once a callback is available.
 */
package com.branorix.team.touch.background.tasks;

import com.branorix.team.touch.server.communication.Request;

class FragmentTaskResult {
	private Object result;
	private Request request;
	
	public FragmentTaskResult(Object result, Request request) {
		this.result = result;
		this.request = request;
	}
	
	public Object getResult(){
		return result;
	}
	
	public Request getRequest() {
		return request;
	}
}
