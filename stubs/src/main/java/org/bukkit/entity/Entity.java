// Stand-in for Bukkit's org.bukkit.entity.Entity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * teleport returns nothing and fires no event, unlike Bukkit's.
 */
public class Entity {

    private final UUID id;
    private volatile Location location;

    public Entity(UUID id, Location location) {
        this.id = id;
        this.location = location;
    }

    public UUID getUniqueId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** The host's: move the entity. */
    public void teleport(Location to) {
        location = to;
    }
}
