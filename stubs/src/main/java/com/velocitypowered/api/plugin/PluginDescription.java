// Stand-in for Velocity's API: a plug-in's id, name and version.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public final class PluginDescription {

    private final Plugin plugin;

    public PluginDescription(Plugin plugin) {
        this.plugin = plugin;
    }

    public String getId() {
        return plugin.id();
    }

    public Optional<String> getName() {
        return Optional.of(plugin.name()).filter(s -> !s.isEmpty());
    }

    public Optional<String> getVersion() {
        return Optional.of(plugin.version()).filter(s -> !s.isEmpty());
    }
}
