package com.selralor.plugin;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Reads blocks out of the lobby's chunks.
 *
 * The implementation, {@link #IMPLEMENTATION}, is only loaded on 1.13 and newer: {@link #load}
 * checks the version and returns null below it. Keeping the chunk reader behind one class keeps
 * older servers from resolving API they don't have.
 */
public interface LobbyCapture {

    /**
     * Named as a string so this interface holds no compiled reference to the reader; renaming that
     * class turns captures off with only the warning below.
     */
    String IMPLEMENTATION = "com.selralor.plugin.capture.ChunkReader";

    /**
     * Run one capture described by {@code area}, reporting the result to {@code onOk} or an
     * error message to {@code onError}.
     */
    void read(JsonObject area, String location, Consumer<JsonObject> onOk, Consumer<String> onError);

    /** Load the capture, or null where it can't work; never throws. */
    static LobbyCapture load(Plugin plugin, ChunkRunner runner) {
        if (!Platform.atLeast113()) return null;
        try {
            // The constructor must take exactly (Plugin, ChunkRunner); any other signature ends in
            // the catch and a null.
            Class<?> c = Class.forName(IMPLEMENTATION, true, LobbyCapture.class.getClassLoader());
            return (LobbyCapture) c
                .getConstructor(Plugin.class, ChunkRunner.class)
                .newInstance(plugin, runner);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            plugin.getLogger().warning("Lobby captures are off: " + e);
            return null;
        }
    }

    /** Run reading one chunk on the thread that owns it. See {@link Platform#runAtChunk}. */
    interface ChunkRunner {
        void run(World world, int chunkX, int chunkZ, Runnable task);
    }
}
