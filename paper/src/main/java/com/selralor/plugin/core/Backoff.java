package com.selralor.plugin.core;

/**
 * The delay before the next report: the service's cadence after a success, and after failures in
 * a row the normal interval doubled for each, up to an hour, never under the caller's floor.
 */
public final class Backoff {

    static final long MAX_MS = 60L * 60_000L;

    private final long normalMs;
    private int failures;

    public Backoff(long normalMs) {
        this.normalMs = normalMs;
    }

    /** Resets the failure count; returns {@code nextMs}. */
    public synchronized long success(long nextMs) {
        failures = 0;
        return nextMs;
    }

    /** Counts one more failure; returns the delay, at least {@code floorMs}. */
    public synchronized long failure(long floorMs) {
        failures = Math.min(failures + 1, 30);
        long delay = Math.min(MAX_MS, normalMs << Math.min(failures, 16));
        return Math.max(delay, floorMs);
    }
}
