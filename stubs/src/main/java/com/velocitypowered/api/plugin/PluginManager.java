// Stand-in for Velocity's API: the loaded plug-ins.
package com.velocitypowered.api.plugin;

import java.util.Collection;
import java.util.Optional;

public interface PluginManager {

    Collection<PluginContainer> getPlugins();

    Optional<PluginContainer> getPlugin(String id);
}
