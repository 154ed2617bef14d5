package com.selralor.plugin.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selralor.plugin.core.ApiClient;
import com.selralor.plugin.core.Identity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.ListingApi;

/** V1 to V6: the built jar in the Velocity stand-in (a child process), against the listing stand-in. */
class VelocityIT {

    static ListingApi listing;
    static String url;

    @TempDir
    Path dir;

    @BeforeAll
    static void up() {
        listing = ListingApi.start(0, "9.9.9", 1);
        url = "http://127.0.0.1:" + listing.port();
    }

    @AfterAll
    static void down() {
        listing.stop();
    }

    @Test
    void v1ConfigCopiedOnceAndARefusedUrlLeavesItOff() throws Exception {
        try (Proxy p = proxy(null)) {
            p.expect("Not linked yet");
            // The default config has dev=false: dev-challenge only gets the command list.
            p.send("selralor dev-challenge ldx-aaaaaaaaaaaa");
            p.expect("^\\[Selralor\\] Commands: claim");
        }
        Path cfg = dir.resolve("plugins/selralor/config.properties");
        assertTrue(Files.readString(cfg).contains("update-check=true"));
        assertTrue(Files.exists(cfg.resolveSibling("identity.properties")));
        Files.writeString(cfg, "api-url=" + url + "\n");
        try (Proxy p = proxy(null)) {
            p.expect("plain http, which only dev mode allows");
            p.send("selralor");
            p.expect("Selralor is off");
        }
    }

    @Test
    void v2Commands() throws Exception {
        try (Proxy p = proxy(config(""))) {
            p.send("suggest selralor s");
            p.expect("Suggestions: \\[setup, status\\]");
            p.send("selralor setup");
            p.expect("Usage: selralor setup <code>");
            p.send("selralor setup NOPE");
            p.expect("Couldn't link: ");
            setup(p, "v2");
            Path old = Files.copy(dir.resolve("plugins/selralor/identity.properties"), dir.resolve("old"));
            p.send("selralor rotate");
            p.expect("New key in place");
            Identity id = Identity.load(old);
            assertEquals(401, new ApiClient(url, true).post("/v1/plugin/report", new JsonObject(),
                    id.keyId(), id.signer()).status());
            p.send("selralor unlink");
            p.expect("^\\[Selralor\\] Unlinked\\.");
            p.send("selralor unlink");
            p.expect("^\\[Selralor\\] Not linked\\.");
            p.send("selralor claim");
            String link = p.expect("^\\[Selralor\\] (http://\\S+)").group(1);
            p.send("selralor status");
            p.expect("Claim waiting for you: " + Pattern.quote(link));
            http("GET", link);
            p.expect("Claim confirmed");
        }
    }

    @Test
    void v3PingShowsTheChallenge() throws Exception {
        try (Proxy p = proxy(config(""))) {
            p.send("ping");
            p.expect("Ping sample: \\[\\]");
            setup(p, "v3");
            p.send("ping");
            p.expect("Ping sample: \\[" + view("v3").get("challenge").getAsString() + "\\]");
            p.send("selralor dev-challenge ldx-abcdefghijkm");
            p.send("ping");
            p.expect("Ping sample: \\[ldx-abcdefghijkm\\]");
        }
    }

    @Test
    void v4ReportsTheProxyStatsUntilTheKeyIsDropped() throws Exception {
        try (Proxy p = proxy(config(""))) {
            p.send("join Alex");
            p.send("join Steve");
            setup(p, "v4");
            p.expect("This server is verified");
            JsonObject r = view("v4").getAsJsonObject("lastReport");
            assertEquals(2, r.get("online").getAsInt());
            assertEquals(500, r.get("max").getAsInt());
            assertEquals("Velocity", r.get("software").getAsString());
            assertEquals("Selralor", r.getAsJsonArray("plugins").get(0).getAsJsonObject().get("name").getAsString());
            http("POST", "/manage/v4/drop-key");
            p.expect("key was unlinked");
            p.send("selralor status");
            p.expect("^\\[Selralor\\] Not linked\\.");
        }
    }

