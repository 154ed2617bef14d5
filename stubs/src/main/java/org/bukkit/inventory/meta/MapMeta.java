// Stand-in for Bukkit's org.bukkit.inventory.meta.MapMeta.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public class MapMeta extends ItemMeta {

    private final MapView view;

    public MapMeta(MapView view) {
        this.view = view;
    }

    public boolean hasMapView() {
        return view != null;
    }

    public MapView getMapView() {
        return view;
    }
}
