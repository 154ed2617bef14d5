// Stand-in for Velocity's API: the proxy's event bus.
package com.velocitypowered.api.event;

public interface EventManager {

    void fireAndForget(Object event);
}
