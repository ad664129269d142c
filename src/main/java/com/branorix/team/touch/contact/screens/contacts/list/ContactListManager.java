/*
 * Defines what the contact list's host supplies: contact-click and organization-configure
 * callbacks, the task fragment, adding members, and reacting to owner removal.
 */
package com.branorix.team.touch.contact.screens.contacts.list;

import com.branorix.team.touch.background.tasks.RestFragment;
import com.branorix.team.touch.shared.managers.database.organization.Organization;

public interface ContactListManager extends OnContactClickListener, OnOrganizationConfigureListener {
    RestFragment getTaskFragment();
    
    void addNewMember(Organization organization);

    void onDeviceOwnerDeletedFromOrganization();
}
