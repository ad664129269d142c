/*
 * Maps a server RequestResponse to a result object. A Gravatar request answered with 404 yields
 * null, any status of 400 or above yields an ApiError read from the body, and every other status
 * goes to the subclass's parseData. A ParserException from either path becomes an ApiError with a
 * fixed message.
 */
package com.branorix.team.touch.parser;

import com.branorix.team.touch.server.communication.RequestResponse;
import com.branorix.team.touch.server.communication.contact.RequestGravatar;

public abstract class AbstractParser {

    private static final String TAG = AbstractParser.class.getName();

    private static final String ERROR_PANIC_MESSAGE = "Oops! Something went wrong :(";

    private static final int ERROR_STATUS_CODE = 400;

    private Parser mParser = new Parser();

    public Object parse(RequestResponse result) {
        Object parsedResult = null;
        try {
            // A missing Gravatar is an expected answer rather than an error, so it skips the
            // ApiError path.
            if (result.getRequest() instanceof RequestGravatar && result.getStatusCode() == 404) {
                return null;
            }
            if (result.getStatusCode() >= ERROR_STATUS_CODE) {
                ApiError error = mParser.getResponseError(result.getJsonResult());
                // Gson yields null for an empty body, and this fallback covers that case.
                if (error == null) {
                    error = new ApiError();
                    error.setMessage(ERROR_PANIC_MESSAGE);
                }
                parsedResult = error;
                error.setRequest(result.getRequest());
                error.setStatusCode(result.getStatusCode());
            } else {
                parsedResult = parseData(result);
            }
        } catch (ParserException e) {
            ApiError error = new ApiError();
            parsedResult = error;
            error.setStatusCode(result.getStatusCode());
            error.setMessage(ERROR_PANIC_MESSAGE);
            error.setRequest(result.getRequest());
            e.printStackTrace();
        }
        return parsedResult;
    }

    protected abstract Object parseData(RequestResponse result) throws ParserException;
}
