package com.selralor.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Everything version- and platform-shaped lives here so the rest of the plugin reads the same
 * on every server: how tasks are scheduled, what software and Minecraft version we're on.
 *
 * Folia needs its own scheduler API: timers run on the global region scheduler and chunk work
 * on the owning chunk's region. On Paper and Spigot every call goes to the main thread.
 */
final class Platform {

    final boolean paper;
    final boolean folia;
    private final Plugin plugin;
    /** One cancel per live repeating task, for {@link #cancelAll}. */
    private final List<Runnable> cancels = new ArrayList<>();
    /** The fallback tick meter, when the server doesn't expose its own TPS. */
    private TickMeter meter;

    Platform(Plugin plugin) {
        this.plugin = plugin;
        this.folia = Platform.hasClass("io.papermc.paper.threadedregions.RegionizedServer");
        // Folia counts as Paper too; any one of these Paper config classes is enough.
        this.paper = folia
            || Platform.hasClass("com.destroystokyo.paper.PaperConfig")
            || Platform.hasClass("org.github.paperspigot.PaperSpigotConfig")
            || Platform.hasClass("io.papermc.paper.configuration.Configuration");
    }

    String name() {
        return folia ? "Folia" : paper ? "Paper" : "Spigot";
    }

    /**
     * The software name for diagnostics. A server that answers "CraftBukkit" but has Spigot's
     * config class is reported as Spigot; anything else keeps its own answer.
     */
    static String software() {
        String name = Bukkit.getName();
        return "CraftBukkit".equals(name) && Platform.hasClass("org.spigotmc.SpigotConfig") ? "Spigot" : name;
    }

    /**
     * The Minecraft part of the server version: getBukkitVersion() up to its first dash,
     * e.g. "1.18.2" from "1.18.2-R0.1-SNAPSHOT".
     */
    static String minecraftVersion() {
        String v = Bukkit.getBukkitVersion();
        int dash = v.indexOf('-');
        // A leading dash or no dash at all keeps the whole string.
        return dash > 0 ? v.substring(0, dash) : v;
    }

