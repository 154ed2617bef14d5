// Stand-in for Velocity's API: the answer to a server-list ping (only its sample players).
package com.velocitypowered.api.proxy.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class ServerPing {

    private final List<SamplePlayer> sample;

    public ServerPing(List<SamplePlayer> sample) {
        this.sample = List.copyOf(sample);
    }

    public List<SamplePlayer> samplePlayers() {
        return sample;
    }

    public Builder asBuilder() {
        return new Builder(sample);
    }

    public static final class Builder {
        private final List<SamplePlayer> sample;

        private Builder(List<SamplePlayer> sample) {
            this.sample = new ArrayList<>(sample);
        }

        // Adds to the sample, as Velocity's builder does.
        public Builder samplePlayers(SamplePlayer... players) {
            sample.addAll(Arrays.asList(players));
            return this;
        }

        public ServerPing build() {
            return new ServerPing(sample);
        }
    }

    public static final class SamplePlayer {
        private final String name;

        /**
         * Drops the id; Velocity's SamplePlayer keeps it and returns it from getId.
         */
        public SamplePlayer(String name, UUID id) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
