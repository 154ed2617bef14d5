// Stand-in for Velocity's API: the proxy's configuration.
package com.velocitypowered.api.proxy.config;

public interface ProxyConfig {

    int getShowMaxPlayers();
}
