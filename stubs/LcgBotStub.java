/*
 * LcgBotStub - a stand-in for the LCG bot's importer API (ticket codes,
 * submissions, delivery status), for running the importer here. It is not the
 * real bot server: nothing leaves this machine, and "posting to the ticket"
 * means printing one line to stdout.
 *
 * Start it with a plain JDK 17, no build needed:
 *
 *     java stubs/LcgBotStub.java <port> <CODE>=<job> [<CODE>=<job> ...]
 *     java stubs/LcgBotStub.java 8090 ABCD2345=1234 WXYZ6789=5678
 *     java -Dminutes=1 stubs/LcgBotStub.java 8090 ABCD2345=1234
 *
 * Each code is valid for -Dminutes (default 30), counted from the start.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves {@code GET /codes/{code}}, {@code POST /submissions} and
 * {@code GET /submissions/{id}} on the loopback address for the codes given on
 * the command line.
 */
public final class LcgBotStub {

    private static final String UNKNOWN = "This code isn't known. Check it in your ticket, "
            + "or press Submit Credentials there for a new one.";
    private static final String EXPIRED = "This code has expired. Press Submit Credentials in your ticket for a new code.";
    private static final String USED = "This code was already used. Press Submit Credentials in your ticket for a new code.";

    private final Map<String, Integer> jobs;
    private final long expiresAtNanos;
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    /** Ids of taken submissions; each is posted right away, so all are delivered. */
    private final Set<String> submissions = ConcurrentHashMap.newKeySet();

    private LcgBotStub(Map<String, Integer> jobs, int minutes) {
        this.jobs = Map.copyOf(jobs);
        this.expiresAtNanos = System.nanoTime() + minutes * 60_000_000_000L;
    }

