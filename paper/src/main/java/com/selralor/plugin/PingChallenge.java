package com.selralor.plugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/**
 * Appends the verification marker to what the server-list ping returns. Where it goes depends
 * on the server software:
 *
 * - Spigot: the {@code MOTD}, appended as a line under the lobby's real description.
 * - Paper: the player-count hover list, falling back to the MOTD if that can't be reached.
 */
final class PingChallenge implements Listener {

    /** A fixed throwaway UUID for the one hover-list entry the ping API requires. */
    private static final UUID CHALLENGE_ID = UUID.fromString("1dbde5c0-0000-4000-8000-00000000d0c5");

    private final Supplier<String> challenge;
    private final Logger log;
    /** Paper's reflection broke once; don't warn about it again every ping. */
    private volatile boolean warned;

    private PingChallenge(Supplier<String> challenge, Logger log) {
        this.challenge = challenge;
        this.log = log;
    }

    /** Register the right handler for this server; returns a human name for the mechanism. */
    static String register(Plugin plugin, Supplier<String> challenge) {
        PingChallenge pinger = new PingChallenge(challenge, plugin.getLogger());
        Class<? extends Event> paperEvent = paperEvent();
        if (paperEvent != null) {
            EventExecutor exec = (listener, event) -> {
                // Only the Paper event class reaches the handler; anything else handed to this
                // executor is ignored.
                if (paperEvent.isInstance(event)) pinger.onPaperPing(event);
            };
            // MONITOR runs after other plugins have shaped the ping, so the marker lands in the
            // final list; cancelled pings are skipped.
            Bukkit.getPluginManager().registerEvent(paperEvent, pinger, EventPriority.MONITOR, exec, plugin, true);
            return "player list";
        }
        EventExecutor exec = (listener, event) -> {
            if (event instanceof ServerListPingEvent) pinger.onSpigotPing((ServerListPingEvent) event);
        };
        // Unlike the Paper path, this handler also runs for cancelled pings.
        Bukkit.getPluginManager().registerEvent(ServerListPingEvent.class, pinger, EventPriority.MONITOR, exec, plugin, false);
        return "MOTD";
    }

    /** Paper's event, only on Paper; null where it doesn't exist. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Event> paperEvent() {
        try {
            Class<?> c = Class.forName("com.destroystokyo.paper.event.server.PaperServerListPingEvent", false, Bukkit.class.getClassLoader());
            return Event.class.isAssignableFrom(c) ? (Class<? extends Event>) c : null;
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private void onSpigotPing(ServerListPingEvent event) {
        String code = challenge.get();
        // A null code means nothing to show, and the ping is left untouched.
        if (code == null) return;
        String motd = event.getMotd();
        // A null MOTD counts as empty; the newline puts the marker on its own line and §8 colours
        // it dark gray.
        event.setMotd((motd == null ? "" : motd) + "\n§8" + code);
    }

    @SuppressWarnings("unchecked")
    private void onPaperPing(Event event) {
        String code = challenge.get();
        if (code == null) return;
        try {
            Class<?> eventClass = event.getClass();
            // Tried before getPlayerSample, so a server offering both gets the typed entry.
            Method listed = method(eventClass, "getListedPlayers");
            if (listed != null) {
                // Newer Paper: the hover list holds typed entries.
                Class<?> info = Class.forName("com.destroystokyo.paper.event.server.PaperServerListPingEvent$ListedPlayerInfo", false, Bukkit.class.getClassLoader());
                Constructor<?> make = info.getConstructor(String.class, UUID.class);
                ((List<Object>) listed.invoke(event)).add(make.newInstance(code, CHALLENGE_ID));
                return;
            }
            Method sample = method(eventClass, "getPlayerSample");
            if (sample != null) {
                // The sample holds profiles, so the code goes in as a profile name under the fixed
                // UUID.
                Object profile = Bukkit.class.getMethod("createProfile", UUID.class, String.class).invoke(null, CHALLENGE_ID, code);
                ((List<Object>) sample.invoke(event)).add(profile);
                return;
            }
            // Neither method exists: an API shape neither known version has.
            fallbackMotd(event, code);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Only the first failure is logged; the MOTD fallback still runs on every failing
            // ping.
            if (!warned) {
                warned = true;
                log.warning("Couldn't add the Selralor check to the player list (" + e.getClass().getSimpleName() + "); showing it in the MOTD instead.");
            }
            fallbackMotd(event, code);
        }
    }

    private void fallbackMotd(Event event, String code) {
        // If the event isn't a ServerListPingEvent, this ping carries no marker at all.
        if (event instanceof ServerListPingEvent) {
            ServerListPingEvent e = (ServerListPingEvent) event;
            e.setMotd((e.getMotd() == null ? "" : e.getMotd()) + "\n§8" + code);
        }
    }

    private static Method method(Class<?> c, String name) {
        try {
            // Finds public methods only, inherited ones included; an absent method gives null, not
            // an exception.
            return c.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
