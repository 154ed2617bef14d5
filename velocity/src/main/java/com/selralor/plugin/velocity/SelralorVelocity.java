/*
 * Velocity entry point that links this proxy to Selralor, sends it periodic stats reports and
 * hands incoming votes to rewards. onInit runs the setup steps in order (settings, API client,
 * identity, service, network thread, vote ledger, timer), and any failure before the service
 * exists leaves the plugin off. A one-second scheduler tick takes a JSON snapshot of the proxy and
 * passes it to a single daemon thread, which calls service.report and sets the time of the next
 * report from the delay it returns. The ping listener shows the pending challenge as a sample
 * player. The command runs its network calls on that same thread. The volatile fields nextAt, busy
 * and devChallenge are shared between the scheduler, command, ping and network threads.
 */
package com.selralor.plugin.velocity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.selralor.plugin.core.ApiClient;
import com.selralor.plugin.core.Identity;
import com.selralor.plugin.core.SelralorService;
import com.selralor.plugin.core.UpdateCheck;
import com.selralor.plugin.core.VoteLedger;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

@Plugin(id = "selralor", name = "Selralor", version = BuildInfo.VERSION,
        description = "Verifies this network on Selralor, reports its real player count and rewards votes.",
        url = "https://listing.example", authors = {"Selralor"})
public final class SelralorVelocity {

    // A fixed sample player id for the ping challenge.
    private static final UUID CHALLENGE_ID = UUID.fromString("1dbde5c0-0000-4000-8000-00000000d0c5");
    // Completion candidates for suggest; dev-challenge is handled by execute but is not listed
    // here, so it is never suggested.
    private static final List<String> SUBCOMMANDS =
            Arrays.asList("claim", "setup", "status", "rotate", "unlink");

    private final ProxyServer proxy;
    private final Logger slf4j;
    private final Path dataDir;
    // JUL logger handed to the core service, the update check and the vote code; slf4j is used for
    // this class's own messages.
    private final java.util.logging.Logger log;

    private Settings settings;
    // Stays null when onInit stops early; the command, ping listener and tick all check it first
    // and do nothing else when it is null.
    private SelralorService service;
    // Set back to null when the vote ledger can't be read, and snapshot then reports that vote
    // rewards are off.
    private VelocityVotes votes;
    private ExecutorService netExecutor;
    private UpdateCheck updates;
    private ScheduledTask timer;
    // Earliest wall-clock time in millis for the next report; Long.MAX_VALUE stops reporting for
    // good. It is written by the network thread and by commands and read by the tick.
    private volatile long nextAt;
    // True from the start of tick until the report on the network thread finishes, so at most one
    // report is in flight at a time.
    private volatile boolean busy;
    // Dev-only override for the challenge shown in pings, set by the dev-challenge subcommand.
    private volatile String devChallenge;

