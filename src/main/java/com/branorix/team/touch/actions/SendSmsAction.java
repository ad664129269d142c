/*
 * Opens the messaging app with the contact's number prefilled, using an sms: URI with ACTION_VIEW,
 * worth 5 points. A toast replaces the launch when no app handles the URI.
 */
package com.branorix.team.touch.actions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.shared.managers.database.contact.Contact;

/**
 *         Action which gives possibility to send sms to other Contact
 * 
 */
public class SendSmsAction extends Action {

	private static final int POINTS = 5;

	@Override
	public int getPoints() {
		return POINTS;
	}

	@Override
	protected void execute(Activity activity, Contact contact) {
		final Uri smsUri = Uri.parse("sms:" + contact.getPhoneNumber());
		final Intent sendSmsIntent = new Intent(Intent.ACTION_VIEW, smsUri);

		try {
			activity.startActivity(sendSmsIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(activity, R.string.error_no_sms_app_on_device,
					Toast.LENGTH_LONG).show();
		}
	}
}
