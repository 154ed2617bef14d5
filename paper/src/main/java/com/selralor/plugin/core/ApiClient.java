package com.selralor.plugin.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Signed JSON requests to the listing service. Every request carries the key id, the time, a
 * nonce and an Ed25519 signature over {@code POST\n<path>\n<time>\n<nonce>\n<sha256 of the body>}.
 */
public final class ApiClient {

    private final String base;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * @param apiUrl the service's address; https, or plain http when {@code dev} is set
     * @throws IllegalArgumentException with a message for the operator when the address won't do
     */
    public ApiClient(String apiUrl, boolean dev) {
        URI uri;
        try {
            uri = URI.create(apiUrl == null ? "" : apiUrl.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("api-url '" + apiUrl + "' isn't a web address");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (uri.getHost() == null || !(scheme.equals("https") || scheme.equals("http"))) {
            throw new IllegalArgumentException("api-url '" + apiUrl + "' isn't an http(s) address");
        }
        if (scheme.equals("http") && !dev) {
            throw new IllegalArgumentException("api-url '" + apiUrl + "' is plain http, which only dev mode allows");
        }
        String s = uri.toString();
        base = s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public Response post(String path, JsonObject body, String keyId, Signer signer)
            throws IOException, InterruptedException {
        return send(path, body, keyId, signer, Signer.nonce(), false);
    }

    /** With the caller's nonce, as rotation needs. */
    public Response post(String path, JsonObject body, String keyId, Signer signer, String nonce)
            throws IOException, InterruptedException {
        return send(path, body, keyId, signer, nonce, false);
    }

    /** Gzip-compressed, with a longer timeout. */
    public Response postLarge(String path, JsonObject body, String keyId, Signer signer)
            throws IOException, InterruptedException {
        return send(path, body, keyId, signer, Signer.nonce(), true);
    }

    private Response send(String path, JsonObject body, String keyId, Signer signer, String nonce,
            boolean large) throws IOException, InterruptedException {
        byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
        String time = Long.toString(System.currentTimeMillis() / 1000L);
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(large ? 120 : 20))
                .header("Content-Type", "application/json")
                .header("X-Selralor-Key", keyId)
                .header("X-Selralor-Time", time)
                .header("X-Selralor-Nonce", nonce)
                .header("X-Selralor-Signature",
                        signer.sign("POST\n" + path + "\n" + time + "\n" + nonce + "\n" + sha256(raw)));
        byte[] payload = raw;
        if (large) {
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write(raw);
            }
            payload = gz.toByteArray();
            req.header("Content-Encoding", "gzip");
        }
        HttpResponse<String> r = http.send(req.POST(HttpRequest.BodyPublishers.ofByteArray(payload)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        long retry = 0;
        try {
            retry = Long.parseLong(r.headers().firstValue("Retry-After").orElse("0").trim()) * 1000L;
        } catch (NumberFormatException ignored) {
            // a date or garbage: no floor
        }
        return new Response(r.statusCode(), r.body(), retry);
    }

    /** Lower-hex SHA-256. */
    static String sha256(byte[] data) {
        try {
            StringBuilder out = new StringBuilder(64);
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                out.append(String.format("%02x", b & 0xff));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The service's answer. */
    public static final class Response {

        private final int status;
        private final JsonObject body;
        private final long retryAfterMs;

        Response(int status, String text, long retryAfterMs) {
            this.status = status;
            JsonObject o = null;
            try {
                JsonElement e = JsonParser.parseString(text == null ? "" : text);
                o = e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (JsonSyntaxException ignored) {
                // not JSON: no body
            }
            this.body = o;
            this.retryAfterMs = retryAfterMs;
        }

        /** A 2xx answer with a JSON object. */
        public boolean ok() {
            return status / 100 == 2 && body != null;
        }

        public int status() {
            return status;
        }

        /** The JSON object answered, empty when there was none. */
        public JsonObject body() {
            return body != null ? body : new JsonObject();
        }

        /** The answer's readable message, or null. */
        public String message() {
            return string("message");
        }

        /** The error code, or {@code http_<status>} when the answer names none. */
        public String error() {
            String e = string("error");
            return e != null ? e : "http_" + status;
        }

        /** The answer's Retry-After in ms, 0 when absent. */
        public long retryAfterMs() {
            return retryAfterMs;
        }

        private String string(String key) {
            return body != null && body.has(key) && body.get(key).isJsonPrimitive()
                    ? body.get(key).getAsString() : null;
        }
    }
}
