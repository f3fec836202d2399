package com.cocos.analytics.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Stand-in for the analytics log endpoint that LogReporter posts to, a server that can't be had
 * here. It serves one app id and secret on a loopback port, reads each posted body (the first 32
 * hex characters of SHA-1 of the base64 log plus the secret, then the base64 log) and replies
 * {"status":N}: 104 when the log is not a JSON object, 101 when it has no "appID", 102 when the
 * app id is not the one it serves, 103 when the signature does not match, 0 otherwise.
 */
public class LogEndpoint {
    private final HttpServer server;

    public LogEndpoint(final String appId, final String secret) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                byte[] reply = ("{\"status\":" + status(body, appId, secret) + "}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static int status(String body, String appId, String secret) {
        String log = body.length() < 32 ? "" : body.substring(32);
        JSONObject json;
        try {
            json = new JSONObject(new String(Base64.getMimeDecoder().decode(log), StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException e) {
            return 104;
        }
        if (!json.has("appID")) {
            return 101;
        }
        if (!appId.equals(json.optString("appID"))) {
            return 102;
        }
        return body.startsWith(sha1(log + secret).substring(0, 32)) ? 0 : 103;
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
