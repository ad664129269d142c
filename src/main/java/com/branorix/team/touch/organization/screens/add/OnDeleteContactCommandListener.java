/*
 * Callback for a host that handles a command to delete a contact.
 */
package com.branorix.team.touch.organization.screens.add;

public interface OnDeleteContactCommandListener {
	public void deleteContactCommand();
}
