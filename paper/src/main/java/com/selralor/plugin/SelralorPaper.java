/*
 * Connects a Paper server to the Selralor service: onEnable builds the API client, the stored
 * identity and a SelralorService, then schedules tick through platform.repeat. tick reads server
 * stats into a JSON snapshot and hands the blocking report to the single net thread, which sets
 * nextAt from the reply and then uses platform.runGlobal to run any lobby capture the service
 * asked for. Commands follow the same split: network calls run on net, and their replies go back
 * through runGlobal. busy and nextAt are written from both sides, hence volatile. The optional
 * live map is paused until the listing is verified and is reachable by other plugins through the
 * SelralorApi methods.
 */
package com.selralor.plugin;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selralor.api.SelralorApi;
import com.selralor.plugin.core.ApiClient;
import com.selralor.plugin.core.Identity;
import com.selralor.plugin.core.SelralorService;
import com.selralor.plugin.core.VoteLedger;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Selralor for Paper: reports server stats and answers the verification challenge, and can reward
 * players for voting with console commands (see VoteRewards).
 */
public final class SelralorPaper extends JavaPlugin implements Listener, TabExecutor, SelralorApi {

    // Fixed id of the server-list sample entry that carries the verification challenge.
    private static final UUID CHALLENGE_ID = UUID.fromString("1dbde5c0-0000-4000-8000-00000000d0c5");

