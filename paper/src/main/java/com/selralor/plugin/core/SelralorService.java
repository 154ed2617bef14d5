package com.selralor.plugin.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The protocol, not the platform. Holds identity, builds and signs
 * reports, keeps the backoff, applies challenge codes and the unlink
 * rule, tracks votes; what the server answers is remembered as it runs. It is
 * used by the periodic report loop and by the setup/claim/unlink commands.
 *
 * @see com.selralor.plugin.core.ApiClient
 * @see com.selralor.plugin.core.Identity
 * @see com.selralor.plugin.core.Backoff
 */
public final class SelralorService {

    /** Suggested report cadence (ms); the server's nextReportS overrides it. */
    public static final long REPORT_INTERVAL_MS = 60_000L;
    /** Challenge codes are echoed back only if they match this; a malformed one
     *  is dropped (fail to not echo) rather than blindly replayed. */
    public static final Pattern CHALLENGE = Pattern.compile("^ldx-[a-z2-7]{12}$");

    /** A cast vote as handed to the platform. */
    public static final class Vote {
        private final long id;
        private final String username;
        private final long at;
        public Vote(long id, String username, long at) {
            this.id = id; this.username = username; this.at = at;
        }
        public long id() { return id; }
        public String username() { return username; }
        public long at() { return at; }
    }

    private final ApiClient api;
    private final Identity identity;
    private final Logger log;
    private final String platform;
    private final String pluginVersion;
    /**
     * Backoff is built around the normal report interval; every report path below returns a delay
     * from it.
     */
    private final Backoff backoff = new Backoff(REPORT_INTERVAL_MS);

    // Remembered as reports are answered.
    private final AtomicReference<String> challenge = new AtomicReference<String>();
    private volatile boolean verified;
    private volatile String lastProblem;
    private volatile long lastReportAt;
    private volatile String claimUrl;

    // Vote delivery: what has been handed to the platform but not yet
    // acknowledged by the server, so the acknowledgement is sent again after a
    // dropped report; and the local ledger that makes each vote fire exactly once.
    private final Set<Long> unacked = ConcurrentHashMap.<Long>newKeySet();
    /**
     * Volatile so the report thread sees a ledger and handler registered from another thread.
     */
    private volatile VoteLedger ledger;
    private volatile Consumer<List<Vote>> voteHandler;
    // The lobby capture the server asked for, held until it is taken.
    private final AtomicReference<JsonObject> captureWanted = new AtomicReference<JsonObject>();

    // The map settings from the last report.
    private volatile JsonObject mapSettings;
    // What to do when the server sends map settings.
    private volatile Consumer<JsonObject> mapHandler;
    // The listing's address, once known.
    private volatile String listingUrl;

    /** Where new votes go: the ledger that dedupes them and the handler that
     *  receives them. */
    public void onVotes(VoteLedger ledger, Consumer<List<Vote>> handler) {
        this.ledger = ledger;
        voteHandler = handler;
    }

    public SelralorService(ApiClient api, Identity identity, Logger log,
            String platform, String pluginVersion) {
        this.api = api;
        this.identity = identity;
        this.log = log;
        this.platform = platform;
        this.pluginVersion = pluginVersion;
    }

    // --- live state ---------------------------------------------------------

    /** The current anti-spoofing challenge, or null when none is on offer. */
    public String challenge() {
        return challenge.get();
    }
    /** Whether this server is linked to a Selralor key. */
    public boolean linked() {
        return identity.linked();
    }
    /** Whether the listing is verified, as the server last reported it. */
    public boolean verified() {
        return verified;
    }
    /** The last problem seen, or null. */
    public String lastProblem() {
        return lastProblem;
    }
    /** Epoch millis of the last accepted report, zero before the first. */
    public long lastReportAt() {
        return lastReportAt;
    }
    /** The identity this service signs with. */
    public Identity identity() {
        return identity;
    }
    /** The claim link now offered, or null when none is pending. */
    public String claimUrl() {
        return claimUrl;
    }

    /** The listing's address, or null until known. */
    public String listingUrl() {
        return listingUrl;
    }

    /** The map settings last sent, or null. */
    public JsonObject mapSettings() {
        return mapSettings;
    }

    /** What to do when a report answer arrives with (or without) map settings. */
    public void onMapSettings(Consumer<JsonObject> handler) {
        mapHandler = handler;
    }