    /**
     * Whether the Minecraft version is at least 1.13; false if the version can't be parsed.
     */
    static boolean atLeast113() {
        String[] p = minecraftVersion().split("\\.");
        try {
            int major = Integer.parseInt(p[0]);
            int minor = p.length > 1 ? Integer.parseInt(p[1]) : 0;
            // "1.12.2" gives false, "1.20.4" true; any major above 1 passes whatever the minor.
            return major > 1 || minor >= 13;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Run on the global scheduler: the main thread everywhere except Folia. Skipped once the plugin is disabled. */
    void runGlobal(Runnable task) {
        if (!plugin.isEnabled()) return;
        if (folia) {
            try {
                Object global = server("getGlobalRegionScheduler");
                folia("GlobalRegionScheduler").getMethod("execute", Plugin.class, Runnable.class).invoke(global, plugin, task);
            } catch (ReflectiveOperationException e) {
                // Unlike the disabled check above, this doesn't fail quietly: the caller gets an
                // IllegalStateException.
                throw new IllegalStateException("Folia's scheduler isn't reachable", e);
            }
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Run on a fixed schedule (first run after {@code delayTicks}), repeating every {@code periodTicks}. */
    void repeat(Runnable task, long delayTicks, long periodTicks) {
        if (folia) {
            try {
                Object global = server("getGlobalRegionScheduler");
                // Folia hands the scheduled task to a Consumer; that argument is ignored here.
                Consumer<Object> body = t -> task.run();
                Object scheduled = folia("GlobalRegionScheduler")
                    .getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class)
                    .invoke(global, plugin, body, Math.max(1L, delayTicks), periodTicks);
                Method cancel = folia("ScheduledTask").getMethod("cancel");
                // Wrapped as a Runnable so the list holds no Folia types; a failing reflective
                // cancel is ignored.
                cancels.add(() -> { try { cancel.invoke(scheduled); } catch (ReflectiveOperationException ignored) {} });
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Folia's scheduler isn't reachable", e);
            }
        } else {
            BukkitTask t = Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
            cancels.add(t::cancel);
        }
    }

    /**
     * Cancel everything {@link #repeat} scheduled.
     */
    void cancelAll() {
        for (Runnable c : cancels) {
            // A failing cancel must not keep the remaining tasks from being cancelled.
            try { c.run(); } catch (RuntimeException ignored) {}
        }
        // Once cleared, a second cancelAll does nothing until repeat is called again.
        cancels.clear();
    }

    /** Run on the region scheduler for a chunk: that chunk's region on Folia, the main thread everywhere else. Skipped once the plugin is disabled. */
    void runAtChunk(World world, int cx, int cz, Runnable task) {
        if (!plugin.isEnabled()) return;
        if (folia) {
            try {
                Object regions = server("getRegionScheduler");
                folia("RegionScheduler")
                    .getMethod("execute", Plugin.class, World.class, int.class, int.class, Runnable.class)
                    .invoke(regions, plugin, world, cx, cz, task);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Folia's region scheduler isn't reachable", e);
            }
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Start the fallback meter, sampled once a second, where the server reports no TPS itself. */
    void startTickMeter() {
        // No meter on Paper, which reports TPS itself, or on Folia; on Folia tps() therefore
        // returns null.
        if (paperTps() != null || folia) return;
        meter = new TickMeter();
        // First sample after 20 ticks, then every 20: about once a second at full speed.
        repeat(meter::second, 20L, 20L);
    }

    /** The 1/5/15-minute averages: the server's own when it has them, the estimate otherwise. */
    double[] tps() {
        double[] p = paperTps();
        if (p != null) return p;
        return meter != null ? meter.tps() : null;
    }

    /** Average tick time in ms, where the server measures it. */
    Double msptAvg() {
        // Only plain Paper is asked; Spigot and Folia always get null.
        if (!paper || folia) return null;
        try {
            Object v = server("getAverageTickTime");
            return v instanceof Number ? ((Number) v).doubleValue() : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private double[] paperTps() {
        if (!paper || folia) return null;
        try {
            Object v = server("getTPS");
            return v instanceof double[] ? (double[]) v : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    static boolean hasClass(String name) {
        try {
            // Probed without initializing the class, so none of its static code runs.
            Class.forName(name, false, Platform.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private static Object server(String method) throws ReflectiveOperationException {
        // Throws NoSuchMethodException where the running server lacks the method; callers turn
        // that into null or an IllegalStateException.
        return Server.class.getMethod(method).invoke(Bukkit.getServer());
    }

    private static Class<?> folia(String simpleName) throws ClassNotFoundException {
        return Class.forName("io.papermc.paper.threadedregions.scheduler." + simpleName, false, Bukkit.class.getClassLoader());
    }

    /**
     * An estimate for servers that don't report TPS themselves: three exponentially-decayed
     * averages of the tick rate, sampled each second.
     */
    static final class TickMeter {

        /** Decay constant per one-second sample, for 1/5/15 minutes. */
        private static final double[] ALPHA = {
            1 - Math.exp(-1.0 / 60),
            1 - Math.exp(-1.0 / 300),
            1 - Math.exp(-1.0 / 900)
        };

        /**
         * Starts at a full 20 TPS, so the averages only sink as slow seconds arrive.
         */
        private final double[] avg = {20, 20, 20};
        private long last = System.nanoTime();

        synchronized void second() {
            long now = System.nanoTime();
            double elapsedS = (now - last) / 1e9;
            last = now;
            // A zero or negative gap would divide by zero or give a negative rate, so that sample
            // is dropped.
            if (elapsedS <= 0) return;
            // Samples arriving early would read above 20; cap at 20.
            double tps = Math.min(20.0, 20.0 / elapsedS);
            for (int i = 0; i < 3; i++) {
                // The 1-minute weight is 1 - e^(-1/60) ≈ 0.0165, so one 16 TPS sample moves a 20
                // average to about 19.93.
                avg[i] += ALPHA[i] * (tps - avg[i]);
            }
        }

        synchronized double[] tps() {
            // A copy, so callers can't change the averages.
            return avg.clone();
        }
    }
}
