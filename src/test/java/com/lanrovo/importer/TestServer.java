package com.lanrovo.importer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A small in-test HTTP server: set answers per "METHOD /path", read back the requests it got. */
public final class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    /** "METHOD /path", the Authorization header and the body of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Port 0 picks a free one. */
    public TestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            String key = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            requests.add(key + " " + ex.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] answer = answers.getOrDefault(key, new String[] {"404", "{}"});
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    public TestServer answer(String request, int status, String body) {
        answers.put(request, new String[] {String.valueOf(status), body});
        return this;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
