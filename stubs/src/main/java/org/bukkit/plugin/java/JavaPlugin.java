// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: a plug-in's data folder, config and
// commands.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private File jar;
    private Logger logger;
    private volatile boolean enabled;
    private FileConfiguration config;

    /** The host's: called once, right after the plug-in is made. */
    public final void init(Server server, PluginMeta meta, File dataFolder, File jar) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.jar = jar;
        this.logger = Logger.getLogger(meta.getName());
    }

    /** The host's. */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    public PluginCommand getCommand(String name) {
        // Bukkit lower-cases the name and retries with the plug-in's name as a prefix, but this
        // stub looks the name up once, as given.
        PluginCommand c = server.getPluginCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry e = zip.getEntry("config.yml");
            // Without a config.yml in the jar this stub does nothing, unlike Bukkit, where
            // saveResource throws IllegalArgumentException.
            if (e != null) {
                dataFolder.mkdirs();
                Files.copy(zip.getInputStream(e), file.toPath());
            }
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    /** config.yml from the data folder, with the jar's as defaults. */
    public FileConfiguration getConfig() {
        if (config == null) {
            File file = new File(dataFolder, "config.yml");
            config = file.exists() ? YamlConfiguration.loadConfiguration(file)
                    : YamlConfiguration.loadConfiguration(new StringReader(""));
            try (ZipFile zip = new ZipFile(jar)) {
                ZipEntry e = zip.getEntry("config.yml");
                if (e != null) {
                    config.setDefaults(YamlConfiguration.loadConfiguration(
                            new InputStreamReader(zip.getInputStream(e), StandardCharsets.UTF_8)));
                }
            } catch (IOException e) {
                logger.severe("Could not read the default config.yml: " + e);
            }
        }
        return config;
    }
}
