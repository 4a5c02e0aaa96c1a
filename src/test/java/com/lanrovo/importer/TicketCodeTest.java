package com.lanrovo.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TicketCodeTest {
    @Test
    void normalizesChecksAndFormatsCodes() {
        assertEquals("", TicketCode.normalize(null));
        assertEquals("ABCD2345", TicketCode.normalize(" abcd - 23 45 "));
        assertTrue(TicketCode.isValid("ABCD2345"));
        assertFalse(TicketCode.isValid("ABCD234"));
        assertFalse(TicketCode.isValid("ABCD23456"));
        assertFalse(TicketCode.isValid("ABCD_234"));
        assertEquals("ABCD-2345", TicketCode.format("abcd2345"));
        assertEquals("abc", TicketCode.format("abc"));
    }
}
