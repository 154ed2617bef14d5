// Stand-in for a class of Paper's own configuration: its presence is how a plug-in tells a Paper
// server from Spigot, and the Paper stand-in is Paper.
package io.papermc.paper.configuration;

public final class Configuration {

    private Configuration() {
    }
}
