// Stand-in for Paper's PaperServerListPingEvent: the ping with its hover list of players.
package com.destroystokyo.paper.event.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.server.ServerListPingEvent;

public class PaperServerListPingEvent extends ServerListPingEvent implements Cancellable {

    private final List<ListedPlayerInfo> listed = new ArrayList<>();
    private boolean cancelled;

    public PaperServerListPingEvent(String motd, int numPlayers, int maxPlayers) {
        super(motd, numPlayers, maxPlayers);
    }

    public List<ListedPlayerInfo> getListedPlayers() {
        return listed;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    /** One entry of the hover list. */
    public record ListedPlayerInfo(String name, UUID id) {
    }
}
