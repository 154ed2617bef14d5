// Stand-in for Bukkit's org.bukkit.command.PluginCommand: a command a plug-in's plugin.yml declares.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/**
 * The executor starts as null, where Bukkit's defaults to the owning plug-in.
 */
public class PluginCommand extends Command {

    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin plugin) {
        super(name);
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }
}
