/*
 * Runs the built plugin jar inside a proxy child process through Host, against one ListingApi
 * started for the whole class. Each test copies the jar, and a config unless null, into its own
 * temp directory, then drives the proxy by sending console lines and waiting for regex matches in
 * its output. Meanwhile http() calls the listing's /manage endpoints to hand out setup codes, cast
 * votes or drop keys, and view() reads back what the plugin sent. The static url is set in up()
 * before any test, and config(), setup() and http() all build on it.
 */
package com.selralor.plugin.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.selralor.plugin.Host;
import com.selralor.plugin.core.ApiClient;
import com.selralor.plugin.core.Identity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.ListingApi;

/** The built jar in the Velocity stand-in (a child process), against the listing stand-in. */
class VelocityIT {

    static ListingApi listing;
    static String url;

    @TempDir
    Path dir;

    @BeforeAll
    static void up() {
        // The version passed here is what the update check announces, as
        // statusShowsTheUpdateNoticeFirst expects.
        listing = ListingApi.start(0, "9.9.9", 1);
        // port() gives the port actually bound, since 0 was asked for.
        url = "http://127.0.0.1:" + listing.port();
    }

    @AfterAll
    static void down() {
        listing.stop();
    }

    @Test
    void configCopiedOnceAndARefusedUrlLeavesItOff() throws Exception {
        // With no config written, the plugin must create the default one itself.
        try (Host p = proxy(null)) {
            p.await("Not linked yet");
            // The default config has dev=false: dev-challenge only gets the command list.
            p.send("selralor dev-challenge ldx-aaaaaaaaaaaa");
            p.await("^\\[Selralor\\] Commands: claim");
        }
        Path cfg = dir.resolve("plugins/selralor/config.properties");
        assertTrue(Files.readString(cfg).contains("update-check=true"));
        assertTrue(Files.exists(cfg.resolveSibling("identity.properties")));
        // Overwrites the config with only a plain-http URL and no dev flag, so the second start
        // refuses it.
        Files.writeString(cfg, "api-url=" + url + "\n");
        try (Host p = proxy(null)) {
            p.await("plain http, which only dev mode allows");
            p.send("selralor");
            p.await("Selralor is off");
        }
    }

    @Test
    void commands() throws Exception {
        try (Host p = proxy(config(""))) {
            p.send("suggest selralor s");
            p.await("Suggestions: \\[setup, status\\]");
            p.send("selralor setup");
            p.await("Usage: selralor setup <code>");
            p.send("selralor setup NOPE");
            p.await("Couldn't link: ");
            setup(p, "commands");
            // Keeps the identity from before rotation so the old key can be tried once the new one
            // is in place.
            Path old = Files.copy(dir.resolve("plugins/selralor/identity.properties"), dir.resolve("old"));
            p.send("selralor rotate");
            p.await("New key in place");
            Identity id = Identity.load(old);
            // A 401 for the copied key shows the listing no longer accepts it after the rotation.
            assertEquals(401, new ApiClient(url, true).post("/v1/plugin/report", new JsonObject(),
                    id.keyId(), id.signer()).status());
            p.send("selralor unlink");
            p.await("^\\[Selralor\\] Unlinked\\.");
            // A second unlink must not fail, only report that nothing is linked.
            p.send("selralor unlink");
            p.await("^\\[Selralor\\] Not linked\\.");
            p.send("selralor claim");
            // group(1) captures the claim URL so status can be matched against it and the claim
            // confirmed through it.
            String link = p.await("^\\[Selralor\\] (http://\\S+)").group(1);
            p.send("selralor status");
            p.await("Claim waiting for you: " + Pattern.quote(link));
            http("GET", link);
            p.await("Claim confirmed");
        }
    }

    @Test
    void pingShowsTheChallenge() throws Exception {
        try (Host p = proxy(config(""))) {
            p.send("ping");
            // Before setup there is no challenge, so the sample is empty.
            p.await("Ping sample: \\[\\]");
            setup(p, "ping");
            p.send("ping");
            p.await("Ping sample: \\[" + view("ping").get("challenge").getAsString() + "\\]");
            // Only takes effect because config() sets dev=true.
            p.send("selralor dev-challenge ldx-abcdefghijkm");
            p.send("ping");
            p.await("Ping sample: \\[ldx-abcdefghijkm\\]");
        }
    }

