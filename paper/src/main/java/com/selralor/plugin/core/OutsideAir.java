package com.selralor.plugin.core;

/**
 * Exterior-air reachability around a chunk.
 * <p>
 * The flood is seeded above <strong>every column top</strong>, up to the
 * tallest neighbouring top, and then spreads through clear blocks at or below
 * the column tops for at most {@link #REACH} steps. Built over the centre chunk
 * alone, or over the three-by-three mosaic of the centre and its eight
 * neighbours.
 */
public final class OutsideAir {

	/** Number of steps the flood spreads from its seed cells. */
	public static final int REACH = 32;

	/** Tallest vertical band, in blocks, the flood is allowed to span. */
	public static final int MAX_BAND = 192;

	/** A hard ceiling on the flood and its bookkeeping. */
	public static final int MAX_CELLS = 442368;

	/** Blocks of horizontal margin the mosaic adds around the centre chunk. */
	public static final int MARGIN = 16;

	/**
	 * Marks a cell that was tested and found not clear, so it is never tested or queued again.
	 */
	private static final byte BLOCKED = -1;

	private final int size;
	private final int off;
	public final int lo;
	public final int hi;

	/** Steps from the seed cells per cell: {@code >0} reached, {@code 0} unvisited, {@code -1} blocked. */
	private final byte[] cells;
	private final ChunkEncoder.Blocks[] chunks;
	private final int[] tops;
	private final int minY;
	private final int maxY;

	private OutsideAir(ChunkEncoder.Blocks[] chunks, int size, int off, int[] tops,
					   int lo, int hi, int minY, int maxY) {
		this.chunks = chunks;
		this.size = size;
		this.off = off;
		this.tops = tops;
		this.lo = lo;
		this.hi = hi;
		this.minY = minY;
		this.maxY = maxY;
		// Sized within the checks in flood(). The mosaic is 48 by 48 columns, and 48 * 48 * 192 =
		// 442368, exactly MAX_CELLS.
		cells = new byte[size * size * (hi - lo + 1)];
	}

	/**
	 * Builds the open-air map around {@code centre}. Without {@code around}
	 * only the centre chunk is traversed; with the 3x3 array of surrounding
	 * chunks (index 4 is replaced by the centre) the flood covers all nine.
	 *
	 * @param centreTops column tops for the centre chunk, indexed {@code z * 16 + x}
	 * @return the map, or {@code null} if no column has a top or the band is too large
	 */
	public static OutsideAir flood(ChunkEncoder.Blocks centre, int[] centreTops, ChunkEncoder.Blocks[] around) {
		int minY = centre.minY();
		int maxY = centre.maxY();
		int size, off;
		ChunkEncoder.Blocks[] chunks;
		if (around == null) {
			size = 16;
			off = 0;
			chunks = new ChunkEncoder.Blocks[]{centre};
		} else {
			size = 16 + MARGIN * 2;
			off = MARGIN;
			chunks = around.clone();
			chunks[4] = centre;
		}
		int[] tops = new int[size * size];
		int low = Integer.MAX_VALUE;
		int high = Integer.MIN_VALUE;
		// Lowest floor found under a thin roof, so the band reaches down into covered spaces.
		int floor = Integer.MAX_VALUE;
		for (int z = 0; z < size; z++) {
			for (int x = 0; x < size; x++) {
				// In the mosaic, x >> 4 and z >> 4 run 0..2, so the centre (columns 16..31) lands
				// at index 4.
				ChunkEncoder.Blocks b = chunks.length == 1 ? centre : chunks[(z >> 4) * 3 + (x >> 4)];
				// A missing neighbour gets Integer.MIN_VALUE, which run() neither seeds nor
				// spreads into.
				int top = b == centre ? centreTops[(z & 15) * 16 + (x & 15)] : b == null ? Integer.MIN_VALUE : b.top(x & 15, z & 15);
				tops[z * size + x] = top;
				if (top >= minY) {
					low = Math.min(low, top);
					high = Math.max(high, top);
					// b is not null here, because a null chunk gives a top below minY.
					floor = Math.min(floor, floorUnderRoof(b, x & 15, top, z & 15));
				}
			}
		}
		if (high == Integer.MIN_VALUE) return null;
		// The band reaches down to a roofed floor, but never more than REACH below the lowest top,
		// plus two. For low 64, floor 50 gives lo 48 and floor 20 gives lo 30.
		int lo = Math.max(minY, Math.max(Math.min(low, floor), low - REACH) - 2);
		// One above the tallest top, so the seed cell just above that top lies inside the band.
		int hi = Math.min(maxY - 1, high + 1);
		int band = hi - lo + 1;
		// The product is taken as long so it cannot overflow before the ceiling check.
		if (band <= 0 || band > MAX_BAND || (long) size * size * band > MAX_CELLS) return null;
		OutsideAir air = new OutsideAir(chunks, size, off, tops, lo, hi, minY, maxY);
		air.run();
		return air;
	}

	/**
	 * Walks down from a column's top through solid blocks. If a roof of at most
	 * {@link #THIN_ROOF} solid blocks covers air, returns the first non-clear
	 * block below that air; otherwise, or when the air runs below the chunk's
	 * bottom, returns {@code top} unchanged.
	 */
	private static int floorUnderRoof(ChunkEncoder.Blocks b, int x, int top, int z) {
		int min = b.minY();
		int y = top;
		while (y >= min && !b.clear(x, y, z)) {
			// From top 70, reaching y 66 means four solid blocks (70..67) were passed, so the roof
			// counts as thick.
			if (top - y >= THIN_ROOF) return top;
			y--;
		}
		// If y equals top, the top block itself is clear and there is no roof. If y is below min,
		// the column is solid to the bottom.
		if (y == top || y < min) return top;
		while (y >= min && b.clear(x, y, z)) y--;
		return y < min ? top : y;
	}

