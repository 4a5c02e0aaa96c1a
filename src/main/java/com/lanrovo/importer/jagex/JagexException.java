/*
 * Checked exception whose message is shown to the user as is, optionally wrapping the low-level
 * cause.
 */
package com.lanrovo.importer.jagex;

/**
 * A Jagex-login failure whose {@link #getMessage()} is a plain-language sentence meant for the user.
 */
public class JagexException extends Exception {
    public JagexException(String message) {
        super(message);
    }

    public JagexException(String message, Throwable cause) {
        super(message, cause);
    }
}
