/*
 * Runs a Java main class from a given jar as a child process in a working folder, writes commands
 * to its standard input, and collects each output line into a shared list from a background
 * thread. A test calls send and then awaits a matching line. Each await moves a cursor past its
 * match, so successive awaits consume the output in order, while count looks at every line seen so
 * far. close asks the process to stop and kills it if it lingers. The static helpers build plug-in
 * jars from test classes and make HTTP calls that return JSON.
 */
package com.selralor.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A stand-in host run as its own process in a folder, driven through its console. */
public final class Host implements AutoCloseable {

    /**
     * One client is shared by every call to http.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final Process process;
    private final Writer console;
    /**
     * The reader thread appends while the test thread scans, and a copy-on-write list allows both
     * at once.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * This is the index of the first line no await has consumed yet; only await reads or moves it.
     */
    private int cursor;

    /** Runs {@code mainClass} of the stand-in jar in {@code dir}. */
    public Host(Path dir, Path standIns, String mainClass, String... jvmArgs) throws IOException {
        // The child runs on the same Java installation as the test JVM.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        cmd.addAll(List.of(jvmArgs));
        cmd.addAll(List.of("-cp", standIns.toAbsolutePath().toString(), mainClass));
        // Error output is merged into standard output, so await and count see it too.
        process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // The thread reads until end of stream, which comes when the process closes its output.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) {
                    lines.add(l);
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        // As a daemon, the thread can't keep the test JVM alive if the child never exits.
        reader.setDaemon(true);
        reader.start();
    }

    public void send(String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    /** The first line after the last one awaited that matches; fails after {@code seconds}. */
    public Matcher await(String regex, int seconds) throws InterruptedException {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Each pass rescans from the cursor, so lines that arrived during the 50 ms sleep are
            // checked on the next pass.
            for (int i = cursor; i < lines.size(); i++) {
                Matcher m = p.matcher(lines.get(i));
                if (m.find()) {
                    // Moving past the match means one line satisfies one await only; two awaits
                    // for the same text need two such lines.
                    cursor = i + 1;
                    return m;
                }
            }
            Thread.sleep(50);
        }
        // fail throws, so the null return is never reached; the message carries the whole output
        // for diagnosis.
        fail("no line matching " + regex + " in:\n" + String.join("\n", lines));
        return null;
    }

    public Matcher await(String regex) throws InterruptedException {
        return await(regex, 30);
    }

    /** How many lines so far match. */
    public long count(String regex) {
        Pattern p = Pattern.compile(regex);
        // Unlike await, this ignores the cursor and counts over the whole output, including lines
        // already awaited.
        return lines.stream().filter(l -> p.matcher(l).find()).count();
    }

    @Override
    public void close() throws Exception {
        // A process that already exited, for example after a test sent stop itself, is left alone.
        if (process.isAlive()) {
            try {
                send("stop");
            } catch (IOException stopping) {
                // the console is already closed
            }
            // An orderly stop gets 15 seconds; after that the process is killed, and the call
            // waits for it to exit.
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        }
    }

    /** A plug-in jar of test classes ({@code a/b/C}), with {@code plugin.yml} unless null. */
    public static void jar(Path jar, String pluginYml, String... classes) throws IOException {
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // A null text leaves plugin.yml out and gives a jar of bare classes.
            if (pluginYml != null) {
                out.putNextEntry(new JarEntry("plugin.yml"));
                out.write(pluginYml.getBytes(StandardCharsets.UTF_8));
            }
            for (String c : classes) {
                out.putNextEntry(new JarEntry(c + ".class"));
                // Class bytes come from the test classpath by resource name; a/b/C is read from
                // /a/b/C.class and stored as a/b/C.class.
                try (java.io.InputStream in = Host.class.getResourceAsStream("/" + c + ".class")) {
                    in.transferTo(out);
                }
            }
        }
    }

    /** An HTTP call to the listing stand-in; the answer's JSON object. */
    public static JsonObject http(String method, String url, String body) throws IOException, InterruptedException {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
        // Only a body that starts with { is parsed; any other answer, including an empty one,
        // gives an empty object, on which get returns null.
        return r.body().startsWith("{") ? JsonParser.parseString(r.body()).getAsJsonObject() : new JsonObject();
    }
}
