// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

/** The loaded plug-ins and event dispatch to their @EventHandler methods. */
final class StandinPluginManager implements PluginManager {

    private final StandinServer server;
    private final Map<String, PluginSetup> plugins = new LinkedHashMap<>();

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    synchronized void add(PluginSetup setup) {
        String key = setup.meta().getName().toLowerCase(Locale.ROOT);
        if (plugins.containsKey(key)) throw new IllegalStateException("A plug-in named " + setup.meta().getName() + " is loaded");
        plugins.put(key, setup);
    }

    private synchronized PluginSetup setupOf(Plugin plugin) {
        for (PluginSetup setup : plugins.values()) if (setup.plugin() == plugin) return setup;
        throw new IllegalArgumentException(plugin + " was not loaded by this server");
    }

    synchronized Iterable<PluginSetup> setups() { return java.util.List.copyOf(plugins.values()); }

    @Override
    public synchronized Plugin getPlugin(String name) {
        PluginSetup setup = plugins.get(name.toLowerCase(Locale.ROOT));
        return setup == null ? null : setup.plugin();
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.values().stream().map(PluginSetup::plugin).toArray(Plugin[]::new);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Calls onEnable; a plug-in whose onEnable throws is disabled again. */
    @Override
    public void enablePlugin(Plugin plugin) {
        server.requireMainThread("Enabling a plug-in");
        PluginSetup setup = setupOf(plugin);
        if (setup.enabled()) return;
        server.getLogger().info("Enabling " + plugin.getName() + " v" + setup.meta().getVersion());
        setup.enabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName()
                    + " (Is it up to date?)", t);
            disablePlugin(plugin);
            return;
        }
        if (setup.enabled()) callEvent(new PluginEnableEvent(plugin));
    }

    /** Calls onDisable, then drops the plug-in's listeners, tasks, services and commands. */
    @Override
    public void disablePlugin(Plugin plugin) {
        server.requireMainThread("Disabling a plug-in");
        PluginSetup setup = setupOf(plugin);
        if (!setup.enabled()) return;
        server.getLogger().info("Disabling " + plugin.getName() + " v" + setup.meta().getVersion());
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        setup.enabled(false);
        callEvent(new PluginDisableEvent(plugin));
        server.scheduler.cancelTasks(plugin);
        server.services.unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
        server.commandMap.unregisterAll(plugin);
    }

    /**
     * Runs the event's listeners by priority, skipping cancelled events for listeners that ignore
     * them. Async events must not be called on the main thread, sync ones only on it.
     */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.scheduler.isMainThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.scheduler.isMainThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) continue;
            try {
                listener.callEvent(event);
            } catch (Throwable t) {
                Throwable cause = t instanceof EventException && t.getCause() != null ? t.getCause() : t;
                // The log line names the plug-in by its name alone, where Bukkit gives its full
                // name with the version.
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + listener.getPlugin().getName(), cause);
            }
        }
    }

    /** Registers each @EventHandler method, with the handler list its event class declares. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // A disabled plug-in gets an IllegalStateException here, where Bukkit throws its
            // IllegalPluginAccessException with the same message.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        // This walks every superclass up to Object and takes each one's declared methods, so
        // private and package-private @EventHandler methods inherited from a superclass register
        // too. Bukkit takes only the listener class's public methods (inherited ones included) and
        // the methods its own class declares.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) methods.add(m);
        }
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!eventClass.isInstance(event)) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            };
            handlerList(eventClass).register(new RegisteredListener(listener, executor, handler.priority(), plugin,
                    handler.ignoreCancelled()));
        }
    }

    /** The HandlerList from the static getHandlerList of the event class or the nearest superclass. */
    private static HandlerList handlerList(Class<? extends Event> eventClass) {
        for (Class<?> c = eventClass; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method getter = c.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read the handler list of " + c.getName(), e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + eventClass.getName()
                + ". Static getHandlerList method required!");
    }
}
