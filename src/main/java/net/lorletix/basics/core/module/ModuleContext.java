package net.lorletix.basics.core.module;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.gui.MenuLayout;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

/**
 * What a module gets to wire itself in. It keeps what the module registered, so that a module
 * whose onEnable throws can be taken out again, and so that shutdown stops its listeners and
 * timers.
 */
public final class ModuleContext {

    private final ShadowCore core;
    private final String id;
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Class<?>> published = new ArrayList<>();
    private final List<BukkitTask> timers = new ArrayList<>();

    ModuleContext(ShadowCore core, String id) {
        this.core = core;
        this.id = id;
    }

    public ShadowCore core() {
        return core;
    }

    /**
     * modules/&lt;id&gt;.yml, or null when the module has none. Looked up on each call: a reload
     * re-reads the same instance, and a file added later is found.
     */
    public ConfigFile config() {
        return core.configs().module(id);
    }

    public <T> void publish(Class<T> type, T instance) {
        core.publish(type, instance);
        published.add(type);
    }

    public void listener(Listener listener) {
        Bukkit.getPluginManager().registerEvents(listener, core.plugin());
        listeners.add(listener);
    }

    /**
     * Queues a command; key is its node under {@code commands:} in the module file (renames).
     * Nothing reaches Paper before the COMMANDS event.
     */
    public void command(String key, ShadowCommand command) {
        core.commands().queue(id, key, command, false);
    }

    /** Queues a command that stays registered even if this module fails. */
    public void commandAlways(ShadowCommand command) {
        core.commands().queue(id, command.name(), command, true);
    }

    /** The layout of menus/&lt;name&gt;.yml; defaults when the file is missing, never null. */
    public MenuLayout menu(String name) {
        return MenuLayout.load(core, name);
    }

    /** A repeating task on the global scheduler, in ticks, that stops with the module. */
    public void timer(Runnable task, long delayTicks, long periodTicks) {
        timers.add(core.scheduler().globalTimer(task, delayTicks, periodTicks));
    }

    public Logger logger() {
        return core.logger();
    }

    /** Stops the listeners and timers this module registered. */
    void close() {
        for (BukkitTask timer : timers) {
            timer.cancel();
        }
        timers.clear();
        for (Listener listener : listeners) {
            HandlerList.unregisterAll(listener);
        }
        listeners.clear();
    }

    /** Takes back the services this module published (for a module that failed to enable). */
    void unpublishAll() {
        for (Class<?> type : published) {
            core.unpublish(type);
        }
        published.clear();
    }
}
