/*
 * Tests the block-naming rules used by lobby captures and the refusals of a capture request.
 * BlockStates.filter is checked on raw state strings and BlockStates.name on a chunk snapshot from
 * a stub world. ChunkReader.read is checked against capture locations, with its sent and refused
 * callbacks completing the same future.
 */
package com.selralor.plugin.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Server;
import org.bukkit.World;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptureRulesTest {

    @TempDir
    Path dir;

    @AfterEach
    void forget() {
        // The static server is cleared so the next test starts without one.
        Bukkit.setServer(null);
    }

    @Test
    void blockNamesKeepOnlyTheListedStateKeysSortedAndNamespaced() {
        // Kept keys are sorted alphabetically, and keys not on the list, such as waterlogged, are
        // dropped.
        assertEquals("minecraft:oak_stairs[facing=east,half=top]",
                BlockStates.filter("minecraft:oak_stairs[waterlogged=false,half=top,facing=east]"));
        // A bare id gains the minecraft namespace.
        assertEquals("minecraft:grass_block[snowy=true]", BlockStates.filter("grass_block[snowy=true]"));
        // When no key survives, the brackets go too.
        assertEquals("minecraft:oak_leaves", BlockStates.filter("minecraft:oak_leaves[distance=7,persistent=false]"));
        // A state missing its closing bracket is cut back to the bare id.
        assertEquals("minecraft:oak_stairs", BlockStates.filter("minecraft:oak_stairs[facing=east"));
        // An over-long state, here a 300-digit rotation, also falls back to the bare id.
        assertEquals("minecraft:sign", BlockStates.filter("minecraft:sign[rotation=" + "1".repeat(300) + "]"));
    }

    @Test
    void blocksInAChunkAreNamedByTheirDataOrBareIdAndAirHasNoName() {
        Bukkit.setServer(new Server(0));
        World w = Bukkit.getServer().createWorld("world", dir.toFile());
        ChunkSnapshot hut = w.getChunkAt(0, 0).getChunkSnapshot();
        // In the stub world's spawn chunk, y -56 holds a stair and y -60 holds planks.
        assertEquals("minecraft:oak_stairs[facing=east,half=bottom,shape=straight]", BlockStates.name(hut, 2, -56, 3));
        assertEquals("minecraft:oak_planks", BlockStates.name(hut, 2, -60, 3));
        // Air has no name and comes back as null.
        assertNull(BlockStates.name(hut, 0, 0, 0));
    }

    @Test
    void aCaptureIsRefusedWithoutItsWorldOrWithoutSpawnLoaded() throws Exception {
        Bukkit.setServer(new Server(0));
        Bukkit.getServer().createWorld("world", dir.toFile());
        // The scheduler runs each task at once on the calling thread, so read finishes without any
        // server tick.
        ChunkReader reader = new ChunkReader(null, (world, x, z, task) -> task.run());
        // A location that names a world which isn't loaded is refused first.
        assertEquals("the capture location in config.yml isn't a loaded world", refusal(reader, "nether,0,64,0"));
        // An empty location falls back to spawn, which the stub world hasn't loaded.
        assertEquals("the area around spawn isn't loaded", refusal(reader, ""));
    }

    private static String refusal(ChunkReader reader, String at) throws Exception {
        CompletableFuture<String> out = new CompletableFuture<>();
        // Success completes the future with sent and a refusal with its reason; the 30-second get
        // fails the test if neither arrives.
        reader.read(new JsonObject(), at, body -> out.complete("sent"), out::complete);
        return out.get(30, TimeUnit.SECONDS);
    }
}
