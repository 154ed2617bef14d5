/*
 * Integration tests that run the Selralor Paper jar inside a stub Paper server started as a child
 * process through Host, with the plug-in pointed at one listing stub shared by all tests. Each
 * test writes config.yml into its own temporary folder, starts the server, drives it with console
 * lines, and checks both the console output and the listing state read over HTTP. The helpers
 * chain together: paper starts a server, listed waits for the hello and takes the listing id, and
 * listing, sends and until read and poll that listing.
 */
package com.selralor.plugin;

import static com.selralor.plugin.Host.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.selralor.plugin.core.ApiClient;
import com.selralor.plugin.core.Identity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.ListingApi;

/** SelralorPaper in the Paper stand-in (a child process), against the listing stand-in. */
class PaperIT {

    /**
     * The listing stub and its base URL are static, so each test and each server restart sees the
     * same listing service.
     */
    static ListingApi listing;
    static String api;
    @TempDir
    Path dir;

    @BeforeAll
    static void startListing() throws Exception {
        listing = ListingApi.start(0, null, 2);
        // The URL uses the port the stub reports, since it was started on port 0.
        api = "http://127.0.0.1:" + listing.port();
    }

    @AfterAll
    static void stopListing() {
        listing.stop();
    }

    /** The Paper stand-in with the fresh jar; config.yml, when given, points at the listing stand-in. */
    Host paper(String config) throws Exception {
        // The plug-in's data folder is created up front, so config.yml can be written before the
        // first start.
        Path data = Files.createDirectories(dir.resolve("plugins/Selralor"));
        // The built jar is copied on every start and replaces any earlier copy in the same folder.
        Files.copy(Path.of("target/selralor-paper-1.1.0.jar"), dir.resolve("plugins/selralor.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        if (config != null) {
            // api-url and dev come first, and the given text is appended; an empty string gives
            // just those two keys, while null leaves whatever config.yml is already there.
            Files.writeString(data.resolve("config.yml"), "api-url: \"" + api + "\"\ndev: true\n" + config);
        }
        // Every Host runs the stub.PaperServer class from the stubs jar inside the test's
        // temporary folder.
        return new Host(dir, Path.of("../stubs/target/selralor-stubs-1.1.0-all.jar"), "stub.PaperServer");
    }

    /** Started unlinked: hello lists it; the listing's id. */
    static String listed(Host h) throws Exception {
        String url = h.await("Listed on Selralor: (\\S+)").group(1);
        return url.substring(url.lastIndexOf('/') + 1);
    }

    static JsonObject listing(String id) throws Exception {
        return http("GET", api + "/listing/" + id, null);
    }

    /** How often the map upload held chunk x,z of the world; 0 before it arrived. */
    static int sends(String id, int x, int z) throws Exception {
        JsonObject map = listing(id).getAsJsonObject("map");
        // Having no map upload yet, or none for the world named world, counts as zero sends.
        if (map == null || !map.getAsJsonObject("worlds").has("world")) {
            return 0;
        }
        for (var c : map.getAsJsonObject("worlds").getAsJsonArray("world")) {
            JsonObject o = c.getAsJsonObject();
            if (o.get("x").getAsInt() == x && o.get("z").getAsInt() == z) {
                return o.get("sends").getAsInt();
            }
        }
        return 0;
    }

    static void until(Callable<Boolean> done, int seconds) throws Exception {
        // This polls every 250 ms, and the assertion fails the test as soon as the deadline passes
        // while done is still false.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.call(); Thread.sleep(250)) {
            assertTrue(System.currentTimeMillis() < end, "not done in " + seconds + " s");
        }
    }

    @Test
    void enableSavesTheConfigMakesAnIdentityAndSaysHello() throws Exception {
        try (Host h = paper(null)) {
            // With no config.yml the plug-in does not point at the listing stub, so this first run
            // ends at the unreachable message.
            h.await("Couldn't reach Selralor");
        }
        // That first run still wrote its default config and an identity file.
        assertTrue(Files.readString(dir.resolve("plugins/Selralor/config.yml")).contains("vote-commands:"));
        assertTrue(Files.readString(dir.resolve("plugins/Selralor/identity.properties")).contains("instanceId="));
        // A non-http address turns the plug-in off, and status then reports it disabled.
        Files.writeString(dir.resolve("plugins/Selralor/config.yml"), "api-url: \"ftp://127.0.0.1\"\n");
        try (Host h = paper(null)) {
            h.await("isn't an http\\(s\\) address. Selralor is turned off until config.yml is fixed");
            h.send("selralor status");
            h.await("Selralor is disabled");
        }
        // The empty extra text yields a config aimed at the listing stub, so the unlinked start is
        // listed.
        try (Host h = paper("")) {
            h.await("Not linked yet. Run on the console: selralor claim");
            listed(h);
            h.await("To manage the listing from your Selralor account, run: selralor claim");
        }
    }

