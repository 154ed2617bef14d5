package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * A stand-in for the listing service, used to run and test the plug-ins locally. It serves the
 * wire contract of PROTOCOL.md on 127.0.0.1 with real Ed25519 checks, keeps everything in memory,
 * and adds the operator routes that take the place of the listing website (setup codes, claim
 * links, votes, capture requests, map settings, dropping a key, and a JSON view of each listing).
 *
 * <p>Start: {@code java stub.ListingApi [port] [--latest <version>] [--report-s <seconds>]}.
 */
public final class ListingApi {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    private static final long CLAIM_MS = 30 * 60_000L;
    private static final long SKEW_S = 300;
    private static final int MAP_BYTES = 128 * 128;
    private static final Set<String> OPS = Set.of("hello", "claim", "register", "report", "rotate", "unlink",
            "capture", "map/chunks", "map/players", "map/maps");
    private static final Set<String> FIRST = Set.of("hello", "claim", "register");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final String base;
    private final String latest;
    private final int reportS;

    // All state; every request works on it under this object's lock.
    private final Map<String, Key> keys = new HashMap<>();
    private final Map<String, Listing> listings = new LinkedHashMap<>();
    private final Map<String, Set<String>> nonces = new HashMap<>();
    private final Map<String, Claim> claims = new HashMap<>();
    private final Map<String, Listing> codes = new HashMap<>();
    private long lastVote;

    private record Key(String id, PublicKey pub, String challenge, Listing listing) {
    }

    private static final class Listing {
        final String id;
        final String name;
        final String url;
        String address;
        boolean verified;
        Key key;
        Claim claim;
        long lastReportAt;
        int reportCount;
        final List<JsonObject> votes = new ArrayList<>();
        JsonObject lastReport, captureWanted, capture, mapSettings;
        JsonArray players;
        final Map<String, Map<String, JsonObject>> worlds = new LinkedHashMap<>();
        final Map<Long, JsonObject> maps = new LinkedHashMap<>();

        Listing(String id, String name, String url) {
            this.id = id;
            this.name = name;
            this.url = url;
        }
    }

    private static final class Claim {
        final String url;
        final Listing listing;
        final long at;
        boolean done;

        Claim(String url, Listing listing, long at) {
            this.url = url;
            this.listing = listing;
            this.at = at;
        }

        boolean expired() {
            return !done && System.currentTimeMillis() - at > CLAIM_MS;
        }
    }

    /** A refusal: the status and the error code answered. */
    private static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private record Reply(int status, String type, String text) {
        static Reply json(JsonElement e) {
            return new Reply(200, "application/json", e.toString());
        }
    }

