package com.selralor.plugin.capture;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.selralor.plugin.LobbyCapture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Reads a radius of chunks around the capture location and hands back one
 * JSON body.
 *
 * <h3>Snapshot first</h3>
 *
 * The world is touched only on the threads {@link ChunkRunner} hands us; every
 * block inside a chunk is read from that chunk's {@link ChunkSnapshot}. The grid
 * itself is built on one daemon thread.
 *
 * <h3>Blocks become a grid</h3>
 *
 * The grid covers {@code (2r+1)^2 * (below + above + 1)} cells. Every cell is
 * written out as a little-endian short palette index, air included as 0, then
 * gzipped and base64-encoded. The palette lists each name with its solid flag.
 */
public final class ChunkReader implements LobbyCapture {

    /**
     * The share of chunks in the grid that has to be loaded, besides the
     * spawn chunk itself; below this the capture is refused.
     */
    private static final double MIN_LOADED = 0.3;
    /** Names longer than this lose their state. */
    private static final int MAX_NAME = 200;
    /** Past this many palette entries, new names lose their state. */
    private static final int MAX_STATED_PALETTE = 4000;

    private final Plugin plugin;
    private final ChunkRunner runner;

    public ChunkReader(final Plugin plugin, final ChunkRunner runner) {
        this.plugin = plugin;
        this.runner = runner;
    }

