// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Services by class, highest priority first; (un)registering fires the service events. */
final class StandinServices implements ServicesManager {

    private final StandinServer server;
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new LinkedHashMap<>();

    StandinServices(StandinServer server) {
        this.server = server;
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<T> registered = new RegisteredServiceProvider<>(service, provider, priority, plugin);
        synchronized (this) {
            List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
            list.add(registered);
            Collections.sort(list);
        }
        // getRegistrations hands back a new modifiable ArrayList copy, whereas Bukkit's services
        // manager returns an immutable list.
        server.pluginManager.callEvent(new ServiceRegisterEvent(registered));
    }

    private void unregisterWhere(java.util.function.Predicate<RegisteredServiceProvider<?>> which) {
        List<RegisteredServiceProvider<?>> removed = new ArrayList<>();
        synchronized (this) {
            for (List<RegisteredServiceProvider<?>> list : providers.values()) {
                for (RegisteredServiceProvider<?> r : list) if (which.test(r)) removed.add(r);
                list.removeIf(which);
            }
            providers.values().removeIf(List::isEmpty);
        }
        for (RegisteredServiceProvider<?> r : removed) server.pluginManager.callEvent(new ServiceUnregisterEvent(r));
    }

    @Override public void unregisterAll(Plugin plugin) { unregisterWhere(r -> r.getPlugin().equals(plugin)); }

    @Override
    public void unregister(Class<?> service, Object provider) {
        unregisterWhere(r -> r.getService() == service && r.getProvider() == provider);
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> r : providers.getOrDefault(service, List.of())) out.add((RegisteredServiceProvider<T>) r);
        return out;
    }

}
