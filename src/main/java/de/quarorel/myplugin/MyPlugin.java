/*
 * Bridges calls from the Cordova web layer to Android: execute dispatches on the action name,
 * reads positional arguments from the JSON array, and either answers through the callback or
 * drives the host activity. Only the two validation actions send a result, an OK carrying a
 * boolean. The progress actions cast the host activity to AboutActivity and the alert casts it to
 * FragmentActivity. Returning true marks an action handled, while an unknown name returns false so
 * Cordova reports it as unsupported. Composer actions open other apps by intent and show a toast
 * on the UI thread when no app can handle it.
 */
package de.quarorel.myplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.dialogs.MessageDialogFragment;
import com.branorix.team.touch.info.screens.about.AboutActivity;
import com.branorix.team.touch.utils.Log;
import com.branorix.team.touch.views.EmailValidator;
import com.branorix.team.touch.views.PhoneValidator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPlugin extends CordovaPlugin
{

    /**
     * Action names are compared with case-sensitive equals, so they must match the strings passed
     * from the web side exactly.
     */
    private static final String ACTION_VALIDATE_EMAIL = "validateEmail";
	private static final String ACTION_VALIDATE_PHONENUMBER = "validatePhoneNumber";
	private static final String ACTION_SHOW_ALERT = "showAlert";
	private static final String ACTION_SHOW_PROGRESS = "showProgressHUDinAboutViewController";
	private static final String ACTION_HIDE_PROGRESS = "hideProgressHUDinAboutViewController";
	private static final String ACTION_DISMISS_ABOUT_ACTIVITY = "dissmissAboutViewController";

	private static final String TAG = MyPlugin.class.getName();

    public static final String ACTION_ADD_CALENDAR_ENTRY = "addCalendarEntry";
	private static final String ACTION_SHOW_MESSAGE_COMPOSER = "showMessageComposer";
	private static final String ACTION_SHOW_MAIL_COMPOSER = "showMailComposer";


	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		Log.i("Action: " + action);

		if (action.equals("showMailComposer"))
		{
			// The arguments are ordered subject, body, recipient, so the recipient is at index 2.
			String recipient = args.getString(2);
			String subject = args.getString(0);
			String body = args.getString(1);
			showEmailComposer(recipient, subject, body);
		}
		else if (action.equals(ACTION_SHOW_MESSAGE_COMPOSER))
		{
			String messageBody = args.getString(0);
			showSmsMessageComposer(messageBody);
		}
		else if (action.equals(ACTION_VALIDATE_EMAIL))
		{
			String emailToValidate = args.getString(0);
			final EmailValidator emailValidator = new EmailValidator();

			// The boolean is passed straight back to the caller as the plugin result.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, emailValidator.validateText(emailToValidate)));
		}
		else if (action.equals(ACTION_VALIDATE_PHONENUMBER))
		{
			String phoneNumberToValidate = args.getString(0);
			final PhoneValidator validator = new PhoneValidator();
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, validator.validateText(phoneNumberToValidate)));
		}
		else if (action.equals(ACTION_SHOW_PROGRESS))
		{
			showProgressBar();
		}
		else if (action.equals(ACTION_HIDE_PROGRESS))
		{
			Log.e(TAG, "Hide progress");
			hideProgressBar();
		}  else if (action.equals(ACTION_DISMISS_ABOUT_ACTIVITY))
		{
			// Finishes whichever activity currently hosts the plugin.
			cordova.getActivity().finish();
		}
		else if (action.equals(ACTION_SHOW_ALERT))
		{
			// Argument 0 is the message and argument 1 the title, so they are passed in swapped
			// order to showAlert(title, message).
			showAlert(args.getString(1), args.getString(0));
		}
		else
		{
			return false;
		}
			// Reached by every handled branch; a JSONException from a missing or wrong-typed
			// argument propagates to Cordova instead.
			return true;
    }

	private void showAlert(String title, String message) {
		MessageDialogFragment messageDialog = MessageDialogFragment.getSimpleMessageDialog((FragmentActivity)cordova.getActivity(), message, "message_dialog_tag");
		messageDialog.setTitle(title);
		// Shows the dialog only if the returned fragment is not already added, so it is not shown
		// a second time.
		if (!messageDialog.isAdded()) {
			FragmentActivity activity = (FragmentActivity) cordova.getActivity();
			messageDialog.show(activity.getSupportFragmentManager(), "message_dialog_tag");
		}
	}

	private void showProgressBar() {
		final AboutActivity aboutActivity = (AboutActivity) cordova.getActivity();
		// Progress UI must be changed on the main thread, so the call is posted there.
		aboutActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				aboutActivity.showProgressBar();
			}
		});
	}

	private void hideProgressBar() {
		final AboutActivity aboutActivity = (AboutActivity) cordova.getActivity();
		aboutActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				aboutActivity.hideProgressBar();
			}
		});
	}

	/**
	 * Parses argument 0 as a JSON object string and returns its "email" field, or an empty string
	 * when parsing or the lookup fails.
	 */
	private String parseMainComposerActionJson(JSONArray args)
	{
		String recipient = "";
		try
		{
			JSONObject recipientData = new JSONObject(args.getString(0));
			recipient = recipientData.getString("email");
		} catch (JSONException ex)
		{
			ex.printStackTrace();
		}

		return recipient;
	}

	private void showSmsMessageComposer(String messageBody)
	{
		final Activity myActivity = cordova.getActivity();

		// A bare sms: URI opens a messaging app with no recipient; the text goes in the sms_body
		// extra.
		Uri smsUri = Uri.parse("sms:");
		Intent smsIntent = new Intent(Intent.ACTION_VIEW, smsUri);
		smsIntent.putExtra("sms_body", messageBody);
		try {
			myActivity.startActivity(smsIntent);
		}catch(ActivityNotFoundException actEx) {
			// execute runs off the UI thread, where a toast can't be made.
			myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(myActivity, R.string.error_no_sms_app_on_device, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	private void showEmailComposer(String recipient, String subject, String message)
	{
		final Activity myActivity = cordova.getActivity();
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type asks for apps that handle email messages.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);

		final EmailValidator validator = new EmailValidator();

		// The recipient is added only when it passes EmailValidator; otherwise the composer opens
		// with just the subject and body.
		if (validator.validateText(recipient)) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
		}

		try {
			myActivity.startActivity(intent);
		} catch (ActivityNotFoundException actEx) {
			// execute runs off the UI thread, where a toast can't be made.
			myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(myActivity, R.string.error_no_email_client_on_device, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
