// Stand-in for Bukkit's org.bukkit.event.server.ServerListPingEvent: what a server-list ping shows.
package org.bukkit.event.server;

import org.bukkit.event.Event;

/**
 * Has no hostname, address, icon or max-player setter, unlike Bukkit's.
 */
public class ServerListPingEvent extends Event {

    private String motd;
    private final int numPlayers;
    private final int maxPlayers;

    public ServerListPingEvent(String motd, int numPlayers, int maxPlayers) {
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public int getNumPlayers() {
        return numPlayers;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }
}
