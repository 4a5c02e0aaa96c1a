/*
 * A stand-in for Jagex's sign-in page and game-session API (sessions, the account's characters),
 * for running the LCG Importer where Jagex can't be reached. It is not Jagex's server: its login
 * page signs in at once, its id_tokens are unsigned JWTs and it keeps everything in memory.
 *
 * Start it (JDK 17, no dependencies) with a port and the account's characters:
 *
 *     java stubs/JagexStub.java <port> [<accountId>=<displayName> ...]
 *     java stubs/JagexStub.java 8091 111=Zezima 222=
 *
 * An empty name ("222=" or just "222") is a character without a name; no characters at all is an
 * account that has none yet. Then point the importer here:
 *     -Dlcg.jagex.auth=http://localhost:8091/oauth2/auth
 *     -Dlcg.jagex.sessions=http://localhost:8091/game-session/v1/sessions
 *     -Dlcg.jagex.accounts=http://localhost:8091/game-session/v1/accounts
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves {@code /oauth2/auth}, {@code /game-session/v1/sessions} and
 * {@code /game-session/v1/accounts} on the loopback address. Only the id_tokens and session ids it
 * handed out itself are accepted.
 */
public final class JagexStub {
    private static final String AUTH = "/oauth2/auth";
    private static final String SESSIONS = "/game-session/v1/sessions";
    private static final String ACCOUNTS = "/game-session/v1/accounts";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** One "key": "value" member of a flat JSON object, followed by a comma or the end. */
    private static final Pattern MEMBER = Pattern.compile(
            "\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*(?:,(?=\\s*\")|$)");

    /** {accountId, displayName or ""}, in command-line order. */
    private static final List<String[]> CHARACTERS = new ArrayList<>();
    /** The "sub" of the one account everybody signs in as. */
    private static final String SUBJECT = randomToken();
    private static final Set<String> ID_TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> SESSION_IDS = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length < 1 || !args[0].matches("\\d{1,5}") ? 0 : Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('='); // "222" is read like "222="
            String id = eq < 0 ? args[i] : args[i].substring(0, eq);
            CHARACTERS.add(new String[] {id, eq < 0 ? "" : args[i].substring(eq + 1)});
            port = id.isEmpty() ? 0 : port;
        }
        if (port < 1 || port > 65535) {
            System.err.println("usage: java stubs/JagexStub.java <port> [<accountId>=<displayName> ...]");
            System.err.println("  e.g. java stubs/JagexStub.java 8091 111=Zezima 222=");
            System.exit(2);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", JagexStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://localhost:" + port;
        System.out.println("Jagex stand-in on port " + port + " (loopback only), " + CHARACTERS.size()
                + " character(s). Start the importer with:");
        System.out.println("  -Dlcg.jagex.auth=" + base + AUTH);
        System.out.println("  -Dlcg.jagex.sessions=" + base + SESSIONS);
        System.out.println("  -Dlcg.jagex.accounts=" + base + ACCOUNTS);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = SESSIONS.equals(path) ? "POST" : AUTH.equals(path) || ACCOUNTS.equals(path) ? "GET" : null;
            if (method == null) {
                send(ex, 404, "text/plain", "Not found.");
            } else if (!method.equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", method);
                send(ex, 405, "text/plain", "Use " + method + " here.");
            } else if (AUTH.equals(path)) {
                authorize(ex);
            } else if (SESSIONS.equals(path)) {
                createSession(ex);
            } else {
                listCharacters(ex);
            }
        }
    }

    /** The "login page": signs in straight away and sends the browser back with the tokens. */
    private static void authorize(HttpExchange ex) throws IOException {
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String state = query.getOrDefault("state", "");
        String nonce = query.getOrDefault("nonce", "");
        if (state.isEmpty() || nonce.isEmpty()) {
            send(ex, 400, "text/plain", "This login request is missing its state or nonce.");
            return;
        }
        String payload = "{\"sub\":" + json(SUBJECT) + ",\"nonce\":" + json(nonce)
                + ",\"iat\":" + System.currentTimeMillis() / 1000 + "}";
        String idToken = base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(payload) + ".";
        ID_TOKENS.add(idToken);
        ex.getResponseHeaders().set("Location", "http://localhost/#code=" + enc(randomToken())
                + "&id_token=" + enc(idToken) + "&state=" + enc(state));
        ex.sendResponseHeaders(302, -1);
        System.out.println("login: state " + shorten(state) + ", nonce " + shorten(nonce) + " -> id_token issued");
    }

    private static void createSession(HttpExchange ex) throws IOException {
        String idToken = readIdToken(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (idToken == null) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_request\"}");
        } else if (!ID_TOKENS.contains(idToken)) {
            send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
            System.out.println("session: refused an id_token it never issued");
        } else {
            String sessionId = randomToken();
            SESSION_IDS.add(sessionId);
            send(ex, 200, "application/json", "{\"sessionId\":" + json(sessionId) + "}");
            System.out.println("session: " + shorten(sessionId) + " started");
        }
    }

    private static void listCharacters(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String sessionId = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
        if (!SESSION_IDS.contains(sessionId)) {
            send(ex, 401, "application/json", "{\"error\":\"invalid_session\"}");
            System.out.println("accounts: refused a missing or unknown session");
            return;
        }
        StringBuilder out = new StringBuilder("[");
        for (String[] character : CHARACTERS) {
            out.append(out.length() > 1 ? "," : "").append("{\"accountId\":").append(json(character[0]));
            if (!character[1].isEmpty()) {
                out.append(",\"displayName\":").append(json(character[1]));
            }
            out.append('}');
        }
        send(ex, 200, "application/json", out.append(']').toString());
        System.out.println("accounts: listed " + CHARACTERS.size() + " character(s) for session " + shorten(sessionId));
    }

    /** Reads "idToken" from a flat JSON object whose values are all strings; null if it can't. */
    private static String readIdToken(String body) {
        String b = body.strip();
        if (b.length() < 2 || b.charAt(0) != '{' || b.charAt(b.length() - 1) != '}') {
            return null;
        }
        String idToken = null;
        Matcher m = MEMBER.matcher(b).region(1, b.length() - 1);
        try {
            while (m.regionStart() < m.regionEnd()) {
                if (!m.lookingAt()) {
                    return null;
                }
                if ("idToken".equals(unescape(m.group(1)))) {
                    idToken = unescape(m.group(2));
                }
                m.region(m.end(), b.length() - 1);
            }
        } catch (RuntimeException e) {
            return null; // a broken \ escape
        }
        return idToken;
    }

    /** The inside of a JSON string literal with its \ escapes resolved; throws on a broken one. */
    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
            } else if (s.charAt(++i) == 'u') {
                out.append((char) Integer.parseUnsignedInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                out.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(s.charAt(i))));
            }
        }
        return out.toString();
    }

    /** A JSON string literal, with quotes, backslashes and control characters escaped. */
    private static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else {
                out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return out.append('"').toString();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // a malformed % escape: the pair is skipped
            }
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String base64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The first few characters of a token, enough to tell log lines apart without leaking it. */
    private static String shorten(String token) {
        return token.length() <= 6 ? token : token.substring(0, 6) + "...";
    }
}
