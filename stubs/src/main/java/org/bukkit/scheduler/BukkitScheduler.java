// Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler: the server's main thread runs the
// scheduled tasks at 20 ticks a second and measures its own TPS and tick time.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private static final long TICK_NS = 50_000_000L;
    private static final double[] WINDOW_S = {60, 300, 900};

    private final Queue<BukkitTask> added = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private volatile long tick;
    private final double[] tps = {20, 20, 20};
    private final double[] tickMs = new double[100];

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1);
    }

    /** A null plugin is the host's own task. First run after {@code delay} ticks (the next tick at the soonest), then every {@code period}. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Bukkit rejects a null plugin and throws IllegalPluginAccessException for a disabled one,
        // but this stub takes null as the host's own task and throws IllegalStateException.
        if (plugin != null && !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        BukkitTask t = new BukkitTask(plugin, task, tick + Math.max(1, delay), period);
        added.add(t);
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        added.forEach(t -> { if (t.owner == plugin) t.cancel(); });
        synchronized (tasks) {
            tasks.forEach(t -> { if (t.owner == plugin) t.cancel(); });
        }
    }

    /** The host's: run ticks on this thread while {@code running} says so. */
    public void loop(BooleanSupplier running) {
        long next = System.nanoTime();
        long last = next;
        while (running.getAsBoolean()) {
            long start = System.nanoTime();
            tick++;
            for (BukkitTask t; (t = added.poll()) != null; ) {
                synchronized (tasks) {
                    tasks.add(t);
                }
            }
            List<BukkitTask> due = new ArrayList<>();
            synchronized (tasks) {
                for (Iterator<BukkitTask> it = tasks.iterator(); it.hasNext(); ) {
                    BukkitTask t = it.next();
                    // A period of zero or less makes a one-shot task here, whereas Bukkit turns a
                    // period of 0 into 1 and runs the task every tick.
                    if (t.isCancelled() || t.period <= 0 && t.due <= tick) {
                        it.remove();
                    }
                    if (!t.isCancelled() && t.due <= tick) {
                        due.add(t);
                        t.due = tick + t.period;
                    }
                }
            }
            for (BukkitTask t : due) {
                try {
                    t.task.run();
                } catch (RuntimeException | LinkageError e) {
                    Logger.getLogger("").log(Level.WARNING, "A task of " + (t.owner == null ? "the server" : t.owner.getName()) + " failed", e);
                }
            }
            long end = System.nanoTime();
            measure(start - last, end - start);
            last = start;
            next = Math.max(next + TICK_NS, end);
            try {
                Thread.sleep((next - end) / 1_000_000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized void measure(long sinceLastNs, long busyNs) {
        tickMs[(int) (tick % tickMs.length)] = busyNs / 1e6;
        if (sinceLastNs <= 0) {
            return;
        }
        double now = Math.min(20.0, 1e9 / sinceLastNs);
        for (int i = 0; i < 3; i++) {
            tps[i] += (1 - Math.exp(-sinceLastNs / 1e9 / WINDOW_S[i])) * (now - tps[i]);
        }
    }

    /** The 1, 5 and 15 minute averages. */
    public synchronized double[] tps() {
        return tps.clone();
    }

    /** The mean time of the last 100 ticks, in ms. */
    public synchronized double averageTickMs() {
        double sum = 0;
        for (double ms : tickMs) {
            sum += ms;
        }
        return sum / tickMs.length;
    }
}
