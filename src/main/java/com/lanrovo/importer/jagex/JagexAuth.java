/*
 * Builds the authorize address and turns the returned address parameters into a map. It then
 * checks that map against the state and nonce the caller generated, exchanges the token for a
 * session id and fetches the account's characters over HTTPS. Parsing and checking are stateless
 * apart from the shared random source and HTTP client. The network steps must run in order:
 * validateCallback's token goes into createSession, and its session id goes into listCharacters.
 * Every failure surfaces as JagexException carrying a sentence for the user.
 */
package com.lanrovo.importer.jagex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Jagex login handshake, as pure functions over parameters and JSON, plus the calls to Jagex's
 * game-session API.
 *
 * <p>The browser hands the login token back in the <em>fragment</em> of the callback URL.
 * Validation rejects error responses, a state mismatch and, when the token carries one, a nonce
 * mismatch.
 */
public final class JagexAuth {
    private JagexAuth() {}

    /**
     * Appended to the authorize address without encoding, so it must already be URL-safe.
     */
    public static final String CLIENT_ID = "YOUR_JAGEX_CLIENT_ID";
    /**
     * Jagex's addresses; the system properties {@code lcg.jagex.auth}, {@code lcg.jagex.sessions} and
     * {@code lcg.jagex.accounts} point them at another host. They are read once, when the class loads.
     */
    public static final String AUTH_ENDPOINT = System.getProperty("lcg.jagex.auth",
            "https://account.jagex.com/oauth2/auth");
    public static final String GAME_SESSION_URI = System.getProperty("lcg.jagex.sessions",
            "https://auth.jagex.com/game-session/v1/sessions");
    public static final String GAME_ACCOUNTS_URI = System.getProperty("lcg.jagex.accounts",
            "https://auth.jagex.com/game-session/v1/accounts");

