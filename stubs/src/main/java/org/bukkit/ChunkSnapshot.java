// Stand-in for Bukkit's org.bukkit.ChunkSnapshot: a copy of a chunk's blocks, readable from
// any thread.
package org.bukkit;

import java.util.Map;

import org.bukkit.block.data.BlockData;

public class ChunkSnapshot {

    private final String world;
    private final int x;
    private final int z;
    private final Map<Integer, BlockData> blocks;

    ChunkSnapshot(String world, int x, int z, Map<Integer, BlockData> blocks) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.blocks = blocks;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public String getWorldName() {
        return world;
    }

    public BlockData getBlockData(int lx, int y, int lz) {
        BlockData d = blocks.get(Chunk.index(lx, y, lz));
        return d != null ? d : Chunk.flat(y);
    }

    public Material getBlockType(int lx, int y, int lz) {
        return getBlockData(lx, y, lz).getMaterial();
    }

    /** The highest non-air block's y, or one below the world when the column is empty. */
    public int getHighestBlockYAt(int lx, int lz) {
        for (int y = World.MAX_Y - 1; y >= World.MIN_Y; y--) {
            if (!getBlockType(lx, y, lz).isAir()) {
                return y;
            }
        }
        return World.MIN_Y - 1;
    }
}
