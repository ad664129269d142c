/*
 * Checked exception for server-communication failures that can carry the Request that caused them,
 * alongside a message or a wrapped cause.
 */
package com.branorix.team.touch.server.communication.utils;

import com.branorix.team.touch.parser.ParserException;
import com.branorix.team.touch.server.communication.Request;

public class ServerCommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Request, causing exception.
     */
    private Request request;

    public ServerCommunicationException(final String message, final Request request) {
        super(message);
        this.request = request;
    }

    /**
     * The parser exception becomes the cause, and the message is that cause's toString().
     */
    public ServerCommunicationException(final ParserException e, final Request request) {
        super(e);
        this.request = request;
    }

    /**
     * Leaves the request null; setRequest can attach it afterwards.
     */
    public ServerCommunicationException(final String message, final Exception ex ) {
        super(message, ex);
    }
    
    public Request getRequest() {
        return request;
    }

    public void setRequest(final Request request) {
        this.request = request;
    }
}
