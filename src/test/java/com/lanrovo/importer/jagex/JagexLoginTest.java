package com.lanrovo.importer.jagex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrovo.importer.TestServer;
import com.lanrovo.importer.platform.BrowserLauncher;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class JagexLoginTest {
    @Test
    void aPastedAddressFinishesTheLogin() throws Exception {
        try (TestServer jagex = FakeJagex.start()) {
            JagexLogin[] login = new JagexLogin[1];
            login[0] = new JagexLogin(new BrowserLauncher() {
                @Override
                public void open(String url) throws JagexException {
                    login[0].submitPastedAddress("  http://localhost/#" + FakeJagex.fragmentFor(url) + " ");
                }
            });
            JagexLogin.Result result = login[0].run();

            assertEquals("sid-1", result.getSessionId());
            assertEquals(List.of("Zezima", "Unnamed character (account 222)"),
                    result.getCharacters().stream().map(JagexCharacter::toString).collect(Collectors.toList()));
            assertTrue(jagex.requests.get(1).startsWith("GET /game-session/v1/accounts Bearer sid-1"));
        }
    }

    @Test
    void captureTakesOnlyThisLoginsAnswer() throws Exception {
        CompletableFuture<Map<String, String>> callback = new CompletableFuture<>();
        LoopbackServer server = new LoopbackServer("mine", callback);
        server.start();
        try {
            assertTrue(FakeJagex.capture("id_token=t&state=theirs").contains("\"ok\":false"));
            assertFalse(callback.isDone());
            assertTrue(FakeJagex.capture("id_token=t&state=mine").contains("\"ok\":true"));
            assertEquals("t", callback.get().get("id_token"));
        } finally {
            server.stop();
            server.stop();
        }
    }

    @Test
    void parsePastedAddressTakesOnlyAnAnswerOfThisLogin() throws JagexException {
        assertEquals("t", JagexLogin.parsePastedAddress("http://LOCALHOST/?id_token=t&state=s", "s").get("id_token"));
        assertEquals("access_denied",
                JagexLogin.parsePastedAddress("http://localhost/#error=access_denied&state=x", "s").get("error"));
        assertTrue(refusal("https://example.com/#id_token=t&state=s").startsWith("That isn't the right address."));
        assertTrue(refusal("http://localhost/").startsWith("That isn't the right address."));
        assertTrue(refusal("http://localhost/#code=c&state=s").startsWith("That address is incomplete."));
        assertTrue(refusal("http://localhost/#id_token=t&state=other").startsWith("That address is from a different login."));
    }

    private static String refusal(String text) {
        return assertThrows(JagexException.class, () -> JagexLogin.parsePastedAddress(text, "s")).getMessage();
    }
}
