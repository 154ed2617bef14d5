package com.selralor.plugin.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Turns one chunk into the binary the server decodes: a palette of block
 * names, then per column the visible blocks within {@code depth} of the
 * column's ground (plus deeper blocks touching outside air), then item frames.
 * No Bukkit import, so it is a pure function of the {@link Blocks} it is given.
 *
 * <p>The output is raw; the caller compresses it.
 */
public final class ChunkEncoder {

    /** Upper bound of blocks kept per column. */
    public static final int MAX_PER_COLUMN = 512;
    /** Version 3 writes each column as runs; 1 and 2 write one entry per block, and 1 has no frames. */
    public static final int VERSION = 3;
    /** The most frames kept per chunk. */
    public static final int MAX_FRAMES = 1024;
    /** A state name longer than this in UTF-8 falls back to the bare id. */
    public static final int MAX_NAME_BYTES = 256;
    /** Radius around a column searched for the lowest top; that lowest top is the column's ground. */
    public static final int GROUND_WINDOW = 4;
    /** Past this many palette entries, new blocks are named by bare id without state. */
    private static final int STATE_PALETTE_LIMIT = 1000;

    public interface Blocks {
        int minY();

        int maxY();

        /** Highest non-air block at {@code (x, z)}, below {@code minY} if the column is empty. */
        int top(int x, int z);

        /** Block id, or {@code null} for air. */
        String name(int x, int y, int z);

        /** Leaves, glass, water: the eye gets through. */
        boolean seeThrough(int x, int y, int z);

        /** The id refined by block state, or {@code null} for air. Defaults to the bare id. */
        default String state(final int x, final int y, final int z) {
            return name(x, y, z);
        }

        /** Whether the eye can pass this cell. Defaults to air or see-through. */
        default boolean clear(final int x, final int y, final int z) {
            return name(x, y, z) == null || seeThrough(x, y, z);
        }

    }

    /** A frame in the chunk: position, facing (0..5), rotation (0..7) and map id. */
    public static final class Frame implements Comparable<Frame> {

        public final int x;
        public final int y;
        public final int z;
        public final int facing;
        public final int rotation;
        public final int map;

        public Frame(final int x, final int y, final int z, final int facing, final int rotation, final int map) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.facing = facing;
            this.rotation = rotation;
            this.map = map;
        }

        /**
         * y isn't checked; only the local x and z, facing, rotation and map range.
         */
        boolean valid() {
            return x >= 0 && x < 16 && z >= 0 && z < 16 && facing >= 0 && facing <= 5 && rotation >= 0
                    && rotation <= 7 && map >= 0;
        }

