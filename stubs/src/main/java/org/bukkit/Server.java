// Stand-in for Bukkit's org.bukkit.Server: the Paper stand-in's server, with its players,
// worlds, plug-ins, scheduler, services and console.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Max players is always 20 and the version strings are constants. dispatchCommand differs from a
 * Bukkit server: a line naming no plug-in command is only printed and counts as success, where
 * Bukkit reports an unknown command and returns false. A disabled plug-in's command gets a message
 * and false instead of an exception. An executor's false result is passed back without the usage
 * message Bukkit sends.
 */
public class Server {

    private final int port;
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final PluginManager plugins = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager services = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    public Server(int port) {
        this.port = port;
    }

    public String getName() {
        return "Paper";
    }

    public String getVersion() {
        return "stand-in (MC: " + getMinecraftVersion() + ")";
    }

    public String getBukkitVersion() {
        return getMinecraftVersion() + "-R0.1-SNAPSHOT";
    }

    public String getMinecraftVersion() {
        return "1.21.4";
    }

    public int getPort() {
        return port;
    }

    public int getMaxPlayers() {
        return 20;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    /** The host's: a player joins or leaves. */
    public void setOnline(Player p, boolean online) {
        if (online) {
            players.put(p.getName().toLowerCase(), p);
        } else {
            players.remove(p.getName().toLowerCase());
        }
    }

    public double[] getTPS() {
        return scheduler.tps();
    }

    public double getAverageTickTime() {
        return scheduler.averageTickMs();
    }

    public PluginManager getPluginManager() {
        return plugins;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return services;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        for (World w : worlds) {
            if (w.getName().equals(name)) {
                return w;
            }
        }
        return null;
    }

    /** The host's: load a world from its folder, or make it. */
    public World createWorld(String name, File folder) {
        World w = new World(name, folder);
        worlds.add(w);
        return w;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** The host's: the commands that plugin.yml declares. */
    public void addCommand(PluginCommand c) {
        commands.put(c.getName().toLowerCase(), c);
    }

    /** Runs a plug-in's command; any other command is shown as the console ran it. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand c = getPluginCommand(words[0]);
        if (c != null && !c.getPlugin().isEnabled()) {
            sender.sendMessage(c.getPlugin().getName() + " is disabled.");
            return false;
        }
        if (c == null) {
            System.out.println((sender == console ? "Console" : sender.getName()) + " ran: " + line.trim());
            return true;
        }
        return c.getExecutor().onCommand(sender, c, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
