package com.selralor.plugin.capture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Names blocks for a capture: the namespaced id plus only the state keys in
 * {@link #STATE_KEYS}, sorted by key. Every other state key is dropped, so
 * blocks that differ only in dropped keys share one name.
 */
public final class BlockStates {

    /** Block state keys kept in a name; all others are dropped. */
    public static final List<String> STATE_KEYS = Collections.unmodifiableList(Arrays.asList(
            "attachment", "axis", "east", "face", "facing", "half", "hanging",
            "hinge", "layers", "north", "open", "part", "rotation", "shape",
            "snowy", "south", "type", "up", "west"));
    /**
     * Hash set copy of STATE_KEYS, so each key lookup in rebuild takes constant time.
     */
    private static final Set<String> KEEP = new HashSet<>(STATE_KEYS);
    /** A filtered name longer than this many characters falls back to the bare id. */
    public static final int MAX_LENGTH = 256;

    /**
     * Each cache is cleared whole once it passes this size rather than evicted entry by entry;
     * later lookups refill it.
     */
    private static final int MAX_CACHED = 50_000;
    /** Whether a material has any state key that is kept. */
    private static final Map<Material, Boolean> stated = new ConcurrentHashMap<>();
    /** Filtered state string for one block. The OBJECT lookup (no toString). */
    private static final Map<BlockData, String> byData = new ConcurrentHashMap<>();
    /** Same, but for the block STRING we already have - second-level cache. */
    private static final Map<String, String> byString = new ConcurrentHashMap<>();

    private BlockStates() {
    }

    /**
     * The block string for {@code (x,y,z)}: the bare id for a block without kept
     * state, otherwise the id plus the kept state keys. {@code null} for air.
     * Falls back to the bare id when the block data can't be read.
     */
    public static String name(final ChunkSnapshot s, final int x, final int y, final int z) {
        final Material m = s.getBlockType(x, y, z);
        if (m == null || air(m)) {
            return null;
        }
        // Materials with no kept key skip reading block data and are named by the bare id.
        if (!hasStates(m)) {
            return m.getKey().toString();
        }
        try {
            return name(s.getBlockData(x, y, z));
        } catch (final RuntimeException | LinkageError e) {
            // A snapshot that can't produce block data still gives the block a name, without
            // state.
            return m.getKey().toString();
        }
    }

    /** The block string for live data. Cached. */
    public static String name(final BlockData d) {
        final String hit = byData.get(d);
        if (hit != null) {
            return hit;
        }
        final String out = filter(d.getAsString());
        if (byData.size() > MAX_CACHED) {
            byData.clear();
        }
        byData.put(d, out);
        return out;
    }

    /** True if the material's default data has any kept state key. */
    public static boolean hasStates(final Material m) {
        final Boolean hit = stated.get(m);
        if (hit != null) {
            return hit;
        }
        boolean has;
        try {
            final String full = m.createBlockData().getAsString();
            // For a material whose default string has only dropped keys, both sides are the bare
            // id. Oak stairs keep facing, half and shape, so they differ and this is true.
            has = !filter(full).equals(id(full));
        } catch (final RuntimeException | LinkageError e) {
            // A failure is cached as false, so the material is named by bare id from then on.
            has = false;
        }
        stated.put(m, has);
        return has;
    }

    public static boolean air(final Material m) {
        return m == Material.AIR || m == Material.CAVE_AIR || m == Material.VOID_AIR;
    }

    /** Filter a full block string. Cached. */
    public static String filter(final String state) {
        final String hit = byString.get(state);
        if (hit != null) {
            return hit;
        }
        final String out = rebuild(state);
        if (byString.size() > MAX_CACHED) {
            byString.clear();
        }
        byString.put(state, out);
        return out;
    }

    /**
     * {@code minecraft:oak_stairs[facing=east,half=top,waterlogged=false]} ->
     * {@code minecraft:oak_stairs[facing=east,half=top]}.
     */
    static String rebuild(final String state) {
        final int open = state.indexOf('[');
        String id = open < 0 ? state : state.substring(0, open);
        // Ids without a namespace get "minecraft:", so "stone" and "minecraft:stone" get one name.
        if (id.indexOf(':') < 0) {
            id = "minecraft:" + id;
        }
        // A string with '[' but no closing ']' keeps only the id.
        if (open < 0 || !state.endsWith("]")) {
            return id;
        }
        final List<String> kept = new ArrayList<>();
        for (final String kv : state.substring(open + 1, state.length() - 1).split(",")) {
            final int eq = kv.indexOf('=');
            // Skips pairs with no '=' (eq is -1) or an empty key (eq is 0).
            if (eq <= 0) {
                continue;
            }
            if (KEEP.contains(kv.substring(0, eq).trim())) {
                kept.add(kv.trim());
            }
        }
        if (kept.isEmpty()) {
            return id;
        }
        // Sorting by key makes the name independent of input order: "[half=top,facing=east]"
        // becomes "[facing=east,half=top]".
        Collections.sort(kept, (a, b) -> a.substring(0, a.indexOf('=')).compareTo(b.substring(0, b.indexOf('='))));
        final StringBuilder out = new StringBuilder(id).append('[');
        for (int i = 0; i < kept.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(kept.get(i));
        }
        final String s = out.append(']').toString();
        // The length limit applies to the whole name; past it all state is dropped, not just some
        // keys.
        return s.length() > MAX_LENGTH ? id : s;
    }

    private static String id(final String state) {
        // Passes the id through rebuild so it gets the same namespace prefix as filter's output.
        return rebuild(state.indexOf('[') < 0 ? state : state.substring(0, state.indexOf('[')));
    }
}
