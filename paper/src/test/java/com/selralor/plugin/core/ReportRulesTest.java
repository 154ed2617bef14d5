/*
 * Drives SelralorService.report against a local HttpServer, one request per call. Each test checks
 * the delay report returns for a given status and error, along with the side effects on the
 * identity link, the challenge, the verified flag and lastProblem. The vote test checks that vote
 * acknowledgements go out at most a hundred per report. It also checks that ones sent with a
 * failed report are sent again.
 */
package com.selralor.plugin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SelralorService.report against a service that answers what each test queues. */
class ReportRulesTest {

    /**
     * Each queued answer is {status, body} or {status, body, Retry-After seconds}, and the handler
     * takes one per request, so a test queues one before each report.
     */
    private final Deque<String[]> answers = new ArrayDeque<>();
    /**
     * Request bodies in arrival order, so index i is the body of the (i+1)th report.
     */
    private final List<JsonObject> sent = new ArrayList<>();
    private HttpServer http;
    private Identity identity;
    private SelralorService service;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            sent.add(JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            String[] a = answers.poll();
            if (a.length > 2) {
                ex.getResponseHeaders().add("Retry-After", a[2]);
            }
            byte[] out = a[1].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(a[0]), out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        http.start();
        identity = Identity.load(dir.resolve("identity.properties"));
        // Links the identity to key k1 with a new signing key so that reports go out signed, as a
        // linked server's would.
        identity.link("k1", Signer.generate());
        service = new SelralorService(new ApiClient("http://127.0.0.1:" + http.getAddress().getPort(), true),
                identity, Logger.getLogger("test"), "paper", "1.1.0");
        // Registers a vote ledger in the temp folder and a handler that does nothing with the
        // votes.
        service.onVotes(new VoteLedger(dir.resolve("votes.txt")), votes -> { });
    }

    @AfterEach
    void stop() {
        http.stop(0);
    }

    /**
     * Queues one answer, then reports an empty JSON body and returns the delay in ms before the
     * next report.
     */
    private long report(String... answer) {
        answers.add(answer);
        return service.report(new JsonObject());
    }

    @Test
    void anUnknownKeyStopsReportsAndUnlinks() {
        // An unverified answer keeps its challenge for later reads.
        report("200", "{\"verified\":false,\"challenge\":\"ldx-abcdefghijkl\",\"nextReportS\":30}");
        assertEquals("ldx-abcdefghijkl", service.challenge());
        // unknown_key returns -1, which ends reporting, and also unlinks the identity and drops
        // the challenge.
        assertEquals(-1L, report("401", "{\"error\":\"unknown_key\"}"));
        assertFalse(identity.linked());
        assertNull(service.challenge());
    }

    @Test
    void refusalsWaitTheirFloorsAndAReplayKeepsTheCadence() {
        // A 401 for bad_signature waits five minutes but keeps the link.
        assertEquals(5 * 60_000L, report("401", "{\"error\":\"bad_signature\"}"));
        assertTrue(identity.linked());
        // A replay keeps the normal reporting interval, while a conflict waits fifteen minutes.
        assertEquals(SelralorService.REPORT_INTERVAL_MS, report("409", "{\"error\":\"replay\"}"));
        assertEquals(15 * 60_000L, report("409", "{\"error\":\"conflict\"}"));
        // A Retry-After of 1800 s becomes 1,800,000 ms. The answer's message is kept as
        // lastProblem, prefixed with the status.
        assertEquals(1_800_000L, report("503", "{\"error\":\"busy\",\"message\":\"down for a bit\"}", "1800"));
        assertEquals("Selralor answered 503: down for a bit", service.lastProblem());
        // nextReportS 30 sets the next delay to 30,000 ms.
        assertEquals(30_000L, report("200", "{\"verified\":true,\"nextReportS\":30}"));
        assertTrue(service.verified());
    }

    @Test
    void atMostAHundredVotesAreAcknowledgedAReport() {
        StringBuilder votes = new StringBuilder("{\"votes\":[");
        for (int i = 1; i <= 150; i++) {
            votes.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"username\":\"Alex\"}");
        }
        // The first request's body (sent index 0) carried no acknowledgements; this answer hands
        // over 150 votes.
        report("200", votes.append("]}").toString());
        report("500", "{}");
        // The second request acknowledges the first hundred, but its 500 answer means they are not
        // settled.
        assertEquals(100, sent.get(1).getAsJsonArray("ackVotes").size());
        report("200", "{}");
        report("200", "{}");
        // The third request again acknowledges a hundred, and the fourth the last fifty. Had the
        // failed report's hundred counted as done, the third would have held only fifty.
        assertEquals(100, sent.get(2).getAsJsonArray("ackVotes").size());
        assertEquals(50, sent.get(3).getAsJsonArray("ackVotes").size());
        report("200", "{}");
        // With every vote acknowledged, the fifth request has no ackVotes field at all.
        assertFalse(sent.get(4).has("ackVotes"));
    }
}
