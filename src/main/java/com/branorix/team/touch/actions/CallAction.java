/*
 * Places a phone call to a contact, worth 5 points, after checking the contact's number with
 * PhoneValidator; a rejected number shows a toast and no intent is sent.
 */
package com.branorix.team.touch.actions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.views.PhoneValidator;

/**
 *         Action which gives possibility to call to other Contact
 * 
 */
public class CallAction extends Action {

	private static final int POINTS = 5;

	@Override
	public int getPoints() {
		return POINTS;
	}
	
	@Override
	protected void execute(Activity activity, Contact contact) {
		if (valiadatePhoneNumber(activity, contact) == true)
		{
			final Intent phoneCallIntent = new Intent();
        	phoneCallIntent.setAction(Intent.ACTION_CALL);
			// The stored number goes into a tel: URI unchanged, and ACTION_CALL dials it directly
			// rather than opening the dialer.
			phoneCallIntent.setData(Uri.parse("tel:" + contact.getPhoneNumber()));
			
			try {
				activity.startActivity(phoneCallIntent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(activity, R.string.error_no_caller_app_on_device,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns false and shows the missing-number toast when validateText rejects the number, true
	 * otherwise.
	 */
	private boolean valiadatePhoneNumber(Activity activity, Contact contact) {
		boolean validationOK = true;
		PhoneValidator phoneValidator = new PhoneValidator();
		if (phoneValidator.validateText(contact.getPhoneNumber()) == false) {
			Toast toast = Toast.makeText(activity,
					R.string.phonenumber_missing, Toast.LENGTH_LONG);
			toast.show();
			validationOK = false;
		}
		return validationOK;
	}
}
