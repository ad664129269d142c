/*
 * Declares a single no-argument callback for a request to configure an organization.
 */
package com.branorix.team.touch.contact.screens.contacts.list;

public interface OnOrganizationConfigureListener {
    public void onConfigureOrganization();
}
