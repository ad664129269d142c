/*
 * Turns JSON response bodies into model objects in two ways: Gson reads a whole body into a model
 * class, or a JsonReader reads one named value or walks the top-level object for an array. Each
 * method builds its own Gson or reader, so calls share no state and can run in any order. Any
 * exception inside the String-based methods, including their own ParserException, is wrapped in a
 * new ParserException whose text holds the stack trace. getResponseBitmap is the one method that
 * decodes a raw stream and throws nothing.
 */
package com.branorix.team.touch.parser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.common.base.Throwables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.branorix.team.touch.server.communication.model.AuthenticationData;
import com.branorix.team.touch.server.communication.model.ConfirmData;
import com.branorix.team.touch.server.communication.model.GetContactsResponseWrapper;
import com.branorix.team.touch.server.communication.model.InviteContactData;
import com.branorix.team.touch.server.communication.model.RegisterData;
import com.branorix.team.touch.server.communication.organization.AddOrganizationResponseWrapper;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactImage;
import com.branorix.team.touch.shared.managers.database.organization.Organization;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class Parser {

    private static final String TAG = Parser.class.getName();

    private static final String FIELD_LAST_UPDATED = "last_updated";

    private static final String FIELD_CONTACTS = "contacts";

    private static final String FIELD_ORGANIZATIONS = "organizations";

    private static final String FIELD_CONTACT_ID = "contact_id";

    private static final String FIELD_STATUS = "status";

    private static final String FIELD_DEVICE_NAME = "device_name";

    private static final String FIELD_LOGO = "logo";

    private static final String FIELD_ID = "id";

    /**
     * Uses a plain Gson, without the StringConverter of prepareGson, to read the error body into
     * ApiError. An empty body gives null, which AbstractParser replaces with a generic error.
     */
    public ApiError getResponseError(String result) throws ParserException {
        try {
            Gson gson = new Gson();
            ApiError errorSet = gson.fromJson(result, ApiError.class);
            return errorSet;
        } catch (Exception e) {
            // ParserException only takes a String, so the cause is kept as its printed stack
            // trace.
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Reads "last_updated" and the "contacts" array from the top-level object; other keys are
     * skipped. Either key may be absent: the timestamp is then null and the list empty.
     */
    public GetContactsResponseWrapper getResponseAllContacts(String result) throws ParserException {
        try {
            String timestamp = null;
            List<Contact> contacts = new ArrayList<Contact>();
            // One Gson serves every element of the array, so the String adapter is built once per
            // call.
            Gson gson = prepareGson();
            // beginObject throws when the body does not start with an object, and the catch below
            // wraps that as a ParserException.
            JsonReader jsonReader = new JsonReader(new StringReader(result));
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String tag = jsonReader.nextName();
                if (tag.equals(FIELD_LAST_UPDATED)) {
                    // A numeric last_updated is also accepted, since nextString returns a number's
                    // text.
                    timestamp = jsonReader.nextString();
                } else if (tag.equals(FIELD_CONTACTS)) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        // fromJson on the reader consumes exactly one array element and leaves the
                        // reader at the next one, so hasNext ends the loop after the last contact.
                        Contact contact = gson.fromJson(jsonReader, Contact.class);
                        contacts.add(contact);
                    }
                    // The array must be closed before the outer loop can call nextName for the
                    // following key.
                    jsonReader.endArray();
                } else {
                    // skipValue drops the whole value, nested objects included; without it,
                    // nextName would fail on an unread value.
                    jsonReader.skipValue();
                }
            }
            return new GetContactsResponseWrapper(contacts, timestamp);
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Reads the whole body into AuthenticationData; Gson returns null for an empty body rather
     * than throwing.
     */
    public AuthenticationData getResponseAuthenticate(String result) throws ParserException {
        try {
            Gson gson = prepareGson();
            return gson.fromJson(result, AuthenticationData.class);
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Same Gson path as above, into RegisterData.
     */
    public RegisterData getResponseAuthorize(String result) throws ParserException {
        try {
            Gson gson = prepareGson();
            return gson.fromJson(result, RegisterData.class);
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    public ContactImage getResponseAddAvatar(String result) throws ParserException {
        try {
            Gson gson = prepareGson();
            return gson.fromJson(result, ContactImage.class);
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Reads only the first key of the object. {"id": 42} gives 42, while {"status": "ok", "id":
     * 42} throws because "status" comes first.
     */
    public Long getResponseAddContact(String result) throws ParserException {
        try {
            JsonReader jsonReader = new JsonReader(new StringReader(result));
            jsonReader.beginObject();
            String tagId = jsonReader.nextName();
            if (tagId.equals("id")) {
                return jsonReader.nextLong();
            }
            throw new ParserException("Expected id but not present");
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Same first-key pattern as getResponseAddContact, for a "status" value. nextString also
     * returns a number as its text, so {"status": 1} gives "1".
     */
    public String getResponseDeleteContact(String result) throws ParserException {
        try {
            JsonReader jsonReader = new JsonReader(new StringReader(result));
            jsonReader.beginObject();
            String tagId = jsonReader.nextName();

            if (tagId.equals(FIELD_STATUS)) {
                return jsonReader.nextString();
            }
            throw new ParserException("Expected status but not present");
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Works the same as getResponseDeleteContact: a body whose first key is not "status" throws.
     */
    public String getResponseEditContact(String result) throws ParserException {
        try {
            JsonReader jsonReader = new JsonReader(new StringReader(result));
            jsonReader.beginObject();
            String tagId = jsonReader.nextName();
            if (tagId.equals(FIELD_STATUS)) {
                return jsonReader.nextString();
            }
            throw new ParserException("Expected status but not present");
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Deserializes the whole body into AddOrganizationResponseWrapper with the String adapter
     * registered.
     */
    public AddOrganizationResponseWrapper getResponseAddOrganization(String result) throws ParserException {
        try {
            Gson gson = prepareGson();
            return gson.fromJson(result, AddOrganizationResponseWrapper.class);
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Collects every element of the top-level "organizations" array and skips other keys. If the
     * key is missing, the returned list is empty rather than null.
     */
    public List<Organization> getResponseGetOrganizations(String result) throws ParserException {
        try {
            List<Organization> organizations = new ArrayList<Organization>();
            Gson gson = prepareGson();
            JsonReader jsonReader = new JsonReader(new StringReader(result));
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String tag = jsonReader.nextName();
                if (tag.equals(FIELD_ORGANIZATIONS)) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        Organization organization = gson.fromJson(jsonReader, Organization.class);
                        organizations.add(organization);
                    }
                    jsonReader.endArray();
                } else {
                    jsonReader.skipValue();
                }
            }
            return organizations;
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * The first key must be "status", and its value is returned as text.
     */
    public String getResponseEditOrganization(String result) throws ParserException {
        try {
            JsonReader jsonReader = new JsonReader(new StringReader(result));
            jsonReader.beginObject();
            String tagId = jsonReader.nextName();
            if (tagId.equals(FIELD_STATUS)) {
                return jsonReader.nextString();
            }
            throw new ParserException("Expected status but not present");
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Returns the value of "logo" when it is the first key of the object, and throws otherwise.
     */
    public String getResponseAddOrganizationLogo(String result) throws ParserException {
        try {
            JsonReader jsonReader = new JsonReader(new StringReader(result));
            jsonReader.beginObject();
            String tagId = jsonReader.nextName();
            if (tagId.equals(FIELD_LOGO)) {
                return jsonReader.nextString();
            }
            throw new ParserException("Expected logo but not present");
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Same first-key check for "status" as the other delete and edit responses.
     */
    public String getResponseDeleteOrganization(String result) throws ParserException {

        try {

            JsonReader jsonReader = new JsonReader(new StringReader(result));
            jsonReader.beginObject();
            String tagId = jsonReader.nextName();
            if (tagId.equals(FIELD_STATUS)) {
                return jsonReader.nextString();
            }
            throw new ParserException("Expected status but not present");
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }

    }

    /**
     * Decodes at 32 bits per pixel. BitmapFactory returns null instead of throwing when the stream
     * is not a decodable image. Closing the stream is left to the caller.
     */
    public Bitmap getResponseBitmap(InputStream instream) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeStream(instream, null, opts);
    }

    /**
     * Registers StringConverter for every String-typed value Gson reads; a new instance is built
     * on each call.
     */
    private Gson prepareGson() {
        GsonBuilder gb = new GsonBuilder();
        gb.registerTypeAdapter(String.class, new StringConverter());
        Gson gson = gb.create();
        return gson;
    }

    public ConfirmData getResponseConfirm(String result) throws ParserException {
        try {
            Gson gson = prepareGson();
            return gson.fromJson(result, ConfirmData.class);
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Declared to return Object, but the value returned is the String under "status".
     */
    public Object getResponseUpdateDeviceName(String result) throws ParserException {
        try {
            JsonReader jsonReader = new JsonReader(new StringReader(result));
            jsonReader.beginObject();
            String tagId = jsonReader.nextName();

            if (tagId.equals(FIELD_STATUS)) {
                return jsonReader.nextString();
            }
            throw new ParserException("Expected status but not present");
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Returns the text of "device_name" when it is the first key; any other first key throws.
     */
    public Object getResponseFetchDeviceName(String result) throws ParserException {
        try {
            JsonReader jsonReader = new JsonReader(new StringReader(result));
            jsonReader.beginObject();
            String tagId = jsonReader.nextName();

            if (tagId.equals(FIELD_DEVICE_NAME)) {
                return jsonReader.nextString();
            }
            throw new ParserException("Expected status but not present");
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * The first key must be "status", and its text is returned as an Object.
     */
    public Object getResponseDeleteContactImage(String result) throws ParserException {
        try {
            JsonReader jsonReader = new JsonReader(new StringReader(result));
            jsonReader.beginObject();
            String tagId = jsonReader.nextName();
            if (tagId.equals(FIELD_STATUS)) {
                return jsonReader.nextString();
            }
            throw new ParserException("Expected status but not present");
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Parses into the same ConfirmData model as getResponseConfirm, but returns it as Object.
     */
    public Object getResponseConfirmInvitation(String result) throws ParserException {
        try {
            Gson gson = prepareGson();
            return gson.fromJson(result, ConfirmData.class);
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Deserializes the body into InviteContactData through the String-adapted Gson.
     */
    public Object getResponseInviteContact(String result) throws ParserException {
        try {
            Gson gson = prepareGson();
            return gson.fromJson(result, InviteContactData.class);
        } catch (Exception e) {
            throw new ParserException(Throwables.getStackTraceAsString(e));
        }
    }
}
