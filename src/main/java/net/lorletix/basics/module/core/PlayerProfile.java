/*
 * Holds one player's remembered state. Most setters raise a dirty flag so savers can tell
 * something changed, and the boolean toggles are packed as bits in one int. Playtime is a stored
 * total plus a running session timed in wall-clock milliseconds: commitSession folds elapsed time
 * into the total and restarts the clock, and endSession also stops it.
 */
package net.lorletix.basics.module.core;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Everything the server remembers about one player.
 *
 * <p>Saves copy it out into a record first.
 */
public final class PlayerProfile {

    /** Boolean toggles that persist across logins. */
    public enum Flag {
        /**
         * Each flag is a distinct power of two, so they combine in one int; flagBits is stored as
         * a whole, so changing an existing bit would misread saved values.
         */
        FLY(1), GOD(1 << 1), VANISH(1 << 2), AFK(1 << 3), SOCIAL_SPY(1 << 4),
        COMMAND_SPY(1 << 5), MSG_TOGGLE(1 << 6), TPA_TOGGLE(1 << 7),
        MENTIONS_OFF(1 << 8), STAFF_CHAT(1 << 9), TEAM_CHAT(1 << 10);

        private final int bit;
        Flag(int bit) { this.bit = bit; }
        public int bit() { return bit; }
    }

    private final UUID uuid;
    private String name;
    private String nickname;
    private Instant firstJoin;
    private Instant lastJoin;
    private Instant lastQuit;
    private long playtimeMillis;
    /** Wall-clock start of the current session, 0 when offline. */
    private long sessionStart;
    private String lastIp;
    private String locale;
    private Location lastLocation;
    private int flags;
    /**
     * Volatile so that writes to the dirty flag are visible to other threads that read isDirty.
     */
    private volatile boolean dirty;

    public PlayerProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        // Stamp the timestamps so a fresh profile never carries null ones.
        this.firstJoin = Instant.now();
        this.lastJoin = Instant.now();
        this.lastQuit = Instant.EPOCH;
        // A new profile starts timing its session at once.
        this.sessionStart = System.currentTimeMillis();
    }

    public UUID uuid() { return uuid; }
    public String name() { return name; }
    public String nickname() { return nickname; }
    public Instant firstJoin() { return firstJoin; }
    public Instant lastJoin() { return lastJoin; }
    public Instant lastQuit() { return lastQuit; }
    public String lastIp() { return lastIp; }
    public String locale() { return locale; }
    public Location lastLocation() { return lastLocation; }
    public int flagBits() { return flags; }
    public boolean isDirty() { return dirty; }

    public void name(String value) { this.name = value; dirty = true; }
    public void nickname(String value) { this.nickname = value; dirty = true; }
    /**
     * Unlike most setters, this one does not mark the profile dirty.
     */
    public void firstJoin(Instant value) { this.firstJoin = value; }
    public void lastJoin(Instant value) { this.lastJoin = value; dirty = true; }
    public void lastQuit(Instant value) { this.lastQuit = value; dirty = true; }
    public void lastIp(String value) { this.lastIp = value; dirty = true; }
    public void locale(String value) { this.locale = value; dirty = true; }
    public void lastLocation(Location value) { this.lastLocation = value; dirty = true; }
    /**
     * Replaces all flag bits without marking dirty, unlike flag(Flag, boolean).
     */
    public void flagBits(int value) { this.flags = value; }
    public void clean() { this.dirty = false; }
    public void markDirty() { this.dirty = true; }

    public void startSession() { this.sessionStart = System.currentTimeMillis(); }

    /** Whole playtime, including the running session. */
    public Duration playtime() {
        long total = playtimeMillis;
        // An offline profile adds nothing; with 60000 ms stored and 30000 ms into the session, the
        // result is 90000 ms.
        if (sessionStart > 0) total += System.currentTimeMillis() - sessionStart;
        return Duration.ofMillis(total);
    }

    public long storedPlaytimeMillis() { return playtimeMillis; }

    public void storedPlaytimeMillis(long millis) { this.playtimeMillis = millis; }

    /** Folds the running session in without ending it, for periodic saves. */
    public void commitSession() {
        if (sessionStart > 0) {
            playtimeMillis += System.currentTimeMillis() - sessionStart;
            // Restarting the clock keeps the next commit from counting the same time again: after
            // 30 s the total grows by 30000 and the session counts from zero.
            sessionStart = System.currentTimeMillis();
            dirty = true;
        }
    }

    public void endSession() {
        commitSession();
        // Zero stops playtime and commitSession from adding anything until startSession runs
        // again.
        sessionStart = 0;
    }

    public boolean flag(Flag flag) { return (flags & flag.bit()) != 0; }

    public void flag(Flag flag, boolean value) {
        // With FLY and SOCIAL_SPY set (0b10001), clearing SOCIAL_SPY gives 0b00001; setting a bit
        // that is already set changes nothing and leaves dirty alone.
        int updated = value ? flags | flag.bit() : flags & ~flag.bit();
        if (updated != flags) {
            flags = updated;
            dirty = true;
        }
    }

    /** Flips a flag and reports its new value. */
    public boolean toggle(Flag flag) {
        boolean next = !flag(flag);
        flag(flag, next);
        return next;
    }

    /** The name everything player-facing uses: nickname when set, real name otherwise. */
    public String displayName() {
        // A blank nickname counts as unset.
        return nickname == null || nickname.isBlank() ? name : nickname;
    }
}
