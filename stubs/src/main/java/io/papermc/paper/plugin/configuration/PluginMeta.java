// Stand-in for Paper's PluginMeta: a plug-in's name, version and main class from plugin.yml.
package io.papermc.paper.plugin.configuration;

public record PluginMeta(String getName, String getVersion, String getMainClass) {
}
