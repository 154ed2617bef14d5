// Stand-in for Bukkit's org.bukkit.inventory.ItemStack.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public class ItemStack {

    private final Material type;
    private final ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        this.meta = new ItemMeta();
    }

    /** A filled map showing {@code view}. */
    public ItemStack(Material type, MapView view) {
        this.type = type;
        this.meta = new MapMeta(view);
    }

    public Material getType() {
        return type;
    }

    public boolean hasItemMeta() {
        return true;
    }

    public ItemMeta getItemMeta() {
        return meta;
    }
}
