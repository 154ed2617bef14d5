/*
 * Tests ChunkEncoder's culling of hidden blocks, its byte format, its frame filtering and its
 * palette limit. Grid supplies the blocks of one 16 by 16 column as a sparse map. decode reads
 * version 3 output back into a palette list followed by the kept ys of each of the 256 columns, so
 * the assertions compare plain lists.
 */
package com.selralor.plugin.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ChunkEncoderTest {

	/** Blocks set cell by cell over air; a name holding "glass" lets the eye through. */
	static class Grid implements ChunkEncoder.Blocks {
		/**
		 * min is the lowest y; max is exclusive, since top starts its scan at max - 1.
		 */
		final int min;
		final int max;
		/**
		 * Keys are ((y - min) * 16 + z) * 16 + x, and a missing key is air; x 4, z 8, y 4 with min
		 * 0 gives (4*16+8)*16+4 = 1156.
		 */
		final Map<Integer, String> cells = new HashMap<>();

		Grid(int min, int max) {
			this.min = min;
			this.max = max;
		}

		/**
		 * All bounds are inclusive; a null name makes the cells read as air, because get returns
		 * null for them.
		 */
		Grid fill(int x0, int z0, int x1, int z1, int y0, int y1, String name) {
			for (int x = x0; x <= x1; x++)
				for (int z = z0; z <= z1; z++)
					for (int y = y0; y <= y1; y++) cells.put(((y - min) * 16 + z) * 16 + x, name);
			return this;
		}

		public int minY() { return min; }
		public int maxY() { return max; }
		public String name(int x, int y, int z) { return cells.get(((y - min) * 16 + z) * 16 + x); }
		public boolean seeThrough(int x, int y, int z) { return name(x, y, z).contains("glass"); }

		public int top(int x, int z) {
			// The scan goes down to the highest non-air cell, and an empty column gives min - 1.
			int y = max - 1;
			while (y >= min && name(x, y, z) == null) y--;
			return y;
		}
	}

	static int[] tops(Grid g) {
		int[] t = new int[256];
		// Column i has x = i & 15 and z = i >> 4, the same order as the columns decode returns.
		for (int i = 0; i < 256; i++) t[i] = g.top(i & 15, i >> 4);
		return t;
	}

	private static int varint(byte[] b, int[] at) {
		int v = 0;
		// Little-endian base-128: each byte adds its low seven bits at shift s, and a set high bit
		// means another byte follows; x starts at 0x80 only so the loop is entered.
		for (int s = 0, x = 0x80; x >= 0x80; s += 7) v |= ((x = b[at[0]++] & 0xFF) & 0x7F) << s;
		return v;
	}

	/** The palette, then each column's kept ys, read back from version 3 bytes. */
	private static List<List<String>> decode(byte[] raw) {
		// Byte 0 holds the version and is skipped.
		int[] at = {1};
		List<List<String>> out = new ArrayList<>(List.of(new ArrayList<>()));
		for (int n = varint(raw, at); n > 0; n--) {
			int len = varint(raw, at);
			out.get(0).add(new String(raw, at[0], len, StandardCharsets.UTF_8));
			at[0] += len;
		}
		for (int c = 0; c < 256; c++) {
			List<String> ys = new ArrayList<>();
			int runs = varint(raw, at);
			// A column with runs opens with a zigzag top y; (zz >>> 1) ^ -(zz & 1) maps 1 to -1
			// and 2 to 1.
			int zz = runs == 0 ? 0 : varint(raw, at);
			int y = (zz >>> 1) ^ -(zz & 1);
			for (int r = 0; r < runs; r++) {
				// Each run holds a gap subtracted from y, a skipped value (the icon in the write
				// test), and an extra count; the run covers y down to y - extra.
				y -= varint(raw, at);
				varint(raw, at);
				int extra = varint(raw, at);
				for (int k = 0; k <= extra; k++) ys.add(String.valueOf(y - k));
				y -= extra;
			}
			out.add(ys);
		}
		return out;
	}

	@Test
	void keepsVisibleBlocksDownToTheLowestTopNearby() {
		// A slab with a pit at (4, 8), and a pillar tall enough that no flood is made.
		Grid g = new Grid(0, 400).fill(0, 0, 15, 15, 0, 9, "stone").fill(4, 8, 4, 8, 4, 9, null).fill(15, 15, 15, 15, 10, 300, "stone");
		ChunkEncoder.Result r = ChunkEncoder.encode(g, 1, null, null);
		assertTrue(r.fellBack);
		List<List<String>> d = decode(r.raw);
		// A border column four from the pit reaches one below the pit's floor; six from it, one below its own top.
		assertEquals(List.of("9", "8", "7", "6", "5", "4", "3", "2"), d.get(1 + 8 * 16));
		assertEquals(List.of("9", "8"), d.get(1 + 2 * 16));
		// Inside, only blocks with a clear side: the top, and the pit's wall.
		assertEquals(List.of("9"), d.get(1 + 5 * 16 + 5));
		assertEquals(List.of("9", "8", "7", "6", "5", "4"), d.get(1 + 8 * 16 + 5));
	}

	@Test
	void writesRunsVarintsAndZigzags() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// 300 is 0xAC 0x02: the low seven bits 0x2C carry the high bit, then 300 >> 7 = 2.
		ChunkEncoder.varint(o, 300);
		// -1 takes five bytes, read as the unsigned 32-bit value.
		ChunkEncoder.varint(o, -1);
		// The zigzag values -1, -64 and 1 become 1, 127 and 2.
		ChunkEncoder.zigzag(o, -1);
		ChunkEncoder.zigzag(o, -64);
		ChunkEncoder.zigzag(o, 1);
		assertArrayEquals(new byte[]{(byte) 0xAC, 2, -1, -1, -1, -1, 15, 1, 127, 2}, o.toByteArray());

		int[][] ys = new int[256][];
		int[][] icons = new int[256][];
		ys[0] = new int[]{70, 69, 68, 65};
		icons[0] = new int[]{1, 1, 1, 1};
		ys[1] = new int[]{-1, -2};
		icons[1] = new int[]{0, 1};
		// Version 3, then a palette of 2 with stone written without its namespace, then column 0
		// as 2 runs from zigzag 140 = 70: gap 0, icon 1, extra 2 covers 70 to 68, then gap 3 to
		// 65. Column 1 splits into two runs at -1 and -2 because their icons differ.
		byte[] head = {3, 2, 5, 's', 't', 'o', 'n', 'e', 1, 'a',
			2, (byte) 0x8C, 1, 0, 1, 2, 3, 1, 0,
			2, 1, 0, 0, 0, 1, 1, 0};
		// 254 empty columns, then no frames.
		assertArrayEquals(Arrays.copyOf(head, head.length + 255),
			ChunkEncoder.write(3, List.of("minecraft:stone", "a"), ys, icons, List.of()));
	}

	@Test
	void dropsBadOrBuriedFramesSortsAndCapsThem() {
		Grid g = new Grid(0, 16).fill(0, 0, 15, 15, 0, 9, "stone");
		ChunkEncoder.Frame a = new ChunkEncoder.Frame(2, 10, 1, 0, 0, 7);
		ChunkEncoder.Frame b = new ChunkEncoder.Frame(1, 10, 9, 2, 1, 8);
		ChunkEncoder.Frame c = new ChunkEncoder.Frame(1, 11, 9, 0, 0, 9);
		List<ChunkEncoder.Frame> frames = new ArrayList<>(List.of(a, b, c,
			new ChunkEncoder.Frame(5, 5, 5, 0, 0, 1), new ChunkEncoder.Frame(3, 10, 3, 6, 0, 1),
			new ChunkEncoder.Frame(16, 10, 3, 0, 0, 1), new ChunkEncoder.Frame(3, 10, 3, 0, 8, 1)));
		// The list is changed in place: the four extra frames are removed, and the three that
		// remain come back as b, c, a.
		ChunkEncoder.encode(g, 2, frames);
		assertEquals(List.of(b, c, a), frames);

		List<ChunkEncoder.Frame> many = new ArrayList<>();
		// The 1025 frames are built in descending order, yet entry 1023 holds map 1023, so the
		// frames kept up to MAX_FRAMES come back sorted rather than in input order.
		for (int i = 1024; i >= 0; i--) many.add(new ChunkEncoder.Frame(0, 10, 0, 0, 0, i));
		ChunkEncoder.encode(g, 2, many);
		assertEquals(ChunkEncoder.MAX_FRAMES, many.size());
		assertEquals(1023, many.get(1023).map);
	}

	@Test
	void namesBlocksByBareIdPastTheStatePaletteLimit() {
		Grid g = new Grid(0, 8) {
			@Override
			public String state(int x, int y, int z) { return "minecraft:glass[n=" + ((y * 16 + z) * 16 + x) + "]"; }
		}.fill(0, 0, 15, 15, 0, 7, "minecraft:glass");
		List<String> palette = decode(ChunkEncoder.encode(g, 8)).get(0);
		assertEquals(1001, palette.size());
		// 1792 = (7*16+0)*16+0 is the cell at x 0, z 0, y 7 in the top layer, written without the
		// namespace.
		assertEquals("glass[n=1792]", palette.get(0));
		assertEquals("glass", palette.get(1000));
	}
}
