package com.selralor.plugin.core;

import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Logger;

/**
 * Asks the listing service for the newest version of this plug-in, at start and then every few
 * hours, on a daemon thread. The system property {@code selralor.update-url} points it at another
 * service.
 */
public final class UpdateCheck {

    static final String DEFAULT_BASE = "https://api.listing.example";
    private static final long EVERY_MS = 6L * 60 * 60_000L;

    private final String project;
    private final String version;
    private final Logger log;
    private volatile String notice;
    private volatile Thread thread;

    public UpdateCheck(String project, String version, Logger log) {
        this.project = project;
        this.version = version;
        this.log = log;
    }

    public void start() {
        Thread t = new Thread(() -> {
            HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    check(http);
                    Thread.sleep(EVERY_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Selralor-update");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    private void check(HttpClient http) throws InterruptedException {
        String base = System.getProperty("selralor.update-url", DEFAULT_BASE);
        try {
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(
                    URI.create(base + "/v1/plugin/latest/" + project)).timeout(Duration.ofSeconds(20)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) {
                return;
            }
            String latest = JsonParser.parseString(r.body()).getAsJsonObject().get("version").getAsString();
            if (newer(latest, version)) {
                String line = "Selralor " + latest + " is out (this is " + version + ").";
                if (!line.equals(notice)) {
                    log.info(line);
                }
                notice = line;
            }
        } catch (java.io.IOException | RuntimeException e) {
            // no answer this time; the next check tries again
        }
    }

    /** Whether dotted version {@code a} is above {@code b}; a part that isn't a number counts as 0. */
    static boolean newer(String a, String b) {
        String[] x = a.split("[.-]");
        String[] y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) {
                return c > 0;
            }
        }
        return false;
    }

    private static int part(String[] p, int i) {
        try {
            return i < p.length ? Integer.parseInt(p[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The line about a newer version, or null. */
    public String notice() {
        return notice;
    }

    public void stop() {
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
    }
}
