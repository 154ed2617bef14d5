package com.selralor.plugin.map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selralor.plugin.LobbyCapture;
import com.selralor.plugin.WorldMap;
import com.selralor.plugin.capture.BlockStates;
import com.selralor.plugin.capture.ChunkReader;
import com.selralor.plugin.core.ApiClient;
import com.selralor.plugin.core.Backoff;
import com.selralor.plugin.core.ChunkEncoder;
import com.selralor.plugin.core.HashStore;
import com.selralor.plugin.core.RegionIndex;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.plugin.Plugin;

/**
 * The live map: the allowed worlds' chunks, the players in them and the maps in item frames,
 * sent to the listing service.
 *
 * <p>Chunks are read through the ChunkRunner, on the thread that owns them. Encoding, hashing
 * and uploads run on one daemon thread, fed through {@link #work}; the stores, the outboxes and
 * the maps sent are its own. A chunk's hash goes into its world's store only once the upload
 * holding it was answered ok, so an unchanged chunk costs no upload and a failed one is sent
 * again after the backoff.
 *
 * <p>Paper and Spigot read alike here. On Folia each player's position is read on the player's
 * own region, through the entity scheduler found by reflection.
 */
public final class MapSync implements WorldMap {

	/**
	 * Blocks kept below a column's ground. Four, the thickest roof OutsideAir looks under: more
	 * cover than that is underground, where only what the outside air reaches is kept.
	 */
	static final int DEPTH = 4;
	/** Chunks per upload. */
	private static final int BATCH = 32;
	/** Maps per upload; each is 16384 bytes before base64. */
	private static final int MAP_BATCH = 8;
	private static final String ENTITY_SCHEDULER = "io.papermc.paper.threadedregions.scheduler.EntityScheduler";
	private static final Gson GSON = new Gson();

	private final Plugin plugin;
	private final LobbyCapture.ChunkRunner runner;
	private final Uploader uploader;
	private final Options options;
	private final boolean folia;
	/** Per world name; made under this object's lock. */
	private final Map<String, Sync> syncs = new ConcurrentHashMap<>();
	private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
	private final BlockingQueue<Runnable> work = new LinkedBlockingQueue<>();
	/** The daemon thread's: pixel hashes answered ok, maps and players waiting, the backoff. */
	private final Map<Integer, Long> mapsSent = new HashMap<>();
	private final Map<Integer, byte[]> mapsOut = new LinkedHashMap<>();
	private JsonObject playersOut;
	private final Backoff backoff = new Backoff(5_000);
	private long retryAt;
	private Thread thread;
	private volatile boolean started;
	private volatile boolean paused;
	private volatile String problem;
	/** Active ticks since start: the clock of the players and the recheck. */
	private long seconds;

	public MapSync(Plugin plugin, LobbyCapture.ChunkRunner runner, Uploader uploader, Options options, boolean paper, boolean folia) {
		this.plugin = plugin;
		this.runner = runner;
		this.uploader = uploader;
		this.options = options;
		this.folia = folia;
	}

	@Override
	public synchronized void start() {
		if (started) return;
		started = true;
		thread = new Thread(this::run, "Selralor-map");
		// Daemon, so a stuck upload never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
		for (World w : Bukkit.getWorlds()) {
			if (allowed(w.getName())) sync(w);
		}
	}

	/**
	 * Once a second: the players every playersEveryS ticks, the loaded chunks marked again and the
	 * stores saved every recheckMinutes, then up to chunksPerSecond marked chunks and up to
	 * backfillPerSecond saved ones read.
	 */
	@Override
	public synchronized void tick() {
		if (!active()) return;
		long s = ++seconds;
		if (options.recheckMinutes > 0 && s % (options.recheckMinutes * 60L) == 0) {
			for (Sync w : syncs.values()) w.markLoaded = true;
			work.add(this::save);
		}
		if (options.playersEveryS > 0 && s % options.playersEveryS == 0) players();
		int chunks = options.chunksPerSecond;
		int saved = options.backfill ? options.backfillPerSecond : 0;
		for (Sync w : syncs.values()) {
			World world = Bukkit.getWorld(w.name);
			if (world == null || !allowed(w.name)) continue;
			if (w.markLoaded) {
				w.markLoaded = false;
				for (Chunk c : world.getLoadedChunks()) w.dirty.add(HashStore.key(c.getX(), c.getZ()));
			}
			for (Iterator<Long> it = w.dirty.iterator(); chunks > 0 && it.hasNext(); chunks--) {
				read(w, world, it.next(), false);
				it.remove();
			}
			for (Long k; saved > 0 && (k = w.backfill.poll()) != null; ) {
				// Synced since it was listed.
				if (w.store.has(k)) continue;
				read(w, world, k, true);
				saved--;
			}
		}
	}

