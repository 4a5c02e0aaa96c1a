/*
 * The localhost listener Jagex sends the browser back to (http://localhost/#...). It serves
 * CallbackPage at /, the logo at /logo.png, and takes the page's POST to /capture. An answer of
 * this login (its state) or an error answer settles the shared future, which JagexLogin.run waits
 * on; an answer of another login is refused and leaves the future alone.
 */
package com.lanrovo.importer.jagex;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * One login's listener on {@code localhost:80}, bound to that login's {@code state}.
 */
final class LoopbackServer {
    /** The port of the address Jagex sends the browser back to, {@code http://localhost/}. */
    static final int PORT = 80;

    private final String state;
    private final CompletableFuture<Map<String, String>> callback;
    private HttpServer server;

    LoopbackServer(String state, CompletableFuture<Map<String, String>> callback) {
        this.state = state;
        this.callback = callback;
    }

    /** Starts listening; the sentence of the exception reads well before the paste box's text. */
    synchronized void start() throws JagexException {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (IOException e) {
            throw new JagexException("The importer couldn't listen on this computer's port " + PORT
                    + ", so your browser can't hand the login back by itself.", e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops listening. Safe to call more than once, and before {@link #start()}. */
    synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("POST".equals(ex.getRequestMethod()) && "/capture".equals(path)) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject answer = capture(JagexAuth.parseParams(body));
            reply(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } else if ("/logo.png".equals(path)) {
            try (InputStream in = LoopbackServer.class.getResourceAsStream("/lcg_logo.png")) {
                reply(ex, in == null ? 404 : 200, "image/png", in == null ? new byte[0] : in.readAllBytes());
            }
        } else if ("/".equals(path)) {
            reply(ex, 200, "text/html; charset=utf-8", CallbackPage.HTML.getBytes(StandardCharsets.UTF_8));
        } else {
            reply(ex, 404, "text/plain; charset=utf-8", new byte[0]);
        }
    }

    /** Settles the future with an answer of this login or an error answer, as the page's JSON says. */
    private JsonObject capture(Map<String, String> params) {
        JsonObject answer = new JsonObject();
        if (params.containsKey("error")) {
            // validateCallback turns the error into its sentence in the importer's window.
            callback.complete(params);
            answer.addProperty("ok", false);
            answer.addProperty("message", "The login wasn't finished. Go back to the LCG Importer window.");
        } else if (state.equals(params.get("state"))) {
            callback.complete(params);
            answer.addProperty("ok", true);
        } else {
            answer.addProperty("ok", false);
            answer.addProperty("message", "This login result belongs to another login. Start the login from the"
                    + " LCG Importer window again.");
        }
        return answer;
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
