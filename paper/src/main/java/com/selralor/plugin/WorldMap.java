package com.selralor.plugin;

import com.google.gson.JsonObject;
import com.selralor.plugin.core.ApiClient;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * The live map module: an interface, so the core carries no compiled references to the
 * implementation, {@link #IMPLEMENTATION}, which is instantiated only once {@link #load} says
 * the server is new enough.
 */
public interface WorldMap {

    /**
     * Kept as a string so the core holds no compiled reference; renaming the class turns the live
     * map off with only a warning.
     */
    String IMPLEMENTATION = "com.selralor.plugin.map.MapSync";

    /** One POST per call: a path and a JSON body. */
    interface Uploader {
        ApiClient.Response post(String path, JsonObject body) throws IOException, InterruptedException;
    }

    /** The live map's settings. */
    final class Options {
        public boolean enabled = true;
        public List<String> worlds;
        public List<String> excludeWorlds;
        public int chunksPerSecond = 40;
        public int backfillPerSecond = 10;
        public boolean backfill = true;
        public int playersEveryS = 10;
        public int recheckMinutes = 5;
    }

    void start();

    void tick();

    void stop();

    /** Apply settings sent as JSON. */
    void settings(JsonObject settings);

    /** A chunk needs re-drawing. */
    void markDirty(World world, int chunkX, int chunkZ);

    void markArea(World world, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ);

    void setPlayerHidden(UUID playerId, boolean hidden);

    /** Pause or resume the sync. */
    void pause(boolean paused);

    /** Start syncing over. */
    void resync(String activatedWorld);

    /** Status lines for display. */
    List<String> status();

    /** Whether the map sync is active. */
    boolean active();

    /**
     * The implementation, or null: too old a server, or the class didn't load. The reason is
     * logged when loading fails; null means "run without the live map".
     */
    static WorldMap load(Plugin plugin, LobbyCapture.ChunkRunner runner, Uploader uploader, Options options, boolean paper, boolean folia) {
        // Below 1.13, or with an unreadable version, this returns null without touching the class.
        if (!Platform.atLeast113()) return null;
        try {
            // Initialized on load, so a failure in its static setup also ends in the catch below.
            Class<?> c = Class.forName(IMPLEMENTATION, true, WorldMap.class.getClassLoader());
            // The constructor must match these six parameter types exactly, in this order;
            // anything else means no live map.
            return (WorldMap) c
                .getConstructor(Plugin.class, LobbyCapture.ChunkRunner.class, Uploader.class, Options.class, boolean.class, boolean.class)
                .newInstance(plugin, runner, uploader, options, paper, folia);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            plugin.getLogger().warning("The live map is off: " + e);
            return null;
        }
    }
}
