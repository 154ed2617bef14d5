// Stand-in for Bukkit's org.bukkit.entity.ItemFrame.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Rotation;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

/**
 * Item, facing and rotation are fixed at creation; Bukkit's can be changed.
 */
public class ItemFrame extends Entity {

    private final BlockFace facing;
    private final Rotation rotation;
    private final ItemStack item;

    public ItemFrame(Location at, BlockFace facing, Rotation rotation, ItemStack item) {
        super(UUID.randomUUID(), at);
        this.facing = facing;
        this.rotation = rotation;
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public BlockFace getFacing() {
        return facing;
    }

    public Rotation getRotation() {
        return rotation;
    }
}
