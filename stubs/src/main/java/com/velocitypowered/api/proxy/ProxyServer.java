// Stand-in for Velocity's API: the proxy as its plug-ins see it.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

public interface ProxyServer {

    CommandManager getCommandManager();

    EventManager getEventManager();

    PluginManager getPluginManager();

    Scheduler getScheduler();

    ConsoleCommandSource getConsoleCommandSource();

    ProxyVersion getVersion();

    ProxyConfig getConfiguration();

    int getPlayerCount();
}
