package com.lanrovo.importer.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanrovo.importer.Config;
import com.lanrovo.importer.TestServer;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class ImporterApiTest {
    @Test
    void errorAnswersReachTheUserAsSentences() throws Exception {
        try (TestServer bot = new TestServer(0)) {
            bot.answer("GET /codes/EXPD2345", 410, "{\"error\":\"expired_code\",\"message\":\"This code has expired.\"}")
                    .answer("GET /codes/ODDD2345", 200, "<html>maintenance</html>")
                    .answer("POST /submissions", 502, "Bad gateway");
            System.setProperty(Config.API_URL_PROPERTY, bot.url());
            ImporterApi api = new ImporterApi();

            ApiException expired = assertThrows(ApiException.class, () -> api.checkCode("EXPD2345"));
            assertEquals("expired_code", expired.getError());
            assertEquals("This code has expired.", expired.getMessage());

            String unreadable = "The LCG server sent an answer we couldn't read. Please try again.";
            assertEquals(unreadable, assertThrows(ApiException.class, () -> api.checkCode("ODDD2345")).getMessage());
            assertEquals(unreadable, assertThrows(ApiException.class,
                    () -> api.submit("ODDD2345", "Zezima", "sid", "111", "")).getMessage());
        }
    }

    @Test
    void anUnreachableServerIsANetworkError() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty(Config.API_URL_PROPERTY, "http://localhost:" + port);
        ApiException e = assertThrows(ApiException.class, () -> new ImporterApi().checkCode("ABCD2345"));
        assertEquals(ApiException.NETWORK, e.getError());
    }
}
