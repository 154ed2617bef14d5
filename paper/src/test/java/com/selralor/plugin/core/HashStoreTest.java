/*
 * Checks HashStore, a file-backed map from packed chunk coordinates to long values. A store saved
 * by one instance and loaded by another gives back the same values. key, cx and cz must round-trip
 * negative coordinates. Saving again with no changed value writes nothing. A file with a foreign
 * magic number is not read, and a file cut short makes load throw while keeping the pairs read
 * before the cut.
 */
package com.selralor.plugin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HashStoreTest {

	@Test
	void savesOnlyChangesAndLoadsThemBack(@TempDir Path dir) throws IOException {
		// The map folder does not exist yet, so save must create the parent folder for the later
		// load to find the file.
		Path file = dir.resolve("map/w.bin");
		HashStore s = new HashStore(file);
		s.put(HashStore.key(1, -1), 5L);
		s.put(HashStore.key(-3, 5), -7L);
		s.save();
		HashStore t = new HashStore(file);
		t.load();
		assertEquals(5L, t.get(HashStore.key(1, -1)));
		assertEquals(-7L, t.get(HashStore.key(-3, 5)));
		// Negative x and z both come back from the packed key.
		assertEquals(-3, HashStore.cx(HashStore.key(-3, 5)));
		assertEquals(-1, HashStore.cz(HashStore.key(1, -1)));
		// The same hash again is no change, so nothing is written.
		Files.delete(file);
		s.put(HashStore.key(1, -1), 5L);
		s.save();
		assertFalse(Files.exists(file));
	}

	/**
	 * Writes a raw store file: an int magic, an int 3, then the given longs, which load reads in
	 * order as key and value pairs.
	 */
	private static Path file(Path dir, int magic, long... values) throws IOException {
		Path f = dir.resolve("w.bin");
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(f))) {
			out.writeInt(magic);
			out.writeInt(3);
			for (long v : values) out.writeLong(v);
		}
		return f;
	}

	@Test
	void ignoresAWrongMagicAndKeepsWhatACutFileHeld(@TempDir Path dir) throws IOException {
		HashStore s = new HashStore(file(dir, 0x12345678, 1, 2, 3, 4, 5, 6));
		s.put(9L, 9L);
		s.load();
		// Size 1 is just the entry put before load; none of the file's three pairs are in the
		// store.
		assertEquals(1, s.size());
		HashStore cut = new HashStore(file(dir, 0x4C445848, 1, 2, 3));
		// With the magic the store accepts, a file cut after the third long makes load throw
		// EOFException. The pair read before the cut, key 1 with value 2, is still kept.
		assertThrows(EOFException.class, cut::load);
		assertEquals(1, cut.size());
		assertEquals(2L, cut.get(1L));
	}
}