    private ListingApi(int port, String latest, int reportS) throws IOException {
        this.latest = latest;
        this.reportS = reportS;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks a free one. {@code latest} may be null. */
    public static ListingApi start(int port, String latest, int reportS) {
        try {
            ListingApi api = new ListingApi(port, latest, reportS);
            System.out.println("Listing stand-in on " + api.base);
            return api;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = 0;
        String latest = null;
        int reportS = 60;
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--latest" -> latest = args[++i];
                    case "--report-s" -> reportS = Integer.parseInt(args[++i]);
                    default -> port = Integer.parseInt(args[i]);
                }
            }
        } catch (RuntimeException e) {
            System.err.println("usage: java stub.ListingApi [port] [--latest <version>] [--report-s <seconds>]");
            System.exit(2);
        }
        start(port, latest, reportS);
    }

    // --- HTTP

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Reply reply;
        String note = "";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            synchronized (this) {
                reply = route(ex, method, path, body);
            }
        } catch (Fail f) {
            reply = error(f.status, f.code, f.getMessage());
            note = " " + f.code;
        } catch (IOException | RuntimeException e) {
            reply = error(400, "bad_request", "malformed request: " + e);
            note = " bad_request";
        }
        System.out.println(method + " " + path + " " + reply.status() + note);
        try (OutputStream os = ex.getResponseBody()) {
            byte[] out = reply.text().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
            ex.sendResponseHeaders(reply.status(), out.length);
            os.write(out);
        } catch (IOException e) {
            System.out.println("  couldn't answer: " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    private static Reply error(int status, String code, String message) {
        return new Reply(status, "application/json", obj("error", code, "message", message).toString());
    }

    private Reply route(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        String[] p = path.split("/");
        if (method.equals("GET")) {
            if (p.length == 5 && path.startsWith("/v1/plugin/latest/")) {
                if (latest == null) {
                    throw new Fail(404, "not_found", "no latest version is set (start with --latest <version>)");
                }
                return Reply.json(obj("version", latest));
            }
            if (path.equals("/listing") || path.equals("/listing/")) {
                JsonArray all = new JsonArray();
                listings.values().forEach(l -> all.add(obj("id", l.id, "name", l.name, "verified", l.verified)));
                return Reply.json(obj("listings", all));
            }
            if (p.length == 3 && p[1].equals("listing")) {
                return new Reply(200, "application/json", GSON.toJson(view(find(p[2]))) + "\n");
            }
            if (p.length == 3 && p[1].equals("claim")) {
                return claimPage(p[2]);
            }
        } else if (method.equals("POST")) {
            if (path.startsWith("/v1/plugin/")) {
                return Reply.json(plugin(ex, path, body));
            }
            Map<String, String> q = query(ex);
            if (path.equals("/manage/setup-code")) {
                return Reply.json(setupCode(q.get("name")));
            }
            if (p.length == 4 && p[1].equals("manage")) {
                return Reply.json(manage(find(p[2]), p[3], q, body));
            }
        }
        throw new Fail(404, "not_found", "no route " + method + " " + path);
    }

    // --- the plug-in's paths

    private JsonObject plugin(HttpExchange ex, String path, byte[] body) {
        String op = path.substring("/v1/plugin/".length());
        if (!OPS.contains(op)) {
            throw new Fail(404, "not_found", "no path " + path);
        }
        JsonObject o = object(body);
        String keyId = ex.getRequestHeaders().getFirst("X-Selralor-Key");
        String time = ex.getRequestHeaders().getFirst("X-Selralor-Time");
        String nonce = ex.getRequestHeaders().getFirst("X-Selralor-Nonce");
        String sig = ex.getRequestHeaders().getFirst("X-Selralor-Signature");
        Key key = null;
        PublicKey pub;
        String scope;
        if ("new".equals(keyId) && FIRST.contains(op)) {
            pub = publicKey(need(o, "publicKey"));
            scope = "new:" + need(o, "publicKey");
        } else {
            key = keyId == null ? null : keys.get(keyId);
            if (key == null) {
                throw new Fail(401, "unknown_key", "this key isn't known");
            }
            pub = key.pub();
            scope = key.id();
        }
        if (time == null || nonce == null || sig == null) {
            throw new Fail(401, "bad_signature", "the time, nonce or signature header is missing");
        }
        long t;
        try {
            t = Long.parseLong(time.trim());
        } catch (NumberFormatException e) {
            throw new Fail(401, "bad_signature", "the time isn't a number");
        }
        if (Math.abs(System.currentTimeMillis() / 1000L - t) > SKEW_S) {
            throw new Fail(401, "bad_signature", "the time is more than " + SKEW_S + " s off");
        }
        if (!verify(pub, "POST\n" + path + "\n" + time + "\n" + nonce + "\n" + sha256(body), sig)) {
            throw new Fail(401, "bad_signature", "the signature doesn't verify");
        }
        if (!nonces.computeIfAbsent(scope, k -> new HashSet<>()).add(nonce)) {
            throw new Fail(409, "replay", "this nonce was used before");
        }
        return switch (op) {
            case "hello" -> hello(ex, o, pub);
            case "claim" -> claim(ex, o, pub);
            case "register" -> register(o, pub);
            case "report" -> report(key, o);
            case "rotate" -> rotate(key, o, nonce);
            case "unlink" -> unlink(key);
            case "capture" -> capture(key.listing(), o);
            case "map/chunks" -> chunks(key.listing(), o);
            case "map/players" -> {
                key.listing().players = array(o, "players");
                yield new JsonObject();
            }
            default -> maps(key.listing(), o);
        };
    }

    private JsonObject hello(HttpExchange ex, JsonObject o, PublicKey pub) {
        String address = str(o, "address");
        int port = o.has("port") ? o.get("port").getAsInt() : 0;
        String where = address != null ? address : seen(ex);
        if (port > 0 && !hasPort(where)) {
            where += ":" + port;
        }
        String name = str(o, "name");
        Listing l = newListing(name != null ? name : where);
        l.address = where;
        JsonObject a = minted(mint(l, pub));
        if (address == null || resolves(address)) {
            a.add("listing", obj("name", l.name, "url", l.url));
        } else {
            a.addProperty("address", where);
            a.addProperty("problem", "the address doesn't resolve");
        }
        return a;
    }

    private JsonObject claim(HttpExchange ex, JsonObject o, PublicKey pub) {
        String address = str(o, "address");
        String where = address != null ? address : seen(ex);
        Listing l = newListing(where);
        l.address = where;
        JsonObject a = minted(mint(l, pub));
        String token = random("abcdefghijklmnopqrstuvwxyz0123456789", 24);
        l.claim = new Claim(base + "/claim/" + token, l, System.currentTimeMillis());
        claims.put(token, l.claim);
        a.addProperty("claimUrl", l.claim.url);
        a.add("listing", obj("name", l.name));
        return a;
    }

    private JsonObject register(JsonObject o, PublicKey pub) {
        Listing l = codes.remove(need(o, "code"));
        if (l == null) {
            throw new Fail(400, "bad_code", "that setup code is unknown or was used already");
        }
        JsonObject a = minted(mint(l, pub));
        a.add("listing", obj("name", l.name, "url", l.url));
        return a;
    }

    private JsonObject report(Key key, JsonObject o) {
        Listing l = key.listing();
        l.lastReport = o;
        l.lastReportAt = System.currentTimeMillis();
        l.reportCount++;
        if (key.challenge().equals(str(o, "challengeShown"))) {
            l.verified = true;
        }
        if (o.has("ackVotes")) {
            for (JsonElement e : array(o, "ackVotes")) {
                long id = e.getAsLong();
                l.votes.removeIf(v -> v.get("id").getAsLong() == id);
            }
        }
        JsonObject a = obj("verified", l.verified, "nextReportS", reportS,
                "challenge", l.verified ? null : key.challenge(), "votes", l.votes);
        if (l.claim != null && !l.claim.done) {
            a.add("claim", obj("expired", l.claim.expired()));
        }
        if (l.captureWanted != null) {
            a.add("capture", l.captureWanted);
            l.captureWanted = null;
        }
        a.addProperty("listingUrl", l.url);
        if (l.mapSettings != null) {
            a.add("map", l.mapSettings);
        }
        return a;
    }

    private JsonObject rotate(Key key, JsonObject o, String nonce) {
        String text = need(o, "publicKey");
        PublicKey next = publicKey(text);
        if (!verify(next, "rotate\n" + key.id() + "\n" + text + "\n" + nonce, need(o, "proof"))) {
            throw new Fail(401, "bad_signature", "the rotation proof doesn't verify");
        }
        keys.remove(key.id());
        Key k = new Key(keyId(), next, key.challenge(), key.listing());
        keys.put(k.id(), k);
        key.listing().key = k;
        return obj("keyId", k.id());
    }

    private JsonObject unlink(Key key) {
        keys.remove(key.id());
        if (key.listing().key == key) {
            key.listing().key = null;
        }
        return new JsonObject();
    }

    /** Decodes the lobby capture's grid and keeps its size, palette and cell counts. */
    private JsonObject capture(Listing l, JsonObject o) {
        JsonArray size = array(o, "size");
        JsonArray palette = array(o, "palette");
        if (size.size() != 3) {
            throw bad("size isn't [sx, sy, sz]");
        }
        long cellsWanted = (long) size.get(0).getAsInt() * size.get(1).getAsInt() * size.get(2).getAsInt();
        byte[] cells;
        try {
            cells = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(need(o, "cells"))))
                    .readAllBytes();
        } catch (IOException e) {
            throw bad("cells isn't gzip: " + e.getMessage());
        }
        if (cellsWanted <= 0 || cells.length != cellsWanted * 2) {
            throw bad("cells hold " + cells.length + " bytes, size " + size + " needs " + cellsWanted * 2);
        }
        long[] count = new long[palette.size() + 1];
        for (int i = 0; i < cells.length; i += 2) {
            int v = (cells[i] & 0xff) | (cells[i + 1] & 0xff) << 8;
            if (v >= count.length) {
                throw bad("cell " + i / 2 + " names palette entry " + v + " of " + palette.size());
            }
            count[v]++;
        }
        JsonArray names = new JsonArray();
        for (int i = 0; i < palette.size(); i++) {
            JsonObject p = palette.get(i).getAsJsonObject();
            names.add(obj("index", i + 1, "name", need(p, "name"),
                    "solid", p.has("solid") && p.get("solid").getAsBoolean(), "cells", count[i + 1]));
        }
        l.capture = obj("size", size, "spawn", o.get("spawn"), "air", count[0], "nonAir", cellsWanted - count[0],
                "palette", names);
        return new JsonObject();
    }

    /** Checks each chunk's hash, decodes its bytes, then keeps them all (or none). */
    private JsonObject chunks(Listing l, JsonObject o) {
        String world = need(o, "world");
        List<JsonObject> got = new ArrayList<>();
        for (JsonElement e : array(o, "chunks")) {
            JsonObject c = e.getAsJsonObject();
            int x = c.get("x").getAsInt();
            int z = c.get("z").getAsInt();
            byte[] raw;
            try {
                raw = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(need(c, "data"))))
                        .readAllBytes();
            } catch (IOException ex) {
                throw bad("chunk " + x + "," + z + ": data isn't zlib: " + ex.getMessage());
            }
            String hash = fnv1a(raw);
            if (!hash.equals(need(c, "hash"))) {
                throw new Fail(400, "bad_hash", "chunk " + x + "," + z + ": hash " + need(c, "hash")
                        + " doesn't match its data's " + hash);
            }
            got.add(ChunkBytes.decode(raw, x + "," + z, obj("x", x, "z", z, "hash", hash)));
        }
        Map<String, JsonObject> kept = l.worlds.computeIfAbsent(world, w -> new LinkedHashMap<>());
        for (JsonObject info : got) {
            String k = info.get("x") + "," + info.get("z");
            info.addProperty("sends", sends(kept.get(k)));
            kept.put(k, info);
        }
        return new JsonObject();
    }

    private JsonObject maps(Listing l, JsonObject o) {
        Map<Long, Integer> got = new LinkedHashMap<>();
        for (JsonElement e : array(o, "maps")) {
            JsonObject m = e.getAsJsonObject();
            long id = m.get("id").getAsLong();
            byte[] px = Base64.getDecoder().decode(need(m, "pixels"));
            if (px.length != MAP_BYTES) {
                throw bad("map " + id + " has " + px.length + " pixels, not " + MAP_BYTES);
            }
            int set = 0;
            for (byte b : px) {
                set += b != 0 ? 1 : 0;
            }
            got.put(id, set);
        }
        got.forEach((id, set) -> l.maps.put(id, obj("id", id, "pixels", set, "sends", sends(l.maps.get(id)))));
        return new JsonObject();
    }

    // --- the operator's routes

    private JsonObject setupCode(String name) {
        if (name == null || name.isBlank()) {
            throw bad("name is missing");
        }
        Listing l = listings.values().stream().filter(x -> x.name.equals(name)).findFirst()
                .orElseGet(() -> newListing(name));
        String code = random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 8);
        codes.put(code, l);
        return obj("code", code);
    }

    private JsonObject manage(Listing l, String op, Map<String, String> q, byte[] body) {
        JsonObject a = new JsonObject();
        switch (op) {
            case "vote" -> {
                String user = q.get("username");
                if (user == null || user.isBlank()) {
                    throw bad("username is missing");
                }
                l.votes.add(obj("id", ++lastVote, "username", user, "at", System.currentTimeMillis()));
                a.addProperty("id", lastVote);
            }
            case "capture" -> {
                JsonObject c = new JsonObject();
                for (String k : List.of("radius", "below", "above")) {
                    if (q.get(k) == null) {
                        throw bad(k + " is missing");
                    }
                    c.addProperty(k, Integer.parseInt(q.get(k)));
                }
                l.captureWanted = c;
            }
            case "map" -> l.mapSettings = object(body);
            case "drop-key" -> {
                if (l.key != null) {
                    keys.remove(l.key.id());
                    l.key = null;
                }
            }
            default -> throw new Fail(404, "not_found", "no operator route " + op);
        }
        return a;
    }

    private Reply claimPage(String token) {
        Claim c = claims.get(token);
        if (c == null) {
            return new Reply(404, "text/plain", "No such claim link.\n");
        }
        if (c.done) {
            return new Reply(410, "text/plain", "This claim link was used already.\n");
        }
        if (c.expired()) {
            return new Reply(410, "text/plain", "This claim link has expired (links work for 30 minutes).\n");
        }
        c.done = true;
        return new Reply(200, "text/plain", "Claimed " + c.listing.name + ": the listing is yours.\n");
    }

    /** All one listing holds. */
    private JsonObject view(Listing l) {
        JsonObject worlds = new JsonObject();
        l.worlds.forEach((w, chunks) -> worlds.add(w, GSON.toJsonTree(chunks.values())));
        JsonObject claim = l.claim == null ? null : obj("url", l.claim.url,
                "state", l.claim.done ? "completed" : l.claim.expired() ? "expired" : "pending");
        return obj("id", l.id, "name", l.name, "url", l.url, "address", l.address, "verified", l.verified,
                "keyId", l.key == null ? null : l.key.id(),
                "challenge", l.key == null || l.verified ? null : l.key.challenge(),
                "lastReport", l.lastReport, "lastReportAt", l.lastReportAt == 0 ? null : l.lastReportAt,
                "reportCount", l.reportCount, "votesPending", l.votes, "claim", claim,
                "captureRequested", l.captureWanted, "capture", l.capture,
                "map", obj("settings", l.mapSettings, "worlds", worlds, "players", l.players, "maps", l.maps.values()));
    }

    // --- helpers

    private Listing find(String id) {
        Listing l = listings.get(id);
        if (l == null) {
            throw new Fail(404, "not_found", "no listing " + id);
        }
        return l;
    }

    /** A new listing; its id is a slug of the name, made unique with -2, -3... */
    private Listing newListing(String name) {
        String slug = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        if (slug.isEmpty()) {
            slug = "listing";
        }
        String id = slug;
        for (int n = 2; listings.containsKey(id); n++) {
            id = slug + "-" + n;
        }
        Listing l = new Listing(id, name, base + "/listing/" + id);
        listings.put(id, l);
        return l;
    }

    /** A new key for the listing, replacing its old one; a new key has to prove itself again. */
    private Key mint(Listing l, PublicKey pub) {
        if (l.key != null) {
            keys.remove(l.key.id());
        }
        Key k = new Key(keyId(), pub, "ldx-" + random("abcdefghijklmnopqrstuvwxyz234567", 12), l);
        keys.put(k.id(), k);
        l.key = k;
        l.verified = false;
        return k;
    }

    private static JsonObject minted(Key k) {
        return obj("keyId", k.id(), "challenge", k.challenge());
    }

    /** A JSON object from name, value pairs; values go through Gson, so null, lists and JSON all work. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    private static int sends(JsonObject old) {
        return old == null ? 1 : old.get("sends").getAsInt() + 1;
    }

    private static Fail bad(String message) {
        return new Fail(400, "bad_request", message);
    }

    private static String seen(HttpExchange ex) {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    private static String keyId() {
        byte[] b = new byte[8];
        RANDOM.nextBytes(b);
        return "k_" + HexFormat.of().formatHex(b);
    }

    private static String random(String alphabet, int n) {
        StringBuilder s = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            s.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return s.toString();
    }

    /** host:port, [v6]:port; a bare v6 address has no port. */
    private static boolean hasPort(String address) {
        int colon = address.lastIndexOf(':');
        return colon > 0 && address.substring(colon + 1).matches("\\d+")
                && (address.indexOf(':') == colon || address.startsWith("["));
    }

    /** Whether the address's host part is a literal IP or resolves. */
    private static boolean resolves(String address) {
        String host = address;
        if (address.startsWith("[") && address.indexOf(']') > 0) {
            host = address.substring(1, address.indexOf(']'));
        } else if (hasPort(address)) {
            host = address.substring(0, address.lastIndexOf(':'));
        }
        if (host.isBlank()) {
            return false;
        }
        try {
            InetAddress.getByName(host);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private static JsonObject object(byte[] body) {
        JsonElement e;
        try {
            e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } catch (JsonParseException x) {
            throw bad("the body isn't JSON");
        }
        if (!e.isJsonObject()) {
            throw bad("the body isn't a JSON object");
        }
        return e.getAsJsonObject();
    }

    /** A string field, or null when absent, null or blank. */
    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || !e.isJsonPrimitive() || e.getAsString().isBlank() ? null : e.getAsString();
    }

    private static String need(JsonObject o, String k) {
        String s = str(o, k);
        if (s == null) {
            throw bad(k + " is missing");
        }
        return s;
    }

    private static JsonArray array(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) {
            throw bad(k + " isn't an array");
        }
        return e.getAsJsonArray();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int i = part.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? part : part.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static PublicKey publicKey(String base64) {
        try {
            return KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw bad("publicKey isn't a base64 X.509 Ed25519 key");
        }
    }

    private static boolean verify(PublicKey pub, String text, String signature) {
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(pub);
            s.update(text.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** FNV-1a 64 as 16 lower-hex chars, as the plug-in hashes chunk bytes. */
    static String fnv1a(byte[] raw) {
        long h = 0xcbf29ce484222325L;
        for (byte b : raw) {
            h ^= b & 0xffL;
            h *= 0x100000001b3L;
        }
        return String.format("%016x", h);
    }

    /** Reads the plug-in's version-3 chunk bytes: palette, column runs, item frames. */
    private static final class ChunkBytes {
        private final byte[] b;
        private final String at;
        private int pos;

        private ChunkBytes(byte[] b, String at) {
            this.b = b;
            this.at = at;
        }

        /** Adds paletteSize, blocks and the frames' map ids to {@code info}. */
        static JsonObject decode(byte[] raw, String at, JsonObject info) {
            ChunkBytes in = new ChunkBytes(raw, at);
            int version = in.u8();
            if (version != 3) {
                throw in.fail("version " + version + ", not 3");
            }
            int palette = in.varint();
            for (int i = 0; i < palette; i++) {
                int len = in.varint();
                if (len < 0 || len > raw.length - in.pos) {
                    throw in.fail("a palette name runs past the end");
                }
                in.pos += len;
            }
            long blocks = 0;
            for (int col = 0; col < 256; col++) {
                int runs = in.varint();
                if (runs == 0) {
                    continue;
                }
                in.varint(); // zigzag y of the first block
                for (int r = 0; r < runs; r++) {
                    in.varint(); // gap down
                    int icon = in.varint();
                    if (icon < 0 || icon >= palette) {
                        throw in.fail("icon " + icon + " is outside the palette of " + palette);
                    }
                    blocks += 1 + (in.varint() & 0xFFFFFFFFL);
                }
            }
            JsonArray maps = new JsonArray();
            int frames = in.varint();
            for (int i = 0; i < frames; i++) {
                in.u8(); // x << 4 | z
                in.varint(); // zigzag y
                in.u8(); // facing
                in.u8(); // rotation
                maps.add(in.varint() & 0xFFFFFFFFL);
            }
            if (in.pos != raw.length) {
                throw in.fail((raw.length - in.pos) + " bytes left over");
            }
            info.addProperty("paletteSize", palette);
            info.addProperty("blocks", blocks);
            info.add("maps", maps);
            return info;
        }

        private int u8() {
            if (pos >= b.length) {
                throw fail("the data ends early");
            }
            return b[pos++] & 0xff;
        }

        private int varint() {
            long v = 0;
            for (int shift = 0; shift < 35; shift += 7) {
                int x = u8();
                v |= (long) (x & 0x7f) << shift;
                if (x < 0x80) {
                    return (int) v;
                }
            }
            throw fail("a varint is too long");
        }

        private Fail fail(String why) {
            return bad("chunk " + at + ": " + why);
        }
    }
}
