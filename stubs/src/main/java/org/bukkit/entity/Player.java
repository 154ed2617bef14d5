// Stand-in for Bukkit's org.bukkit.entity.Player: a player who joined on the stand-in's console.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/**
 * Messages go to standard output; the UUID always uses offline-mode hashing.
 */
public class Player extends Entity implements CommandSender {

    private final String name;

    public Player(String name, Location at) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), at);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }
}
