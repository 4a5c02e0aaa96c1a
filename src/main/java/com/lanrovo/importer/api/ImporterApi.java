/*
 * Talks to the LCG bot's importer API: checks a ticket code, sends the picked character for that
 * ticket and asks how the delivery went. Error answers carry a code and a sentence for the user as
 * JSON; every failure surfaces as ApiException carrying a sentence for the user.
 */
package com.lanrovo.importer.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.lanrovo.importer.Config;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The bot's importer API: {@code GET /codes/{code}}, {@code POST /submissions} and
 * {@code GET /submissions/{id}}, under {@link Config#apiUrl()}.
 */
public final class ImporterApi {
    private static final Gson GSON = new Gson();
    /** One client for all calls, as JagexAuth has; each request also sets its own timeout. */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /** What the bot knows of a ticket code. */
    public static final class CodeInfo {
        /** The ticket's job number; null when the bot doesn't say. */
        public Integer job;
        public long expiresInSeconds;
    }

    /** A submission the bot took; only its id is needed to ask for its status. */
    public static final class Submission {
        private String id;
    }

    /** How a submission's delivery to the ticket stands. */
    public static final class Status {
        /** {@code pending}, {@code delivered} or {@code failed}. */
        private String status;
        /** The bot's sentence for the user; may be null. */
        public String message;

        public boolean isDelivered() {
            return "delivered".equals(status);
        }

        public boolean isFailed() {
            return "failed".equals(status);
        }
    }

    private final String baseUrl;

    public ImporterApi() {
        this.baseUrl = Config.apiUrl();
    }

    /** Asks whether the code is known and still valid. */
    public CodeInfo checkCode(String code) throws ApiException {
        return read(send(request("/codes/" + enc(code)).GET()), CodeInfo.class);
    }

    /** Sends the picked character for the code's ticket; an empty pin means none. */
    public Submission submit(String code, String rsn, String sessionId, String accountId, String pin)
            throws ApiException {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("rsn", rsn);
        body.addProperty("sessionId", sessionId);
        body.addProperty("accountId", accountId);
        if (pin != null && !pin.isEmpty()) {
            body.addProperty("pin", pin);
        }
        HttpRequest.Builder req = request("/submissions")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        Submission sub = read(send(req), Submission.class);
        if (sub.id == null || sub.id.isEmpty()) {
            throw unreadable(null);
        }
        return sub;
    }

    /** The delivery status of a submission. */
    public Status status(Submission submission) throws ApiException {
        return read(send(request("/submissions/" + enc(submission.id)).GET()), Status.class);
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json");
    }

    /** A network failure, timeouts included, becomes {@link ApiException#NETWORK}. */
    private static HttpResponse<String> send(HttpRequest.Builder req) throws ApiException {
        try {
            return HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new ApiException(ApiException.NETWORK,
                    "Couldn't reach the LCG server. Check your internet connection and try again.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException("cancelled", "Cancelled.", e);
        }
    }

    /**
     * A 2xx answer is read as {@code type}; any other carries {@code {"error": ..., "message": ...}},
     * whose sentence goes to the user as it is.
     */
    private static <T> T read(HttpResponse<String> res, Class<T> type) throws ApiException {
        try {
            if (res.statusCode() / 100 == 2) {
                T value = GSON.fromJson(res.body(), type);
                if (value == null) {
                    throw unreadable(null);
                }
                return value;
            }
            JsonObject err = JsonParser.parseString(res.body()).getAsJsonObject();
            String error = err.has("error") ? err.get("error").getAsString() : "http_" + res.statusCode();
            if (!err.has("message")) {
                throw unreadable(null);
            }
            throw new ApiException(error, err.get("message").getAsString());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            throw unreadable(e);
        }
    }

    private static ApiException unreadable(Throwable cause) {
        return new ApiException("bad_answer", "The LCG server sent an answer we couldn't read. Please try again.", cause);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
