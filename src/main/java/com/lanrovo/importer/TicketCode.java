/*
 * The rules of a ticket code as the customer types it: spaces and hyphens don't count, case
 * doesn't matter, and a code is exactly eight letters or digits.
 */
package com.lanrovo.importer;

import java.util.Locale;

/**
 * Normalises, checks and formats ticket codes ({@code XXXX-XXXX}).
 */
public final class TicketCode {
    private TicketCode() {}

    /** Drops spaces and hyphens and upper-cases; null gives "". */
    public static String normalize(String text) {
        return text == null ? "" : text.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    /** True for exactly 8 letters or digits, as {@link #normalize} gives them. */
    public static boolean isValid(String normalized) {
        return normalized != null && normalized.matches("[A-Z0-9]{8}");
    }

    /** A valid code as {@code XXXX-XXXX}; any other text is returned as it is (null gives ""). */
    public static String format(String text) {
        String n = normalize(text);
        if (!isValid(n)) {
            return text == null ? "" : text;
        }
        return n.substring(0, 4) + "-" + n.substring(4);
    }
}