    @Test
    void v5AVoteRunsTheCommandOnce() throws Exception {
        try (Proxy p = proxy(config("vote-command.1=/say {player} voted on {service}\n"))) {
            setup(p, "v5");
            http("POST", "/manage/v5/vote?username=Alex");
            p.expect("Console ran: say Alex voted on Selralor");
            http("POST", "/manage/v5/vote?username=Steve");
            p.expect("Console ran: say Steve voted");
            assertEquals(1, p.seen.stream().filter(l -> l.contains("say Alex")).count());
        }
    }

    @Test
    void v5AVoteGoesToNuVotifier() throws Exception {
        Path jar = Files.createDirectories(dir.resolve("plugins")).resolve("nuvotifier.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (String c : List.of("model/Vote", "velocity/event/VotifierEvent", "velocity/event/VotifierEvent$Fake")) {
                String name = "com/vexsoftware/votifier/" + c + ".class";
                out.putNextEntry(new JarEntry(name));
                out.write(Files.readAllBytes(Path.of("target/test-classes", name)));
            }
        }
        try (Proxy p = proxy(config(""))) {
            setup(p, "v5n");
            http("POST", "/manage/v5n/vote?username=Alex");
            p.expect("NuVotifier got Alex from Selralor");
        }
    }

    @Test
    void v6StatusShowsTheUpdateNoticeFirst() throws Exception {
        try (Proxy p = proxy("api-url=" + url + "\ndev=true\n")) {
            p.expect("Selralor 9\\.9\\.9 is out \\(this is 1\\.1\\.0\\)");
            p.send("selralor status");
            p.expect("^\\[Selralor\\] Selralor 9\\.9\\.9 is out");
            p.expect("^\\[Selralor\\] Not linked");
        }
    }

    static String config(String more) {
        return "api-url=" + url + "\ndev=true\nupdate-check=false\n" + more;
    }

    // The fresh jar in plugins/, and the config unless null.
    Proxy proxy(String config) throws Exception {
        Path plugins = Files.createDirectories(dir.resolve("plugins/selralor")).getParent();
        Files.copy(Path.of("target/selralor-velocity-1.1.0.jar"), plugins.resolve("selralor.jar"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        if (config != null) {
            Files.writeString(plugins.resolve("selralor/config.properties"), config);
        }
        return new Proxy(dir);
    }

    static void setup(Proxy p, String name) throws Exception {
        p.send("selralor setup " + JsonParser.parseString(http("POST", "/manage/setup-code?name=" + name))
                .getAsJsonObject().get("code").getAsString());
        p.expect("Linked to " + name);
    }

    static JsonObject view(String listingId) throws Exception {
        return JsonParser.parseString(http("GET", "/listing/" + listingId)).getAsJsonObject();
    }

    static String http(String method, String path) throws Exception {
        HttpRequest r = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : url + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** VelocityProxy run in a folder: lines to its console, its output read line by line. */
    static final class Proxy implements AutoCloseable {
        final List<String> seen = new ArrayList<>();
        private final BlockingQueue<String> out = new LinkedBlockingQueue<>();
        private final Process process;

        Proxy(Path dir) throws Exception {
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dselralor.update-url=" + url, "-cp",
                    Path.of("../stubs/target/selralor-stubs-1.1.0-all.jar").toAbsolutePath().toString(),
                    "stub.VelocityProxy").directory(dir.toFile()).redirectErrorStream(true).start();
            Thread t = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(),
                    StandardCharsets.UTF_8)).lines().forEach(out::add));
            t.setDaemon(true);
            t.start();
        }

        void send(String line) throws Exception {
            process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().flush();
        }

        /** Reads on to the first line matching, for at most 20 s. */
        Matcher expect(String regex) throws Exception {
            Pattern p = Pattern.compile(regex);
            long end = System.currentTimeMillis() + 20_000;
            for (String l; (l = out.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                seen.add(l);
                Matcher m = p.matcher(l);
                if (m.find()) {
                    return m;
                }
            }
            return fail("no line matching " + regex + " in:\n" + String.join("\n", seen));
        }

        @Override
        public void close() throws Exception {
            try {
                send("stop");
                expect("\\[proxy\\] Stopped");
                assertTrue(process.waitFor(10, TimeUnit.SECONDS));
            } finally {
                process.destroyForcibly();
            }
        }
    }
}
