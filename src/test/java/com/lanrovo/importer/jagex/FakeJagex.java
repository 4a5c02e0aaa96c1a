package com.lanrovo.importer.jagex;

import com.lanrovo.importer.TestServer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/** Jagex's game-session API in a test, where Surefire points JagexAuth, and the answer of its login page. */
public final class FakeJagex {
    private FakeJagex() {}

    public static TestServer start() throws IOException {
        return new TestServer(URI.create(JagexAuth.GAME_SESSION_URI).getPort())
                .answer("POST /game-session/v1/sessions", 200, "{\"sessionId\":\"sid-1\"}")
                .answer("GET /game-session/v1/accounts", 200,
                        "[{\"accountId\":\"111\",\"displayName\":\"Zezima\"},{\"accountId\":\"222\"}]");
    }

    /** The fragment Jagex sends the browser back with for this authorize address. */
    public static String fragmentFor(String authUrl) {
        Map<String, String> query = JagexAuth.parseParams(URI.create(authUrl).getRawQuery());
        String payload = "{\"nonce\":\"" + query.get("nonce") + "\"}";
        String idToken = "e30." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
        return "code=c1&id_token=" + idToken + "&state=" + query.get("state");
    }

    /** Does what the callback page's script does: posts the fragment to the listener's /capture. */
    public static String capture(String fragment) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost/capture"))
                .POST(HttpRequest.BodyPublishers.ofString(fragment)).build();
        return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body();
    }
}
