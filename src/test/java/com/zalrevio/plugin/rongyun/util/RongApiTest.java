/*
 * Checks RongApi.getToken against a local HttpServer that verifies the signed headers. The handler
 * recomputes the Signature as the SHA-1 hex of the secret, Nonce and Timestamp, then records the
 * App-Key, whether the signature matched, and the form body. status[0] lets the test change the
 * reply code between calls. The rong.api.url property points the client at the server, and the
 * finally block clears it and stops the server.
 */
package com.zalrevio.plugin.rongyun.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RongApiTest {
    @Test
    public void getTokenSignsTheRequestAndReadsTheToken() throws Exception {
        final List<String> seen = new ArrayList<>();
        // A one-element array, so the handler lambda can read a reply code the test changes later.
        final int[] status = {200};
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/user/getToken.json", exchange -> {
            String nonce = exchange.getRequestHeaders().getFirst("Nonce");
            String timestamp = exchange.getRequestHeaders().getFirst("Timestamp");
            String expected;
            try {
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(("secret" + nonce + timestamp).getBytes(StandardCharsets.UTF_8));
                // %040x pads to 40 hex digits, because BigInteger drops leading zero bytes of the
                // 20-byte digest.
                expected = String.format("%040x", new BigInteger(1, digest));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            seen.add(exchange.getRequestHeaders().getFirst("App-Key") + " " + expected.equals(exchange.getRequestHeaders().getFirst("Signature"))
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"code\":200,\"token\":\"tok-u1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("rong.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/user/getToken.json");
        try {
            RongApi.APP_KEY = "key";
            RongApi.APP_SECRET = "secret";
            // The space and the non-ASCII character in the name check form encoding: the space
            // becomes + and 我 its UTF-8 percent escapes, as the recorded body shows.
            assertEquals("tok-u1", RongApi.getInstance().getToken("u1", "Me 我", ""));
            assertEquals("key true userId=u1&name=Me+%E6%88%91&portraitUri=", seen.get(0));
            status[0] = 401;
            // A 401 reply gives an empty token rather than an exception, even though the body
            // still holds a token.
            assertEquals("", RongApi.getInstance().getToken("u1", "Me", ""));
            status[0] = 200; // the shared connection was released after the error
            assertEquals("tok-u1", RongApi.getInstance().getToken("u1", "Me", ""));
        } finally {
            server.stop(0);
            System.clearProperty("rong.api.url");
        }
    }
}
