package com.selralor.plugin.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Block hashes per chunk, the input to the next diff. Held in memory and
 * persisted as a flat binary file written through a temp file and a move,
 * so a crash mid-write leaves the previous file intact.
 *
 * file format: magic, count, then count pairs of (long key, long hash).
 */
public final class HashStore {

    /**
     * This value is checked by load; a file that starts with any other int is ignored.
     */
    private static final int MAGIC = 0x4C445848; // "LDXH"

    public static long key(int cx, int cz) {
        // Packs cx into the high 32 bits and cz into the low 32. The mask keeps a negative cz from
        // sign-extending over cx, so key(1, -1) is 0x00000001FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /**
     * The arithmetic shift brings back a negative cx, so cx(key(-3, 5)) is -3.
     */
    public static int cx(long key) { return (int) (key >> 32); }
    /**
     * Keeping only the low 32 bits gives back cz with its sign.
     */
    public static int cz(long key) { return (int) key; }

    /** Hash value that marks a chunk as hidden. */
    public static final long HIDDEN = 1L;

    private final Path file;
    private final ConcurrentHashMap<Long, Long> hashes = new ConcurrentHashMap<Long, Long>();
    /** Set whenever the map changes; cleared when a save actually runs, so
     *  an idle server with nothing to persist does no file I/O at all. */
    private volatile boolean dirty;

    public HashStore(Path file) {
        this.file = file;
    }

    public Long get(long key) {
        return hashes.get(key);
    }

    public boolean has(long key) {
        return hashes.containsKey(key);
    }

    public void put(long key, long hash) {
        Long old = hashes.put(key, hash);
        // Storing the same hash again leaves dirty untouched, so an unchanged chunk costs no save.
        if (old == null || old.longValue() != hash) {
            dirty = true;
        }
    }

    /** Forget a chunk: the next entry for it is always "new". */
    public void remove(long key) {
        if (hashes.remove(key) != null) {
            dirty = true;
        }
    }

    public void clear() {
        hashes.clear();
        dirty = true;
    }

    /** Snapshot of the tracked chunk keys. */
    public long[] keys() {
        Long[] k = hashes.keySet().toArray(new Long[0]);
        long[] out = new long[k.length];
        for (int i = 0; i < k.length; i++) {
            out[i] = k[i].longValue();
        }
        return out;
    }

    public int size() {
        return hashes.size();
    }

    /**
     * Merges into the current map without clearing it. A file cut short throws EOFException
     * partway through and keeps the pairs read so far.
     */
    public void load() throws IOException {
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(file)))) {
            if (in.readInt() != MAGIC) {
                return; // unknown file: start from empty
            }
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                hashes.put(in.readLong(), in.readLong());
            }
        }
    }

    /** No-op while nothing changed since the last save. */
    public void save() throws IOException {
        if (!dirty) {
            return;
        }
        // Cleared before the snapshot, so a put that lands during the write sets it again and the
        // next save picks that change up.
        dirty = false;
        try {
            Files.createDirectories(file.getParent());
            // The temp file sits next to the target, so the move stays within one directory.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            // Snapshot the entries before writing them out.
            List<long[]> entries = new ArrayList<long[]>(hashes.size());
            for (Map.Entry<Long, Long> e : hashes.entrySet()) {
                entries.add(new long[]{e.getKey(), e.getValue()});
            }
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                out.writeInt(MAGIC);
                // The count comes from the snapshot, so it always matches the pairs that follow, even
                // if the map changes meanwhile.
                out.writeInt(entries.size());
                for (long[] e : entries) {
                    out.writeLong(e[0]);
                    out.writeLong(e[1]);
                }
            }
            // The old file is replaced only after the temp stream has been fully written and closed.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // The file wasn't replaced, so the changes wait for the next save.
            dirty = true;
            throw e;
        }
    }
}