    // --- ceremonies (run on the caller's thread) ----------------------------

    /**
     * Register a fresh key pair, offering the given address, port and name
     * (null or empty to let Selralor use what it sees). The returned lines are
     * ready to show the operator.
     */
    public List<String> hello(String address, int port, String name, String software)
            throws IOException, InterruptedException {
        Signer fresh = Signer.generate();
        JsonObject body = new JsonObject();
        body.addProperty("publicKey", fresh.publicKey());
        body.addProperty("instanceId", identity.instanceId());
        body.addProperty("platform", platform);
        body.addProperty("software", software);
        body.addProperty("pluginVersion", pluginVersion);
        if (address != null && !address.trim().isEmpty()) {
            body.addProperty("address", address.trim());
        }
        if (port > 0) {
            body.addProperty("port", port);
        }
        if (name != null && !name.trim().isEmpty()) {
            // Trimmed and then cut to 64 chars; the address is trimmed but sent uncut.
            body.addProperty("name", cut(name.trim(), 64));
        }
        // Signed with the fresh key under the "new" key id, because no key id exists until this
        // call mints one.
        ApiClient.Response r = api.post("/v1/plugin/hello", body, "new", fresh);
        if (!r.ok()) {
            return Collections.singletonList("Couldn't set up automatically: "
                    + (r.message() != null ? r.message() : r.error())
                    + ". Run: selralor claim <your server's address>");
        }
        // Link only once the server has accepted the key.
        identity.link(r.body().get("keyId").getAsString(), fresh);
        takeChallenge(r.body());
        // A fresh key starts unverified, whatever the old link's state was.
        verified = false;
        lastProblem = null;

        List<String> out = new ArrayList<String>();
        JsonObject listing = r.body().has("listing")
                && r.body().get("listing").isJsonObject()
                ? r.body().getAsJsonObject("listing") : null;
        if (listing != null) {
            listingUrl = listing.get("url").getAsString();
            out.add("Listed on Selralor: " + listingUrl);
            out.add("It's verified within a few minutes, and the live map starts filling in then.");
        } else {
            String where = r.body().has("address")
                    ? r.body().get("address").getAsString() : "this server";
            String problem = r.body().has("problem") && !r.body().get("problem").isJsonNull()
                    ? r.body().get("problem").getAsString() : null;
            out.add("Selralor couldn't reach " + where + (problem != null ? " (" + problem + ")" : "") + ".");
            out.add("Set the address players use as 'address' in config.yml and restart, or run: selralor claim <address>");
        }
        out.add("To manage the listing from your Selralor account, run: selralor claim");
        return out;
    }

    /** Push a map payload, signed as a large request. */
    public ApiClient.Response postMap(String path, JsonObject body)
            throws IOException, InterruptedException {
        if (!identity.linked()) {
            throw new IOException("not linked");
        }
        return api.postLarge(path, body, identity.keyId(), identity.signer());
    }

    /**
     * A fresh key pair and a claim link for the given server address, or null
     * address to let Selralor use the address it sees.
     */
    public List<String> claim(String address, String software)
            throws IOException, InterruptedException {
        Signer fresh = Signer.generate();
        JsonObject body = new JsonObject();
        body.addProperty("publicKey", fresh.publicKey());
        body.addProperty("instanceId", identity.instanceId());
        body.addProperty("platform", platform);
        body.addProperty("software", software);
        body.addProperty("pluginVersion", pluginVersion);
        if (address != null && !address.trim().isEmpty()) {
            body.addProperty("address", address.trim());
        }
        ApiClient.Response r = api.post("/v1/plugin/claim", body, "new", fresh);
        if (!r.ok()) {
            return Collections.singletonList("Couldn't start the claim: "
                    + (r.message() != null ? r.message() : r.error()));
        }
        // Link only once the server has accepted the key.
        identity.link(r.body().get("keyId").getAsString(), fresh);
        takeChallenge(r.body());
        verified = false;
        lastProblem = null;
        claimUrl = r.body().get("claimUrl").getAsString();

        List<String> out = new ArrayList<String>();
        JsonObject listing = r.body().has("listing")
                && r.body().get("listing").isJsonObject()
                ? r.body().getAsJsonObject("listing") : null;
        out.add(listing != null
                ? "Claiming " + listing.get("name").getAsString() + ". Open this link and sign in to finish:"
                : "Open this link and sign in to finish claiming your server:");
        out.add(claimUrl);
        out.add("The link works for 30 minutes and only once. Don't share it.");
        return out;
    }

