package net.lorletix.basics.module.portal;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decides whether a player may trigger a portal right now, independent of any single
 * portal's settings. Nothing here needs Bukkit to be reasoned about.
 *
 * <p>Three independent limits:
 *
 * <ul>
 *   <li>a <b>grace</b> is set <em>at the moment</em> a portal triggers and expires after a
 *       real duration, so staying inside or bouncing back into a cuboid cannot
 *       re-trigger it straight away;</li>
 *   <li>an <b>in-flight lock</b> makes a priced portal charge once while a payment is
 *       still pending;</li>
 *   <li>a <b>rate fuse</b> catches two portals wired to lead into each other with no
 *       cooldown on either, and refuses further triggers.</li>
 * </ul>
 */
final class PortalGuard {

    private static final long WINDOW = 10_000L;

    private final Map<UUID, Long> quietUntil = new ConcurrentHashMap<>();
    private final Set<UUID> paying = ConcurrentHashMap.newKeySet();
    private final Map<UUID, int[]> recent = new ConcurrentHashMap<>();

    private long graceMillis = 1_000L;
    private int maxPerWindow = 20;

    void configure(final long graceMillis, final int maxPerWindow) {
        // A negative grace is clamped to 0, which turns the grace off. The limit is at least 1, so
        // a misconfigured value never refuses every trigger.
        this.graceMillis = Math.max(0L, graceMillis);
        this.maxPerWindow = Math.max(1, maxPerWindow);
    }

    /** {@code true} while the player must not trigger anything. */
    boolean muted(final UUID player) {
        final Long until = quietUntil.get(player);
        // The check is strict: at exactly the stored instant the player is no longer muted.
        return until != null && until > System.currentTimeMillis();
    }

    /** {@code true} while a portal payment for this player is still in flight. */
    boolean isPaying(final UUID player) {
        return paying.contains(player);
    }

    void paymentStarted(final UUID player) {
        paying.add(player);
    }

    void paymentFinished(final UUID player) {
        paying.remove(player);
    }

    /** Re-arms the grace after a portal fired. Set-not-add: a burst cannot stack it. */
    void triggered(final UUID player) {
        // For example, a grace of 1000 ms at time t mutes the player until t + 1000, however many
        // triggers came before.
        quietUntil.put(player, System.currentTimeMillis() + graceMillis);
    }

    /**
     * Counts a trigger and tells whether this player has fired more than the allowed
     * number of times in the current ten-second window.
     */
    boolean tooFast(final UUID player) {
        final long now = System.currentTimeMillis();
        // Slot 0 holds the trigger count and slot 1 holds the second, since the epoch, at which
        // the window started.
        final int[] window = recent.computeIfAbsent(player, key -> new int[] {0, (int) (now / 1000)});
        // The window resets only once more than 10 whole seconds have passed. A window started at
        // second 100 still counts at second 110 and resets at 111, so it covers eleven truncated
        // seconds.
        if ((now / 1000) - window[1] > 10) {
            window[0] = 0;
            window[1] = (int) (now / 1000);
        }
        // Every call counts, refused ones included. With a limit of 20, the 21st call in a window
        // and every call after it return true until the window resets.
        window[0]++;
        return window[0] > maxPerWindow;
    }

    /** Wipes what we know about a player. */
    void forget(final UUID player) {
        quietUntil.remove(player);
        paying.remove(player);
        recent.remove(player);
    }
}
