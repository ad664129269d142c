/*
 * Opens the detail screen for a contact, worth 1 point, passing the contact's id under the
 * "contact_key" extra, which ContactDetailActivity must read with the same key.
 */
package com.branorix.team.touch.actions;

import android.app.Activity;
import android.content.Intent;

import com.branorix.team.touch.contact.screens.contact.detail.ContactDetailActivity;
import com.branorix.team.touch.shared.managers.database.contact.Contact;

public class OpenContactAction extends Action {
	private static final int POINTS = 1;

	@Override
	public int getPoints() {
		return POINTS;
	}
	
	@Override
	protected void execute(Activity activity, Contact contact) {
		final Intent intent = new Intent(activity, ContactDetailActivity.class);
		intent.putExtra("contact_key", contact.getId());
		activity.startActivity(intent);
	}
}
