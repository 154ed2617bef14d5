package com.selralor.plugin.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * World-folder tooling: listing which <em>columns</em> a world folder already
 * holds, read from the location table in each {@code .mca} region file's
 * 4KiB header.
 */
public final class RegionIndex {

	private static final Pattern NAME = Pattern.compile("^r\\.(-?\\d+)\\.(-?\\d+)\\.mca$");

	private RegionIndex() {}

	/**
	 * The first region folder found under the world folder (overworld, then
	 * Nether, then End), or {@code null} if there is none.
	 */
	public static File regionFolder(File worldFolder) {
		for (String sub : new String[]{"region", "DIM-1/region", "DIM1/region"}) {
			File f = new File(worldFolder, sub);
			if (f.isDirectory()) return f;
		}
		return null;
	}

	/**
	 * Every column present in the region files of {@code regionFolder}, ordered
	 * by how far its region's centre lies from {@code (centreCx, centreCz)}.
	 * Empty when the folder cannot be listed; unreadable files are skipped.
	 */
	public static List<Long> savedChunks(File regionFolder, int centreCx, int centreCz) {
		List<Long> out = new ArrayList<>();
		File[] files = regionFolder == null ? null : regionFolder.listFiles();
		if (files == null) return out;
		// Nearest regions come first. Names that do not match the pattern sort last.
		Arrays.sort(files, Comparator.comparingLong(f -> distance(f, centreCx, centreCz)));
		byte[] header = new byte[4096];
		for (File f : files) {
			Matcher m = NAME.matcher(f.getName());
			// A region header is a 4KiB location table followed by a 4KiB timestamp table, and a
			// shorter file cannot hold both.
			if (!m.matches() || f.length() < 8192) continue;
			int rx = Integer.parseInt(m.group(1));
			int rz = Integer.parseInt(m.group(2));
			try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
				in.readFully(header);
			} catch (IOException e) {
				continue;
			}
			for (int i = 0; i < 1024; i++) {
				int o = i * 4;
				// Each entry is four big-endian bytes holding a sector offset and a sector count.
				// Zero means the column was never written.
				int loc = ((header[o] & 255) << 24) | ((header[o + 1] & 255) << 16)
						| ((header[o + 2] & 255) << 8) | (header[o + 3] & 255);
				if (loc == 0) continue;
				// Entries run x first. For example, i = 33 is local (1, 1), so region -1 gives cx
				// = -32 + 1 = -31.
				int cx = rx * 32 + (i & 31);
				int cz = rz * 32 + (i >> 5);
				out.add(HashStore.key(cx, cz));
			}
		}
		return out;
	}

	// Squared distance between a region file's centre chunk and the given chunk.
	private static long distance(File f, int ccx, int ccz) {
		Matcher m = NAME.matcher(f.getName());
		if (!m.matches()) return Long.MAX_VALUE;
		// A region spans 32 chunks, so its centre is 16 past its first. Longs keep the squares
		// from overflowing.
		long dx = Integer.parseInt(m.group(1)) * 32L + 16 - ccx;
		long dz = Integer.parseInt(m.group(2)) * 32L + 16 - ccz;
		return dx * dx + dz * dz;
	}
}
