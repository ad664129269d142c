/*
 * Callback invoked with the Contact whose invitation should be sent again.
 */
package com.branorix.team.touch.organization.screens.add;

import com.branorix.team.touch.shared.managers.database.contact.Contact;

public interface OnResendInvitationCommandListener {
	public void resendInvitatationCommand(Contact contact);
}
