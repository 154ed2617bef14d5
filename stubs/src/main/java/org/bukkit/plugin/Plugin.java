// Stand-in for Bukkit's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    Logger getLogger();

    boolean isEnabled();

    PluginMeta getPluginMeta();

    File getDataFolder();

    Server getServer();

    void onEnable();

    void onDisable();
}
