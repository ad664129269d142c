/*
 * Retained fragment that starts REST requests and routes each result by a caller-chosen callback
 * key. Each request method pairs a Request with its parser in a FragmentTask, records the task in
 * the static tasks list and starts it. A finished task either calls the TaskCallbacks registered
 * under its key or stores its result in savedResults. onResume replays those stored results.
 * Because tasks and savedResults are static, they are shared by every RestFragment instance, and
 * LOCK guards both the task list and the choice between delivering and storing. Callers should
 * register callbacks before onResume so that parked results reach them.
 */
package com.branorix.team.touch.background.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branorix.team.touch.intelligentprgressbar.ProgressbarAction;
import com.branorix.team.touch.parser.ApiError;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.RequestConfirm;
import com.branorix.team.touch.server.communication.RequestConfirmInvitation;
import com.branorix.team.touch.server.communication.RequestGetImage;
import com.branorix.team.touch.server.communication.RequestRegister;
import com.branorix.team.touch.server.communication.contact.RequestAddContact;
import com.branorix.team.touch.server.communication.contact.RequestAddContactImage;
import com.branorix.team.touch.server.communication.contact.RequestDeleteContact;
import com.branorix.team.touch.server.communication.contact.RequestDeleteContactImage;
import com.branorix.team.touch.server.communication.contact.RequestEditContact;
import com.branorix.team.touch.server.communication.contact.RequestGetContacts;
import com.branorix.team.touch.server.communication.contact.RequestGravatar;
import com.branorix.team.touch.server.communication.contact.RequestGravatarParams;
import com.branorix.team.touch.server.communication.contact.RequestInviteContact;
import com.branorix.team.touch.server.communication.device.RequestRegisterDeviceName;
import com.branorix.team.touch.server.communication.organization.RequestAddOrganization;
import com.branorix.team.touch.server.communication.organization.RequestAddOrganizationLogo;
import com.branorix.team.touch.server.communication.organization.RequestDeleteOrganization;
import com.branorix.team.touch.server.communication.organization.RequestEditOrganization;
import com.branorix.team.touch.server.communication.organization.RequestGetOrganizations;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RestFragment extends Fragment {

	private static final String TAG = RestFragment.class.getName();

	// HashMap to save results in Fragment, rotate etc.
	protected static ConcurrentHashMap<String, FragmentTaskResult> savedResults = new ConcurrentHashMap<String, FragmentTaskResult>();
	/**
	 * Holds tasks from addTask until their own onPostExecute, or until a cancel method removes
	 * them.
	 */
	protected static volatile List<FragmentTask> tasks = new ArrayList<FragmentTask>();
	/**
	 * Guards tasks and makes FragmentTask's deliver-or-save choice atomic with onResume and the
	 * cancel methods.
	 */
	protected static final Object LOCK = new Object();
	/**
	 * Keyed by callback key; a later registerCallback with the same key replaces the earlier
	 * listener.
	 */
	protected HashMap<String, TaskCallbacks<?>> callbacksMap = new HashMap<String, TaskCallbacks<?>>();

	/**
	 * False until the first onResume, so results finishing earlier are stored rather than
	 * delivered.
	 */
	private boolean deliverCallbacks = false;

	private RestFragmentObserver fragmentObserver;

	/**
	 * Only addAvatar, addOrganizationLogo and the contact fetchImage use these pools of 5 and 3
	 * threads; every other request goes through executeTask and AsyncTask's default execute().
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(5);
	private ExecutorService uploadExecutor = Executors.newFixedThreadPool(3);	

	public RestFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the executors and callbacksMap across configuration
		// changes.
		setRetainInstance(true);
	}

	public void fetchAllContacts(String callbackKey, Organization organization) {
		Request request = new RequestGetContacts(organization);
		FragmentTask task = new FragmentTask(callbackKey, request, RequestGetContacts.parser);
		executeTask(task);
	}

	private void addTask(FragmentTask task) {
		synchronized (LOCK) {
			tasks.add(task);
		}
	}

	private void printTasks() {
		Log.e(TAG, "Print tasks");
		for (int i = 0; i < tasks.size(); i++) {
			Log.e(TAG, "Task i: " + i + " Task name: " + tasks.get(i).getCallBackKey()); 
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// After state is saved, a finished task parks its result instead of calling into UI that
		// may no longer be changed; onResume delivers it.
		deliverCallbacks = false;
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		deliverCallbacks = true;
		// Running tasks may still point at an earlier instance, so each is re-pointed here.
		synchronized (LOCK) {
			for (FragmentTask task : tasks) {
				task.setFragment(this);
			}
		}

		// savedResults is a ConcurrentHashMap, so removing through the iterator while tasks keep
		// adding entries does not throw.
		Set<Map.Entry<String, FragmentTaskResult>> results = savedResults.entrySet();
		Iterator<Map.Entry<String, FragmentTaskResult>> it = results.iterator();
		while (it.hasNext()) {
			Map.Entry<String, FragmentTaskResult> entry = it.next();
			if (callbacksMap.containsKey(entry.getKey())) {
				deliverCallback(callbacksMap.get(entry.getKey()), entry.getValue().getResult(), entry.getValue()
						.getRequest());
			}
			// Each entry is removed whether or not it was delivered, so a result whose key has no
			// callback at this moment is lost.
			it.remove();
		}

		if (fragmentObserver != null) {
			// The observer is told only after the stored results have been replayed.
			fragmentObserver.afterSavedResultsDelivered();
		}
	}

	/**
	 * Checks tasks only, so a key whose result is already parked in savedResults counts as not
	 * running.
	 */
	public boolean isTaskRunning(String callbackKey) {
		boolean isRunning = false;
		synchronized (LOCK) {
			for (FragmentTask task : tasks) {
				if (task.getCallBackKey().equals(callbackKey)) {
					isRunning = true;
					break;
				}
			}
		}
		return isRunning;
	}

	/**
	 * Takes the head of the list until it is empty, cancelling each task, and then drops all
	 * parked results.
	 */
	public void cancelAllRequests() {
		synchronized (LOCK) {
			int i = 0;
			while(tasks.size() > 0) {
				FragmentTask task = tasks.get(i);
				task.cancel(true);
				tasks.remove(task);

				i--;
				i++;
			}

			savedResults.clear();
		}
	}

	/**
	 * 
	 * @param callback name of the callback to cancel
	 */
	public void cancelRequest(String callback) {
		// A cancelled task is removed from the list here; its onPostExecute then skips delivery
		// because isCancelled() is true.
		synchronized (LOCK) {

			// cancel running task
			for (int i = 0; i < tasks.size(); i++) {
				FragmentTask task = tasks.get(i);
				if (task.getCallBackKey().equals(callback)) {
					task.cancel(true);
					tasks.remove(task);

					// Stepping back after the removal keeps the element that moved into slot i
					// from being skipped.
					i--;

					Log.i(TAG, "Request with callback " + callback + " cancelled");
				}
			}

			// cancel saved result
			if (savedResults.containsKey(callback)) {
				savedResults.remove(callback);
				Log.i(TAG, "Saved Results: Request with callback " + callback + " cancelled");
			}
		}
	}

	public void authorize(String callbackKey, String email, String deviceName) {
		Request request = new RequestRegister(email, deviceName);
		FragmentTask task = new FragmentTask(callbackKey, request, RequestRegister.parser);
		executeTask(task);
	}

	public void updateDeviceName(String callbackKey, String deviceName) {
		Request request = new RequestRegisterDeviceName(deviceName);
		FragmentTask task = new FragmentTask(callbackKey, request, RequestRegisterDeviceName.parser);
		executeTask(task);
	}

	public void addContact(String callbackKey, Contact contact) {
		RequestAddContact request = new RequestAddContact(contact);
		FragmentTask task = new FragmentTask(callbackKey, request, RequestAddContact.parser);
		executeTask(task);
	}

	public void deleteContact(String callbackKey, long contactId) {
		RequestDeleteContact request = new RequestDeleteContact(contactId);
		FragmentTask task = new FragmentTask(callbackKey, request, RequestDeleteContact.parser);
		executeTask(task);
	}

	public void editContact(String callbackKey, Contact contact) {
		RequestEditContact request = new RequestEditContact(contact);
		FragmentTask task = new FragmentTask(callbackKey, request, RequestEditContact.parser);
		executeTask(task);
	}

	/**
	 * The fragment is set before the task is started, so onPostExecute always has a reference to
	 * read.
	 */
	private void executeTask(FragmentTask task) {
		task.setFragment(RestFragment.this);
		addTask(task);
		task.execute();
	}

	public void addAvatar(String callbackKey, final Contact contact, final Bitmap bitmap,
			ProgressbarAction uploadAction, ProgressbarAction serverResponseAction) {
		RequestAddContactImage request = new RequestAddContactImage(contact, bitmap, uploadAction,
				serverResponseAction);
		FragmentTask task = new FragmentTask(callbackKey, request, RequestAddContactImage.parser);
		// Same steps as executeTask, except the upload runs on the pool of 3 threads, so uploads
		// overlap each other.
		task.setFragment(this);
		addTask(task);
		execute(task, uploadExecutor);
	}

	public void deleteContactImage(String callbackKey, final Contact contact) {
		RequestDeleteContactImage request = new RequestDeleteContactImage(contact);
		FragmentTask task = new FragmentTask(callbackKey, request, RequestDeleteContactImage.parser);
		executeTask(task);
	}

	public void addOrganization(String callbackKey, Organization organization) {
		RequestAddOrganization request = new RequestAddOrganization(organization);
		FragmentTask task = new FragmentTask(callbackKey, request, RequestAddOrganization.parser);
		executeTask(task);
	}

	public void fetchAllOrganizations(String callbackKey) {
		Request request = new RequestGetOrganizations();
		FragmentTask task = new FragmentTask(callbackKey, request, RequestGetOrganizations.parser);
		executeTask(task);
	}

	public void editOrganization(String callbackKey, Organization organization) {
		RequestEditOrganization request = new RequestEditOrganization(organization);
		FragmentTask task = new FragmentTask(callbackKey, request, RequestEditOrganization.parser);
		executeTask(task);
	}

	public void addOrganizationLogo(String callbackKey, Organization organization, Bitmap bitmap,
			ProgressbarAction uploadAction, ProgressbarAction serverResponseAction) {
		RequestAddOrganizationLogo request = new RequestAddOrganizationLogo(organization, bitmap, uploadAction,
				serverResponseAction);
		FragmentTask task = new FragmentTask(callbackKey, request, RequestAddOrganizationLogo.parser);
		task.setFragment(this);
		addTask(task);
		execute(task, uploadExecutor);
	}

	public void deleteOrganization(String callbackKey, Organization organization) {
		RequestDeleteOrganization request = new RequestDeleteOrganization(organization);
		FragmentTask task = new FragmentTask(callbackKey, request, RequestDeleteOrganization.parser);
		executeTask(task);
	}

	public void inviteContact(String callbackKey, Contact contact, Organization organization) {
		RequestInviteContact request = new RequestInviteContact(contact, organization, false);
		FragmentTask task = new FragmentTask(callbackKey, request, RequestInviteContact.parser);
		executeTask(task);
	}

	public void reinviteContact(String callbackKey, Contact contact, Organization organization) {
		RequestInviteContact request = new RequestInviteContact(contact, organization, true);
		FragmentTask task = new FragmentTask(callbackKey, request, RequestInviteContact.parser);
		executeTask(task);
	}

	public void confirmInvitation(String callbackKey, String token) {
		RequestConfirmInvitation requestConfirmInvitation = new RequestConfirmInvitation(token);
		FragmentTask task = new FragmentTask(callbackKey, requestConfirmInvitation, RequestConfirmInvitation.parser);
		executeTask(task);
	}

	public void confirm(String callbackKey, String confirmationToken, String clientId) {
		RequestConfirm requestConfirm = new RequestConfirm(confirmationToken, clientId);
		FragmentTask task = new FragmentTask(callbackKey, requestConfirm, RequestConfirm.parser);
		executeTask(task);
	}

	public void fetchImage(String callbackKey, Organization organization) {
		RequestGetImage requestGetImage = new RequestGetImage(organization);
		// SaveImageTask runs on the background thread after parsing, and only on success.
		FragmentTask task = new FragmentTask(callbackKey, requestGetImage, RequestGetImage.parser, new SaveImageTask());
		executeTask(task);
	}

	@SuppressLint("NewApi")
	public void fetchImage(String callbackKey, Contact contact, RequestGetImage.ImageType imageType, boolean saveInDatabase) {
		RequestGetImage request = new RequestGetImage(contact, imageType);
		FragmentTask task = new FragmentTask(callbackKey, request, RequestGetImage.parser, new SaveImageTask(
				saveInDatabase));
		task.setFragment(this);
		addTask(task);
		// Contact images use the pool of 5 threads, unlike the organization variant above.
		execute(task, executor);

	}

	public void fetchImageFromGravatar(String callbackKey, Contact contact, RequestGravatarParams params) {
		RequestGravatar request = new RequestGravatar(contact, params.getImageType());
		FragmentTask task = new FragmentTask(callbackKey, request, RequestGravatar.parser, new SaveGravatarImage(
				params));
		executeTask(task);
	}

	/**
	 * Before HONEYCOMB, executeOnExecutor is not available, so the pool argument is ignored and
	 * plain execute() is used.
	 */
	@SuppressWarnings("deprecation")
	private void execute(FragmentTask task, ExecutorService executor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(executor);
		} else {
			task.execute();
		}
	}

	/**
	 * Registering after a result is parked still works, provided it happens before the next
	 * onResume.
	 */
	public void registerCallback(String callbackKey, TaskCallbacks<?> listener) {
		callbacksMap.put(callbackKey, listener);
	}

	public void unRegisterCallback(String callbackKey) {
		callbacksMap.remove(callbackKey);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof RestFragmentObserver) {
			fragmentObserver = (RestFragmentObserver) activity;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Retained, so this runs only when the activity really ends; queued tasks still finish.
		executor.shutdown();
		uploadExecutor.shutdown();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The activity's callbacks are dropped, so results finishing while detached are stored in
		// savedResults.
		fragmentObserver = null;
		callbacksMap.clear();
	}

	public boolean deliverCallbacks() {
		return deliverCallbacks;
	}

	/**
	 * Results are routed by type: a ServerCommunicationException goes to
	 * onServerCommunicationError, an ApiError to onError, and anything else, including null, to
	 * onPostExecute with its request.
	 */
	protected void deliverCallback(TaskCallbacks callback, Object result, Request request) {
		if (result instanceof ServerCommunicationException) {
			callback.onServerCommunicationError((ServerCommunicationException) result);
		} else if (result instanceof ApiError) {
			callback.onError((ApiError) result);
		} else {
			callback.onPostExecute(result, request);
		}
	}

	/**
	 * The {@link RestFragmentObserver} observer allow to react to specific
	 * events of the {@link RestFragment} instance.
	 * 
	 */
	public interface RestFragmentObserver {

		/**
		 * This callback notify that pending operation result has been delivered
		 * to {@link RestFragment} callback
		 */
		void afterSavedResultsDelivered();
	}

	public interface ProgressListener {
		void onProgress(int percent);
	}

	public interface TaskCallbacks<T> {
		void onPostExecute(T result, Request request);

		void onError(ApiError error);

		void onServerCommunicationError(ServerCommunicationException exception);
	}
}
