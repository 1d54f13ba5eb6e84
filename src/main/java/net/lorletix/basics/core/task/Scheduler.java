package net.lorletix.basics.core.task;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * One place for every task the plugin schedules. The forms name the thread the work belongs to
 * (global, a region, an entity, async); on a plain Paper server the first three all run on the
 * main thread through the Bukkit scheduler. Tasks are tracked so {@code /sb profile} can count
 * them and {@link #cancelAll()} can stop them at shutdown.
 */
public final class Scheduler {

    private final Plugin plugin;
    private final boolean folia;
    /** Tasks not yet finished: one-shots until they ran, timers until cancelled. */
    private final Set<Tracked> live = ConcurrentHashMap.newKeySet();

    private static final class Tracked {
        final boolean repeating;
        volatile BukkitTask task;

        Tracked(boolean repeating) {
            this.repeating = repeating;
        }

        boolean cancelled() {
            BukkitTask t = task;
            return t != null && t.isCancelled();
        }
    }

    public Scheduler(Plugin plugin) {
        this.plugin = plugin;
        this.folia = classExists("io.papermc.paper.threadedregions.RegionizedServer");
    }

    public boolean isFolia() {
        return folia;
    }

    /** Runs on the main (global) thread in the next tick: the hop back from other threads. */
    public BukkitTask global(Runnable task) {
        return track(task, false, (s, r) -> s.runTask(plugin, r));
    }

    public BukkitTask globalLater(Runnable task, long delayTicks) {
        return track(task, false, (s, r) -> s.runTaskLater(plugin, r, Math.max(1L, delayTicks)));
    }

    public BukkitTask globalTimer(Runnable task, long delayTicks, long periodTicks) {
        return track(task, true, (s, r) -> s.runTaskTimer(plugin, r, Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
    }

    /** Work on the blocks around {@code location}. */
    public BukkitTask region(Location location, Runnable task) {
        return global(task);
    }

    /** Work on a player; dropped when the player has left by the time it runs. */
    public BukkitTask entity(Player player, Runnable task) {
        return global(whileOnline(player, task));
    }

    public BukkitTask entityLater(Player player, Runnable task, long delayTicks) {
        return globalLater(whileOnline(player, task), delayTicks);
    }

    public BukkitTask async(Runnable task) {
        return track(task, false, (s, r) -> s.runTaskAsynchronously(plugin, r));
    }

    public int trackedCount() {
        live.removeIf(Tracked::cancelled);
        return live.size();
    }

    public int repeatingCount() {
        live.removeIf(Tracked::cancelled);
        int n = 0;
        for (Tracked t : live) if (t.repeating) n++;
        return n;
    }

    /** Stops every task of the plugin, tracked or not. */
    public void cancelAll() {
        for (Tracked t : live) {
            BukkitTask task = t.task;
            if (task != null) task.cancel();
        }
        live.clear();
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    private interface Submit {
        BukkitTask submit(BukkitScheduler scheduler, Runnable wrapped);
    }

    private BukkitTask track(Runnable task, boolean repeating, Submit submit) {
        Tracked tracked = new Tracked(repeating);
        // Added before submitting: an async one-shot may finish before submit returns.
        live.add(tracked);
        Runnable wrapped = repeating ? task : () -> {
            try {
                task.run();
            } finally {
                live.remove(tracked);
            }
        };
        try {
            tracked.task = submit.submit(plugin.getServer().getScheduler(), wrapped);
        } catch (RuntimeException e) {
            live.remove(tracked);
            throw e;
        }
        return tracked.task;
    }

    private static Runnable whileOnline(Player player, Runnable task) {
        return () -> {
            if (player.isOnline()) task.run();
        };
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
