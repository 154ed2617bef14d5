// Stand-in for Bukkit's org.bukkit.plugin.ServicesManager: services plug-ins offer each other.
package org.bukkit.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServicesManager {

    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Bukkit, which also fires a ServiceRegisterEvent, this stub only records the
        // registration.
        registrations.add(new Registration(service, provider, plugin, priority));
    }

    /** The provider of the highest priority, or null. */
    public <T> T load(Class<T> service) {
        Registration best = null;
        for (Registration r : registrations) {
            if (r.service == service && (best == null || r.priority.compareTo(best.priority) > 0)) {
                best = r;
            }
        }
        return best == null ? null : service.cast(best.provider);
    }

    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(r -> r.plugin == plugin);
    }
}
