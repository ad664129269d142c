/*
 * Holds the contact list and last-updated string from a contacts fetch in final fields, set once
 * by the constructor.
 */
package com.branorix.team.touch.server.communication.model;

import com.branorix.team.touch.shared.managers.database.contact.Contact;

import java.util.List;

public class GetContactsResponseWrapper {

	/**
	 * The list reference is kept, not copied, so later changes to the caller's list show through
	 * getContacts.
	 */
	private final List<Contact> contacts;
	private final String lastUpadted;

	public GetContactsResponseWrapper(List<Contact> contacts, String lastUpdated) {
		this.contacts = contacts;
		this.lastUpadted = lastUpdated;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public String getLastUpadted() {
		return lastUpadted;
	}

}
