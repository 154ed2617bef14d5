// Stand-in for Bukkit's org.bukkit.Chunk: flat layers with the blocks set over them, and the
// entities in the chunk.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;

/**
 * Holds only blocks set over fixed flat layers plus added entities; getChunkSnapshot ignores its
 * three flags, which in Bukkit decide whether the snapshot carries height map and biome data.
 */
public class Chunk {

    private final World world;
    private final int x;
    private final int z;
    /** Blocks set over the flat layers, by {@link #index}. */
    private final Map<Integer, BlockData> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    static int index(int lx, int y, int lz) {
        return ((y - World.MIN_Y) * 16 + lz) * 16 + lx;
    }

    static final BlockData AIR = Material.AIR.createBlockData();
    private static final BlockData[] LAYERS = {Material.BEDROCK.createBlockData(), Material.DIRT.createBlockData(),
        Material.DIRT.createBlockData(), Material.GRASS_BLOCK.createBlockData()};

    /** The flat layers: bedrock, two of dirt, grass; air above. */
    static BlockData flat(int y) {
        int i = y - World.MIN_Y;
        return i >= 0 && i < LAYERS.length ? LAYERS[i] : AIR;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    public Entity[] getEntities() {
        return entities.toArray(new Entity[0]);
    }

    void addEntity(Entity e) {
        entities.add(e);
    }

    void set(int lx, int y, int lz, BlockData data) {
        blocks.put(index(lx, y, lz), data);
    }

    public ChunkSnapshot getChunkSnapshot() {
        return getChunkSnapshot(true, false, false);
    }

    public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTemp) {
        return new ChunkSnapshot(world.getName(), x, z, new HashMap<>(blocks));
    }
}
