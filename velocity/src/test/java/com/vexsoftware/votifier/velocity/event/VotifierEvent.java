// Test-only stand-in for NuVotifier's vote event, with the fake plug-in that prints each one.
package com.vexsoftware.votifier.velocity.event;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.plugin.Plugin;
import com.vexsoftware.votifier.model.Vote;

public class VotifierEvent {

    private final Vote vote;

    public VotifierEvent(Vote vote) {
        this.vote = vote;
    }

    @Plugin(id = "nuvotifier")
    public static final class Fake {
        @Subscribe
        public void on(VotifierEvent e) {
            System.out.println("NuVotifier got " + e.vote);
        }
    }
}
