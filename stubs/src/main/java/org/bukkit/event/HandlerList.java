// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, kept sorted by priority. */
public class HandlerList {

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        // The same listener can be added twice here and then runs twice per event. Bukkit throws
        // IllegalStateException on such a duplicate registration.
        listeners.add(listener);
        bake();
    }

    public synchronized void unregister(Plugin plugin) {
        if (listeners.removeIf(l -> l.getPlugin().equals(plugin))) bake();
    }

    public synchronized void unregister(Listener listener) {
        if (listeners.removeIf(l -> l.getListener() == listener)) bake();
    }

    // A stable sort keeps registration order within one priority.
    private void bake() {
        RegisteredListener[] sorted = listeners.toArray(new RegisteredListener[0]);
        Arrays.sort(sorted, Comparator.comparing(RegisteredListener::getPriority));
        baked = sorted;
    }

    public RegisteredListener[] getRegisteredListeners() { return baked; }

    public static void unregisterAll() {
        for (HandlerList h : ALL) {
            synchronized (h) {
                h.listeners.clear();
                h.bake();
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : ALL) h.unregister(plugin);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList h : ALL) h.unregister(listener);
    }

    public static ArrayList<RegisteredListener> getRegisteredListeners(Plugin plugin) {
        ArrayList<RegisteredListener> out = new ArrayList<>();
        for (HandlerList h : ALL) {
            for (RegisteredListener l : h.baked) if (l.getPlugin().equals(plugin)) out.add(l);
        }
        return out;
    }

}
