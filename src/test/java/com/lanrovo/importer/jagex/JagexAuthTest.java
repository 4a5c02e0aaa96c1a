package com.lanrovo.importer.jagex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JagexAuthTest {
    private static final String TOKEN = FakeJagex.fragmentFor("http://x/?state=s1&nonce=n1").split("id_token=")[1]
            .split("&")[0];

    private static String refusal(Map<String, String> params) {
        return assertThrows(JagexException.class, () -> JagexAuth.validateCallback(params, "s1", "n1")).getMessage();
    }

    @Test
    void validateCallbackRefusesAllButThisLoginsToken() throws JagexException {
        assertEquals("The Jagex login was cancelled.",
                refusal(Map.of("error", "access_denied", "id_token", TOKEN, "state", "s1")));
        assertEquals("Jagex refused the login (invalid_scope: bad).",
                refusal(Map.of("error", "invalid_scope", "error_description", "bad")));
        assertEquals("That login result doesn't belong to this login. Please try again.",
                refusal(Map.of("id_token", TOKEN, "state", "S1")));
        assertEquals("Jagex didn't send a login token. Please try again.", refusal(Map.of("state", "s1")));
        assertEquals("The login token doesn't match this login. Please try again.",
                assertThrows(JagexException.class,
                        () -> JagexAuth.validateCallback(Map.of("id_token", TOKEN, "state", "s1"), "s1", "n2"))
                        .getMessage());
        assertEquals(TOKEN, JagexAuth.validateCallback(Map.of("id_token", TOKEN, "state", "s1"), "s1", "n1"));
        // A token without a readable nonce is let through.
        assertEquals("abc", JagexAuth.validateCallback(Map.of("id_token", "abc", "state", "s1"), "s1", "n1"));
    }

    @Test
    void parseCharactersSkipsEntriesWithoutAnId() throws JagexException {
        List<JagexCharacter> list = JagexAuth.parseCharacters(
                "[{\"accountId\":111,\"displayName\":\"Zezima\"},{\"displayName\":\"NoId\"},{\"accountId\":\"222\"}]");
        assertEquals(2, list.size());
        assertEquals("111", list.get(0).getAccountId());
        assertEquals("Zezima", list.get(0).getDisplayName());
        assertNull(list.get(1).getDisplayName());
        assertEquals("Jagex sent a character list we couldn't read.",
                assertThrows(JagexException.class, () -> JagexAuth.parseCharacters("{\"accounts\":[]}")).getMessage());
    }
}
