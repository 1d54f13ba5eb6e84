package net.lorletix.basics.core.util;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cooldowns keyed by (key, player), held as the epoch millis at which they end. Not
 * persisted. Concurrent because chat filtering asks from the async chat thread.
 */
public final class Cooldowns {

    private record Entry(String key, UUID player) {
    }

    private final Map<Entry, Long> until = new ConcurrentHashMap<>();

    public boolean isOnCooldown(String key, UUID player) {
        return remaining(key, player) > 0;
    }

    /** Milliseconds left; zero or less when there is no running cooldown. */
    public long remaining(String key, UUID player) {
        Long end = until.get(new Entry(key, player));
        return end == null ? 0L : end - System.currentTimeMillis();
    }

    public Duration remainingDuration(String key, UUID player) {
        return Duration.ofMillis(Math.max(0L, remaining(key, player)));
    }

    /** Starts (or restarts) a cooldown; a zero or negative duration clears it. */
    public void set(String key, UUID player, Duration duration) {
        Entry entry = new Entry(key, player);
        if (duration == null || duration.isZero() || duration.isNegative()) {
            until.remove(entry);
            return;
        }
        until.put(entry, System.currentTimeMillis() + duration.toMillis());
    }

    public void purgeExpired() {
        long now = System.currentTimeMillis();
        until.values().removeIf(end -> end <= now);
    }
}
