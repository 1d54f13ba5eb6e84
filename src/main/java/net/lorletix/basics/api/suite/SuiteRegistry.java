/*
 * Records which suite plugins are installed, stores the self-descriptions that modules announce,
 * and lets callers react when services appear in or leave the Bukkit services registry. require
 * stores a Watcher and runs its callback at once if the service is already registered. After that,
 * once this object is registered as a listener, register and unregister events for the same
 * service class run the matching watchers again. Both event paths share the watcher list, and the
 * announced map is filled only through announce.
 */
package net.lorletix.basics.api.suite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Detects which suite modules are present and lets any module await another
 * ({@code require(...)}) through the event-driven Bukkit services registry -
 * no {@code Thread.sleep}, no polling. Each plugin can announce itself
 * via {@link PluginInfo}.
 */
public final class SuiteRegistry implements Listener {

    /** A self-description a suite module publishes. */
    public record PluginInfo(String id, String displayName, String version, int apiVersion,
                             List<String> provides, List<String> consumes) {

        public static Builder builder(String id) {
            return new Builder(id);
        }

        /**
         * The display name starts as the id, the version as "?" and the API version as 1, so
         * build() works right after builder(id).
         */
        public static final class Builder {
            private final String id;
            private String displayName;
            private String version = "?";
            private int apiVersion = 1;
            private final List<String> provides = new ArrayList<>();
            private final List<String> consumes = new ArrayList<>();

            Builder(String id) {
                this.id = id;
                this.displayName = id;
            }

            public Builder displayName(String value) { this.displayName = value; return this; }
            public Builder version(String value) { this.version = value; return this; }
            public Builder apiVersion(int value) { this.apiVersion = value; return this; }

            /**
             * Each class is stored by its simple name only, so same-named types from different
             * packages give the same entry. Repeated calls append to the list.
             */
            public Builder provides(Class<?>... types) {
                for (Class<?> type : types) provides.add(type.getSimpleName());
                return this;
            }

            public Builder consumes(Class<?>... types) {
                for (Class<?> type : types) consumes.add(type.getSimpleName());
                return this;
            }

            /**
             * The lists are copied, so later calls on this builder do not change an info that has
             * already been built.
             */
            public PluginInfo build() {
                return new PluginInfo(id, displayName, version, apiVersion,
                        List.copyOf(provides), List.copyOf(consumes));
            }
        }
    }

    /**
     * onLost may be null; the unregister handler checks for that before running it.
     */
    private record Watcher<T>(Class<T> type, Consumer<T> onAvailable, Runnable onLost) {}

    /** The known Shadow* plugin names. */
    public static final List<String> SUITE_PLUGINS = List.of(
            "ShadowBasics",
            "ShadowEconomy",
            "ShadowPermissions",
            "ShadowRegions",
            "ShadowCrazyChest",
            "ShadowSkyBlock",
            "ShadowControl",
            "ShadowCommand",
            "ShadowBattlePass",
            "ShadowGames");

    /**
     * Keys are the lower-cased id, so announcing the same id in another case replaces the earlier
     * entry but keeps its original insertion position.
     */
    private final Map<String, PluginInfo> announced = new LinkedHashMap<>();
    /**
     * Copy-on-write, so a callback that calls require during dispatch adds its watcher without
     * disturbing the loop in progress. That pass does not visit the new watcher.
     */
    private final List<Watcher<?>> watchers = new CopyOnWriteArrayList<>();

    public void announce(PluginInfo info) {
        announced.put(info.id().toLowerCase(), info);
    }

    public Map<String, PluginInfo> announced() {
        return announced;
    }

    /** Looks up a published service (delegates to the Bukkit registry). */
    public <T> Optional<T> find(Class<T> type) {
        // getRegistration returns the registration Bukkit ranks highest for the type, or null when
        // there is none.
        RegisteredServiceProvider<T> registration = Bukkit.getServicesManager().getRegistration(type);
        return registration == null ? Optional.empty() : Optional.ofNullable(registration.getProvider());
    }

    /** Runs {@code onAvailable} now if the service exists, and again whenever it (re)appears. */
    public <T> void require(Class<T> type, Consumer<T> onAvailable, Runnable onLost) {
        // The watcher is stored before the immediate lookup, so it also receives every later
        // registration of the type.
        watchers.add(new Watcher<>(type, onAvailable, onLost));
        find(type).ifPresent(onAvailable);
    }

    @EventHandler
    public void onServiceRegister(ServiceRegisterEvent event) {
        Class<?> service = event.getProvider().getService();
        dispatchAvailable(service);
    }

    @EventHandler
    public void onServiceUnregister(ServiceUnregisterEvent event) {
        Class<?> service = event.getProvider().getService();
        // Every watcher for the class runs its onLost, even if another provider for the same class
        // is still registered.
        for (Watcher<?> watcher : watchers) {
            if (watcher.type().equals(service) && watcher.onLost() != null) {
                watcher.onLost().run();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void dispatchAvailable(Class<T> service) {
        for (Watcher<?> watcher : watchers) {
            if (!watcher.type().equals(service)) continue;
            Watcher<T> typed = (Watcher<T>) watcher;
            // The registry is queried again rather than using the event's provider, so the
            // callback gets whatever find returns now, which can differ from the provider that was
            // just registered.
            find(typed.type()).ifPresent(typed.onAvailable());
        }
    }

    /** Presence of each known suite plugin, plus any other loaded plugin whose name starts with "Shadow". */
    public Map<String, Boolean> installed() {
        Map<String, Boolean> map = new LinkedHashMap<>();
        for (String name : SUITE_PLUGINS) {
            map.put(name, Bukkit.getPluginManager().getPlugin(name) != null);
        }
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            String name = plugin.getName();
            // putIfAbsent keeps the known names' entries and their order. Any other plugin whose
            // name starts with Shadow is appended after them with true.
            if (name.startsWith("Shadow")) map.putIfAbsent(name, true);
        }
        return map;
    }
}