    @Override
    public void read(final JsonObject area, final String location, final Consumer<JsonObject> done,
            final Consumer<String> failed) {
        // Defaults are 80, 64 and 96; radius is held to 8..80, below to 0..64, above to 0..96.
        final int r = clamp(area.has("radius") ? area.get("radius").getAsInt() : 80, 8, 80);
        final int below = clamp(area.has("below") ? area.get("below").getAsInt() : 64, 0, 64);
        final int above = clamp(area.has("above") ? area.get("above").getAsInt() : 96, 0, 96);

        final Location origin = origin(location);
        if (origin == null || origin.getWorld() == null) {
            failed.accept("the capture location in config.yml isn't a loaded world");
            return;
        }
        final World world = origin.getWorld();
        final int ox = origin.getBlockX();
        final int oy = origin.getBlockY();
        final int oz = origin.getBlockZ();

        // A shift by 4 is floor division by 16, so negative coordinates land in the right chunk
        // (-1 >> 4 is -1). With ox 100 and r 80 this spans chunks 1..11.
        final int cx0 = (ox - r) >> 4;
        final int cx1 = (ox + r) >> 4;
        final int cz0 = (oz - r) >> 4;
        final int cz1 = (oz + r) >> 4;
        // One task is scheduled per chunk in this rectangle, e.g. 11 * 11 = 121.
        final int total = (cx1 - cx0 + 1) * (cz1 - cz0 + 1);

        final Map<Long, ChunkSnapshot> snaps = new ConcurrentHashMap<>();
        // Counts down once per task, loaded or not, failed or not, so build runs only after the
        // last task is done.
        final AtomicInteger pending = new AtomicInteger(total);
        final int minY = minHeight(world);
        final int maxY = world.getMaxHeight() - 1;

        final Runnable build = () -> {
            final Thread t = new Thread(() -> {
                try {
                    // Refuse when the spawn chunk or too much of the grid isn't
                    // loaded; a few missing chunks are fine.
                    if (!snaps.containsKey(key(ox >> 4, oz >> 4)) || snaps.size() < total * MIN_LOADED) {
                        failed.accept("the area around spawn isn't loaded");
                        return;
                    }
                    done.accept(grid(snaps, ox, oy, oz, r, below, above, minY, maxY));
                } catch (RuntimeException | IOException | LinkageError e) {
                    failed.accept("reading the area failed: " + e);
                }
            }, "Selralor-capture");
            // Daemon, so a capture still running doesn't keep the JVM alive.
            t.setDaemon(true);
            t.start();
        };

        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                final int x = cx;
                final int z = cz;
                runner.run(world, x, z, () -> {
                    try {
                        // Only read chunks that are already loaded; missing
                        // ones stay air.
                        if (world.isChunkLoaded(x, z)) {
                            // Snapshots carry no height map or biome data; only block types and
                            // data are read from them.
                            snaps.put(key(x, z), world.getChunkAt(x, z).getChunkSnapshot(false, false, false));
                        }
                    } catch (final RuntimeException e) {
                        plugin.getLogger().fine("chunk " + x + "," + z + " couldn't be read: " + e);
                    } finally {
                        // In finally so a chunk that threw still counts down; otherwise build
                        // would never run.
                        if (pending.decrementAndGet() == 0) {
                            build.run();
                        }
                    }
                });
            }
        }
    }

    /** Every cell, air included. See the class notes. */
    private static JsonObject grid(final Map<Long, ChunkSnapshot> snaps, final int ox, final int oy, final int oz,
            final int r, final int below, final int above, final int minY, final int maxY) throws IOException {
        // At the maximum radius, below and above every side is 161, giving 4,173,281 cells and an
        // 8,346,562-byte buffer.
        final int sx = 2 * r + 1;
        final int sz = 2 * r + 1;
        final int sy = below + above + 1;

        // Index 0 is air; palette entries start at one.
        final Map<String, Integer> index = new HashMap<>();
        final List<String> palette = new ArrayList<>();
        final List<Material> materials = new ArrayList<>();
        // One short per cell, written y, then z, then x, so x varies fastest.
        final ByteBuffer cells = ByteBuffer.allocate(sx * sy * sz * 2).order(ByteOrder.LITTLE_ENDIAN);

        for (int y = 0; y < sy; y++) {
            // Grid row y = below is the origin's own row, matching the "spawn" entry (r, below,
            // r).
            final int wy = oy - below + y;
            // Rows above or below the world's height stay air.
            final boolean inWorld = wy >= minY && wy <= maxY;
            for (int z = 0; z < sz; z++) {
                final int wz = oz - r + z;
                for (int x = 0; x < sx; x++) {
                    final int wx = ox - r + x;
                    int p = 0;
                    // Chunk is wx >> 4 and local is wx & 15, also for negatives: wx -1 gives chunk
                    // -1, local 15.
                    final ChunkSnapshot s = inWorld ? snaps.get(key(wx >> 4, wz >> 4)) : null;
                    if (s != null) {
                        String name = BlockStates.name(s, wx & 15, wy, wz & 15);
                        // Once the palette holds MAX_STATED_PALETTE names, a new name, or one too
                        // long, loses its state and the block shares its bare id's entry.
                        if (name != null && (name.length() > MAX_NAME
                                || (palette.size() >= MAX_STATED_PALETTE && !index.containsKey(name)))
                            && name.indexOf('[') > 0) {
                            name = name.substring(0, name.indexOf('['));
                        }
                        if (name != null) {
                            Integer i = index.get(name);
                            if (i == null) {
                                palette.add(name);
                                // The solid flag comes from the first block that took this name.
                                materials.add(s.getBlockType(wx & 15, wy, wz & 15));
                                i = palette.size(); // one in, zero stays air
                                index.put(name, i);
                            }
                            p = i;
                        }
                    }
                    cells.putShort((short) p);
                }
            }
        }

        final JsonArray names = new JsonArray();
        for (int i = 0; i < palette.size(); i++) {
            final JsonObject o = new JsonObject();
            o.addProperty("name", palette.get(i));
            o.addProperty("solid", materials.get(i).isSolid());
            names.add(o);
        }

        final ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(cells.array());
        }

        final JsonObject body = new JsonObject();
        body.addProperty("mc", mcVersion());
        body.add("size", ints(sx, sy, sz));
        // Cell index of the origin inside the grid as x, y, z.
        body.add("spawn", ints(r, below, r));
        body.add("palette", names);
        body.addProperty("cells", Base64.getEncoder().encodeToString(gz.toByteArray()));
        return body;
    }

    /** world,x,y,z from config.yml, or when unset the first world's spawn. */
    private static Location origin(final String location) {
        if (location != null && !location.trim().isEmpty()) {
            final String[] p = location.split(",");
            if (p.length != 4) {
                return null;
            }
            final World w = Bukkit.getWorld(p[0].trim());
            if (w == null) {
                return null;
            }
            try {
                return new Location(w, Double.parseDouble(p[1].trim()), Double.parseDouble(p[2].trim()),
                        Double.parseDouble(p[3].trim()));
            } catch (final NumberFormatException e) {
                return null;
            }
        }
        final List<World> worlds = Bukkit.getWorlds();
        // With no location configured the first world's spawn is used; no worlds gives null.
        return worlds.isEmpty() ? null : worlds.get(0).getSpawnLocation();
    }

    public static int minHeight(final World w) {
        try {
            // Looked up reflectively; where it is missing the world starts at 0.
            final Object v = World.class.getMethod("getMinHeight").invoke(w);
            // A result that isn't an Integer also counts as 0.
            return v instanceof Integer ? (Integer) v : 0;
        } catch (final ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    /** {@code 1.21.4-R0.1-SNAPSHOT} -> {@code 1.21.4}. */
    private static String mcVersion() {
        final String v = Bukkit.getBukkitVersion();
        final int dash = v.indexOf('-');
        // A version with no dash is returned whole.
        return dash > 0 ? v.substring(0, dash) : v;
    }

    private static JsonArray ints(final int a, final int b, final int c) {
        final JsonArray arr = new JsonArray();
        arr.add(new JsonPrimitive(a));
        arr.add(new JsonPrimitive(b));
        arr.add(new JsonPrimitive(c));
        return arr;
    }

    private static long key(final int cx, final int cz) {
        // cz is masked so a negative value doesn't sign-extend over cx in the high 32 bits; (1,
        // -1) and (0, -1) stay distinct.
        return ((long) cx) << 32 ^ (cz & 0xFFFFFFFFL);
    }

    private static int clamp(final int v, final int lo, final int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
