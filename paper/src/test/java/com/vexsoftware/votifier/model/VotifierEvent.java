// Test-only stand-in for Votifier's vote event on Bukkit, with the fake Votifier plug-in that prints each one.
package com.vexsoftware.votifier.model;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class VotifierEvent extends Event {

    private final Vote vote;

    public VotifierEvent(Vote vote) {
        this.vote = vote;
    }

    public static final class Fake extends JavaPlugin implements Listener {
        @Override
        public void onEnable() {
            getServer().getPluginManager().registerEvents(this, this);
        }

        @EventHandler
        public void on(VotifierEvent e) {
            System.out.println("Votifier got " + e.vote);
        }
    }
}
