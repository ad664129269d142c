/*
 * Gson model of the add-organization response, holding the id and own_contact_id values with plain
 * getters and setters.
 */
package com.branorix.team.touch.server.communication.organization;

import com.google.gson.annotations.SerializedName;

public class AddOrganizationResponseWrapper {

	@SerializedName("id")
	private long id;
	
	/**
	 * Primitive long, so an absent own_contact_id reads as 0, not null.
	 */
	@SerializedName("own_contact_id")
	private long ownContactId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getOwnContactId() {
		return ownContactId;
	}

	public void setOwnContactId(long ownContactId) {
		this.ownContactId = ownContactId;
	}
	
}
