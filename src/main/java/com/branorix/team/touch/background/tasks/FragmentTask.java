/*
 * Runs one REST request off the UI thread and hands the outcome to a RestFragment on the UI
 * thread. doInBackground first obtains a token if one is needed, then executes and parses the
 * request, and applies an optional BackgroundTask. It returns the parsed object, an ApiError, or a
 * ServerCommunicationException as a single result. onPostExecute then either delivers that result
 * to the callback registered under callBackKey or parks it in RestFragment.savedResults. In both
 * cases the task removes itself from RestFragment.tasks. setFragment must be called before the
 * task finishes, because onPostExecute reads fragmentReference.
 */
package com.branorix.team.touch.background.tasks;

import android.os.AsyncTask;

import com.branorix.team.touch.application.AuthenticationController;
import com.branorix.team.touch.authorization.message.AuthorizationMessageHelper;
import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.ApiError;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.RequestGetToken;
import com.branorix.team.touch.server.communication.RequestResponse;
import com.branorix.team.touch.server.communication.model.AuthenticationData;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;

import java.lang.ref.WeakReference;

class FragmentTask extends AsyncTask<Void, Void, Object> {

	private String callBackKey;
	private Request request;
	private AbstractParser parser;
	/**
	 * The reference is weak so a finished task does not keep a destroyed fragment alive;
	 * RestFragment.onResume re-points it.
	 */
	private WeakReference<RestFragment> fragmentReference; 
	private BackgroundTask backgroundTask;
	
	public FragmentTask(String callbackKey, Request request, AbstractParser parser) {
		this.request = request;
		this.callBackKey = callbackKey;
		this.parser = parser;
	}
	
	public FragmentTask(String callbackKey, Request request, AbstractParser parser, BackgroundTask backgroundTask) {
		this(callbackKey, request, parser);
		this.backgroundTask = backgroundTask;
	}
	
	@Override
	protected Object doInBackground(Void... params) {
		AuthenticationController authenticationController;
		Object obj;

		try {

			authenticationController = AuthenticationController.getInstance();
			if (authenticationController.isAuthenticated() == false && request.requiresAuthentication()) {
				// This local shadows the field, so the token call does not replace the request the
				// caller asked for.
				RequestGetToken request = new RequestGetToken();
				RequestResponse response = request.execute();
				obj = RequestGetToken.parser.parse(response);
				// A failed token fetch ends the task with that ApiError; the main request is never
				// sent.
				if (obj instanceof ApiError) {
					return obj;
				}

				// Update system info text
				AuthenticationData authorizationData = (AuthenticationData) obj;
				AuthorizationMessageHelper.setAuthorizationMessage(authorizationData.getSystemInfoText(),
						authorizationData.getSysteminfoUrl());
				authenticationController.update(authorizationData);
			}

			// Cancellation is checked before and after the network call, so a cancelled task skips
			// further work and returns null.
			if (isCancelled()) {
				return null;
			}

			RequestResponse response = request.execute();
			if (isCancelled()) {
				return null;
			}

			obj = parser.parse(response);
			if (obj instanceof ApiError) {
				ApiError apiError = (ApiError) obj;
				// On a 401 or 403 the controller is marked unauthenticated, so the next task that
				// needs authentication fetches a new token first.
				if (apiError.getStatusCode() == 403 || apiError.getStatusCode() == 401) {
					authenticationController.setNotAuthenticated();
				}
			}

			if (backgroundTask != null && !(obj instanceof ApiError)) {
				obj = backgroundTask.execute(obj, request);
			}
		} catch (ServerCommunicationException e) {
			// The exception becomes the result, so RestFragment.deliverCallback routes it to
			// onServerCommunicationError.
			e.setRequest(request);
			obj = e;
		}
		return obj;
	}

	@Override
	protected void onPostExecute(Object result) {
		RestFragment restFragemnt = fragmentReference.get();
		
		synchronized (RestFragment.LOCK) {
			
			if (!isCancelled()) {
				// The result is saved rather than delivered when the fragment is gone, no callback
				// is registered, or delivery is paused after onSaveInstanceState.
				if (restFragemnt == null || !restFragemnt.callbacksMap.containsKey(callBackKey) || !restFragemnt.deliverCallbacks()) {
					RestFragment.savedResults.put(callBackKey, new FragmentTaskResult(result, request));
				} else {
					RestFragment.TaskCallbacks<?> callback =  restFragemnt.callbacksMap.get(callBackKey);
					restFragemnt.deliverCallback(callback, result, request);	
				}
			}
			
			// Removal happens even for cancelled tasks, so isTaskRunning turns false once the task
			// ends.
			RestFragment.tasks.remove(this);
		}
		
	}
	
	public void setFragment(RestFragment fragment) {
		fragmentReference = new WeakReference<RestFragment>(fragment);
	} 
	
	public  String getCallBackKey(){
		return callBackKey;
	}
}