    @Test
    void claimGivesALinkAndTheNextReportConfirmsIt() throws Exception {
        try (Host h = paper("")) {
            listed(h);
            h.send("selralor claim 127.0.0.1:25599");
            // The console prints a claim link; opening it plays the owner's part, and the plug-in
            // then confirms the claim.
            String link = h.await("(http://\\S+/claim/\\S+)").group(1);
            h.await("works for 30 minutes and only once");
            http("GET", link, null);
            h.await("Claim confirmed");
        }
    }

    @Test
    void setupLinksWithACodeAndRefusesABadOne() throws Exception {
        try (Host h = paper("")) {
            listed(h);
            h.send("selralor setup");
            h.await("Usage: selralor setup <code>");
            // A made-up code must be refused before a real one is tried.
            h.send("selralor setup nonsense");
            h.await("Couldn't link: ");
            // The stub issues a code for a listing named Lobby Setup, whose id lobby-setup shows
            // in the awaited link.
            String code = http("POST", api + "/manage/setup-code?name=Lobby%20Setup", null).get("code").getAsString();
            h.send("selralor setup " + code);
            h.await("Linked to Lobby Setup http://\\S+/listing/lobby-setup");
        }
    }

    @Test
    void statusTellsLinkVerificationReportsAndProblems() throws Exception {
        try (Host h = paper("")) {
            h.send("selralor status");
            h.await("Not linked. Run: selralor claim");
            String id = listed(h);
            h.send("selralor status");
            // Right after listing, before verification, status reports the link as unverified.
            h.await("Linked, not verified yet, waiting for Selralor's pings to see this server\\.$");
            h.await("This server is verified");
            h.send("selralor status");
            h.await("Verified, last report \\d+s ago\\.$");
            // Stopping the listing stub mid-run makes the next report fail with a connection
            // error, and status then appends that error to the verified state.
            listing.stop();
            h.await("Couldn't reach Selralor: ConnectException");
            h.send("selralor status");
            h.await("Verified, last report \\d+s ago. Couldn't reach Selralor: ConnectException");
        } finally {
            // The stub restarts on the same port, so the static URL stays valid for the other
            // tests.
            listing = ListingApi.start(listing.port(), null, 2);
        }
    }

    @Test
    void rotateSwapsTheKeyAndTheOldOneIsRefused() throws Exception {
        try (Host h = paper("")) {
            listed(h);
            h.await("This server is verified");
            Path old = dir.resolve("old.properties");
            // A copy taken before rotate keeps the old key id and signer.
            Files.copy(dir.resolve("plugins/Selralor/identity.properties"), old);
            h.send("selralor rotate");
            h.await("New key in place; the old one no longer works");
            Identity before = Identity.load(old);
            // A report signed by hand with the old key shows that the stub no longer knows it.
            ApiClient.Response r = new ApiClient(api, true).post("/v1/plugin/report", new JsonObject(),
                    before.keyId(), before.signer());
            assertEquals("unknown_key", r.error());
            // The count taken now must stay the same for four seconds, so no refusal or loss of
            // verification follows the rotate.
            long reports = h.count("Selralor refused|no longer verified");
            Thread.sleep(4000);
            assertEquals(reports, h.count("Selralor refused|no longer verified"));
        }
    }

    @Test
    void unlinkThenNotLinked() throws Exception {
        try (Host h = paper("")) {
            listed(h);
            h.send("selralor unlink");
            h.await("Unlinked\\.");
            // A second unlink has nothing left to drop.
            h.send("selralor unlink");
            h.await("Not linked\\.");
        }
    }

    @Test
    void unknownSubcommandListsTheCommandsAndTabCompletes() throws Exception {
        try (Host h = paper("")) {
            h.send("selralor frobnicate");
            h.await("Commands: claim \\[address\\], setup <code>, status, rotate, unlink");
            // The stub's tab line asks for completions of the text that follows it.
            h.send("tab selralor ");
            h.await("Completions: claim, setup, status, rotate, unlink");
        }
    }

