// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * One main thread that runs 20 ticks a second (or only when asked, for tests), the sync tasks
 * due in each tick, and jobs handed to it from other threads; async tasks run on a pool.
 */
final class StandinScheduler implements BukkitScheduler {

    private static final long TICK_NANOS = 50_000_000L;
    private static final int KEPT_TICKS = 20 * 60 * 15;

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable body;
        private final boolean sync;
        private final long period;
        volatile long nextRun;
        private volatile boolean cancelled;
        private volatile boolean running;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }

        void run() {
            running = true;
            try {
                body.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            } finally {
                running = false;
                if (period <= 0 && !sync) tasks.remove(id);
            }
        }
    }

    private final StandinServer server;
    private final boolean autoTick;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(Task::getTaskId));
    private final LinkedBlockingQueue<Runnable> inbox = new LinkedBlockingQueue<>();
    private final ExecutorService pool;
    private final Thread main;
    private final long[] tickStarts = new long[KEPT_TICKS];
    private final long[] tickLengths = new long[100];
    private final long startedAt = System.nanoTime();
    private volatile long currentTick;
    private volatile boolean running = true;

    StandinScheduler(StandinServer server, boolean autoTick) {
        this.server = server;
        this.autoTick = autoTick;
        AtomicInteger poolThreads = new AtomicInteger();
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Craft Scheduler Thread - " + poolThreads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        this.main = new Thread(this::loop, "Server thread");
        main.setDaemon(true);
        main.start();
    }

    boolean isMainThread() { return Thread.currentThread() == main; }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            Runnable job;
            try {
                long wait = autoTick ? next - System.nanoTime() : TimeUnit.MILLISECONDS.toNanos(100);
                job = wait > 0 ? inbox.poll(wait, TimeUnit.NANOSECONDS) : inbox.poll();
            } catch (InterruptedException e) {
                break;
            }
            if (job != null) {
                job.run();
            }
            if (autoTick && System.nanoTime() - next >= 0) {
                tick();
                next += TICK_NANOS;
                // After a long stall, carry on from now instead of racing to catch up.
                if (System.nanoTime() - next > 1_000_000_000L) next = System.nanoTime() + TICK_NANOS;
            }
        }
    }

    /** One server tick: due tasks in order, then the worlds' time and weather. */
    private void tick() {
        long start = System.nanoTime();
        long tick = ++currentTick;
        tickStarts[(int) (tick % KEPT_TICKS)] = start;
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            while (!queue.isEmpty() && queue.peek().nextRun <= tick) due.add(queue.poll());
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.sync) task.run();
            else pool.execute(task::run);
            if (task.period > 0 && !task.cancelled) {
                task.nextRun = tick + task.period;
                synchronized (queue) { queue.add(task); }
            } else if (task.sync) {
                tasks.remove(task.getTaskId());
            }
        }
        server.tickWorlds();
        tickLengths[(int) (tick % tickLengths.length)] = System.nanoTime() - start;
    }

    /** Runs n ticks at once on the main thread and returns when they are done. */
    void runTicks(int n) {
        callOnMain(() -> {
            for (int i = 0; i < n; i++) tick();
            return null;
        });
    }

    /** Runs the job on the main thread (at once when already on it); the future completes there. */
    <T> CompletableFuture<T> onMain(Callable<T> job) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Runnable run = () -> {
            try {
                future.complete(job.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        };
        if (isMainThread()) run.run();
        else inbox.add(run);
        return future;
    }

    /** Runs the job on the main thread and waits for its result. */
    <T> T callOnMain(Callable<T> job) { return await(onMain(job)); }

    /** Runs the job on a thread of the async pool and waits for it. */
    <T> T callAsync(Callable<T> job) { return await(pool.submit(job)); }

    /** The job's result; what it threw is thrown again as it was. */
    private static <T> T await(Future<T> result) {
        try {
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null || !plugin.isEnabled()) {
            // A null plug-in and a disabled one both get IllegalStateException. Bukkit answers
            // null with IllegalArgumentException and a disabled plug-in with
            // IllegalPluginAccessException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, body, sync, delay, period);
        tasks.put(task.getTaskId(), task);
        if (!sync && delay <= 0 && period <= 0) {
            pool.execute(task::run);
        } else {
            synchronized (queue) { queue.add(task); }
        }
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 becomes 1, negative ones included, so the task repeats every tick.
        // Bukkit also turns 0 into 1, but treats -1 and below as a task that runs once.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, -1); }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks.values()) if (task.getOwner().equals(plugin)) task.cancel();
    }

    /** Ticks per second over the last 1, 5 and 15 minutes, at most 20. */
    double[] tps() {
        long now = System.nanoTime();
        long tick = currentTick;
        double[] out = new double[3];
        int[] minutes = {1, 5, 15};
        for (int i = 0; i < 3; i++) {
            long window = TimeUnit.MINUTES.toNanos(minutes[i]);
            long span = Math.min(window, now - startedAt);
            int count = 0;
            for (long t = tick; t > 0 && t > tick - KEPT_TICKS; t--) {
                if (now - tickStarts[(int) (t % KEPT_TICKS)] > span) break;
                count++;
            }
            out[i] = span <= 0 ? 20 : Math.min(20.0, count / (span / 1e9));
        }
        return out;
    }

    /** Milliseconds a tick took, on average over the last 100 ticks. */
    double averageTickMillis() {
        long tick = currentTick;
        int n = (int) Math.min(tick, tickLengths.length);
        if (n == 0) return 0;
        long sum = 0;
        for (long sample : tickLengths) sum += sample;
        return sum / (double) n / 1e6;
    }

    void shutdown() {
        running = false;
        main.interrupt();
        try {
            main.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }
}
