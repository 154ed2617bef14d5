package com.selralor.plugin;

import com.selralor.plugin.core.SelralorService;
import com.selralor.plugin.core.VoteLedger;

import java.lang.reflect.Constructor;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;

/**
 * Pays out votes. With Votifier or NuVotifier enabled, each vote is fired as a Votifier event.
 * Otherwise, or if that fails, the {@code vote-commands} run as console, with
 * {@code {player}} and {@code {service}} replaced, once per vote.
 */
final class VoteRewards {

    /** The Votifier "service" field; reward plugins can filter on it. */
    static final String SERVICE = "Selralor";

    private final Logger log;
    private final List<String> commands;

    VoteRewards(Logger log, List<String> commands) {
        this.log = log;
        // Null and blank entries are dropped and the rest trimmed; the list itself must not be
        // null.
        List<String> clean = new ArrayList<>();
        for (String c : commands) {
            if (c != null && !c.trim().isEmpty()) clean.add(c.trim());
        }
        this.commands = clean;
    }

    /** True when votes would reach something: an enabled Votifier-compatible plugin or a configured command. */
    boolean canReward() {
        return votifier() != null || !commands.isEmpty();
    }

    private static Plugin votifier() {
        Plugin p = Bukkit.getPluginManager().getPlugin("Votifier");
        if (p == null) p = Bukkit.getPluginManager().getPlugin("NuVotifier");
        return p != null && p.isEnabled() ? p : null;
    }

    void deliver(List<SelralorService.Vote> votes) {
        // Looked up once per batch, not per vote.
        Plugin votifier = votifier();
        for (SelralorService.Vote v : votes) {
            // A vote with an invalid name gets neither the event nor the commands.
            if (!VoteLedger.validUsername(v.username())) continue;
            // A fired event replaces the commands for that vote; a failure falls through to them.
            if (votifier != null && fireVotifier(votifier, v)) continue;
            for (String c : commands) {
                String cmd = c.replace("{player}", v.username()).replace("{service}", SERVICE);
                // dispatchCommand takes the command without its leading slash.
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                try {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                } catch (RuntimeException e) {
                    log.warning("Vote reward command failed (" + cmd + "): " + e.getMessage());
                }
            }
        }
        log.info("Rewarded " + votes.size() + (votes.size() == 1 ? " vote." : " votes."));
    }

    /**
     * Build a com.vexsoftware.votifier.model.Vote and fire a VotifierEvent with it. Returns
     * false if that fails, so the commands run instead.
     */
    private boolean fireVotifier(Plugin votifier, SelralorService.Vote v) {
        try {
            // Votifier's classes are loaded through that plugin's class loader, where they live.
            ClassLoader cl = votifier.getClass().getClassLoader();
            Class<?> voteClass = Class.forName("com.vexsoftware.votifier.model.Vote", true, cl);
            Class<?> eventClass = Class.forName("com.vexsoftware.votifier.model.VotifierEvent", true, cl);

            Constructor<?> vc = voteClass.getConstructor(
                String.class, String.class, String.class, String.class);
            Object vote = vc.newInstance(SERVICE, v.username(), "listing.example",
                Long.toString(Instant.ofEpochMilli(v.at()).getEpochSecond()));
            Event event = (Event) eventClass.getConstructor(voteClass).newInstance(vote);

            Bukkit.getPluginManager().callEvent(event);
            return true;
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            log.warning("Couldn't hand the vote to Votifier (" + e.getClass().getSimpleName()
                + "); using vote-commands instead.");
            return false;
        }
    }
}
