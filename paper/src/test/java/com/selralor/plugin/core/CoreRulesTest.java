/*
 * Checks four core rules. Backoff doubles its wait on each failure, up to a cap. VoteLedger
 * accepts only Minecraft-style names and remembers delivered vote ids in a file. ApiClient refuses
 * non-HTTPS addresses unless dev mode is on. ApiClient.post sends an Ed25519 signature over the
 * request. The signing test runs a local JDK HttpServer that records the headers and body it
 * receives and answers 503. The same call therefore also checks how the client parses an error
 * answer and its Retry-After wait.
 */
package com.selralor.plugin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreRulesTest {

    @Test
    void backoffDoublesFromTheNormalIntervalUpToAnHourNeverUnderTheFloor() {
        // The 60 s given here is the normal interval that every doubling run starts from,
        // including after a success.
        Backoff b = new Backoff(60_000L);
        // The first failure doubles 60 s to 120 s, and the next doubles again to 240 s; the 0
        // passed in is a floor of zero, so it never wins.
        assertEquals(120_000L, b.failure(0));
        assertEquals(240_000L, b.failure(0));
        // A third doubling would give 480 s, but the 900 s floor passed in is higher, so the floor
        // is returned instead.
        assertEquals(900_000L, b.failure(900_000L));
        // Enough further failures to push the doubled wait past the cap, which the next call must
        // return.
        for (int i = 0; i < 10; i++) {
            b.failure(0);
        }
        assertEquals(Backoff.MAX_MS, b.failure(0));
        // success returns the wait it is given, here 30 s, and clears the failure run. The next
        // failure then gives 120 s, doubled from the constructor's 60 s, not from the 30 s just
        // returned.
        assertEquals(30_000L, b.success(30_000L));
        assertEquals(120_000L, b.failure(0));
    }

    @Test
    void voteLedgerTakesMinecraftNamesAndKeepsIdsAcrossAReload(@TempDir Path dir) throws Exception {
        // A two-character name, a nineteen-character name and one with spaces and a semicolon are
        // all refused.
        assertTrue(VoteLedger.validUsername("Alex_99"));
        assertFalse(VoteLedger.validUsername("ab"));
        assertFalse(VoteLedger.validUsername("a_name_far_too_long"));
        assertFalse(VoteLedger.validUsername("x; op me"));
        Path file = dir.resolve("votes-delivered.txt");
        VoteLedger ledger = new VoteLedger(file);
        // firstTime is true only the first time an id is seen.
        assertTrue(ledger.firstTime(7));
        assertFalse(ledger.firstTime(7));
        // A fresh ledger over the same file still knows id 7, so the id was written to the file,
        // not only kept in memory, while the unseen id 8 still counts as new.
        assertFalse(new VoteLedger(file).firstTime(7));
        assertTrue(new VoteLedger(file).firstTime(8));
    }

    @Test
    void apiClientRefusesAddressesThatAreNotHttpsOutsideDevMode() {
        // ftp is refused even in dev mode, and plain http is refused when dev mode is off.
        assertThrows(IllegalArgumentException.class, () -> new ApiClient("ftp://x.example", true));
        assertThrows(IllegalArgumentException.class, () -> new ApiClient("http://x.example", false));
        // Plain http to the loopback address is accepted once dev mode is on.
        new ApiClient("http://127.0.0.1:1", true);
    }

    @Test
    void aSignedRequestChecksOutAgainstThePublicKeyAndAChangedBodyDoesNot() throws Exception {
        Map<String, String> seen = new HashMap<>();
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // client's base address is built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // Header names are lowercased so the lookups below do not depend on the case the
            // server reports them in; only each header's first value is kept.
            ex.getRequestHeaders().forEach((k, v) -> seen.put(k.toLowerCase(), v.get(0)));
            seen.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = "{\"error\":\"busy\"}".getBytes(StandardCharsets.UTF_8);
            // A 503 with a Retry-After of 7 seconds; the client must turn it into 7000 ms and take
            // the error text from the JSON body.
            ex.getResponseHeaders().add("Retry-After", "7");
            ex.sendResponseHeaders(503, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        http.start();
        try {
            Signer signer = Signer.generate();
            JsonObject body = new JsonObject();
            body.addProperty("online", 3);
            ApiClient.Response r = new ApiClient("http://127.0.0.1:" + http.getAddress().getPort(), true)
                    .post("/v1/plugin/report", body, "k1", signer);
            assertEquals("busy", r.error());
            assertEquals(7000L, r.retryAfterMs());
            assertFalse(r.ok());
            assertEquals("k1", seen.get("x-selralor-key"));
            // Rebuilds the signed text from what the server received: method, path, time header
            // and nonce header, each followed by a newline. The SHA-256 of the exact body bytes,
            // as ApiClient.sha256 renders it, is added below.
            String signed = "POST\n/v1/plugin/report\n" + seen.get("x-selralor-time") + "\n"
                    + seen.get("x-selralor-nonce") + "\n";
            assertTrue(verifies(signer, signed + ApiClient.sha256(seen.get("body").getBytes(StandardCharsets.UTF_8)),
                    seen.get("x-selralor-signature")));
            // The same signature must fail against the hash of a different body ({"online":4}),
            // showing that the body hash is part of what is signed.
            assertFalse(verifies(signer, signed + ApiClient.sha256("{\"online\":4}".getBytes(StandardCharsets.UTF_8)),
                    seen.get("x-selralor-signature")));
        } finally {
            // Stopped in finally so the server thread and port are released even when an assertion
            // fails.
            http.stop(0);
        }
    }

    /**
     * Decodes the signer's Base64 public key as an X.509 key spec, then checks the Base64
     * signature with Ed25519 over the UTF-8 bytes of text.
     */
    private static boolean verifies(Signer signer, String text, String signature) throws Exception {
        Signature s = Signature.getInstance("Ed25519");
        s.initVerify(KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(signer.publicKey()))));
        s.update(text.getBytes(StandardCharsets.UTF_8));
        return s.verify(Base64.getDecoder().decode(signature));
    }
}