    /** Take a challenge off any server response; invalid shapes clear it. */
    private void takeChallenge(JsonObject body) {
        // An absent field keeps the current challenge. An explicit null clears it.
        if (body == null || !body.has("challenge")) {
            return;
        }
        if (body.get("challenge").isJsonNull()) {
            challenge.set(null);
            return;
        }
        String c = body.get("challenge").getAsString();
        // A value that fails the pattern clears the challenge rather than keeping the old one.
        challenge.set(CHALLENGE.matcher(c).matches() ? c : null);
    }

    /**
     * Set up from a one-use code, generating fresh keys.
     *
     * @return the line to show the operator
     */
    public String setup(String code, String software) throws IOException, InterruptedException {
        Signer fresh = Signer.generate();
        JsonObject body = new JsonObject();
        body.addProperty("code", code.trim());
        body.addProperty("publicKey", fresh.publicKey());
        body.addProperty("instanceId", identity.instanceId());
        body.addProperty("platform", platform);
        body.addProperty("software", software);
        body.addProperty("pluginVersion", pluginVersion);

        // Signed with the fresh key: there is no key id yet, which is what this mints.
        ApiClient.Response r = api.post("/v1/plugin/register", body, "new", fresh);
        if (!r.ok()) {
            return "Couldn't link: " + (r.message() != null ? r.message() : r.error());
        }
        // Link only once the server has accepted the key.
        identity.link(r.body().get("keyId").getAsString(), fresh);
        takeChallenge(r.body());
        verified = false;
        lastProblem = null;
        // Unlike hello and claim, a missing listing here falls back to "your listing" with an
        // empty url.
        JsonObject listing = r.body().getAsJsonObject("listing");
        String name = listing != null && listing.has("name")
                ? listing.get("name").getAsString() : "your listing";
        String url = listing != null && listing.has("url")
                ? listing.get("url").getAsString() : "";
        if (!url.isEmpty()) {
            listingUrl = url;
        }
        return "Linked to " + name + " " + url
                + ". Our pings will confirm this server within a few minutes.";
    }