	@Override
	public void stop() {
		Thread t;
		synchronized (this) {
			started = false;
			t = thread;
			thread = null;
		}
		if (t != null) {
			t.interrupt();
			try {
				t.join(5_000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		save();
	}

	/** Copies the fields named as Options' onto the options. A world that becomes allowed is resynced. */
	@Override
	public synchronized void settings(JsonObject in) {
		if (in == null) return;
		Set<String> before = Bukkit.getWorlds().stream().map(World::getName).filter(this::allowed).collect(Collectors.toSet());
		boolean backfill = options.backfill;
		for (Field f : Options.class.getFields()) {
			if (!in.has(f.getName())) continue;
			try {
				f.set(options, GSON.fromJson(in.get(f.getName()), f.getGenericType()));
			} catch (ReflectiveOperationException | RuntimeException e) {
				problem = "the setting " + f.getName() + " was refused: " + e.getMessage();
			}
		}
		for (World w : Bukkit.getWorlds()) {
			if (allowed(w.getName()) && !before.contains(w.getName())) resync(w.getName());
		}
		if (options.backfill && !backfill) {
			for (Sync s : syncs.values()) work.add(() -> fill(s));
		}
	}

	@Override
	public void markDirty(World world, int chunkX, int chunkZ) {
		markArea(world, chunkX, chunkZ, chunkX, chunkZ);
	}

	@Override
	public synchronized void markArea(World world, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
		if (world == null || !allowed(world.getName())) return;
		Sync s = sync(world);
		for (int x = minChunkX; x <= maxChunkX; x++) {
			for (int z = minChunkZ; z <= maxChunkZ; z++) s.dirty.add(HashStore.key(x, z));
		}
	}

	@Override
	public void setPlayerHidden(UUID playerId, boolean hide) {
		if (hide) hidden.add(playerId);
		else hidden.remove(playerId);
	}

	@Override
	public void pause(boolean pause) {
		paused = pause;
	}

	/** Forgets the world's hashes (every world's and the maps' for null), then queues its saved and loaded chunks. */
	@Override
	public synchronized void resync(String world) {
		if (world == null) work.add(mapsSent::clear);
		for (World w : Bukkit.getWorlds()) {
			if (world != null && !world.equals(w.getName()) || !allowed(w.getName())) continue;
			Sync s = sync(w);
			s.markLoaded = true;
			work.add(() -> {
				s.store.clear();
				fill(s);
			});
		}
	}

	@Override
	public synchronized List<String> status() {
		List<String> out = new ArrayList<>();
		out.add("Live map: " + (active() ? "on" : options.enabled && started ? "paused" : "off"));
		for (Sync s : syncs.values()) {
			if (!allowed(s.name)) continue;
			int queued = s.dirty.size() + s.backfill.size() + s.outbox.size();
			out.add("  " + s.name + ": " + s.store.size() + " chunks synced, " + queued + " queued");
		}
		if (problem != null) out.add("  Last problem: " + problem);
		return out;
	}

	@Override
	public boolean active() {
		return options.enabled && started && !paused;
	}

	/** In {@code worlds} when that lists any, and never in {@code excludeWorlds}. */
	private boolean allowed(String world) {
		List<String> in = options.worlds;
		List<String> out = options.excludeWorlds;
		return (in == null || in.isEmpty() || in.contains(world)) && (out == null || !out.contains(world));
	}

	/** The world's state, made on first use; its store is loaded and its backfill listed on the daemon thread. */
	private Sync sync(World w) {
		Sync s = syncs.get(w.getName());
		if (s != null) return s;
		Sync made = new Sync(w, new HashStore(new File(plugin.getDataFolder(), "map/" + w.getName() + ".bin").toPath()));
		syncs.put(made.name, made);
		work.add(() -> {
			try {
				made.store.load();
			} catch (IOException e) {
				problem = "reading the hashes of " + made.name + ": " + e;
			}
			fill(made);
		});
		return made;
	}

	/** Lists the saved chunks the store doesn't hold yet, nearest the spawn first. */
	private void fill(Sync s) {
		if (!options.backfill) return;
		Deque<Long> q = new ArrayDeque<>();
		for (long k : RegionIndex.savedChunks(RegionIndex.regionFolder(s.folder), s.spawnX, s.spawnZ)) {
			if (!s.store.has(k)) q.add(k);
		}
		synchronized (this) {
			s.backfill = q;
		}
	}

	/** Reads a chunk on its own thread, loading it only for backfill, and hands it to the daemon thread. */
	private void read(Sync s, World world, long key, boolean load) {
		int cx = HashStore.cx(key);
		int cz = HashStore.cz(key);
		runner.run(world, cx, cz, () -> {
			try {
				if (!load && !world.isChunkLoaded(cx, cz)) return;
				Chunk c = world.getChunkAt(cx, cz);
				Read r = new Read(cx, cz, blocks(c.getChunkSnapshot(true, false, false), s), new ArrayList<>(), new HashMap<>(), null);
				for (Entity e : c.getEntities()) {
					if (!(e instanceof ItemFrame f) || !(f.getItem().getItemMeta() instanceof MapMeta m) || !m.hasMapView()) continue;
					Location l = f.getLocation();
					int id = m.getMapView().getId();
					// Facing is BlockFace's ordinal: NORTH, EAST, SOUTH, WEST, UP, DOWN are 0..5.
					r.frames().add(new ChunkEncoder.Frame(l.getBlockX() & 15, l.getBlockY(), l.getBlockZ() & 15,
						f.getFacing().ordinal(), f.getRotation().ordinal(), id));
					byte[] px = MapPixels.read(m.getMapView());
					if (px != null) r.maps().put(id, px);
				}
				work.add(() -> encode(s, world, r));
			} catch (RuntimeException e) {
				problem = "reading chunk " + cx + "," + cz + " of " + s.name + ": " + e;
			}
		});
	}

	/** Daemon thread: encodes, and queues the chunk and its maps where they changed. */
	private void encode(Sync s, World world, Read r) {
		// A copy, as encode filters the frames by the columns it keeps, and with neighbours it may keep more.
		ChunkEncoder.Result res = ChunkEncoder.encode(r.blocks(), DEPTH, new ArrayList<>(r.frames()), r.around());
		if (res.wantsNeighbours) {
			neighbours(s, world, r);
			return;
		}
		long key = HashStore.key(r.x(), r.z());
		long hash = ChunkEncoder.hash(res.raw);
		Long had = s.store.get(key);
		if (had != null && had == hash) s.outbox.remove(key);
		else s.outbox.put(key, new Pending(hash, Base64.getEncoder().encodeToString(ChunkEncoder.deflate(res.raw))));
		r.maps().forEach((id, px) -> {
			Long sent = mapsSent.get(id);
			if (sent == null || sent != ChunkEncoder.hash(px)) mapsOut.put(id, px);
		});
	}

	/** Reads the loaded ones of the eight neighbours, each on its own thread, then encodes again. */
	private void neighbours(Sync s, World world, Read r) {
		ChunkEncoder.Blocks[] around = new ChunkEncoder.Blocks[9];
		AtomicInteger left = new AtomicInteger(8);
		for (int i = 0; i < 9; i++) {
			if (i == 4) continue;
			// Row by z, column by x, as OutsideAir lays the mosaic out.
			int at = i;
			int nx = r.x() + i % 3 - 1;
			int nz = r.z() + i / 3 - 1;
			runner.run(world, nx, nz, () -> {
				try {
					if (world.isChunkLoaded(nx, nz)) around[at] = blocks(world.getChunkAt(nx, nz).getChunkSnapshot(true, false, false), s);
				} finally {
					if (left.decrementAndGet() == 0) work.add(() -> encode(s, world, new Read(r.x(), r.z(), r.blocks(), r.frames(), r.maps(), around)));
				}
			});
		}
	}

	/** The allowed worlds' players, less the hidden ones; on Folia each is read on its own region. */
	private void players() {
		Collection<? extends Player> online = Bukkit.getOnlinePlayers();
		Queue<JsonObject> seen = new ConcurrentLinkedQueue<>();
		AtomicInteger left = new AtomicInteger(online.size() + 1);
		Runnable done = () -> {
			if (left.decrementAndGet() > 0) return;
			JsonArray a = new JsonArray();
			seen.forEach(a::add);
			JsonObject body = new JsonObject();
			body.add("players", a);
			work.add(() -> playersOut = body);
		};
		for (Player p : online) {
			Runnable read = () -> {
				try {
					Location l = p.getLocation();
					if (hidden.contains(p.getUniqueId()) || !allowed(l.getWorld().getName())) return;
					JsonObject o = new JsonObject();
					o.addProperty("uuid", p.getUniqueId().toString());
					o.addProperty("name", p.getName());
					o.addProperty("world", l.getWorld().getName());
					o.addProperty("x", l.getX());
					o.addProperty("y", l.getY());
					o.addProperty("z", l.getZ());
					seen.add(o);
				} finally {
					done.run();
				}
			};
			if (folia) onOwnRegion(p, read, done);
			else read.run();
		}
		done.run();
	}

	/** Folia: runs {@code read} on the player's region, or {@code retired} when the player is gone. */
	private void onOwnRegion(Player p, Runnable read, Runnable retired) {
		try {
			Object scheduler = Entity.class.getMethod("getScheduler").invoke(p);
			Object ok = Class.forName(ENTITY_SCHEDULER)
				.getMethod("execute", Plugin.class, Runnable.class, Runnable.class, long.class)
				.invoke(scheduler, plugin, read, retired, 1L);
			// False: the player was removed, and neither callback will run.
			if (!Boolean.TRUE.equals(ok)) retired.run();
		} catch (ReflectiveOperationException | RuntimeException e) {
			retired.run();
		}
	}

	private void run() {
		while (started) {
			try {
				Runnable r = work.poll(1, TimeUnit.SECONDS);
				if (r != null) r.run();
				if (work.isEmpty()) flush();
			} catch (InterruptedException e) {
				return;
			} catch (RuntimeException | LinkageError e) {
				problem = e.toString();
			}
		}
	}

	/** Sends what waits: the players, the maps, then each world's chunks; stops at the first failure. */
	private void flush() throws InterruptedException {
		if (!active() || System.currentTimeMillis() < retryAt) return;
		if (playersOut != null) {
			if (!post("/v1/plugin/map/players", playersOut)) return;
			playersOut = null;
		}
		if (!send(mapsOut, MAP_BATCH, "/v1/plugin/map/maps", new JsonObject(), "maps", (id, px) -> {
			JsonObject o = new JsonObject();
			o.addProperty("id", id);
			o.addProperty("pixels", Base64.getEncoder().encodeToString(px));
			return o;
		}, (id, px) -> mapsSent.put(id, ChunkEncoder.hash(px)))) return;
		for (Sync s : syncs.values()) {
			JsonObject body = new JsonObject();
			body.addProperty("world", s.name);
			if (!send(s.outbox, BATCH, "/v1/plugin/map/chunks", body, "chunks", (k, p) -> {
				JsonObject o = new JsonObject();
				o.addProperty("x", HashStore.cx(k));
				o.addProperty("z", HashStore.cz(k));
				o.addProperty("hash", ChunkEncoder.hex(p.hash()));
				o.addProperty("data", p.data());
				return o;
			}, (k, p) -> s.store.put(k, p.hash()))) return;
		}
	}

	/** Posts {@code out} in batches under {@code field}; what was answered ok leaves it and goes to {@code sent}. */
	private <K, V> boolean send(Map<K, V> out, int size, String path, JsonObject body, String field,
			BiFunction<K, V, JsonObject> json, BiConsumer<K, V> sent) throws InterruptedException {
		while (!out.isEmpty()) {
			Map<K, V> batch = new LinkedHashMap<>();
			JsonArray a = new JsonArray();
			for (Map.Entry<K, V> e : out.entrySet()) {
				if (batch.size() == size) break;
				batch.put(e.getKey(), e.getValue());
				a.add(json.apply(e.getKey(), e.getValue()));
			}
			body.add(field, a);
			if (!post(path, body)) return false;
			batch.forEach((k, v) -> {
				out.remove(k, v);
				sent.accept(k, v);
			});
		}
		return true;
	}

	/** One upload; unless answered ok, the problem is kept and the next try waits out the backoff. */
	private boolean post(String path, JsonObject body) throws InterruptedException {
		long wait;
		try {
			ApiClient.Response r = uploader.post(path, body);
			if (r.ok()) {
				backoff.success(0);
				return true;
			}
			problem = path + " answered " + r.error() + (r.message() != null ? ": " + r.message() : "");
			wait = backoff.failure(r.retryAfterMs());
		} catch (IOException | RuntimeException e) {
			problem = path + " failed: " + e;
			wait = backoff.failure(0);
		}
		retryAt = System.currentTimeMillis() + wait;
		return false;
	}

	private void save() {
		for (Sync s : syncs.values()) {
			try {
				s.store.save();
			} catch (IOException e) {
				problem = "saving the hashes of " + s.name + ": " + e;
				plugin.getLogger().warning("The live map " + problem);
			}
		}
	}

	/** A ChunkEncoder view of a snapshot: air is null, and the eye passes what doesn't occlude. */
	private static ChunkEncoder.Blocks blocks(ChunkSnapshot c, Sync s) {
		return new ChunkEncoder.Blocks() {
			@Override public int minY() { return s.minY; }
			@Override public int maxY() { return s.maxY; }
			@Override public int top(int x, int z) { return c.getHighestBlockYAt(x, z); }
			@Override public boolean seeThrough(int x, int y, int z) { return !c.getBlockType(x, y, z).isOccluding(); }
			@Override public String state(int x, int y, int z) { return BlockStates.name(c, x, y, z); }

			@Override
			public String name(int x, int y, int z) {
				Material m = c.getBlockType(x, y, z);
				return BlockStates.air(m) ? null : m.getKey().toString();
			}
		};
	}

	/** An encoded chunk waiting for its upload. */
	private record Pending(long hash, String data) {}

	/** One chunk as read on its own thread; {@code around} holds the neighbours once the flood asked for them. */
	private record Read(int x, int z, ChunkEncoder.Blocks blocks, List<ChunkEncoder.Frame> frames, Map<Integer, byte[]> maps,
		ChunkEncoder.Blocks[] around) {}

	/** One world: its store, its queues and its outbox. */
	private static final class Sync {
		final String name;
		final File folder;
		final int minY;
		final int maxY;
		final int spawnX;
		final int spawnZ;
		final HashStore store;
		/** Marked chunks, read while loaded; guarded by the MapSync. */
		final Set<Long> dirty = new LinkedHashSet<>();
		/** Saved chunks the store doesn't hold, nearest the spawn first; guarded by the MapSync. */
		Deque<Long> backfill = new ArrayDeque<>();
		/** Changed chunks until their upload is answered ok. */
		final Map<Long, Pending> outbox = new ConcurrentHashMap<>();
		/** The loaded chunks are marked at the next tick: on start, resync and recheck. */
		volatile boolean markLoaded = true;

		Sync(World w, HashStore store) {
			name = w.getName();
			folder = w.getWorldFolder();
			minY = ChunkReader.minHeight(w);
			maxY = w.getMaxHeight();
			spawnX = w.getSpawnLocation().getBlockX() >> 4;
			spawnZ = w.getSpawnLocation().getBlockZ() >> 4;
			this.store = store;
		}
	}
}