	/** Thickest roof, in solid blocks, that is looked under. */
	static final int THIN_ROOF = 4;

	/**
	 * Cells are ordered y first, then z, then x. run() decodes indices in the same order.
	 */
	private int index(int x, int y, int z) { return ((y - lo) * size + z) * size + x; }

	private boolean clear(int x, int y, int z) {
		if (y < minY || y >= maxY) return true; // outside the world's height range counts as clear
		ChunkEncoder.Blocks b = chunks.length == 1 ? chunks[0] : chunks[(z >> 4) * 3 + (x >> 4)];
		return b != null && b.clear(x & 15, y, z & 15);
	}

	private void run() {
		// A cell is marked before it is queued, and only unmarked cells are queued. So the queue
		// never holds more than cells.length entries.
		int[] queue = new int[cells.length];
		int head = 0;
		int tail = 0;
		for (int z = 0; z < size; z++) {
			for (int x = 0; x < size; x++) {
				int top = tops[z * size + x];
				// MIN_VALUE is "no chunk loaded", which is not air open to the sky.
				if (top == Integer.MIN_VALUE) continue;
				// Seed from just above the column's top up to the tallest neighbouring
				// top, so the sides of taller neighbours are seeded too.
				int ceiling = top + 1;
				if (x > 0) ceiling = Math.max(ceiling, tops[z * size + x - 1]);
				if (x < size - 1) ceiling = Math.max(ceiling, tops[z * size + x + 1]);
				if (z > 0) ceiling = Math.max(ceiling, tops[(z - 1) * size + x]);
				if (z < size - 1) ceiling = Math.max(ceiling, tops[(z + 1) * size + x]);
				for (int y = Math.max(lo, top + 1), end = Math.min(hi, ceiling); y <= end; y++) {
					int i = index(x, y, z);
					if (clear(x, y, z)) {
						cells[i] = 1;
						queue[tail++] = i;
					} else {
						cells[i] = BLOCKED;
					}
				}
			}
		}
		int layer = size * size;
		while (head < tail) {
			int i = queue[head++];
			int depth = cells[i];
			// Depth grows only to REACH + 1, which fits in a byte. Cells at that depth count as
			// reached but are not expanded.
			if (depth > REACH) continue;
			int y = i / layer;
			int rest = i - y * layer;
			int z = rest / size;
			int x = rest - z * size;
			y += lo;
			for (int d = 0; d < 6; d++) {
				int nx = x, ny = y, nz = z;
				switch (d) {
					case 0 -> nx--;
					case 1 -> nx++;
					case 2 -> nz--;
					case 3 -> nz++;
					case 4 -> ny--;
					default -> ny++;
				}
				if (nx < 0 || nx >= size || nz < 0 || nz >= size || ny < lo || ny > hi) continue;
				int n = index(nx, ny, nz);
				// In breadth-first order, the first visit already carries the fewest steps from a
				// seed.
				if (cells[n] != 0) continue;
				// Spread only at or below the neighbouring column's top.
				if (ny > tops[nz * size + nx]) continue;
				if (clear(nx, ny, nz)) {
					cells[n] = (byte) (depth + 1);
					queue[tail++] = n;
				} else {
					cells[n] = BLOCKED;
				}
			}
		}
	}

	private boolean reachedW(int x, int y, int z) {
		if (x < 0 || x >= size || z < 0 || z >= size || y < lo || y > hi) return false;
		return cells[index(x, y, z)] > 0;
	}

	/** Whether the centre chunk's column at {@code (x, z)} meets the open air at block {@code y}. */
	public boolean reached(int x, int y, int z) {
		// off shifts centre-chunk coordinates into the mosaic. It is 0 for a lone chunk.
		return reachedW(x + off, y, z + off);
	}

	/**
	 * Whether any of the six blocks next to the centre chunk's block at
	 * {@code (x, y, z)} was reached by the flood.
	 */
	public boolean touches(int x, int y, int z) {
		int wx = x + off;
		int wz = z + off;
		return reachedW(wx, y + 1, wz) || reachedW(wx, y - 1, wz)
				|| reachedW(wx + 1, y, wz) || reachedW(wx - 1, y, wz)
				|| reachedW(wx, y, wz + 1) || reachedW(wx, y, wz - 1);
	}

	/**
	 * True when this map was built over the centre chunk alone and an edge
	 * column holds an unvisited clear cell below its top: the open air may
	 * continue there, so the caller should re-run with the neighbours.
	 * Unvisited cells found not clear are marked BLOCKED on the way.
	 */
	public boolean wantsNeighbours() {
		if (chunks.length != 1) return false;
		for (int z = 0; z < 16; z++) {
			for (int x = 0; x < 16; x++) {
				// Only border columns can lead into a neighbouring chunk.
				if (x != 0 && x != 15 && z != 0 && z != 15) continue;
				int top = tops[z * 16 + x];
				for (int y = lo; y < top && y <= hi; y++) {
					int i = index(x, y, z);
					int v = cells[i];
					// Only unvisited cells, value 0, are tested.
					if (v <= 0 && v != BLOCKED) {
						if (clear(x, y, z)) return true;
						// Stores the result so later calls skip the block lookup.
						cells[i] = BLOCKED;
					}
				}
			}
		}
		return false;
	}
}