    /**
     * Null only when onEnable returned early; onPing checks for that case.
     */
    private SelralorService service;
    /**
     * Set to null when the vote ledger can't be read, which makes snapshot report voteRewards as
     * false.
     */
    private VoteRewards rewards;
    /**
     * A single-thread executor, so blocking calls run one at a time in the order they were
     * submitted.
     */
    private ExecutorService net;
    private Platform platform;
    /**
     * Either of these may stay null when its load returns null, so each use below checks first.
     */
    private LobbyCapture capture;
    private WorldMap map;
    /**
     * Wall-clock millis when the next report is due; Long.MAX_VALUE stops reporting until a
     * command resets it.
     */
    private volatile long nextAt;
    /**
     * True from the start of a snapshot until its report finishes, which keeps at most one report
     * in flight.
     */
    private volatile boolean busy;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        platform = new Platform(this);
        ApiClient api;
        try {
            // A bad api-url makes ApiClient throw IllegalArgumentException; the plugin then
            // disables itself and leaves service unset.
            api = new ApiClient(getConfig().getString("api-url", "https://api.directory.example"),
                    getConfig().getBoolean("dev"));
        } catch (IllegalArgumentException e) {
            getLogger().severe(e.getMessage() + ". Selralor is turned off until config.yml is fixed.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        Identity identity;
        try {
            identity = Identity.load(new File(getDataFolder(), "identity.properties").toPath());
        } catch (IOException e) {
            getLogger().severe("Can't read identity.properties: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        service = new SelralorService(api, identity, getLogger(), "paper",
                getPluginMeta().getVersion());
        // One daemon thread for network calls, so the server thread never waits on them.
        net = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Selralor-net");
            t.setDaemon(true);
            return t;
        });

        // Vote rewards are delivered on the server thread.
        rewards = new VoteRewards(getLogger(), getConfig().getStringList("vote-commands"));
        // A ledger failure only turns off vote rewards; the rest of the plugin keeps running.
        try {
            VoteLedger ledger = new VoteLedger(new File(getDataFolder(), "votes-delivered.txt").toPath());
            // Votes arrive on the net thread; runGlobal moves delivery onto the server thread.
            service.onVotes(ledger, votes -> platform.runGlobal(() -> rewards.deliver(votes)));
        } catch (IOException e) {
            getLogger().warning("Vote rewards are off: can't read votes-delivered.txt (" + e.getMessage() + ")");
            rewards = null;
        }

        PingChallenge.register(this, service::challenge);
        capture = LobbyCapture.load(this, platform::runAtChunk);
        map = WorldMap.load(this, platform::runAtChunk, service::postMap, new WorldMap.Options(), platform.paper, platform.folia);
        if (map != null) {
            service.onMapSettings(map::settings);
            // Paused before start so the map can't run before the first tick checks verification;
            // tick updates the pause flag on every run.
            map.pause(true);
            map.start();
        }
        // Lets other plugins look up this instance as SelralorApi and call the markChanged and map
        // methods below.
        getServer().getServicesManager().register(SelralorApi.class, this, this, ServicePriority.Normal);
        PluginCommand cmd = getCommand("selralor");
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }
        // The first report waits at least 10 seconds after enable.
        nextAt = System.currentTimeMillis() + 10_000;
        platform.repeat(this::tick, 20L, 20L);
        platform.startTickMeter();
        if (!identity.linked()) {
            getLogger().info("Not linked yet. Run on the console: selralor claim <your server's address>");
            // Config and server values are read here, before the task is handed to the net thread.
            String address = getConfig().getString("address", "");
            int port = getServer().getPort();
            String software = Bukkit.getName();
            net.execute(() -> {
                try {
                    service.hello(address, port, null, software).forEach(getLogger()::info);
                } catch (IOException e) {
                    getLogger().warning("Couldn't reach Selralor (" + e.getClass().getSimpleName() + ").");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
    }

    @Override
    public void onDisable() {
        // Each field is checked because onDisable also runs after an early return in onEnable,
        // when these were never set.
        if (platform != null) {
            platform.cancelAll();
        }
        if (map != null) {
            map.stop();
        }
        if (net != null) {
            // shutdownNow interrupts a running call; the InterruptedException handlers then return
            // without replying, and the wait is capped at 3 seconds.
            net.shutdownNow();
            try {
                net.awaitTermination(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void tick() {
        // Map work runs on every tick, even while unlinked or while a report is pending.
        if (map != null) {
            // The live map starts once the listing is verified.
            map.pause(!service.verified());
            map.tick();
        }
        // Nothing to do until linked, while a report is running, or before the next report is due.
        if (busy || !service.linked() || System.currentTimeMillis() < nextAt) {
            return;
        }
        // Gather the player/plugin list here, on the server thread, where it is safe to read.
        busy = true;
        final JsonObject snapshot;
        try {
            snapshot = snapshot();
        } catch (RuntimeException e) {
            // Back off for a minute if the stats can't be read.
            busy = false;
            nextAt = System.currentTimeMillis() + 60_000;
            getLogger().warning("Couldn't read server stats: " + e);
            return;
        }
        net.execute(() -> {
            try {
                long delay = service.report(snapshot);
                // A negative delay from the service stops reporting; a delay of 300000 schedules
                // the next report five minutes after the reply.
                nextAt = delay < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + delay;
                platform.runGlobal(this::captureIfAsked);
            } finally {
                // Cleared in finally so an exception from report can't leave busy set and block
                // every later tick.
                busy = false;
            }
        });
    }

    private JsonObject snapshot() {
        JsonObject o = new JsonObject();
        o.addProperty("online", Bukkit.getOnlinePlayers().size());
        o.addProperty("max", Bukkit.getMaxPlayers());
        o.addProperty("software", Bukkit.getName());
        o.addProperty("softwareVersion", Bukkit.getVersion());
        o.addProperty("mcVersion", Bukkit.getMinecraftVersion());
        o.addProperty("proxied", behindProxy());
        // Reported true only when enabled in the config, the ledger was read and VoteRewards can reward.
        o.addProperty("voteRewards", getConfig().getBoolean("vote-rewards", true) && rewards != null
                && rewards.canReward());
        o.addProperty("sharePerformance", getConfig().getBoolean("share-performance", true));
        JsonArray tps = new JsonArray();
        double[] measured = platform.tps();
        // A null result from platform.tps() gives an empty array rather than a missing field.
        for (double t : measured != null ? measured : new double[0]) {
            // Rounds to two decimals and caps at 1000: 19.987 becomes 1999/100 = 19.99, and 5000
            // becomes 1000.0.
            tps.add(Math.round(Math.min(t, 1000.0) * 100.0) / 100.0); // clamp huge values
        }
        o.add("tps", tps);
        Double mspt = platform.msptAvg();
        // msptAvg is left out entirely when the platform has no measurement.
        if (mspt != null) {
            o.addProperty("msptAvg", Math.round(mspt * 100.0) / 100.0);
        }
        // JVM uptime in whole seconds, e.g. 90500 ms becomes 90.
        o.addProperty("uptimeS", ManagementFactory.getRuntimeMXBean().getUptime() / 1000);
        if (getConfig().getBoolean("report-plugins", true)) {
            JsonArray plugins = new JsonArray();
            Plugin[] all = Bukkit.getPluginManager().getPlugins();
            // Lists at most 200 plugins, with names and versions cut to 64 characters each.
            for (int i = 0; i < all.length && i < 200; i++) {
                JsonObject p = new JsonObject();
                p.addProperty("name", cut(all[i].getName(), 64));
                p.addProperty("version", cut(all[i].getPluginMeta().getVersion(), 64));
                plugins.add(p);
            }
            o.add("plugins", plugins);
        }
        return o;
    }

    // Detects BungeeCord or Velocity forwarding from the server's config files.
    private boolean behindProxy() {
        // Both paths are relative to the process working directory, where the server keeps these
        // files.
        return yamlFlag(new File("spigot.yml"), "settings.bungeecord")
                || yamlFlag(new File("config", "paper-global.yml"), "proxies.velocity.enabled");
    }

    private static boolean yamlFlag(File file, String path) {
        // A missing file yields false without trying to parse it.
        return file.isFile() && YamlConfiguration.loadConfiguration(file).getBoolean(path);
    }

    private static String cut(String s, int n) {
        // null becomes an empty string; cut("abcdef", 4) returns "abcd".
        return s == null ? "" : s.length() <= n ? s : s.substring(0, n);
    }

    /**
     * MONITOR priority runs after other listeners have edited the sample, and cancelled pings are
     * skipped.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPing(PaperServerListPingEvent event) {
        // Nothing to add when no challenge is pending.
        String c = service == null ? null : service.challenge();
        if (c == null) {
            return;
        }
        List<PaperServerListPingEvent.ListedPlayerInfo> listed = event.getListedPlayers();
        // The challenge is sent as a fake player name in the ping's sample list under the fixed
        // CHALLENGE_ID.
        listed.add(new PaperServerListPingEvent.ListedPlayerInfo(c, CHALLENGE_ID));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments means status; the lower-casing uses Locale.ROOT so the match doesn't depend
        // on the server's locale.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        // Every reply is prefixed with "[Selralor] ".
        Consumer<String> reply = SelralorService.safe(msg -> sender.sendMessage("[Selralor] " + msg));
        switch (sub) {
            case "setup" -> {
                if (args.length < 2) {
                    reply.accept("Usage: selralor setup <code>  (create the code on your listing's manage page)");
                    return true;
                }
                if (!(sender instanceof ConsoleCommandSender)) {
                    reply.accept("Tip: run setup from the console next time; Paper logs player commands.");
                }
                String code = args[1];
                String software = Bukkit.getName();
                reply.accept("Linking…");
                async(reply, () -> {
                    // Runs on the net thread through async, so the command returns at once after
                    // "Linking…".
                    String msg = service.setup(code, software);
                    // Moves the next report to 5 seconds out, replacing even a Long.MAX_VALUE left
                    // by an earlier stop.
                    nextAt = System.currentTimeMillis() + 5_000;
                    return msg;
                });
            }
            case "claim" -> {
                // The address is optional and passed as null when omitted.
                String address = args.length >= 2 ? args[1] : null;
                if (!(sender instanceof ConsoleCommandSender)) {
                    reply.accept("Tip: run claim from the console; the link it prints claims the server.");
                }
                String software = Bukkit.getName();
                reply.accept("Starting the claim…");
                net.execute(() -> {
                    List<String> lines;
                    try {
                        lines = service.claim(address, software);
                        // After a successful claim the next report is due in 3 seconds.
                        nextAt = System.currentTimeMillis() + 3_000;
                    } catch (IOException e) {
                        lines = List.of("Couldn't reach Selralor (" + e.getClass().getSimpleName() + "). Try again.");
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    List<String> out = lines;
                    // Returns to the server thread through runGlobal before sending each line to
                    // the sender.
                    platform.runGlobal(() -> out.forEach(reply));
                });
            }
            case "rotate" -> async(reply, service::rotate);
            case "unlink" -> async(reply, service::unlink);
            case "status" -> {
                // Checks in order: not linked, claim pending, then a one-line summary such as
                // "Verified, last report 42s ago."
                if (!service.linked()) {
                    reply.accept("Not linked. Run: selralor claim <your address>  (or selralor setup <code>)");
                } else if (service.claimUrl() != null) {
                    reply.accept("Claim waiting for you: " + service.claimUrl());
                } else {
                    long at = service.lastReportAt();
                    reply.accept((service.verified() ? "Verified" : "Linked, not verified yet")
                            + (at > 0 ? ", last report " + (System.currentTimeMillis() - at) / 1000 + "s ago" : "")
                            + (service.challenge() != null ? ", waiting for Selralor's pings to see this server" : "")
                            + (service.lastProblem() != null ? ". " + service.lastProblem() : "."));
                }
                // Map status lines follow whichever branch ran above.
                if (map != null) {
                    map.status().forEach(reply);
                }
            }
            default -> reply.accept("Commands: claim [address], setup <code>, status, rotate, unlink");
        }
        return true;
    }

    // A blocking network call that returns a message for the sender.
    private interface NetCall { String run() throws IOException, InterruptedException; }

    // Runs a call that blocks on the network on the net thread, then delivers its message
    // back on the server thread.
    private void async(Consumer<String> reply, NetCall call) {
        // An IOException becomes a retry message, while an interrupt from shutdownNow drops the
        // reply entirely.
        net.execute(() -> {
            String msg;
            try {
                msg = call.run();
            } catch (IOException e) {
                msg = "Couldn't reach Selralor (" + e.getClass().getSimpleName() + "). Try again in a minute.";
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            String out = msg;
            platform.runGlobal(() -> reply.accept(out));
        });
    }

    // After a report: a lobby capture the service asked for is read here and sent on the net thread.
    private void captureIfAsked() {
        // A request is taken from the service only when lobby capture is loaded.
        JsonObject request = capture == null ? null : service.takeCaptureRequest();
        if (request != null) {
            // The captured body is uploaded through async, which logs the returned message; read
            // problems are logged as warnings.
            capture.read(request, getConfig().getString("capture-location", ""),
                    body -> async(getLogger()::info, () -> service.uploadCapture(body)),
                    problem -> getLogger().warning("Couldn't capture the lobby: " + problem));
        }
    }

    @Override
    public void markChanged(Location location) {
        // Shifting by 4 turns block coordinates into chunk coordinates and rounds down: x 37 gives
        // chunk 2, x -1 gives chunk -1.
        markChanged(location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public void markChanged(World world, int chunkX, int chunkZ) {
        // Calls from other plugins do nothing when the map is off.
        if (map != null) {
            map.markDirty(world, chunkX, chunkZ);
        }
    }

    @Override
    public void markChanged(World world, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        if (map != null) {
            map.markArea(world, minChunkX, minChunkZ, maxChunkX, maxChunkZ);
        }
    }

    @Override
    public void setHiddenOnMap(UUID playerId, boolean hidden) {
        if (map != null) {
            map.setPlayerHidden(playerId, hidden);
        }
    }

    @Override
    public boolean isMapActive() {
        // False both when no map was loaded and when the map reports itself inactive.
        return map != null && map.active();
    }

    @Override
    public String listingUrl() {
        return service.listingUrl();
    }

    @Override
    public boolean isVerified() {
        return service.verified();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Only the first argument is completed, and all five names are offered whatever has
            // been typed so far.
            return List.of("claim", "setup", "status", "rotate", "unlink");
        }
        return List.of();
    }
}
