/*
 * Delivers the votes the service passes in. Each vote with a valid username is handed to
 * NuVotifier when its plugin instance is present. When NuVotifier is absent, or the hand-off
 * throws, every configured command runs on the console with {player} and {service} filled in.
 * canReward tells the snapshot whether either route exists.
 */
package com.selralor.plugin.velocity;

import com.selralor.plugin.core.SelralorService;
import com.selralor.plugin.core.VoteLedger;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.List;
import java.util.Optional;

/**
 * Vote rewards on a proxy. Hands each vote to NuVotifier when it is installed; otherwise, or when
 * that fails, runs the configured console commands.
 */
final class VelocityVotes {

    /**
     * Filled into {service} and used as the service name of NuVotifier's Vote.
     */
    static final String SERVICE = "Selralor";

    private final ProxyServer proxy;
    private final java.util.logging.Logger log;
    private final List<String> commands;

    VelocityVotes(ProxyServer proxy, java.util.logging.Logger log, List<String> commands) {
        this.proxy = proxy;
        this.log = log;
        this.commands = commands;
    }

    boolean canReward() {
        return nuVotifier().isPresent() || !commands.isEmpty();
    }

    private Optional<Object> nuVotifier() {
        // Looks up the plugin with id nuvotifier and then its instance; the result is empty if
        // either is missing.
        return proxy.getPluginManager().getPlugin("nuvotifier")
                .flatMap(PluginContainer::getInstance);
    }

    void deliver(List<SelralorService.Vote> votes) {
        // Looked up once per batch, not once per vote.
        Optional<Object> nu = nuVotifier();
        for (SelralorService.Vote v : votes) {
            // Votes whose names fail VoteLedger.validUsername are skipped before any reward route
            // is tried.
            if (!VoteLedger.validUsername(v.username())) {
                continue;
            }
            if (nu.isPresent() && fireVotifier(nu.get(), v)) {
                continue;
            }
            for (String c : commands) {
                // For player Steve, "/give {player} diamond" becomes "give Steve diamond", because
                // the leading slash is stripped before the console runs it.
                String cmd = c.replace("{player}", v.username()).replace("{service}", SERVICE);
                if (cmd.startsWith("/")) {
                    cmd = cmd.substring(1);
                }
                String run = cmd;
                // Runs asynchronously; a thrown error or a false result is only logged, and the
                // other commands still run.
                proxy.getCommandManager().executeAsync(proxy.getConsoleCommandSource(), run)
                        .whenComplete((ok, err) -> {
                            if (err != null || Boolean.FALSE.equals(ok)) {
                                log.warning("Vote reward command failed (" + run + ")"
                                        + (err != null ? ": " + err : ""));
                            }
                        });
            }
        }
        // The count is the size of the whole batch, so it includes votes skipped for invalid
        // names.
        log.info("Rewarded " + votes.size() + (votes.size() == 1 ? " vote." : " votes."));
    }

    /*
     * Fires NuVotifier's VotifierEvent with a Vote through reflection, so NuVotifier is not a
     * compile-time dependency. Any failure falls back to the vote commands.
     */
    private boolean fireVotifier(Object nu, SelralorService.Vote v) {
        try {
            // The classes are loaded through NuVotifier's own class loader, because they are not
            // on this plugin's compile classpath.
            ClassLoader cl = nu.getClass().getClassLoader();
            Class<?> voteClass = Class.forName("com.vexsoftware.votifier.model.Vote", true, cl);
            Class<?> eventClass = Class.forName("com.vexsoftware.votifier.velocity.event.VotifierEvent", true, cl);
            // The constructor arguments are service name, username, address and timestamp, with
            // the timestamp taken as v.at() in seconds.
            Object vote = voteClass.getConstructor(String.class, String.class, String.class, String.class)
                    .newInstance(SERVICE, v.username(), "listing.example", Long.toString(v.at() / 1000));
            proxy.getEventManager().fireAndForget(eventClass.getConstructor(voteClass).newInstance(vote));
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            log.warning("Couldn't hand the vote to NuVotifier (" + e.getClass().getSimpleName()
                    + "); using vote commands instead.");
            return false;
        }
    }
}
