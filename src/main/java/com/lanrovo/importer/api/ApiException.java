/*
 * Checked exception of the bot API whose message is shown to the user as is, with a short error
 * code beside it for the code that decides what to offer next.
 */
package com.lanrovo.importer.api;

/**
 * A bot-API failure whose {@link #getMessage()} is a plain-language sentence meant for the user.
 */
public class ApiException extends Exception {
    /** Given when the server can't be reached; the caller may then simply try again. */
    public static final String NETWORK = "network";

    private final String error;

    public ApiException(String error, String message) {
        super(message);
        this.error = error;
    }

    public ApiException(String error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    /** {@link #NETWORK}, or the server's error code, e.g. {@code expired_code}. */
    public String getError() {
        return error;
    }
}
