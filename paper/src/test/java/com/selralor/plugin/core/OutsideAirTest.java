package com.selralor.plugin.core;

import static com.selralor.plugin.core.ChunkEncoderTest.tops;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selralor.plugin.core.ChunkEncoderTest.Grid;

import org.junit.jupiter.api.Test;

class OutsideAirTest {

	private static Grid slab() {
		return new Grid(0, 64).fill(0, 0, 15, 15, 0, 9, "stone");
	}

	private static OutsideAir flood(Grid g) {
		return OutsideAir.flood(g, tops(g), null);
	}

	@Test
	void reachesWhatIsOpenToTheSkyOnly() {
		OutsideAir air = flood(slab().fill(3, 3, 3, 3, 5, 9, null).fill(8, 8, 8, 8, 3, 4, null));
		assertTrue(air.reached(3, 6, 3));
		assertTrue(air.touches(3, 4, 3));
		// A sealed cave isn't outside.
		assertFalse(air.reached(8, 3, 8));
		assertFalse(air.touches(8, 2, 8));
	}

	@Test
	void bandReachesUnderThinRoofsOnlyAndNoDeeperThanReach() {
		// A four-block roof is thin: the band goes two below the floor under it (3).
		assertEquals(1, flood(slab().fill(8, 8, 8, 8, 4, 5, null)).lo);
		// Five blocks are thick: two below the lowest top.
		assertEquals(7, flood(slab().fill(8, 8, 8, 8, 3, 4, null)).lo);
		// A thin roof over a deep hall: REACH below the lowest top, and two more.
		Grid hall = new Grid(0, 64).fill(0, 0, 15, 15, 0, 60, "stone").fill(8, 8, 8, 8, 2, 59, null);
		assertEquals(60 - OutsideAir.REACH - 2, flood(hall).lo);
	}

	@Test
	void asksForNeighboursWhenAirAtTheBorderMayLeadOut() {
		Grid centre = slab().fill(0, 8, 0, 8, 5, 6, null);
		OutsideAir alone = flood(centre);
		assertFalse(alone.reached(0, 5, 8));
		assertTrue(alone.wantsNeighbours());
		assertFalse(flood(slab()).wantsNeighbours());
		// With the west neighbour's pit against it, the tunnel is outside; the others are missing.
		ChunkEncoder.Blocks[] around = new ChunkEncoder.Blocks[9];
		around[3] = slab().fill(15, 8, 15, 8, 5, 9, null);
		OutsideAir mosaic = OutsideAir.flood(centre, tops(centre), around);
		assertTrue(mosaic.reached(0, 5, 8));
		assertFalse(mosaic.wantsNeighbours());
	}
}