    /**
     * Fill the report envelope, send it and act on the answer. Run it on an
     * async thread: it blocks on the network.
     *
     * @param report the platform's report body
     * @return the delay in ms before the next report, or -1 to stop reporting
     */
    public long report(JsonObject report) {
        if (!identity.linked()) {
            return -1L;
        }
        // These fields are written into the caller's object, so the same report body also carries
        // them afterwards.
        report.addProperty("instanceId", identity.instanceId());
        report.addProperty("platform", platform);
        report.addProperty("pluginVersion", pluginVersion);
        String shown = challenge.get();
        if (shown != null) {
            report.addProperty("challengeShown", shown);
        }
        // Unacknowledged votes ride along until the server confirms them, but are
        // never dispatched again here: a vote fires once, however long it took.
        List<Long> acking = new ArrayList<Long>(unacked);
        if (!acking.isEmpty()) {
            JsonArray ack = new JsonArray();
            // At most 100 ids per report; the rest stay in unacked for later reports.
            for (Long id : acking.subList(0, Math.min(100, acking.size()))) {
                ack.add(new JsonPrimitive(id));
            }
            report.add("ackVotes", ack);
        }
        ApiClient.Response r;
        try {
            r = api.post("/v1/plugin/report", report, identity.keyId(), identity.signer());
        } catch (IOException e) {
            problem("Couldn't reach Selralor: " + e.getClass().getSimpleName());
            // The send failed before any answer, so there is no floor from the server here.
            return backoff.failure(0L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the loop running this thread can still see it.
            Thread.currentThread().interrupt();
            return backoff.failure(0L);
        }

        if (r.ok()) {
            lastReportAt = System.currentTimeMillis();
            // Only the ids actually sent are removed, and only after a successful answer. Ids
            // added meanwhile stay for the next report.
            if (report.has("ackVotes")) {
                for (JsonElement e : report.getAsJsonArray("ackVotes")) {
                    unacked.remove(e.getAsLong());
                }
            }
            takeChallenge(r.body());
            takeVotes(r.body());
            takeClaim(r.body());
            if (r.body().has("capture") && r.body().get("capture").isJsonObject()) {
                captureWanted.set(r.body().getAsJsonObject("capture"));
            }
            if (r.body().has("listingUrl") && r.body().get("listingUrl").isJsonPrimitive()) {
                listingUrl = r.body().get("listingUrl").getAsString();
            }
            JsonObject map = r.body().has("map") && r.body().get("map").isJsonObject()
                    ? r.body().getAsJsonObject("map") : null;
            // Set to null when the answer has no map object, and the handler is called with that
            // null too, so handlers must accept null.
            mapSettings = map;
            Consumer<JsonObject> mh = mapHandler;
            if (mh != null) {
                mh.accept(map);
            }
            // A missing field counts as not verified.
            boolean now = r.body().has("verified") && r.body().get("verified").getAsBoolean();
            if (now && !verified) {
                log.info("This server is verified.");
            }
            if (!now && verified) {
                log.warning("This server is no longer verified" + suffix(r.message()));
            }
            verified = now;
            lastProblem = r.message();
            // nextReportS is in seconds: 30 becomes 30000 ms.
            long next = r.body().has("nextReportS")
                    ? r.body().get("nextReportS").getAsLong() * 1000L : REPORT_INTERVAL_MS;
            return backoff.success(next);
        }

        // Any failed answer drops verified silently; only a successful answer logs the change.
        verified = false;
        if (r.status() == 401) {
            if ("unknown_key".equals(r.error())) {
                // The key was unlinked from the account: nothing we can sign with
                // will ever work again. Stop, and make the way out discoverable.
                log.warning("This server's key was unlinked. Create a new setup code "
                        + "on your listing's manage page and run: selralor setup <code>");
                try {
                    // The report loop still stops even when the identity file can't be rewritten.
                    identity.unlink();
                } catch (IOException e) {
                    log.warning("Couldn't update identity.properties: " + e.getMessage());
                }
                challenge.set(null);
                return -1L; // never report again; the operator re-links by hand
            }
            // Other refusals wait at least five minutes.
            problem("Selralor refused the report" + suffix(r.message()));
            return backoff.failure(5L * 60_000L);
        }
        if (r.status() == 409) {
            // A replayed nonce goes back to the normal cadence; anything else
            // waits at least fifteen minutes.
            problem("Selralor refused the report" + suffix(r.message()));
            // Only the "replay" error keeps the normal cadence; any other 409 is a failure with a
            // fifteen-minute floor.
            return "replay".equals(r.error())
                    ? backoff.success(REPORT_INTERVAL_MS) : backoff.failure(15L * 60_000L);
        }
        problem("Selralor answered " + r.status() + suffix(r.message()));
        // The server's retry-after value becomes the floor for the backoff delay.
        return backoff.failure(r.retryAfterMs());
    }

    // --- manage the server --------------------------------------------------

    /**
     * Take the lobby capture the server asked for, if any. The caller renders
     * it and passes it to {@link #uploadCapture}.
     *
     * @return the request to fulfil, or null when no capture is wanted
     */
    public JsonObject takeCaptureRequest() {
        return captureWanted.getAndSet(null);
    }

    /** Send a rendered lobby capture; returns the line to show the operator. */
    public String uploadCapture(JsonObject capture) throws IOException, InterruptedException {
        if (!identity.linked()) {
            return "Not linked.";
        }
        ApiClient.Response r = api.postLarge("/v1/plugin/capture", capture, identity.keyId(), identity.signer());
        if (r.ok()) {
            return "Lobby capture sent.";
        }
        return "Selralor didn't take the lobby capture: "
                + (r.message() != null ? r.message() : r.error());
    }

    /** Track the claim link: an expired claim drops it, and an answer without
     *  a claim means a pending one was completed. */
    private void takeClaim(JsonObject body) {
        // An expired flag only matters while a claim link is pending.
        if (body.has("claim") && body.get("claim").isJsonObject()) {
            JsonObject c = body.getAsJsonObject("claim");
            if (c.has("expired") && c.get("expired").getAsBoolean() && claimUrl != null) {
                log.warning("The claim link expired. Run selralor claim again.");
                claimUrl = null;
            }
        } else if (claimUrl != null) {
            claimUrl = null;
            log.info("Claim confirmed. This server's listing is yours, and verified by plugin.");
        }
    }

    /**
     * Hand votes not seen before to the vote handler, and remember every id
     * so the next report acknowledges it.
     */
    void takeVotes(JsonObject body) {
        VoteLedger l = ledger;
        Consumer<List<Vote>> handler = voteHandler;
        // Without a ledger and a handler, votes are neither delivered nor acknowledged, so the
        // server keeps offering them.
        if (l == null || handler == null) {
            return;
        }
        if (body == null || !body.has("votes") || !body.get("votes").isJsonArray()) {
            return;
        }
        List<Vote> fresh = new ArrayList<Vote>();
        for (JsonElement e : body.getAsJsonArray("votes")) {
            try {
                JsonObject v = e.getAsJsonObject();
                long id = v.get("id").getAsLong();
                String name = v.get("username").getAsString();
                // Votes without a timestamp carry the moment they arrived.
                long at = v.has("at") ? v.get("at").getAsLong() : System.currentTimeMillis();
                // The ledger records the id even when the username is invalid, so such a vote is
                // never delivered later.
                if (VoteLedger.validUsername(name) && l.firstTime(id)) {
                    fresh.add(new Vote(id, name, at));
                }
                // Every parsed vote is acknowledged, duplicates and rejected names included, so
                // the server stops sending it. A vote that throws first is not, and comes back in
                // a later answer.
                unacked.add(id);
            } catch (RuntimeException | IOException ex) {
                log.warning("Skipped a malformed vote: " + ex.getMessage());
            }
        }
        // The handler runs once per answer with all new votes, and not at all when there are none.
        if (!fresh.isEmpty()) {
            handler.accept(fresh);
        }
    }

    /** Swap in a fresh key; returns the line to show the operator. */
    public String rotate() throws IOException, InterruptedException {
        if (!identity.linked()) {
            return "Not linked yet: run selralor setup <code> first.";
        }
        Signer next = Signer.generate();
        String nonce = Signer.nonce();
        JsonObject body = new JsonObject();
        body.addProperty("publicKey", next.publicKey());
        // The new key signs over the current key id, its own public key and the nonce. The request
        // is signed by the current key with that same nonce, so the two are bound together.
        body.addProperty("proof", next.sign(
                Signer.rotation(identity.keyId(), next.publicKey(), nonce)));

        // The rotation call passes the nonce used in the proof, where the other calls pass none.
        ApiClient.Response r = api.post("/v1/plugin/rotate", body, identity.keyId(), identity.signer(), nonce);
        if (!r.ok()) {
            return "Couldn't rotate: " + (r.message() != null ? r.message() : r.error());
        }
        // Switch keys only once the server has accepted the new one.
        identity.link(r.body().get("keyId").getAsString(), next);
        return "New key in place; the old one no longer works.";
    }

    /**
     * Disown the key. The local link is torn down when the server accepts or
     * no longer knows the key; returns the line to show the operator.
     */
    public String unlink() throws IOException, InterruptedException {
        if (!identity.linked()) {
            return "Not linked.";
        }
        ApiClient.Response r = api.post("/v1/plugin/unlink", new JsonObject(), identity.keyId(), identity.signer());
        // A 401 is treated like success: the server no longer accepts this key, so it is unlinked
        // locally as well.
        if (!r.ok() && r.status() != 401) {
            return "Couldn't unlink: " + (r.message() != null ? r.message() : r.error());
        }
        identity.unlink(); // a 401 means the server no longer accepts this key either
        challenge.set(null);
        verified = false;
        return "Unlinked.";
    }

    // --- helpers ------------------------------------------------------------

    private void problem(String msg) {
        // Repeated failures with the same text log once, while lastProblem still holds the latest
        // one.
        if (!msg.equals(lastProblem)) {
            log.warning(msg);
        }
        lastProblem = msg;
    }

    private static String cut(String s, int n) {
        // Cuts by char count: cut("abcdef", 3) is "abc".
        return s.length() <= n ? s : s.substring(0, n);
    }

    private static String suffix(String message) {
        // suffix(null) is "." and suffix("busy") is ": busy", so every logged sentence ends
        // cleanly.
        return message == null ? "." : ": " + message;
    }

    /** Wraps a line sink so a failing send is dropped instead of thrown. */
    public static Consumer<String> safe(Consumer<String> out) {
        return msg -> {
            try {
                out.accept(msg);
            } catch (RuntimeException ignored) {
                // dropped line
            }
        };
    }
}