    @Test
    void reportsTheSnapshotAndStopsWhenTheKeyIsDropped() throws Exception {
        try (Host h = paper("")) {
            String id = listed(h);
            h.await("This server is verified");
            JsonObject report = listing(id).getAsJsonObject("lastReport");
            // Every field of the snapshot must be present in the last report the stub stored.
            for (String field : new String[]{"online", "max", "software", "softwareVersion", "mcVersion", "proxied",
                "voteRewards", "sharePerformance", "tps", "msptAvg", "uptimeS", "plugins"}) {
                assertTrue(report.has(field), field);
            }
            // tps holds three values.
            assertEquals(3, report.getAsJsonArray("tps").size());
            // The plug-in list starts with Selralor itself.
            assertEquals("Selralor", report.getAsJsonArray("plugins").get(0).getAsJsonObject().get("name").getAsString());
            // The key is dropped on the listing side; the plug-in must notice, stop reporting so
            // that reportCount holds for four seconds, and remove keyId from identity.properties.
            http("POST", api + "/manage/" + id + "/drop-key", null);
            h.await("This server's key was unlinked");
            int count = listing(id).get("reportCount").getAsInt();
            Thread.sleep(4000);
            assertEquals(count, listing(id).get("reportCount").getAsInt());
            assertFalse(Files.readString(dir.resolve("plugins/Selralor/identity.properties")).contains("keyId"));
        }
    }

    @Test
    void pingShowsThePendingChallengeUntilVerified() throws Exception {
        try (Host h = paper("")) {
            String id = listed(h);
            h.send("join Alex");
            h.send("ping");
            // While unverified, the ping's player list ends with a challenge token that must equal
            // the one the stub holds for the listing.
            String challenge = h.await("Players 1/20: Alex, (ldx-[a-z2-7]{12})$").group(1);
            assertEquals(challenge, listing(id).get("challenge").getAsString());
            h.await("This server is verified");
            h.send("ping");
            // Once verified, the list ends at the player names.
            h.await("Players 1/20: Alex$");
        }
    }

    @Test
    void aVoteRunsItsCommandOnceAcrossARestart() throws Exception {
        String id;
        try (Host h = paper("")) {
            id = listed(h);
            http("POST", api + "/manage/" + id + "/vote?username=Alex", null);
            // Two votes are queued, but the awaited summary counts one reward, the one for Alex.
            http("POST", api + "/manage/" + id + "/vote?username=no", null);
            h.await("Console ran: give Alex diamond 1");
            h.await("Rewarded 1 vote\\.");
            // The server stops here before a report acknowledges the votes, and close then finds
            // it already exited.
            h.send("stop");
        }
        // Stopped before the next report acknowledged them: both votes come again after the restart.
        assertEquals(2, listing(id).getAsJsonArray("votesPending").size());
        try (Host h = paper(null)) {
            // This polls up to 200 times at 200 ms, about 40 s, for the restarted plug-in to clear
            // the pending votes.
            for (int i = 0; i < 200 && listing(id).getAsJsonArray("votesPending").size() > 0; i++) {
                Thread.sleep(200);
            }
            assertEquals(0, listing(id).getAsJsonArray("votesPending").size());
            // Clearing them ran no command and gave no reward, so each vote ran once across both
            // runs.
            assertEquals(0, h.count("Console ran|Rewarded"));
        }
    }

    @Test
    void aVoteGoesToVotifierWhereItIsEnabled() throws Exception {
        // A Votifier jar built from test classes; while it is loaded, the vote goes to its event
        // instead of to a console command.
        Host.jar(dir.resolve("plugins/votifier.jar"), "name: Votifier\nmain: com.vexsoftware.votifier.model.VotifierEvent$Fake\n"
                + "version: 1\n", "com/vexsoftware/votifier/model/Vote", "com/vexsoftware/votifier/model/VotifierEvent",
                "com/vexsoftware/votifier/model/VotifierEvent$Fake");
        try (Host h = paper("")) {
            String id = listed(h);
            http("POST", api + "/manage/" + id + "/vote?username=Alex", null);
            h.await("Votifier got Alex from Selralor");
            assertEquals(0, h.count("Console ran"));
        }
    }

