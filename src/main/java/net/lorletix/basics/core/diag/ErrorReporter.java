package net.lorletix.basics.core.diag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs internal errors once with their stack trace and keeps a short list for {@code /sb errors}.
 * The same error from the same place is counted instead of logged again, because some callers
 * (the tab list) would otherwise report it every second. Called from any thread.
 */
public final class ErrorReporter {

    private static final int KEEP = 50;

    public record Report(String id, String context, long count, String message) {
    }

    private static final class Entry {
        final String id;
        final String context;
        final String message;
        long count;
        long lastSeen;

        Entry(String id, String context, String message) {
            this.id = id;
            this.context = context;
            this.message = message;
        }
    }

    private final Logger logger;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public ErrorReporter(Logger logger) {
        this.logger = logger;
    }

    /** Records the error and returns the id players are shown, the same id for every repeat. */
    public synchronized String report(Throwable error, String context) {
        Throwable cause = unwrap(error);
        String message = cause == null ? "unknown error"
                : cause.getClass().getSimpleName() + (cause.getMessage() == null ? "" : ": " + cause.getMessage());
        String key = context + "|" + message;
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry(Integer.toHexString(ThreadLocalRandom.current().nextInt(0x100000, 0x1000000)),
                    context, message);
            if (entries.size() >= KEEP) dropOldest();
            entries.put(key, entry);
            logger.log(Level.SEVERE, "Internal error " + entry.id + " in " + context + ": " + message, cause);
        }
        entry.count++;
        entry.lastSeen = System.currentTimeMillis();
        // Repeats are only mentioned at 10, 100, 1000... so a looping error cannot flood the log.
        if (entry.count >= 10 && isPowerOfTen(entry.count)) {
            logger.warning("Internal error " + entry.id + " in " + context + " has now happened "
                    + entry.count + " times: " + message);
        }
        return entry.id;
    }

    /** The newest {@code limit} distinct errors, most recently seen first. */
    public synchronized List<Report> recent(int limit) {
        List<Entry> sorted = new ArrayList<>(entries.values());
        sorted.sort(Comparator.comparingLong((Entry e) -> e.lastSeen).reversed());
        List<Report> out = new ArrayList<>();
        for (Entry e : sorted.subList(0, Math.max(0, Math.min(limit, sorted.size())))) {
            out.add(new Report(e.id, e.context, e.count, e.message));
        }
        return out;
    }

    private void dropOldest() {
        Entry oldest = null;
        for (Entry e : entries.values()) {
            if (oldest == null || e.lastSeen < oldest.lastSeen) oldest = e;
        }
        if (oldest != null) entries.values().remove(oldest);
    }

    /** Futures wrap the real failure; the wrapper's message says nothing useful. */
    private static Throwable unwrap(Throwable error) {
        Throwable t = error;
        while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    private static boolean isPowerOfTen(long n) {
        while (n % 10 == 0) n /= 10;
        return n == 1;
    }
}
