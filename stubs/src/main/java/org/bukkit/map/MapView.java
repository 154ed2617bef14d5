// Stand-in for Bukkit's org.bukkit.map.MapView: a map id and its 128 x 128 colour bytes, which,
// as on a real server, no public getter hands out.
package org.bukkit.map;

import java.util.concurrent.atomic.AtomicInteger;

public class MapView {

    private static final AtomicInteger NEXT = new AtomicInteger();

    private final int id = NEXT.getAndIncrement();
    private final byte[] colors = new byte[128 * 128];

    public int getId() {
        return id;
    }

    /** The host's: paint one pixel. */
    public void setPixel(int x, int y, byte color) {
        colors[y * 128 + x] = color;
    }
}