    /**
     * Shared by every randomToken call; SecureRandom is thread-safe, so concurrent logins can draw
     * from it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * One client for all calls. Redirects are never followed, so a 3xx answer reaches the status
     * checks and fails there as a non-200. Each request also sets its own 20-second timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /** A URL-safe, unpadded-base64 token made from 24 random bytes. */
    public static String randomToken() {
        // 24 bytes encode to exactly 32 base64 characters with no padding, drawn only from
        // letters, digits, '-' and '_', so the token needs no escaping in a URL.
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * The authorize URL. {@code response_type=id_token code} is what makes the login token come back
     * in the URL fragment; {@code prompt=login} asks for a fresh Jagex login.
     */
    public static String buildAuthUrl(String state, String nonce) {
        // Only state and nonce pass through enc. The fixed parts already write the spaces between
        // response types and between scopes as '+'.
        return AUTH_ENDPOINT
                + "?response_type=id_token+code"
                + "&client_id=" + CLIENT_ID
                + "&nonce=" + enc(nonce)
                + "&state=" + enc(state)
                + "&prompt=login"
                + "&scope=openid+offline";
    }

    /**
     * Parses a callback fragment ({@code key=value&...}, with or without a leading {@code #} or
     * {@code ?}) into a map. Keys and values are URL-decoded. Later duplicates win.
     */
    public static Map<String, String> parseParams(String fragment) {
        // LinkedHashMap keeps parameters in the order they appear; a null fragment gives an empty
        // map.
        Map<String, String> out = new LinkedHashMap<>();
        if (fragment == null) {
            return out;
        }
        String f = fragment;
        // Only one leading '#' or '?' is stripped: "##a=1" yields the key "#a".
        if (f.startsWith("#") || f.startsWith("?")) {
            f = f.substring(1);
        }
        // An empty fragment splits to one empty pair, which is skipped, giving an empty map;
        // "a=1&&b=2" gives two entries.
        for (String pair : f.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Splits on the first '=' only, so "a=b=c" gives key a and value "b=c"; a pair with no
            // '=' maps to "".
            int eq = pair.indexOf('=');
            String k = eq >= 0 ? pair.substring(0, eq) : pair;
            String v = eq >= 0 ? pair.substring(eq + 1) : "";
            // Decoding comes after splitting, so an encoded %26 or %3D inside a value never splits
            // it; '+' decodes to a space.
            out.put(dec(k), dec(v));
        }
        return out;
    }

    /**
     * Validates a parsed callback and returns the id_token it carries.
     *
     * @throws JagexException with a user-facing and plain-language message if Jagex refused the
     *     login, the state does not match, the token is missing or its nonce does not match.
     */
    public static String validateCallback(Map<String, String> params, String expectedState, String expectedNonce)
            throws JagexException {
        // Error is checked first, so a response carrying both an error and a token is still
        // refused.
        String error = params.get("error");
        if (error != null) {
            String desc = params.getOrDefault("error_description", "");
            // access_denied gets its own message. Any other code, e.g. error=invalid_scope with
            // error_description=bad, reads "Jagex refused the login (invalid_scope: bad)."
            if ("access_denied".equals(error)) {
                throw new JagexException("The Jagex login was cancelled.");
            }
            throw new JagexException("Jagex refused the login (" + error
                    + (desc.isEmpty() ? "" : ": " + desc) + ").");
        }
        String state = params.get("state");
        // Exact, case-sensitive match; a missing state fails the same way as a wrong one.
        if (state == null || !state.equals(expectedState)) {
            throw new JagexException("That login result doesn't belong to this login. Please try again.");
        }
        String idToken = params.get("id_token");
        if (idToken == null || idToken.isEmpty()) {
            throw new JagexException("Jagex didn't send a login token. Please try again.");
        }
        // The nonce is inside the id_token, so check it there. A token without a readable nonce is
        // let through rather than rejected.
        String tokenNonce = nonceFromIdToken(idToken);
        if (tokenNonce != null && !tokenNonce.equals(expectedNonce)) {
            throw new JagexException("The login token doesn't match this login. Please try again.");
        }
        return idToken;
    }

    /** Reads the {@code nonce} claim from a JWT's payload, or {@code null} if it cannot be read. */
    public static String nonceFromIdToken(String idToken) {
        try {
            // Only the second dot-separated part is read, so "a.b" is enough and "abc" returns
            // null.
            String[] parts = idToken.split("\\.");
            if (parts.length < 2) {
                return null;
            }
            // padBase64 restores '=' padding before decoding: a 6-character part becomes 8 with
            // "==".
            byte[] payload = Base64.getUrlDecoder().decode(padBase64(parts[1]));
            JsonObject obj = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonElement n = obj.get("nonce");
            // A nonce that is not a primitive, e.g. an object, makes getAsString throw. The catch
            // then returns null, as it does for bad base64 or bad JSON.
            return (n == null || n.isJsonNull()) ? null : n.getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Trades the id_token for a session id via {@link #GAME_SESSION_URI}. */
    public static String createSession(String idToken) throws JagexException {
        // Gson builds the body {"idToken": ...} and escapes the token inside the string.
        JsonObject body = new JsonObject();
        body.addProperty("idToken", idToken);

        HttpRequest req = HttpRequest.newBuilder(URI.create(GAME_SESSION_URI))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HttpResponse<String> res = send(req);
        // Only 200 counts; any other status, including an unfollowed redirect, is reported with
        // its code.
        if (res.statusCode() != 200) {
            throw new JagexException("Jagex didn't start a game session (HTTP " + res.statusCode()
                    + "). Please try again.");
        }
        // The JagexException thrown inside this try is not a RuntimeException, so it passes the
        // catch unchanged. JSON syntax errors, a non-object body and a non-string sessionId all
        // become the "couldn't read" message.
        try {
            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
            JsonElement id = obj.get("sessionId");
            if (id == null || id.isJsonNull() || id.getAsString().isEmpty()) {
                throw new JagexException("Jagex didn't send a Session ID. Please try again.");
            }
            return id.getAsString();
        } catch (RuntimeException e) {
            throw new JagexException("Jagex sent an answer we couldn't read. Please try again.", e);
        }
    }

    /**
     * Lists every character on the account via {@link #GAME_ACCOUNTS_URI}, with the session id as a
     * Bearer token.
     */
    public static List<JagexCharacter> listCharacters(String sessionId) throws JagexException {
        // The session id is the only credential sent; the id_token is not used again.
        HttpRequest req = HttpRequest.newBuilder(URI.create(GAME_ACCOUNTS_URI))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + sessionId)
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> res = send(req);
        if (res.statusCode() != 200) {
            throw new JagexException("Jagex didn't list your characters (HTTP " + res.statusCode()
                    + "). Please try again.");
        }
        // A 200 answer whose body is not a JSON array is reported as unreadable by
        // parseCharacters.
        return parseCharacters(res.body());
    }

    /** Parses the accounts JSON; entries without an {@code accountId} are skipped. */
    public static List<JagexCharacter> parseCharacters(String json) throws JagexException {
        try {
            // The top level must be an array; an empty array gives an empty list, which run()
            // turns into its no-characters message.
            JsonArray arr = JsonParser.parseString(json).getAsJsonArray();
            List<JagexCharacter> out = new ArrayList<>();
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                JsonElement id = o.get("accountId");
                // Entries without an id are dropped, so the list can be shorter than the array. A
                // missing displayName keeps the entry with a null name.
                if (id == null || id.isJsonNull()) {
                    continue;
                }
                JsonElement name = o.get("displayName");
                // getAsString also accepts a numeric accountId and returns its text form.
                out.add(new JagexCharacter(id.getAsString(),
                        (name == null || name.isJsonNull()) ? null : name.getAsString()));
            }
            return out;
        } catch (RuntimeException e) {
            throw new JagexException("Jagex sent a character list we couldn't read.", e);
        }
    }

    /**
     * Every network failure collapses into two messages. A request timeout arrives as
     * HttpTimeoutException, an IOException, and so gets the connection message.
     */
    private static HttpResponse<String> send(HttpRequest req) throws JagexException {
        try {
            return HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new JagexException("Couldn't reach Jagex. Check your internet connection and try again.", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new JagexException("Cancelled.", e);
        }
    }

    /**
     * Appends '=' until the length is a multiple of 4. A length of 4k+1 gets "===", which cannot
     * decode, so nonceFromIdToken's catch returns null.
     */
    private static String padBase64(String s) {
        int mod = s.length() % 4;
        return mod == 0 ? s : s + "====".substring(0, 4 - mod);
    }

    /**
     * Form-style UTF-8 encoding; spaces become '+', the same form dec reverses.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * A malformed escape such as "%zz" keeps the raw text instead of failing the whole parse.
     */
    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
