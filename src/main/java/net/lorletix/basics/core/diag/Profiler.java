package net.lorletix.basics.core.diag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Main-thread time spent per command, for {@code /sb profile}. The command framework calls
 * {@link #record(String, String, long)} once per run. The last samples of each command are kept
 * for the 95th percentile.
 */
public final class Profiler {

    private static final int SAMPLES = 512;

    public record Row(String name, String module, long calls, double avgMs, double p95Ms, double maxMs) {
    }

    private static final class Stat {
        final String name;
        final String module;
        final long[] samples = new long[SAMPLES];
        long calls;
        long totalNanos;
        long maxNanos;

        Stat(String name, String module) {
            this.name = name;
            this.module = module;
        }
    }

    private final long started = System.currentTimeMillis();
    private final Map<String, Stat> stats = new LinkedHashMap<>();

    /**
     * One run of {@code name} (a command) owned by {@code module} that took {@code nanos} of
     * main-thread time.
     */
    public synchronized void record(String name, String module, long nanos) {
        Stat stat = stats.computeIfAbsent(module + "/" + name, k -> new Stat(name, module));
        stat.samples[(int) (stat.calls % SAMPLES)] = nanos;
        stat.calls++;
        stat.totalNanos += nanos;
        stat.maxNanos = Math.max(stat.maxNanos, nanos);
    }

    public synchronized void reset() {
        stats.clear();
    }

    /** Rows with the most total time first; a filter keeps one module (or one command name). */
    public synchronized List<Row> rows(String filter) {
        List<Stat> picked = new ArrayList<>();
        for (Stat s : stats.values()) {
            if (filter == null || filter.equalsIgnoreCase(s.module) || filter.equalsIgnoreCase(s.name)) picked.add(s);
        }
        picked.sort(Comparator.comparingLong((Stat s) -> s.totalNanos).reversed());
        List<Row> rows = new ArrayList<>(picked.size());
        for (Stat s : picked) {
            long[] kept = Arrays.copyOf(s.samples, (int) Math.min(s.calls, SAMPLES));
            Arrays.sort(kept);
            long p95 = kept[Math.max(0, (int) Math.ceil(kept.length * 0.95) - 1)];
            rows.add(new Row(s.name, s.module, s.calls, ms(s.totalNanos) / s.calls, ms(p95), ms(s.maxNanos)));
        }
        return rows;
    }

    public long uptimeMillis() {
        return System.currentTimeMillis() - started;
    }

    public synchronized long totalCalls() {
        long n = 0;
        for (Stat s : stats.values()) n += s.calls;
        return n;
    }

    public synchronized double totalMillis() {
        long nanos = 0;
        for (Stat s : stats.values()) nanos += s.totalNanos;
        return ms(nanos);
    }

    private static double ms(long nanos) {
        return nanos / 1_000_000.0;
    }
}
