/*
 * Checked exception whose message prefixes the given detail with a fixed notice and a newline.
 */
package com.branorix.team.touch.parser;

public class ParserException extends Exception {

    private static final long serialVersionUID = 1L;

    private static String MESSAGE = "Could'nt parse server response.";

    public ParserException(String message) {
        super(MESSAGE + "\n" + message);
    }
}