        @Override
        public int compareTo(final Frame o) {
            // Orders by x, then z, then y, facing, rotation and map; equal frames compare 0.
            int c = Integer.compare(x * 16 + z, o.x * 16 + o.z);
            if (c == 0) {
                c = Integer.compare(y, o.y);
            }
            if (c == 0) {
                c = Integer.compare(facing, o.facing);
            }
            if (c == 0) {
                c = Integer.compare(rotation, o.rotation);
            }
            if (c == 0) {
                c = Integer.compare(map, o.map);
            }
            return c;
        }
    }

    /** What encoding leaves behind besides the bytes. */
    public static final class Result {

        public final byte[] raw;
        /** The outside-air flood asks for the neighbouring chunks. */
        public final boolean wantsNeighbours;
        /** No outside-air flood was available; every column was cut at its ground depth. */
        public final boolean fellBack;

        Result(final byte[] raw, final boolean wantsNeighbours, final boolean fellBack) {
            this.raw = raw;
            this.wantsNeighbours = wantsNeighbours;
            this.fellBack = fellBack;
        }
    }

    private ChunkEncoder() {
    }

    /** Encodes without frames or neighbours. */
    public static byte[] encode(final Blocks b, final int depth) {
        return encode(b, depth, null);
    }

    /** No neighbours. Use the Result overload to pass them. */
    public static byte[] encode(final Blocks b, final int depth, final List<Frame> frames) {
        return encode(b, depth, frames, null).raw;
    }

    /** Filters, sorts and caps {@code frames} in place. */
    public static Result encode(final Blocks b, final int depth, final List<Frame> frames, final Blocks[] around) {
        // Tops first, then ground: ground at (x,z) has to look past neighbours a
        // column over, which means every column has to be read before any is emitted.
        final int[] tops = new int[16 * 16];
        // Tops are indexed z * 16 + x, the same layout as colYs and colIcons.
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                tops[z * 16 + x] = b.top(x, z);
            }
        }
        // What is reachable from the sky, computed once for the whole chunk.
        final OutsideAir air = OutsideAir.flood(b, tops, around);

        final Map<String, Integer> index = new HashMap<>();
        final List<String> palette = new ArrayList<>();
        // Per column, top-down: ys and icons kept parallel.
        final int[][] colYs = new int[16 * 16][];
        final int[][] colIcons = new int[16 * 16][];
        // Scratch buffers shared by all columns; each column is copied out at its length n, which
        // never exceeds MAX_PER_COLUMN.
        final int[] ys = new int[MAX_PER_COLUMN];
        final int[] icons = new int[MAX_PER_COLUMN];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                final int top = tops[z * 16 + x];
                int n = 0;
                if (top >= b.minY()) {
                    // Ground is the lowest top within GROUND_WINDOW of this column.
                    int ground = top;
                    for (int dz = -GROUND_WINDOW; dz <= GROUND_WINDOW; dz++) {
                        for (int dx = -GROUND_WINDOW; dx <= GROUND_WINDOW; dx++) {
                            final int nx = x + dx;
                            final int nz = z + dz;
                            if (nx < 0 || nx > 15 || nz < 0 || nz > 15) {
                                continue;
                            }
                            final int t = tops[nz * 16 + nx];
                            if (t >= b.minY() && t < ground) {
                                ground = t;
                            }
                        }
                    }
                    final int bottom = Math.max(b.minY(), ground - depth);
                    // With outside air known, look down to just below its lowest point.
                    final int lowest = air == null ? bottom : Math.max(b.minY(), Math.min(bottom, air.lo - 1));
                    for (int y = top; y >= lowest && n < MAX_PER_COLUMN; y--) {
                        // Below the ground depth, keep only blocks touching outside air.
                        if (y < bottom && !air.touches(x, y, z)) {
                            continue;
                        }
                        final String name = b.name(x, y, z);
                        if (name == null || !visible(b, x, y, z)) {
                            continue;
                        }
                        // Once the palette has STATE_PALETTE_LIMIT entries, state isn't asked for,
                        // so even blocks whose stated name is already listed get the bare id.
                        final String state = palette.size() < STATE_PALETTE_LIMIT ? b.state(x, y, z) : null;
                        // The limit is counted in UTF-8 bytes, not characters.
                        final String icon = state != null && state.getBytes(StandardCharsets.UTF_8).length <= MAX_NAME_BYTES
                            ? state : bareId(name);
                        Integer p = index.get(icon);
                        if (p == null) {
                            // Indices start at 0 here; there is no air entry.
                            p = palette.size();
                            palette.add(icon);
                            index.put(icon, p);
                        }
                        ys[n] = y;
                        icons[n] = p;
                        n++;
                    }
                }
                colYs[z * 16 + x] = Arrays.copyOf(ys, n);
                colIcons[z * 16 + x] = Arrays.copyOf(icons, n);
            }
        }

        // Drop invalid frames and frames below the column's lowest kept block,
        // then keep the first MAX_FRAMES in order.
        if (frames != null) {
            frames.removeIf(f -> {
                if (!f.valid()) {
                    return true;
                }
                final int[] col = colYs[f.z * 16 + f.x];
                // Frames in columns with no kept block are kept; others must not lie below the
                // lowest kept y.
                return col.length > 0 && f.y < col[col.length - 1];
            });
            Collections.sort(frames);
            // Cutting after the sort drops the frames that sort last.
            while (frames.size() > MAX_FRAMES) {
                frames.remove(frames.size() - 1);
            }
        }

        final byte[] raw = write(VERSION, palette, colYs, colIcons, frames == null ? Collections.<Frame>emptyList() : frames);
        return new Result(raw, air != null && air.wantsNeighbours(), air == null);
    }

    private static String bareId(final String name) {
        final int open = name.indexOf('[');
        return open < 0 ? name : name.substring(0, open);
    }

    /** Writes already-decided columns in version 1 form. */
    public static byte[] write(final List<String> palette, final int[][] columns,
                               final int[][] icons) {
        return write(1, palette, columns, icons, null);
    }

    public static byte[] write(final List<String> palette, final int[][] ys, final int[][] icons,
                               final List<Frame> frames) {
        return write(2, palette, ys, icons, frames);
    }

    public static byte[] write(final int version, final List<String> palette, final int[][] ys,
                               final int[][] icons, final List<Frame> frames) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        // Version is the first byte; its value decides the column layout and whether frames
        // follow.
        out.write(version);
        varint(out, palette.size());
        for (final String name : palette) {
            // The "minecraft:" prefix is stripped only in the bytes; the palette order and indices
            // are unchanged.
            final String bare = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
            final byte[] bytes = bare.getBytes(StandardCharsets.UTF_8);
            varint(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        for (int i = 0; i < 16 * 16; i++) {
            // A null column is written as empty.
            final int[] col = ys[i] == null ? new int[0] : ys[i];
            final int[] icon = icons[i] == null ? new int[0] : icons[i];
            if (version >= 3) {
                writeRuns(out, col, icon);
                continue;
            }
            varint(out, col.length);
            if (col.length == 0) {
                continue;
            }
            // The first y is zigzagged because worlds can start below 0.
            zigzag(out, col[0]);
            int prev = col[0];
            for (int k = 0; k < col.length; k++) {
                // Gaps are never negative because ys run top-down.
                varint(out, k == 0 ? 0 : prev - col[k]); // gap down from the previous kept block
                varint(out, icon[k]);
                prev = col[k];
            }
        }
        if (version >= 2) {
            // Writes at most MAX_FRAMES frames, in list order, even when more are passed.
            final int n = frames == null ? 0 : Math.min(frames.size(), MAX_FRAMES);
            varint(out, n);
            for (int i = 0; i < n; i++) {
                final Frame f = frames.get(i);
                // x in the high nibble, z in the low: x 3, z 10 gives 0x3A.
                out.write(((f.x & 0xF) << 4) | (f.z & 0xF));
                zigzag(out, f.y);
                out.write(f.facing);
                out.write(f.rotation);
                varint(out, f.map);
            }
        }
        return out.toByteArray();
    }

    /**
     * Writes a column top-down as runs: maximal stretches of one palette index
     * over consecutive y.
     */
    private static void writeRuns(final ByteArrayOutputStream out, final int[] col, final int[] icon) {
        int runs = 0;
        for (int k = 0; k < col.length; k++) {
            // A new run starts when the icon changes or y isn't exactly one below the previous
            // block.
            if (k == 0 || icon[k] != icon[k - 1] || col[k] != col[k - 1] - 1) {
                runs++;
            }
        }
        varint(out, runs);
        if (runs == 0) {
            return;
        }
        // Ys 70,69,68,65, all icon 2, give two runs: (gap 0, icon 2, 2 extra) and (gap 3, icon 2,
        // 0 extra).
        zigzag(out, col[0]); // y of the first block of the first run
        int prev = col[0];
        for (int k = 0; k < col.length;) {
            int end = k;
            while (end + 1 < col.length && icon[end + 1] == icon[k] && col[end + 1] == col[end] - 1) {
                end++;
            }
            // The first gap is 0 since prev starts at col[0]; later gaps count down from the
            // previous run's last y.
            varint(out, prev - col[k]); // gap down from the end of the previous run
            varint(out, icon[k]);
            varint(out, end - k); // extra blocks below the first
            prev = col[end];
            k = end + 1;
        }
    }

    /** A block is visible when any of its six neighbours is clear. */
    private static boolean visible(final Blocks b, final int x, final int y, final int z) {
        // Blocks at the world's top or bottom count as visible.
        if (y + 1 >= b.maxY() || y - 1 < b.minY()) {
            return true;
        }
        // So do blocks on the chunk border, whose neighbours lie outside it.
        if (x == 0 || x == 15 || z == 0 || z == 15) {
            return true;
        }
        return open(b, x, y + 1, z) || open(b, x, y - 1, z) || open(b, x + 1, y, z) || open(b, x - 1, y, z)
            || open(b, x, y, z + 1) || open(b, x, y, z - 1);
    }

    private static boolean open(final Blocks b, final int x, final int y, final int z) {
        return b.clear(x, y, z);
    }

    /** zlib-wrapped deflate at level 6. */
    public static byte[] deflate(final byte[] raw) {
        // end() runs in finally, so the native deflater is released even when deflate throws.
        final Deflater d = new Deflater(6);
        try {
            d.setInput(raw);
            d.finish();
            // Starting size is a guess of a third of the input; the stream grows past it when
            // needed.
            final ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 3 + 64);
            final byte[] buf = new byte[8192];
            while (!d.finished()) {
                final int n = d.deflate(buf);
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            d.end();
        }
    }

    /** FNV-1a 64 over the raw bytes: content identity for a capture. */
    public static long hash(final byte[] raw) {
        // FNV-1a 64 offset basis; the prime follows below.
        long h = 0xcbf29ce484222325L;
        for (final byte x : raw) {
            // Masked so negative bytes mix in as 0..255.
            h ^= (x & 0xffL);
            h *= 0x100000001b3L;
        }
        return h;
    }

    /** Lower-hex, 16 chars, padded. */
    public static String hex(final long h) {
        // toHexString drops leading zeros: 0xab becomes "00000000000000ab" after padding.
        String s = Long.toHexString(h);
        final StringBuilder out = new StringBuilder(16);
        for (int i = s.length(); i < 16; i++) {
            out.append('0');
        }
        return out.append(s).toString();
    }

    static void varint(final ByteArrayOutputStream out, final int v) {
        // Read as unsigned 32-bit, so a negative value takes five bytes; 300 is written 0xAC 0x02.
        long x = v & 0xFFFFFFFFL;
        while (x >= 0x80) {
            out.write((int) ((x & 0x7F) | 0x80));
            x >>>= 7;
        }
        out.write((int) x);
    }

    static void zigzag(final ByteArrayOutputStream out, final int v) {
        // Maps 0, -1, 1, -64 to 0, 1, 2, 127, so small negatives stay short.
        varint(out, (v << 1) ^ (v >> 31));
    }
}
