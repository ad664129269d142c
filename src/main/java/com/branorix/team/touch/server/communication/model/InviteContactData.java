/*
 * Gson model of an invite-contact response, carrying the contact id and a status string that
 * isAlreadyInvited interprets.
 */
package com.branorix.team.touch.server.communication.model;

import com.google.gson.annotations.SerializedName;

public class InviteContactData {
	
	@SerializedName("contact_id")
	private long contactId;
	
	@SerializedName("status")
	private String status;
	
	public boolean isAlreadyInvited() {
		// A missing or null status throws IllegalStateException instead of being read as not
		// invited.
		if (status == null) {
			throw new IllegalStateException("Status is null. This class should be used as a model for response from server for request RequestInviteContact");
		}
		// Exact, case-sensitive match: "already invited" gives true, and any other value, such as
		// "Already Invited", gives false.
		return status.equals("already invited");
	}

	public long getContactId() {
		return contactId;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "InviteContactData [contactId=" + contactId + ", status="
				+ status + "]";
	}

}
