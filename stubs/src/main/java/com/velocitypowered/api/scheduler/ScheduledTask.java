// Stand-in for Velocity's API: a scheduled task.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {

    void cancel();
}