    @Test
    void aCaptureAskedForArrivesWithTheBuildingAtSpawn() throws Exception {
        try (Host h = paper("")) {
            String id = listed(h);
            h.await("This server is verified");
            // radius 8, below 4 and above 8 give a box of 17 by 13 by 17: 2*8+1 across, 4+8+1
            // tall.
            http("POST", api + "/manage/" + id + "/capture?radius=8&below=4&above=8", null);
            h.await("Lobby capture sent\\.");
            JsonObject capture = listing(id).getAsJsonObject("capture");
            assertEquals("[17,13,17]", capture.get("size").toString());
            int stairs = 0;
            for (var e : capture.getAsJsonArray("palette")) {
                String name = e.getAsJsonObject().get("name").getAsString();
                if (name.startsWith("minecraft:oak_stairs[facing=")) {
                    assertTrue(name.endsWith(",half=bottom,shape=straight]"), name);
                    stairs += e.getAsJsonObject().get("cells").getAsInt();
                }
            }
            // The stair cells are summed across every facing; all of them must be bottom-half and
            // straight.
            assertEquals(42, stairs);
        }
    }
    @Test
    void theLiveMapSendsChangedChunksPlayersAndMapsOnceVerified() throws Exception {
        // A chunk far from spawn that only a region header lists.
        byte[] header = new byte[8192];
        // A region header holds one four-byte entry per chunk of the 32 by 32 region, at
        // (z*32+x)*4; a nonzero byte in the entry for chunk 20,20 lists that chunk.
        header[(20 * 32 + 20) * 4 + 2] = 2;
        Files.write(Files.createDirectories(dir.resolve("world/region")).resolve("r.0.0.mca"), header);
        try (Host h = paper("")) {
            String id = listed(h);
            // Players are sent every second and changes are rechecked every minute.
            http("POST", api + "/manage/" + id + "/map", "{\"playersEveryS\": 1, \"recheckMinutes\": 1}");
            h.send("join Alex");
            // Nothing is sent before verification.
            assertEquals(0, sends(id, 0, 0));
            h.await("This server is verified");
            // Spawn chunk 0,0, the header-only chunk 20,20 and chunk 0,-1 are each sent once.
            until(() -> sends(id, 0, 0) == 1 && sends(id, 20, 20) == 1 && sends(id, 0, -1) == 1, 20);
            JsonObject map = listing(id).getAsJsonObject("map");
            assertEquals("Alex", map.getAsJsonArray("players").get(0).getAsJsonObject().get("name").getAsString());
            // The first map reports 64*64 = 4096 pixels.
            assertEquals(64 * 64, map.getAsJsonArray("maps").get(0).getAsJsonObject().get("pixels").getAsInt());
            // Block 3,-60,-3 lies in chunk 0,-1, since -3 >> 4 = -1.
            h.send("setblock 3 -60 -3 stone");
            // The recheck, once a minute here, resends the changed chunk and no other.
            until(() -> sends(id, 0, -1) == 2, 75);
            // Three more seconds show that chunk 0,0 stayed at one send.
            Thread.sleep(3000);
            assertEquals(1, sends(id, 0, 0));
            h.send("selralor status");
            // Status lists the progress of each world, with nothing left queued.
            h.await("world: \\d+ chunks synced, 0 queued");
        }
    }

    @Test
    void anotherPluginDrivesTheMapThroughSelralorApi() throws Exception {
        // The plugin.yml depends on Selralor and declares the dependent command that
        // DependentPlugin serves.
        Host.jar(dir.resolve("plugins/user.jar"), "name: User\nmain: com.selralor.plugin.DependentPlugin\nversion: 1\n"
                + "depend: [Selralor]\ncommands:\n  dependent: {}\n", "com/selralor/plugin/DependentPlugin");
        try (Host h = paper("")) {
            String id = listed(h);
            http("POST", api + "/manage/" + id + "/map", "{\"playersEveryS\": 1}");
            h.send("join Alex");
            h.send("dependent show");
            // Before verification the API reports unverified with the map off, and a listing URL
            // that ends in the id.
            h.await("verified=false map=false url=http://\\S+/listing/" + id + "$");
            h.await("This server is verified");
            until(() -> sends(id, 0, -1) == 1 && listing(id).getAsJsonObject("map").getAsJsonArray("players").size() == 1, 20);
            h.send("dependent hide Alex");
            // The reply printed after hide shows the state by then: verified, with the map active.
            h.await("verified=true map=true url=");
            // The hidden player drops out of the uploaded player list.
            until(() -> listing(id).getAsJsonObject("map").getAsJsonArray("players").isEmpty(), 10);
            h.send("setblock 3 -60 -3 stone");
            // The block change is reported through markChanged, and chunk 0,-1 must go out a
            // second time within ten seconds.
            h.send("dependent changed 3 -60 -3");
            until(() -> sends(id, 0, -1) == 2, 10);
        }
    }
}