    public static void main(String[] args) throws IOException {
        int minutes = Integer.getInteger("minutes", 30);
        int port = args.length >= 2 && args[0].matches("\\d{1,5}") ? Integer.parseInt(args[0]) : 0;
        Map<String, Integer> jobs = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split("=", 2);
            if (parts.length == 2 && parts[0].matches("[A-Za-z0-9]{8}") && parts[1].matches("\\d{1,9}")) {
                jobs.put(parts[0].toUpperCase(Locale.ROOT), Integer.valueOf(parts[1]));
            }
        }
        // A malformed or repeated code leaves jobs short of the arguments given.
        if (port < 1 || port > 65535 || minutes < 0 || jobs.size() != args.length - 1) {
            System.err.println("usage: java [-Dminutes=N] stubs/LcgBotStub.java <port> <CODE>=<job> [<CODE>=<job> ...]");
            System.err.println("  CODE is 8 letters/digits, job a number, e.g. 8090 ABCD2345=1234");
            System.exit(2);
        }
        LcgBotStub stub = new LcgBotStub(jobs, minutes);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("LCG bot stand-in on http://" + loopback.getHostAddress() + ":" + port + " with "
                + jobs.size() + " code(s), valid for " + minutes + " minute(s) from now.");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            boolean get = ex.getRequestMethod().equals("GET");
            boolean codePath = path.matches("/codes/[^/]+");
            boolean statusPath = path.matches("/submissions/[^/]+");
            if (codePath && get) {
                if (checkCode(ex, last)) {
                    long seconds = (expiresAtNanos - System.nanoTime()) / 1_000_000_000L;
                    String job = String.valueOf(jobs.get(last.toUpperCase(Locale.ROOT)));
                    send(ex, 200, "{\"job\":" + job + ",\"expiresInSeconds\":" + seconds + "}");
                }
            } else if (path.equals("/submissions") && ex.getRequestMethod().equals("POST")) {
                submit(ex);
            } else if (statusPath && get) {
                if (submissions.contains(last)) {
                    send(ex, 200, "{\"status\":\"delivered\",\"message\":\"The details are in your ticket now.\"}");
                } else {
                    error(ex, 404, "unknown_submission", "This submission isn't known. Please send your details again.");
                }
            } else if (codePath || statusPath || path.equals("/submissions")) {
                error(ex, 405, "method_not_allowed", "This request method isn't supported here.");
            } else {
                error(ex, 404, "not_found", "There is nothing at this address.");
            }
        }
    }

    private void submit(HttpExchange ex) throws IOException {
        Map<String, String> body;
        try {
            body = Json.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            error(ex, 400, "bad_request", "The request could not be read.");
            return;
        }
        for (String field : new String[] {"code", "rsn", "sessionId", "accountId"}) {
            if (body.getOrDefault(field, "").isBlank()) {
                error(ex, 400, "bad_request", "The request is missing " + field + ".");
                return;
            }
        }
        String code = body.get("code").toUpperCase(Locale.ROOT);
        if (!checkCode(ex, code)) {
            return;
        }
        if (!usedCodes.add(code)) {
            error(ex, 409, "already_submitted", USED);
            return;
        }
        String id = UUID.randomUUID().toString();
        submissions.add(id);
        // The stand-in's ticket post; the session id and the PIN itself never appear.
        String pin = body.getOrDefault("pin", "").isEmpty() ? "none" : "given";
        System.out.println("Posted to the ticket of job #" + jobs.get(code) + ": RSN " + body.get("rsn")
                + ", account " + body.get("accountId") + ", bank PIN: " + pin);
        send(ex, 201, "{\"id\":" + quote(id) + "}");
    }

    /** Answers 404 or 410 and returns false unless the code is known and still valid. */
    private boolean checkCode(HttpExchange ex, String code) throws IOException {
        if (!jobs.containsKey(code.toUpperCase(Locale.ROOT))) {
            error(ex, 404, "unknown_code", UNKNOWN);
            return false;
        }
        if (System.nanoTime() - expiresAtNanos >= 0) {
            error(ex, 410, "expired_code", EXPIRED);
            return false;
        }
        return true;
    }

    private static void error(HttpExchange ex, int status, String error, String message) throws IOException {
        send(ex, status, "{\"error\":" + quote(error) + ",\"message\":" + quote(message) + "}");
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** A small parser for a flat JSON object: keeps string values, skips any other value. */
    private static final class Json {
        private static final String ESCAPED = "\"\\/bfnrt";
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Map<String, String> parseObject(String text) {
            Json p = new Json(text);
            Map<String, String> result = new HashMap<>();
            try {
                p.expect('{');
                char c = p.peek() == '}' ? p.next() : ',';
                while (c == ',') {
                    String key = p.string();
                    p.expect(':');
                    if (p.peek() == '"') {
                        result.put(key, p.string());
                    } else {
                        p.skipValue();
                    }
                    c = p.next();
                }
                if (c != '}' || !text.substring(p.i).isBlank()) {
                    throw new IllegalArgumentException("not a flat JSON object");
                }
            } catch (IndexOutOfBoundsException e) {
                throw new IllegalArgumentException("unexpected end", e);
            }
            return result;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    char e = s.charAt(i++);
                    if (e == 'u' && s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if (ESCAPED.indexOf(e) >= 0) {
                        c = "\"\\/\b\f\n\r\t".charAt(ESCAPED.indexOf(e));
                    } else {
                        throw new IllegalArgumentException("bad escape");
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }

        /** Skips a number, literal, array or object up to the next ',' or '}' at this level. */
        private void skipValue() {
            int start = i;
            int depth = 0;
            while (depth > 0 || (s.charAt(i) != ',' && s.charAt(i) != '}')) {
                char c = s.charAt(i);
                if (c == '"') {
                    string();
                    continue;
                }
                depth += c == '{' || c == '[' ? 1 : c == '}' || c == ']' ? -1 : 0;
                i++;
            }
            if (depth != 0 || s.substring(start, i).isBlank()) {
                throw new IllegalArgumentException("bad value");
            }
        }

        private char peek() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }

        private char next() {
            char c = peek();
            i++;
            return c;
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("expected " + c);
            }
        }
    }
}
