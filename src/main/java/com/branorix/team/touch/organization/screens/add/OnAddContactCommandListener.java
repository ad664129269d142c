/*
 * Callback for a host that handles a command to add a contact.
 */
package com.branorix.team.touch.organization.screens.add;

public interface OnAddContactCommandListener {
	public void onAddContactCommand();
}