    @Test
    void reportsTheProxyStatsUntilTheKeyIsDropped() throws Exception {
        try (Host p = proxy(config(""))) {
            // Players join before linking so the first report already counts two online.
            p.send("join Alex");
            p.send("join Steve");
            setup(p, "reports");
            p.await("This server is verified");
            JsonObject r = view("reports").getAsJsonObject("lastReport");
            assertEquals(2, r.get("online").getAsInt());
            assertEquals(500, r.get("max").getAsInt());
            assertEquals("Velocity", r.get("software").getAsString());
            // The plugin list in the report starts with this plugin.
            assertEquals("Selralor", r.getAsJsonArray("plugins").get(0).getAsJsonObject().get("name").getAsString());
            http("POST", "/manage/reports/drop-key");
            p.await("key was unlinked");
            p.send("selralor status");
            p.await("^\\[Selralor\\] Not linked\\.");
        }
    }

    @Test
    void aVoteRunsTheCommandOnce() throws Exception {
        // The leading slash and the placeholders are resolved before the console runs the command,
        // as the awaited line shows.
        try (Host p = proxy(config("vote-command.1=/say {player} voted on {service}\n"))) {
            setup(p, "votes");
            http("POST", "/manage/votes/vote?username=Alex");
            p.await("Console ran: say Alex voted on Selralor");
            http("POST", "/manage/votes/vote?username=Steve");
            p.await("Console ran: say Steve voted");
            // Alex's command must appear once, not again after Steve's vote.
            assertEquals(1, p.count("say Alex"));
        }
    }

    @Test
    void aVoteGoesToNuVotifier() throws Exception {
        // Packs the test classes into plugins/nuvotifier.jar so that NuVotifier's event is present
        // and its listener prints each vote.
        Host.jar(dir.resolve("plugins/nuvotifier.jar"), null, "com/vexsoftware/votifier/model/Vote",
                "com/vexsoftware/votifier/velocity/event/VotifierEvent", "com/vexsoftware/votifier/velocity/event/VotifierEvent$Fake");
        try (Host p = proxy(config(""))) {
            setup(p, "nuvotifier");
            http("POST", "/manage/nuvotifier/vote?username=Alex");
            p.await("NuVotifier got Alex from Selralor");
        }
    }

    @Test
    void statusShowsTheUpdateNoticeFirst() throws Exception {
        // update-check is left at its default here, so the notice appears at start and again ahead
        // of status.
        try (Host p = proxy("api-url=" + url + "\ndev=true\n")) {
            p.await("Selralor 9\\.9\\.9 is out \\(this is 1\\.1\\.0\\)");
            p.send("selralor status");
            p.await("^\\[Selralor\\] Selralor 9\\.9\\.9 is out");
            p.await("^\\[Selralor\\] Not linked");
        }
    }

    /**
     * dev=true lets the plain-http listing URL through, and update-check=false keeps the notice
     * out of other tests' output.
     */
    static String config(String more) {
        return "api-url=" + url + "\ndev=true\nupdate-check=false\n" + more;
    }

    // The fresh jar in plugins/, and the config unless null.
    Host proxy(String config) throws Exception {
        // getParent turns plugins/selralor into plugins, creating both on the way.
        Path plugins = Files.createDirectories(dir.resolve("plugins/selralor")).getParent();
        // REPLACE_EXISTING matters when one test starts the proxy twice in the same directory.
        Files.copy(Path.of("target/selralor-velocity-1.1.0.jar"), plugins.resolve("selralor.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        if (config != null) {
            Files.writeString(plugins.resolve("selralor/config.properties"), config);
        }
        // The system property points the plugin's update check at the listing.
        return new Host(dir, Path.of("../stubs/target/selralor-stubs-1.1.0-all.jar"), "stub.VelocityProxy",
                "-Dselralor.update-url=" + url);
    }

    static void setup(Host p, String name) throws Exception {
        // The name passed here becomes the listing id that view() reads.
        p.send("selralor setup " + http("POST", "/manage/setup-code?name=" + name).get("code").getAsString());
        p.await("Linked to " + name);
    }

    static JsonObject view(String listingId) throws Exception {
        return http("GET", "/listing/" + listingId);
    }

    static JsonObject http(String method, String path) throws Exception {
        // Full links, such as the claim URL, are used as given and anything else is resolved
        // against the listing.
        return Host.http(method, path.startsWith("http") ? path : url + path, null);
    }
}
