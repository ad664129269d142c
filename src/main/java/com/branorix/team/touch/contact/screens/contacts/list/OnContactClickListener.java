/*
 * Declares callbacks for a tap or long press on a contact and for an add-member action.
 */
package com.branorix.team.touch.contact.screens.contacts.list;

import com.branorix.team.touch.shared.managers.database.contact.Contact;

public interface OnContactClickListener {
    public void onContactClick(Contact contact);

    public void onContactLongClick(Contact contact);

    public void onAddMemberClick();
}
