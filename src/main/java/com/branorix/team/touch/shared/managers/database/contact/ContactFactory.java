/*
 * Builds a placeholder Contact whose email, name, surname, position and phone number come from
 * string resources, read through the application context; all other fields keep the values a new
 * Contact starts with.
 */
package com.branorix.team.touch.shared.managers.database.contact;

import android.content.Context;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.application.TeamTouchApplication;

public class ContactFactory {

    /**
     * Creates "by default" contact.
     * 
     * @return "by default" contact.
     */
    public static Contact createDefaultContact() {
        // Nothing is saved here; storing the contact is left to the caller.
        Contact contact = new Contact();
        Context ctx = TeamTouchApplication.getContext();

        contact.setEmail(ctx.getResources().getString(R.string.default_email));
        contact.setName(ctx.getResources().getString(R.string.default_name));
        contact.setSurname(ctx.getResources().getString(R.string.default_surname));
        contact.setPosition(ctx.getResources().getString(R.string.default_position));
        contact.setPhoneNumber(ctx.getResources().getString(R.string.default_phone_number));

        return contact;
    }

}
