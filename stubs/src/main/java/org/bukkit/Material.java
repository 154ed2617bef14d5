// Stand-in for Bukkit's org.bukkit.Material: the blocks and items the Paper stand-in's world
// holds, with their default block states.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/**
 * Only these few materials exist here. matchMaterial only upper-cases the name and drops a
 * minecraft: prefix, whereas Bukkit's also turns whitespace into underscores, so "oak planks"
 * gives null here.
 */
public enum Material {
    AIR(false, false, ""),
    CAVE_AIR(false, false, ""),
    VOID_AIR(false, false, ""),
    STONE(true, true, ""),
    BEDROCK(true, true, ""),
    DIRT(true, true, ""),
    GRASS_BLOCK(true, true, "snowy=false"),
    COBBLESTONE(true, true, ""),
    OAK_PLANKS(true, true, ""),
    OAK_LOG(true, true, "axis=y"),
    OAK_LEAVES(true, false, "distance=7,persistent=false,waterlogged=false"),
    GLASS(true, false, ""),
    OAK_STAIRS(true, false, "facing=north,half=bottom,shape=straight,waterlogged=false"),
    TORCH(false, false, ""),
    WATER(false, false, "level=0"),
    ITEM_FRAME(false, false, null),
    FILLED_MAP(false, false, null);

    private final boolean solid;
    private final boolean occluding;
    private final String states;

    Material(boolean solid, boolean occluding, String states) {
        this.solid = solid;
        this.occluding = occluding;
        this.states = states;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isOccluding() {
        return occluding;
    }

    public boolean isBlock() {
        return states != null;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public BlockData createBlockData() {
        return createBlockData(null);
    }

    /** The default state with the given {@code [key=value,...]} over it. */
    public BlockData createBlockData(String data) {
        if (!isBlock()) {
            throw new IllegalArgumentException(this + " isn't a block");
        }
        return new BlockData(this, states, data);
    }

    /** {@code oak_stairs} or {@code minecraft:oak_stairs}; null when unknown. */
    public static Material matchMaterial(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        n = n.startsWith("MINECRAFT:") ? n.substring(10) : n;
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
