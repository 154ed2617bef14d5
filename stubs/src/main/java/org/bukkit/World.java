// Stand-in for Bukkit's org.bukkit.World: one flat world, chunks made on demand, a small
// building at spawn, and region files in its folder whose headers list the saved chunks.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;

public class World {

    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    /** The grass layer of the flat ground; spawn stands on it. */
    public static final int GROUND = -61;

    private final String name;
    private final File folder;
    private final Map<Long, Chunk> loaded = new ConcurrentHashMap<>();
    /** Chunks the region files hold. */
    private final Set<Long> saved = ConcurrentHashMap.newKeySet();

    World(String name, File folder) {
        this.name = name;
        this.folder = folder;
        File[] regions = new File(folder, "region").listFiles();
        for (File f : regions == null ? new File[0] : regions) {
            String[] p = f.getName().split("\\.");
            if (p.length != 4 || !p[0].equals("r") || !p[3].equals("mca") || f.length() < 8192) {
                continue;
            }
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                for (int i = 0; i < 1024; i++) {
                    if (in.readInt() != 0) {
                        saved.add(key(Integer.parseInt(p[1]) * 32 + (i & 31), Integer.parseInt(p[2]) * 32 + (i >> 5)));
                    }
                }
            } catch (IOException | NumberFormatException e) {
                System.out.println("Skipped region file " + f + ": " + e);
            }
        }
    }

    static long key(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return folder;
    }

    public int getMinHeight() {
        return MIN_Y;
    }

    public int getMaxHeight() {
        return MAX_Y;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, GROUND + 1, 0.5);
    }

    public boolean isChunkLoaded(int cx, int cz) {
        return loaded.containsKey(key(cx, cz));
    }

    /** Loads the chunk, making it when it's new. */
    public Chunk getChunkAt(int cx, int cz) {
        return loaded.computeIfAbsent(key(cx, cz), k -> make(cx, cz));
    }

    public Chunk[] getLoadedChunks() {
        return loaded.values().toArray(new Chunk[0]);
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getWorld() == this) {
                out.add(p);
            }
        }
        return out;
    }

    /** The host's: {@code setblock}. */
    public void setBlock(int x, int y, int z, BlockData data) {
        getChunkAt(x >> 4, z >> 4).set(x & 15, y, z & 15, data);
    }

    /** The host's: load the chunks around spawn, as a server keeps them. */
    public void loadSpawn(int radius) {
        for (int cx = -radius; cx <= radius; cx++) {
            for (int cz = -radius; cz <= radius; cz++) {
                getChunkAt(cx, cz);
            }
        }
    }

    private Chunk make(int cx, int cz) {
        Chunk c = new Chunk(this, cx, cz);
        if (cx == 0 && cz == 0) {
            building(c);
        }
        return c;
    }

    /** A hut of planks with glass windows and an oak stair roof, and a map in a frame outside. */
    private static void building(Chunk c) {
        int floor = GROUND + 1;
        for (int x = 2; x <= 8; x++) {
            for (int z = 2; z <= 8; z++) {
                boolean wall = x == 2 || x == 8 || z == 2 || z == 8;
                for (int y = floor; y < floor + 4 && wall; y++) {
                    boolean window = y == floor + 1 && (x == 5 || z == 5);
                    boolean door = z == 2 && x == 5 && y <= floor + 1;
                    if (!door) {
                        c.set(x, y, z, (window ? Material.GLASS : Material.OAK_PLANKS).createBlockData());
                    }
                }
                c.set(x, floor + 4, z, x == 5 ? Material.OAK_PLANKS.createBlockData()
                        : Material.OAK_STAIRS.createBlockData(x < 5 ? "[facing=east]" : "[facing=west]"));
            }
        }
        MapView map = new MapView();
        for (int i = 32; i < 96; i++) {
            for (int j = 32; j < 96; j++) {
                map.setPixel(i, j, (byte) (i < 64 ? 34 : 74));
            }
        }
        c.addEntity(new ItemFrame(new Location(c.getWorld(), 5.5, floor + 2, 9.5), BlockFace.SOUTH,
                Rotation.NONE, new ItemStack(Material.FILLED_MAP, map)));
    }

    /** The host's: write the region headers that list every chunk saved or loaded. */
    public void save() throws IOException {
        saved.addAll(loaded.keySet());
        Map<Long, int[]> regions = new HashMap<>();
        for (long k : saved) {
            int cx = (int) (k >> 32);
            int cz = (int) k;
            regions.computeIfAbsent(key(cx >> 5, cz >> 5), r -> new int[1024])[(cz & 31) * 32 + (cx & 31)] = 1;
        }
        File dir = new File(folder, "region");
        dir.mkdirs();
        for (Map.Entry<Long, int[]> e : regions.entrySet()) {
            File f = new File(dir, "r." + (int) (e.getKey() >> 32) + "." + (int) (long) e.getKey() + ".mca");
            try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
                int[] present = e.getValue();
                for (int i = 0; i < 1024; i++) {
                    // sector offset and count: each saved chunk gets one sector after the header
                    out.writeInt(present[i] == 0 ? 0 : (2 + i) << 8 | 1);
                }
                out.setLength(Math.max(out.length(), 8192));
            }
        }
    }
}