    @Inject
    public SelralorVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path dataDir) {
        this.proxy = proxy;
        this.slf4j = logger;
        this.dataDir = dataDir;
        this.log = bridge(logger);
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent event) {
        // Registered first, so that when init stops early the command says Selralor is off.
        CommandMeta meta = proxy.getCommandManager().metaBuilder("selralor").plugin(this).build();
        proxy.getCommandManager().register(meta, new SelralorCommand());
        try {
            // Each failure below returns before service is built; any field already set stays set,
            // but nothing uses it while service is null.
            settings = Settings.load(dataDir);
        } catch (IOException e) {
            slf4j.error("Can't read config.properties ({}). Selralor is off.", e.getMessage());
            return;
        }
        ApiClient api;
        try {
            // An IllegalArgumentException from the constructor is treated as a config error, and
            // its message starts the log line.
            api = new ApiClient(settings.apiUrl, settings.dev);
        } catch (IllegalArgumentException e) {
            slf4j.error("{}. Selralor is off until config.properties is fixed.", e.getMessage());
            return;
        }
        Identity identity;
        try {
            identity = Identity.load(dataDir.resolve("identity.properties"));
        } catch (IOException e) {
            slf4j.error("Can't read identity.properties: {}", e.getMessage());
            return;
        }
        service = new SelralorService(api, identity, log, "velocity", BuildInfo.VERSION);
        // One daemon thread runs every network call (reports, claim, setup, rotate, unlink) one
        // after another, and it never keeps the JVM alive.
        netExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Selralor-net");
            t.setDaemon(true);
            return t;
        });
        votes = new VelocityVotes(proxy, log, settings.voteCommands);
        try {
            // If the ledger can't be opened, no vote handler is registered at all.
            VoteLedger ledger = new VoteLedger(dataDir.resolve("votes-delivered.txt"));
            service.onVotes(ledger, list -> votes.deliver(list));
        } catch (IOException e) {
            slf4j.warn("Vote rewards are off: can't read votes-delivered.txt ({})", e.getMessage());
            votes = null;
        }
        // The first report waits at least 10 seconds after init; the one-second timer then polls
        // nextAt.
        nextAt = System.currentTimeMillis() + 10000L;
        timer = proxy.getScheduler().buildTask(this, this::tick)
                .delay(1, TimeUnit.SECONDS).repeat(1, TimeUnit.SECONDS).schedule();
        slf4j.info("Running on {} {}.", proxy.getVersion().getName(), proxy.getVersion().getVersion());
        if (!identity.linked()) {
            slf4j.info("Not linked yet. Run on the proxy console: selralor claim <your network's address>");
        }
        if (settings.updateCheck) {
            updates = new UpdateCheck("selralor-velocity", BuildInfo.VERSION, log);
            updates.start();
        }
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        if (timer != null) {
            timer.cancel();
        }
        if (updates != null) {
            updates.stop();
        }
        if (netExecutor != null) {
            // Interrupts any running network call and drops queued ones, then waits up to 3
            // seconds for the thread to stop.
            netExecutor.shutdownNow();
            try {
                netExecutor.awaitTermination(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Shows the pending challenge as a sample player in status pings.
     */
    @Subscribe(priority = Short.MIN_VALUE)
    public void onPing(ProxyPingEvent event) {
        if (service == null) {
            return;
        }
        // The dev override wins over the service's pending challenge; when both are null the ping
        // is left untouched.
        String c = devChallenge != null ? devChallenge : service.challenge();
        if (c == null) {
            return;
        }
        // The challenge goes in as the sample player's name, paired with the fixed CHALLENGE_ID.
        event.setPing(event.getPing().asBuilder()
                .samplePlayers(new ServerPing.SamplePlayer(c, CHALLENGE_ID)).build());
    }

    // Runs every second on the scheduler and reports only when the service exists, is linked, no
    // report is in flight and nextAt has passed.
    private void tick() {
        if (service == null || busy || !service.linked() || System.currentTimeMillis() < nextAt) {
            return;
        }
        // busy is set before the snapshot, so a later tick cannot start a second report while this
        // one is pending.
        busy = true;
        JsonObject snapshot;
        try {
            snapshot = snapshot();
        } catch (RuntimeException e) {
            busy = false;
            // A failed snapshot is retried after 60 seconds rather than on every tick.
            nextAt = System.currentTimeMillis() + 60000L;
            slf4j.warn("Couldn't read proxy stats: {}", e.toString());
            return;
        }
        netExecutor.execute(() -> {
            try {
                // The service returns the wait until the next report: for example 30000 puts
                // nextAt 30 s from now, and any negative value stops reporting.
                long delay = service.report(snapshot);
                nextAt = delay < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + delay;
            } finally {
                // Cleared in finally, so an exception from report still lets later ticks run;
                // nextAt is then unchanged and in the past, so the next tick tries again.
                busy = false;
            }
        });
    }

    // Builds the JSON body for service.report on the scheduler thread, cutting strings to fixed
    // lengths and the plugin list to 200 entries.
    private JsonObject snapshot() {
        JsonObject o = new JsonObject();
        o.addProperty("online", proxy.getPlayerCount());
        o.addProperty("max", proxy.getConfiguration().getShowMaxPlayers());
        o.addProperty("software", cut(proxy.getVersion().getName(), 64));
        o.addProperty("softwareVersion", cut(proxy.getVersion().getVersion(), 96));
        o.addProperty("proxied", false);
        // Vote rewards are advertised only when the config enables them, the ledger opened, and
        // NuVotifier or at least one command is available.
        o.addProperty("voteRewards", settings.voteRewards && votes != null && votes.canReward());
        o.addProperty("uptimeS", ManagementFactory.getRuntimeMXBean().getUptime() / 1000L);
        if (settings.reportPlugins) {
            JsonArray list = new JsonArray();
            int n = 0;
            for (PluginContainer p : proxy.getPluginManager().getPlugins()) {
                // The check n++ >= 200 lets entries 0 to 199 through, so at most 200 plugins are
                // listed.
                if (n++ >= 200) {
                    break;
                }
                JsonObject e = new JsonObject();
                // Falls back to the plugin id when no name is declared.
                e.addProperty("name", cut(p.getDescription().getName().orElse(p.getDescription().getId()), 64));
                e.addProperty("version", cut(p.getDescription().getVersion().orElse(""), 64));
                list.add(e);
            }
            o.add("plugins", list);
        }
        return o;
    }

    private static String cut(String s, int n) {
        // Null becomes an empty string, and longer strings keep their first n characters; with
        // n=64, a 70-character name keeps 64.
        return s == null ? "" : s.length() <= n ? s : s.substring(0, n);
    }

    /**
     * The selralor command. Network calls run on the net executor, off the command thread.
     */
    private final class SelralorCommand implements SimpleCommand {
        @Override
        public void execute(Invocation inv) {
            CommandSource source = inv.source();
            String[] args = inv.arguments();
            // Each reply is prefixed with "[Selralor] " and wrapped by SelralorService.safe; the
            // same consumer is also called later from the network thread.
            Consumer<String> reply = SelralorService.safe(msg -> source.sendMessage(Component.text("[Selralor] " + msg)));
            if (service == null) {
                reply.accept("Selralor is off: see the proxy log for why.");
                return;
            }
            boolean console = source instanceof ConsoleCommandSource;
            String software = proxy.getVersion().getName();
            // With no arguments the command shows status; subcommands are matched without regard
            // to case.
            String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
            switch (sub) {
                case "claim": {
                    // address may be null, and it is passed to service.claim as it is.
                    String address = args.length >= 2 ? args[1] : null;
                    if (!console) {
                        reply.accept("Tip: run claim from the proxy console; the link it prints claims the network.");
                    }
                    reply.accept("Starting the claim...");
                    netExecutor.execute(() -> {
                        List<String> lines;
                        try {
                            lines = service.claim(address, software);
                            // After a successful claim call, the next report is moved up to 3
                            // seconds from now.
                            nextAt = System.currentTimeMillis() + 3000L;
                        } catch (IOException e) {
                            lines = Collections.singletonList(
                                    "Couldn't reach Selralor (" + e.getClass().getSimpleName() + "). Try again.");
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        // Both the service's lines and the failure line go to the sender; an
                        // interrupt sends nothing.
                        lines.forEach(reply);
                    });
                    return;
                }
                case "setup":
                    if (args.length < 2) {
                        reply.accept("Usage: selralor setup <code>  (create the code on your listing's manage page)");
                        return;
                    }
                    if (!console) {
                        reply.accept("Tip: run setup from the proxy console next time.");
                    }
                    reply.accept("Linking...");
                    async(reply, () -> {
                        String msg = service.setup(args[1], software);
                        // After setup, the next report is moved up to 5 seconds from now.
                        nextAt = System.currentTimeMillis() + 5000L;
                        return msg;
                    });
                    return;
                case "rotate":
                    async(reply, service::rotate);
                    return;
                case "unlink":
                    async(reply, service::unlink);
                    return;
                case "status":
                    status(reply);
                    return;
                case "dev-challenge":
                    // Only works with dev=true and an argument; otherwise it breaks out to the
                    // help line.
                    if (!settings.dev || args.length < 2) {
                        break;
                    }
                    // An argument that doesn't match the service's CHALLENGE pattern clears the
                    // override instead of setting it.
                    devChallenge = SelralorService.CHALLENGE.matcher(args[1]).matches() ? args[1] : null;
                    reply.accept("Showing " + devChallenge);
                    return;
                default:
                    break;
            }
            // Reached for unknown subcommands and for a rejected dev-challenge.
            reply.accept("Commands: claim [address], setup <code>, status, rotate, unlink");
        }

        @Override
        public boolean hasPermission(Invocation inv) {
            // Gates both execute and suggest on the selralor.admin permission.
            return inv.source().hasPermission("selralor.admin");
        }

        @Override
        public List<String> suggest(Invocation inv) {
            String[] args = inv.arguments();
            // Only the first argument is completed: "ro" gives [rotate], and no argument gives all
            // five subcommands.
            if (args.length > 1) {
                return Collections.emptyList();
            }
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (String s : SUBCOMMANDS) {
                if (s.startsWith(prefix)) {
                    out.add(s);
                }
            }
            return out;
        }
    }

    // A network call that returns one reply line; async runs it on the network executor.
    private interface NetCall {
        String run() throws IOException, InterruptedException;
    }

    // Sends any update notice first, then exactly one of: not linked, a pending claim URL, or a
    // one-line summary.
    private void status(Consumer<String> reply) {
        String update = updates != null ? updates.notice() : null;
        if (update != null) {
            reply.accept(update);
        }
        if (!service.linked()) {
            reply.accept("Not linked. Run: selralor claim <your address>  (or selralor setup <code>)");
            return;
        }
        if (service.claimUrl() != null) {
            reply.accept("Claim waiting for you: " + service.claimUrl());
            return;
        }
        long at = service.lastReportAt();
        // For example, "Verified, last report 42s ago." when verified 42 seconds after the last
        // report, with no pending challenge and no problem.
        reply.accept((service.verified() ? "Verified" : "Linked, not verified yet")
                + (at > 0 ? ", last report " + (System.currentTimeMillis() - at) / 1000 + "s ago" : "")
                + (service.challenge() != null ? ", waiting for Selralor's pings to see this proxy" : "")
                + (service.lastProblem() != null ? ". " + service.lastProblem() : "."));
    }

    // An IOException becomes a retry hint naming the exception class; an interrupt restores the
    // interrupt flag and sends no reply.
    private void async(Consumer<String> reply, NetCall call) {
        netExecutor.execute(() -> {
            try {
                reply.accept(call.run());
            } catch (IOException e) {
                reply.accept("Couldn't reach Selralor (" + e.getClass().getSimpleName() + "). Try again in a minute.");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    // The core logs through java.util.logging; this returns the JUL logger named "selralor".
    private static java.util.logging.Logger bridge(Logger ignored) {
        return java.util.logging.Logger.getLogger("selralor");
    }
}
