package net.lorletix.basics.module.core;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.util.LocationUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Caches {@link PlayerProfile}s for everyone online, plus an LRU cache for recent offline lookups.
 */
public final class ProfileService {

    /**
     * Max number of profiles held in the LRU. Online profiles bypass this limit (they are held by
     * {@link #online} regardless of LRU state).
     */
    private static final int MAX_CACHED = 512;

    private final ShadowCore core;
    private final Map<UUID, PlayerProfile> online = new ConcurrentHashMap<>();
    /** Access-ordered LRU; synchronized because access order changes on every read. */
    private final Map<UUID, PlayerProfile> cache =
            Collections.synchronizedMap(new LinkedHashMap<UUID, PlayerProfile>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, PlayerProfile> eldest) {
                    return size() > MAX_CACHED;
                }
            });
    /** Name (lower-cased) → UUID, for quick lookups by name. */
    private final Map<String, UUID> nameIndex = new ConcurrentHashMap<>();

    public ProfileService(ShadowCore core) {
        this.core = core;
    }

    public Optional<PlayerProfile> of(UUID uuid) {
        PlayerProfile profile = online.get(uuid);
        // Online profiles win over the LRU; cache.get also moves the entry to most recently used.
        if (profile != null) return Optional.of(profile);
        return Optional.ofNullable(cache.get(uuid));
    }

    /** The profile for an online player, creating an empty one if needed. */
    public PlayerProfile of(Player player) {
        // Atomic on a ConcurrentHashMap, so concurrent callers get the same instance. A profile
        // created here starts empty and is not read from storage.
        return online.computeIfAbsent(player.getUniqueId(),
                uuid -> new PlayerProfile(uuid, player.getName()));
    }

    public Collection<PlayerProfile> onlineProfiles() {
        return online.values();
    }

    /**
     * Loads a joining player's profile from storage, stamps the join time and IP, caches it and
     * saves it. Falls back to a fresh profile when storage is not ready or the load fails.
     */
    public CompletableFuture<PlayerProfile> load(UUID uuid, String name, String ip) {
        if (!core.storage().isReady()) {
            // This fallback is not cached, name-indexed or saved.
            return CompletableFuture.completedFuture(new PlayerProfile(uuid, name));
        }
        // Taken once before the async load so firstJoin and lastJoin of a new profile match
        // exactly.
        long now = System.currentTimeMillis();
        return core.storage().players().load(uuid).thenApply(record -> {
            // fromRecord returns a clean profile, so only the changes below mark it dirty.
            PlayerProfile profile = record == null ? freshProfile(uuid, name, now) : fromRecord(record);
            // Track name changes.
            if (!name.equals(profile.name())) profile.name(name);
            profile.lastJoin(Instant.ofEpochMilli(now));
            profile.lastIp(ip);
            // Restarts the clock when the load completes, so time spent loading is not counted.
            profile.startSession();
            // Goes into the LRU only; register() is what makes it an online profile.
            cache.put(uuid, profile);
            nameIndex.put(name.toLowerCase(Locale.ROOT), uuid);
            save(profile); // Persist join timestamp immediately.
            return profile;
        }).exceptionally(err -> {
            core.errors().report(err, "profile-load");
            return new PlayerProfile(uuid, name);
        });
    }

    private PlayerProfile freshProfile(UUID uuid, String name, long now) {
        PlayerProfile profile = new PlayerProfile(uuid, name);
        // firstJoin does not mark dirty, but lastJoin on the next line does, so a new profile
        // still gets saved.
        profile.firstJoin(Instant.ofEpochMilli(now));
        profile.lastJoin(Instant.ofEpochMilli(now));
        return profile;
    }

    private PlayerProfile fromRecord(Records.PlayerRecord rec) {
        PlayerProfile profile = new PlayerProfile(rec.uuid(), rec.name());
        profile.firstJoin(Instant.ofEpochMilli(rec.firstJoin()));
        profile.lastJoin(Instant.ofEpochMilli(rec.lastJoin()));
        profile.lastQuit(Instant.ofEpochMilli(rec.lastQuit()));
        profile.storedPlaytimeMillis(rec.playtime());
        profile.lastIp(rec.lastIp());
        profile.locale(rec.locale());
        profile.nickname(rec.nickname());
        profile.flagBits(rec.flags());
        profile.lastLocation(LocationUtil.deserialize(rec.lastLocation()));
        // Cleared last, because the setters above all marked it dirty.
        profile.clean();
        return profile;
    }

    private Records.PlayerRecord toRecord(PlayerProfile p) {
        Location location = p.lastLocation();
        return new Records.PlayerRecord(p.uuid(), p.name(),
                p.firstJoin().toEpochMilli(), p.lastJoin().toEpochMilli(), p.lastQuit().toEpochMilli(),
                p.storedPlaytimeMillis(),
                p.lastIp(), p.locale(), p.nickname(), p.flagBits(),
                location == null ? null : LocationUtil.serialize(location));
    }

    /** Registers a profile as online and indexes its name. */
    public void register(PlayerProfile profile) {
        online.put(profile.uuid(), profile);
        // Keys are lower-cased with Locale.ROOT, so lookups ignore case and do not depend on the
        // server's default locale.
        nameIndex.put(profile.name().toLowerCase(Locale.ROOT), profile.uuid());
    }

    /** Non-blocking UUID lookup for already-cached names. */
    public UUID cachedUuid(String name) {
        // A null name gives null rather than throwing.
        return name == null ? null : nameIndex.get(name.toLowerCase(Locale.ROOT));
    }

    public void unregister(UUID uuid) {
        PlayerProfile profile = online.remove(uuid);
        if (profile != null) {
            // The session ends before the save, so the record includes this session's playtime.
            profile.endSession();
            profile.lastQuit(Instant.now());
            // The storage unload waits until the save has completed.
            save(profile).thenRun(() -> core.storage().unload(uuid));
            // Kept in the LRU so offline lookups right after quitting are answered from memory.
            cache.put(uuid, profile);
        }
    }

    /**
     * Persists a profile asynchronously. Commits the running session before snapshotting so a
     * mid-session save includes elapsed time; save errors are swallowed.
     */
    public CompletableFuture<Void> save(PlayerProfile profile) {
        // Skips the commit and the clean when storage is not ready, so the profile stays dirty.
        if (!core.storage().isReady()) return CompletableFuture.completedFuture(null);
        profile.commitSession();
        // Snapshot first, then mark clean.
        Records.PlayerRecord record = toRecord(profile);
        // A change made after the snapshot marks the profile dirty again, so it is picked up by
        // the next save.
        profile.clean();
        return core.storage().players().save(record)
                .exceptionally(err -> { return null; });
    }

    /** Saves everyone online, then forces a storage flush. */
    public void saveAll() {
        // Saves every online profile whether or not it is dirty.
        for (PlayerProfile profile : online.values()) save(profile);
        core.storage().flush();
    }

    /**
     * Shutdown: ends every online session and waits up to three seconds per profile for its
     * save, then flushes storage.
     */
    public void saveAllBlocking() {
        // Sessions end first, so the commit inside save() adds no further time.
        for (PlayerProfile profile : online.values()) profile.endSession();
        for (PlayerProfile profile : online.values()) {
            try {
                // The worst case is three seconds per player: with 20 online, up to 60 seconds.
                save(profile).get(3, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // best-effort on shutdown
            }
        }
        core.storage().flush();
    }

    /** Looks up a UUID by name — online players first, then stored profiles. */
    public CompletableFuture<UUID> findUuid(String name) {
        Player online = Bukkit.getPlayerExact(name);
        // Null from the futures below means no match, or storage not ready.
        if (online != null) return CompletableFuture.completedFuture(online.getUniqueId());
        if (!core.storage().isReady()) return CompletableFuture.completedFuture(null);
        return core.storage().players().findByName(name);
    }

    /** Stored player names starting with a prefix, for completions. */
    public CompletableFuture<List<String>> knownNames(String prefix, int limit) {
        if (!core.storage().isReady()) return CompletableFuture.completedFuture(List.of());
        return core.storage().players().namesStartingWith(prefix, limit);
    }

    public String localeTagOf(UUID uuid) {
        PlayerProfile profile = online.get(uuid);
        // Only online profiles are consulted; null for offline players or an unset locale.
        return profile == null ? null : profile.locale();
    }
}
