/*
 * Abstract base for the contact requests that holds the form and query field names used as
 * parameter keys, such as "fname" for the first name and "lname" for the surname.
 */
package com.branorix.team.touch.server.communication.contact;

import com.branorix.team.touch.server.communication.Request;

public abstract class  RequestContact extends Request {
    protected static final String FIELD_EMAIL = "email";
    protected static final String FIELD_NAME = "fname";
    protected static final String FIELD_SURNAME = "lname";
    protected static final String FIELD_ORGANIZATION_ID = "organization_id";
    protected static final String FIELD_PHONE = "phone";
    protected static final String FIELD_POSITION = "position";
}
