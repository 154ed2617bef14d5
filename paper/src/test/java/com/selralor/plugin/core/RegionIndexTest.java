/*
 * Checks RegionIndex, which finds a world's region folder and lists the chunk columns present in
 * its region files' headers. The region helper writes a sized .mca file whose chosen header slots
 * are nonzero. Files that are too short for both header tables, or not named like a region, add
 * nothing. The listed chunks are ordered by distance from a given centre chunk.
 */
package com.selralor.plugin.core;

import static com.selralor.plugin.core.HashStore.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegionIndexTest {

	/**
	 * Slot i is the 4-byte header entry for chunk i. Writing a nonzero value marks that chunk as
	 * present, and the helper returns the folder, not the file.
	 */
	private static File region(Path dir, String name, int length, int... present) throws IOException {
		Files.createDirectories(dir);
		try (RandomAccessFile f = new RandomAccessFile(dir.resolve(name).toFile(), "rw")) {
			f.setLength(length);
			for (int i : present) {
				f.seek(i * 4L);
				f.writeInt(2 << 8 | 1);
			}
		}
		return dir.toFile();
	}

	@Test
	void listsTheColumnsInRegionHeaders(@TempDir Path w) throws IOException {
		// No region folder exists yet, so null is returned.
		assertNull(RegionIndex.regionFolder(w.toFile()));
		// With only DIM-1/region holding a region file, that folder is the one found.
		assertEquals(region(w.resolve("DIM-1/region"), "r.0.0.mca", 8192, 1), RegionIndex.regionFolder(w.toFile()));
		File r = region(w.resolve("region"), "r.-1.0.mca", 8192, 0, 34);
		// Too short for both tables, and not a region's name.
		region(w.resolve("region"), "r.0.0.mca", 4096, 0);
		region(w.resolve("region"), "x.0.0.mca", 8192, 0);
		// Once the top-level region folder has a valid file, it is chosen over DIM-1/region.
		assertEquals(r, RegionIndex.regionFolder(w.toFile()));
		// r.-1.0 covers chunks x from -32 to -1, with slot = x + 32 * z inside the region. Slot 0
		// gives (-32, 0), and slot 34 = 2 + 32 * 1 gives (-30, 1).
		assertEquals(List.of(key(-32, 0), key(-30, 1)), RegionIndex.savedChunks(r, 0, 0));
	}

	@Test
	void ordersRegionsByDistanceFromTheCentre(@TempDir Path w) throws IOException {
		region(w, "r.0.0.mca", 8192, 0);
		File r = region(w, "r.5.-5.mca", 8192, 0);
		// Slot 0 of r.5.-5 is chunk (160, -160), listed after (0, 0) because it is farther from
		// centre (0, 0).
		assertEquals(List.of(key(0, 0), key(160, -160)), RegionIndex.savedChunks(r, 0, 0));
		// Moving the centre to (170, -170) reverses the order.
		assertEquals(List.of(key(160, -160), key(0, 0)), RegionIndex.savedChunks(r, 170, -170));
	}
}
