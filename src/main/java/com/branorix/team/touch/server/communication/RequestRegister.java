/*
 * Registers an email and a device name by POSTing them as a UTF-8 form body to "auth/register"
 * under the API base URL, without authentication. The static parser passes the reply's JSON to
 * Parser's authorize method. The class is Serializable, but its superclass Request is not. On
 * deserialization, Request's fields are rebuilt by its no-arg constructor, so the client wrapper
 * is new and timeOfExecution is null.
 */
package com.branorix.team.touch.server.communication;

import com.google.common.base.Throwables;
import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.parser.Parser;
import com.branorix.team.touch.parser.ParserException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class RequestRegister extends Request implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String URL = "auth/register";

    private static final String EMAIL_FIELD = "email";

    private static final String DEVICE_NAME_FIELD = "device_name";

    /**
     * Sent as the "device_name" form field.
     */
    private String deviceName;

    /**
     * Sent as the "email" form field.
     */
    private String email;

    public RequestRegister(String email, String deviceName) {
        this.email = email;
        this.deviceName = deviceName;
    }

    @Override
    public String getRelativeRequestUrl() {
        return URL;
    }

    @Override
    protected HttpRequestBase buildRequest() {
        HttpPost request = new HttpPost();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        // Null values are passed to the form entity as they are.
        nameValuePairs.add(new BasicNameValuePair(EMAIL_FIELD, email));
        nameValuePairs.add(new BasicNameValuePair(DEVICE_NAME_FIELD, deviceName));
        HttpEntity httpEntity;
        try {
            httpEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(Throwables.getStackTraceAsString(e));
        }
        request.setEntity(httpEntity);
        return request;
    }

    public String getEmail() {
        return email;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    public static AbstractParser parser = new AbstractParser() {

        @Override
        protected Object parseData(RequestResponse result) throws ParserException {
            Parser parser = new Parser();
            return parser.getResponseAuthorize(result.getJsonResult());
        }
    };
}
