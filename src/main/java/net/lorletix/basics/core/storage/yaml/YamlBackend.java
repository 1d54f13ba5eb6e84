/*
 * Keeps the backend's data in YAML files read and written through SnakeYAML. Shared data is loaded
 * whole into maps by initialize(); per-player files are read into a cache on first access. Every
 * repository method becomes a task on a single-threaded executor that completes a
 * CompletableFuture, so a repository call queued before initialize() runs sees empty maps. Writing
 * tasks change the maps and record which files are stale in dirty or dirtyPlayers. flush(),
 * unload() and shutdown() then serialize those maps back to disk, each file through a temporary
 * file and an atomic move, except the audit log, which is appended to. Records cross the YAML
 * boundary by reflection over their components, so a file's keys are the record component names.
 */
package net.lorletix.basics.core.storage.yaml;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.lorletix.basics.core.storage.StorageBackend;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.storage.repo.Repositories;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Storage in YAML files under {@code data/}. Shared data (profiles, stats, warps, VIP grants,
 * punishments, vouchers, holograms, id counters) is held in memory from the start, with the
 * indexes the finders need; per-player data (homes, kits, cooldowns, ignores, mail, rewards) is
 * read from {@code data/players/<uuid>.yml} on first use and dropped on unload. Every read and
 * write runs on one storage thread, so the maps need no locks; writes mark files dirty and
 * {@link #flush()} writes them out. Other files in the folder (data/particles.yml) are left alone.
 */
public final class YamlBackend implements StorageBackend {

    /**
     * Names of the shared files under the data folder. The same strings are the entries of dirty
     * and the labels writeDirty switches on, so a new file needs a constant, a dirty.add and a
     * case.
     */
    private static final String PLAYERS = "players.yml", STATS = "stats.yml", WARPS = "warps.yml",
            VIP = "vip.yml", PUNISHMENTS = "punishments.yml", VOUCHERS = "vouchers.yml",
            HOLOGRAMS = "holograms.yml", IDS = "ids.yml";
    /** Appended to, never rewritten: the log only grows. */
    private static final String AUDIT = "audit.yml";

    /**
     * Root data folder. Every relative name given to read and write resolves against it, including
     * players/<uuid>.yml.
     */
    private final File folder;
    /**
     * Created by loadShared, together with its parents, so per-player writes have a directory to
     * write their temporary file into.
     */
    private final File playerFolder;
    private final Logger logger;
    /**
     * One worker over an unbounded FIFO queue runs tasks one at a time in submission order. This
     * is what lets the maps go without locks, and it is why a read queued after a write sees that
     * write.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Set by the thread factory when the worker is created; flush compares against it to tell when
     * it is already running on the storage thread. Null until the first task is submitted.
     */
    private volatile Thread storageThread;
    /**
     * Block style makes each record dump as indented key/value lines. Used only from tasks on the
     * storage thread.
     */
    private final Yaml yaml;
    /**
     * Set only after loadShared succeeds. isReady also checks the executor, so a backend that has
     * shut down never reports ready.
     */
    private volatile boolean ready;

    // ---- shared data, all in memory
    private final Map<UUID, Records.PlayerRecord> players = new HashMap<>();
    /**
     * Maps the lower-cased name to a UUID, sorted so namesStartingWith can take a prefix range.
     * Kept in step with players by index and unindex.
     */
    private final TreeMap<String, UUID> byName = new TreeMap<>();
    /**
     * Maps a last known IP to the players whose saved lastIp is that address.
     */
    private final Map<String, Set<UUID>> byIp = new HashMap<>();
    /** stat -> player -> value, so top() reads one stat's map only. */
    private final Map<String, Map<UUID, Double>> stats = new HashMap<>();
    /**
     * Keyed by lower-cased warp name. Insertion order is the order loadAll returns and the order
     * warps.yml is written in.
     */
    private final Map<String, Records.WarpRecord> warps = new LinkedHashMap<>();
    /**
     * Every VIP grant stored, active or not, keyed by id; this is what vip.yml holds.
     */
    private final Map<Long, Records.VipGrantRecord> grants = new LinkedHashMap<>();
    /** Grants still flagged active: the only ones the expiry sweep and the caches look at. */
    private final Map<Long, Records.VipGrantRecord> activeGrants = new LinkedHashMap<>();
    /**
     * All punishments by id, revoked and expired included; the source for punishments.yml.
     */
    private final Map<Long, Records.PunishmentRecord> punishments = new LinkedHashMap<>();
    /**
     * Maps a target to the ids of their punishments in the order first stored. putPunishment
     * appends an id only the first time it is stored.
     */
    private final Map<UUID, List<Long>> punishmentsByTarget = new HashMap<>();
    /** Unrevoked punishments that had not expired when last looked at. */
    private final Set<Long> activePunishments = new LinkedHashSet<>();
    /**
     * Keyed by lower-cased voucher id; lookups by code scan the values.
     */
    private final Map<String, Records.VoucherRecord> vouchers = new LinkedHashMap<>();
    /** voucher id -> player -> times of use. */
    private final Map<String, Map<UUID, List<Long>>> voucherUses = new LinkedHashMap<>();
    private final Map<String, Records.HologramRecord> holograms = new LinkedHashMap<>();
    /**
     * Maps each id kind (vip, punishment, mail, kit-queue) to the last id handed out; written out
     * as ids.yml.
     */
    private final Map<String, Long> counters = new LinkedHashMap<>();
    /**
     * Audit entries recorded since the last flush. writeDirty appends them to audit.yml and then
     * empties the list.
     */
    private final List<Records.AuditEntry> pendingAudit = new ArrayList<>();

    // ---- per-player data, loaded on demand
    private final Map<UUID, PlayerData> cache = new HashMap<>();
    /**
     * Shared file names to rewrite on the next flush. An entry leaves only after its file is
     * written, so a failed write is retried on the next flush.
     */
    private final Set<String> dirty = new LinkedHashSet<>();
    /**
     * Players whose cached data changed since their file was last written.
     */
    private final Set<UUID> dirtyPlayers = new LinkedHashSet<>();
    /**
     * Wall-clock time of the last completed writeDirty, 0 until the first one. It is volatile
     * because diagnostics reads it from the caller's thread.
     */
    private volatile long lastFlush;

    /**
     * One instance per repository, handed out by the accessors below. As inner classes they all
     * work on this backend's maps through the same executor.
     */
    private final Players playerRepo = new Players();
    private final Homes homeRepo = new Homes();
    private final Warps warpRepo = new Warps();
    private final Kits kitRepo = new Kits();
    private final Vip vipRepo = new Vip();
    private final Audit auditRepo = new Audit();
    private final Punishments punishmentRepo = new Punishments();
    private final Mail mailRepo = new Mail();
    private final Social socialRepo = new Social();
    private final Rewards rewardRepo = new Rewards();
    private final Vouchers voucherRepo = new Vouchers();
    private final Cooldowns cooldownRepo = new Cooldowns();
    private final Stats statRepo = new Stats();
    private final Holograms hologramRepo = new Holograms();

    /**
     * Builds the executor and the YAML dumper only; no file is touched until initialize().
     */
    public YamlBackend(File dataFolder, Logger logger) {
        this.folder = dataFolder;
        this.playerFolder = new File(dataFolder, "players");
        this.logger = logger;
        // Core and maximum size 1 with keep-alive 0 keep a single worker, created on the first
        // execute. The daemon flag lets the JVM exit even if the executor is never shut down.
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread thread = new Thread(r, "ShadowBasics-Storage-YAML");
            thread.setDaemon(true);
            // Recorded here because the factory is the one place that sees the worker before it
            // runs a task.
            storageThread = thread;
            return thread;
        });
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        this.yaml = new Yaml(options);
    }

    // =====================================================================================
    // lifecycle
    // =====================================================================================

    @Override
    public String id() {
        return "yaml";
    }

    @Override
    public String describe() {
        return "YAML files (" + folder.getPath() + ")";
    }

    @Override
    public void initialize() throws Exception {
        // Blocks the caller until the files are read; join wraps any failure in a
        // CompletionException.
        try {
            call(() -> {
                loadShared();
                return null;
            }).join();
        } catch (CompletionException e) {
            // Nothing is flushed: a half-read folder must not overwrite the files.
            executor.shutdown();
            // Unwraps the exception so the caller sees the original IOException or parse error. A
            // Throwable that is not an Exception, such as an Error, stays wrapped.
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
        // Reached only when loading succeeded.
        ready = true;
    }

    @Override
    public void shutdown() {
        // A second call, or a call after a failed start, returns at once.
        if (executor.isShutdown()) return;
        // Outstanding changes are written before the executor stops taking tasks, because flush
        // needs the executor to run writeDirty.
        flush();
        ready = false;
        executor.shutdown();
        try {
            // Waits up to 10 seconds for tasks already queued. After that the method returns even
            // if some of them are still running.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isReady() {
        return ready && !executor.isShutdown();
    }

    @Override
    public void flush() {
        // Runs on the storage thread so no write interleaves with it. The caller waits, since
        // disable flushes right before storage shuts down; a storage callback that flushes
        // writes at once instead of waiting for itself. A backend that failed to start (safe
        // mode) or has shut down has nothing to write.
        if (executor.isShutdown()) return;
        try {
            // If the storage thread submitted a task and joined it, it would wait forever on a
            // task queued behind the one it is running.
            if (Thread.currentThread() == storageThread) {
                writeDirty();
                return;
            }
            call(() -> {
                writeDirty();
                return null;
            }).join();
        } catch (IOException | CompletionException e) {
            // Failures are logged, not thrown. Whatever was not written stays in dirty or
            // dirtyPlayers for the next flush.
            logger.log(Level.WARNING, "Could not flush YAML storage", e);
        }
    }

    @Override
    public void unload(UUID owner) {
        // Queued like any write, so changes submitted before the unload are already in the cache
        // when it runs.
        run(() -> {
            // Writes only if the player changed since their last write. Once the cache entry is
            // gone, the next access reads the file again.
            if (dirtyPlayers.remove(owner)) writePlayer(owner);
            cache.remove(owner);
        });
    }

    @Override
    public Map<String, Object> diagnostics() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("backend", "yaml");
        out.put("folder", folder.getPath());
        out.put("players", players.size());
        out.put("cached players", cache.size());
        out.put("queued tasks", executor.getQueue().size());
        // Counts shared files and player files together: three stale shared files and two changed
        // players give 5.
        out.put("dirty files", dirty.size() + dirtyPlayers.size());
        // Example: a flush 90,500 ms ago shows as 90s ago, because the integer division truncates.
        out.put("last flush", lastFlush == 0 ? "never" : (System.currentTimeMillis() - lastFlush) / 1000 + "s ago");
        return out;
    }

    @Override public Repositories.PlayerRepository players() { return playerRepo; }
    @Override public Repositories.HomeRepository homes() { return homeRepo; }
    @Override public Repositories.WarpRepository warps() { return warpRepo; }
    @Override public Repositories.KitRepository kits() { return kitRepo; }
    @Override public Repositories.VipRepository vip() { return vipRepo; }
    @Override public Repositories.AuditRepository audit() { return auditRepo; }
    @Override public Repositories.PunishmentRepository punishments() { return punishmentRepo; }
    @Override public Repositories.MailRepository mail() { return mailRepo; }
    @Override public Repositories.SocialRepository social() { return socialRepo; }
    @Override public Repositories.RewardRepository rewards() { return rewardRepo; }
    @Override public Repositories.VoucherRepository vouchers() { return voucherRepo; }
    @Override public Repositories.CooldownRepository cooldowns() { return cooldownRepo; }
    @Override public Repositories.StatRepository stats() { return statRepo; }
    @Override public Repositories.HologramRepository holograms() { return hologramRepo; }

    // =====================================================================================
    // repositories
    // =====================================================================================

    private final class Players implements Repositories.PlayerRepository {

        @Override
        public CompletableFuture<Records.PlayerRecord> load(UUID player) {
            // Null when the UUID was never saved.
            return call(() -> players.get(player));
        }

        @Override
        public CompletableFuture<Void> save(Records.PlayerRecord record) {
            return run(() -> {
                // put returns the record it replaces. Its old name and IP are unindexed first, so
                // a rename or an IP change leaves no stale lookup behind.
                Records.PlayerRecord old = players.put(record.uuid(), record);
                if (old != null) unindex(old);
                index(record);
                dirty.add(PLAYERS);
            });
        }

        @Override
        public CompletableFuture<UUID> findByName(String name) {
            // Matches case-insensitively. A name used by several players points at whichever of
            // them was indexed last.
            return call(() -> byName.get(lower(name)));
        }

        @Override
        public CompletableFuture<List<String>> namesStartingWith(String prefix, int limit) {
            return call(() -> {
                String from = lower(prefix);
                // Character.MAX_VALUE sorts after every other char, so the half-open range from ab
                // to ab followed by MAX_VALUE holds the keys that begin with ab. A negative limit
                // becomes 0 and returns nothing. Names come back as stored on the record, not
                // lower-cased.
                return byName.subMap(from, from + Character.MAX_VALUE).values().stream()
                        .limit(Math.max(0, limit)).map(uuid -> players.get(uuid).name()).toList();
            });
        }

        @Override
        public CompletableFuture<List<UUID>> allIds() {
            // Returns a copy, so the caller can iterate it while later saves change the map.
            return call(() -> new ArrayList<>(players.keySet()));
        }

        @Override
        public CompletableFuture<List<Records.PlayerRecord>> findByIp(String ip) {
            // An unknown IP yields an empty list.
            return call(() -> byIp.getOrDefault(ip, Set.of()).stream().map(players::get).toList());
        }
    }

    private final class Homes implements Repositories.HomeRepository {

        @Override
        public CompletableFuture<List<Records.HomeRecord>> load(UUID player) {
            // Returns a copy. The first call for a player reads their file into the cache.
            return call(() -> new ArrayList<>(data(player).homes.values()));
        }

        @Override
        public CompletableFuture<Void> save(UUID player, Records.HomeRecord home) {
            // Keyed by the lower-cased name, so saving Base replaces base; the file keeps the name
            // as given.
            return run(() -> change(player).homes.put(lower(home.name()), home));
        }

        @Override
        public CompletableFuture<Void> delete(UUID player, String name) {
            // Marks the player dirty even when no such home existed.
            return run(() -> change(player).homes.remove(lower(name)));
        }
    }

    private final class Warps implements Repositories.WarpRepository {

        @Override
        public CompletableFuture<List<Records.WarpRecord>> loadAll() {
            return call(() -> new ArrayList<>(warps.values()));
        }

        @Override
        public CompletableFuture<Void> save(Records.WarpRecord warp) {
            return run(() -> {
                // Saving a name that differs from an existing warp only in case replaces that
                // warp.
                warps.put(lower(warp.name()), warp);
                dirty.add(WARPS);
            });
        }

        @Override
        public CompletableFuture<Void> delete(String name) {
            return run(() -> {
                // A delete that removes nothing leaves warps.yml untouched.
                if (warps.remove(lower(name)) != null) dirty.add(WARPS);
            });
        }
    }

    private final class Kits implements Repositories.KitRepository {

        @Override
        public CompletableFuture<Map<String, Records.KitClaim>> loadClaims(UUID player) {
            return call(() -> new LinkedHashMap<>(data(player).claims));
        }

        @Override
        public CompletableFuture<Void> saveClaim(UUID player, Records.KitClaim claim) {
            // One claim per kit name. Kit names are used as given, with no lower-casing.
            return run(() -> change(player).claims.put(claim.kit(), claim));
        }

        @Override
        public CompletableFuture<Void> deleteClaim(UUID player, String kit) {
            return run(() -> change(player).claims.remove(kit));
        }

        @Override
        public CompletableFuture<Void> pushQueue(UUID player, String kit, byte[] payload) {
            return run(() -> {
                // Draws from the kit-queue counter, which all players share, so entries in one
                // queue are ordered by id as they were pushed.
                long id = nextId("kit-queue");
                change(player).queue.put(id, new Records.KitQueueEntry(id, kit, payload, System.currentTimeMillis()));
            });
        }

        @Override
        public CompletableFuture<List<Records.KitQueueEntry>> loadQueue(UUID player) {
            return call(() -> new ArrayList<>(data(player).queue.values()));
        }

        @Override
        public CompletableFuture<Void> updateQueue(UUID player, long id, byte[] payload) {
            // Only the payload changes; the kit and the creation time carry over. An unknown id
            // leaves the queue as it was, but the player is still marked dirty.
            return run(() -> change(player).queue.computeIfPresent(id,
                    (key, old) -> new Records.KitQueueEntry(id, old.kit(), payload, old.createdAt())));
        }

        @Override
        public CompletableFuture<Void> deleteQueue(UUID player, long id) {
            return run(() -> change(player).queue.remove(id));
        }

        @Override
        public CompletableFuture<Integer> queueSize(UUID player) {
            // Counts every queued entry, loading the player's file if needed.
            return call(() -> data(player).queue.size());
        }
    }

    private final class Vip implements Repositories.VipRepository {

        @Override
        public CompletableFuture<List<Records.VipGrantRecord>> loadActive(UUID player) {
            return call(() -> {
                long now = System.currentTimeMillis();
                // activeGrants can still hold grants whose time has run out, because only a
                // deactivate call clears the flag. Those grants are filtered out here by
                // expired(now).
                return activeGrants.values().stream()
                        .filter(g -> g.player().equals(player) && !g.expired(now)).toList();
            });
        }

        @Override
        public CompletableFuture<Long> insert(Records.VipGrantRecord grant) {
            return call(() -> {
                long id = nextId("vip");
                // The id on the incoming record is ignored; the stored copy gets the next vip id,
                // which is also the value returned. A grant passed in with active false goes into
                // grants only.
                putGrant(new Records.VipGrantRecord(id, grant.player(), grant.tier(), grant.grantedAt(),
                        grant.expiresAt(), grant.source(), grant.active()));
                return id;
            });
        }

        @Override
        public CompletableFuture<Void> deactivate(long id) {
            return run(() -> {
                Records.VipGrantRecord grant = activeGrants.get(id);
                // Ids that are unknown or already inactive are skipped.
                if (grant != null) putGrant(inactive(grant));
            });
        }

        @Override
        public CompletableFuture<Void> deactivate(UUID player, String tier) {
            return run(() -> {
                // Iterates a copy because putGrant removes each deactivated grant from
                // activeGrants, which would break an iterator over the live map. Tiers match
                // ignoring case.
                for (Records.VipGrantRecord grant : List.copyOf(activeGrants.values())) {
                    if (grant.player().equals(player) && grant.tier().equalsIgnoreCase(tier)) putGrant(inactive(grant));
                }
            });
        }

        @Override
        public CompletableFuture<List<Records.VipGrantRecord>> findExpired(long now) {
            // Returns grants past their expiry that are still flagged active; they stay flagged
            // until a deactivate call clears them.
            return call(() -> activeGrants.values().stream().filter(g -> g.expired(now)).toList());
        }

        @Override
        public CompletableFuture<List<Records.VipGrantRecord>> allActive() {
            return call(() -> new ArrayList<>(activeGrants.values()));
        }

        /**
         * Returns the same grant with active set to false; putGrant then moves it out of
         * activeGrants.
         */
        private Records.VipGrantRecord inactive(Records.VipGrantRecord g) {
            return new Records.VipGrantRecord(g.id(), g.player(), g.tier(), g.grantedAt(), g.expiresAt(), g.source(), false);
        }
    }

    private final class Audit implements Repositories.AuditRepository {

        @Override
        public void record(Records.AuditEntry entry) {
            // Not awaited. The entry only joins pendingAudit and reaches disk on the next flush.
            run(() -> {
                pendingAudit.add(entry);
                dirty.add(AUDIT);
            });
        }

        @Override
        public CompletableFuture<List<Records.AuditEntry>> recent(int limit) {
            return call(() -> {
                // Reading the whole log is fine for an admin command; it is not kept in memory.
                List<Records.AuditEntry> all = new ArrayList<>();
                // The file holds one YAML list. Anything else, or no file at all, counts as an
                // empty log.
                if (read(AUDIT) instanceof List<?> list) {
                    for (Object item : list) all.add(fromMap(Records.AuditEntry.class, item));
                }
                all.addAll(pendingAudit);
                // Pending entries are newer than the file, so the tail of all holds the newest.
                // Example: 5 stored and 2 pending with a limit of 3 gives subList(4, 7), which is
                // then reversed to newest first. A limit above the total takes every entry.
                List<Records.AuditEntry> newest = new ArrayList<>(all.subList(Math.max(0, all.size() - limit), all.size()));
                Collections.reverse(newest);
                return newest;
            });
        }
    }

    private final class Punishments implements Repositories.PunishmentRepository {

        /** By time given, then by id for punishments given in the same millisecond. */
        private static final Comparator<Records.PunishmentRecord> OLDEST_FIRST =
                Comparator.comparingLong(Records.PunishmentRecord::createdAt).thenComparingLong(Records.PunishmentRecord::id);

        @Override
        public CompletableFuture<Long> insert(Records.PunishmentRecord p) {
            return call(() -> {
                // Ignores the id of the incoming record and assigns the next punishment id.
                long id = nextId("punishment");
                putPunishment(new Records.PunishmentRecord(id, p.type(), p.target(), p.targetName(), p.targetIp(),
                        p.actor(), p.actorName(), p.reason(), p.createdAt(), p.expiresAt(), p.revokedAt(),
                        p.revokedBy(), p.revokeReason(), p.jail()));
                return id;
            });
        }

        @Override
        public CompletableFuture<List<Records.PunishmentRecord>> history(UUID target, int limit) {
            // Newest first: the reversed comparator puts the latest createdAt at the front, and on
            // a tie the higher id.
            return call(() -> of(target).stream().sorted(OLDEST_FIRST.reversed())
                    .limit(Math.max(0, limit)).toList());
        }

        @Override
        public CompletableFuture<Records.PunishmentRecord> activeOf(UUID target, String type, long now) {
            // Of several active punishments of the type, the newest wins; null if there is none.
            return call(() -> newest(of(target).stream()
                    .filter(p -> p.type().equalsIgnoreCase(type) && p.active(now)).toList()));
        }

        @Override
        public CompletableFuture<Records.PunishmentRecord> activeByIp(String ip, long now) {
            // The only caller is the login check, so only bans count.
            return call(() -> ip == null ? null : newest(active(now).stream()
                    .filter(p -> "BAN".equalsIgnoreCase(p.type()) && ip.equals(p.targetIp())).toList()));
        }

        @Override
        public CompletableFuture<List<Records.PunishmentRecord>> activeWarns(UUID target, long now) {
            // The warn ladder passes the start of its window here: warns given since then that
            // were not revoked. Warns carry no expiry.
            return call(() -> of(target).stream()
                    .filter(p -> "WARN".equalsIgnoreCase(p.type()) && p.revokedAt() == null && p.createdAt() >= now)
                    .toList());
        }

        @Override
        public CompletableFuture<Void> revoke(long id, String revokedBy, String reason, long now) {
            return run(() -> {
                Records.PunishmentRecord p = punishments.get(id);
                // Revoking an unknown or already revoked id changes nothing, so the first revoker
                // and revocation time are kept.
                if (p != null && p.revokedAt() == null) putPunishment(revoked(p, revokedBy, reason, now));
            });
        }

        @Override
        public CompletableFuture<Integer> revokeActive(UUID target, String type, String revokedBy, String reason, long now) {
            return call(() -> {
                int count = 0;
                // of returns a fresh list, so replacing records through putPunishment during the
                // loop does not disturb it. An existing id is not appended to the by-target list
                // again.
                for (Records.PunishmentRecord p : of(target)) {
                    if (p.type().equalsIgnoreCase(type) && p.active(now)) {
                        putPunishment(revoked(p, revokedBy, reason, now));
                        count++;
                    }
                }
                return count;
            });
        }

        @Override
        public CompletableFuture<List<Records.PunishmentRecord>> allActive(String type, long now) {
            // Goes through active(now), so this call also drops expired ids from the active set.
            return call(() -> active(now).stream().filter(p -> p.type().equalsIgnoreCase(type)).toList());
        }

        private List<Records.PunishmentRecord> of(UUID target) {
            // Resolves ids in the order they were first stored; an unknown target gives an empty
            // list.
            return punishmentsByTarget.getOrDefault(target, List.of()).stream().map(punishments::get).toList();
        }

        /** Active punishments; expired ones leave the index as they are met. */
        private List<Records.PunishmentRecord> active(long now) {
            List<Records.PunishmentRecord> out = new ArrayList<>();
            for (Iterator<Long> it = activePunishments.iterator(); it.hasNext(); ) {
                Records.PunishmentRecord p = punishments.get(it.next());
                // Any record that p.active(now) rejects is removed, so the next scan is shorter.
                // putPunishment adds an id back only when that id is stored again unrevoked.
                if (p.active(now)) out.add(p); else it.remove();
            }
            return out;
        }

        private Records.PunishmentRecord newest(List<Records.PunishmentRecord> list) {
            // The maximum by OLDEST_FIRST is the latest createdAt, with ties going to the higher
            // id.
            return list.stream().max(OLDEST_FIRST).orElse(null);
        }

        private Records.PunishmentRecord revoked(Records.PunishmentRecord p, String by, String reason, long now) {
            // Keeps every field and sets revokedAt, revokedBy and revokeReason; putPunishment then
            // drops the id from the active set.
            return new Records.PunishmentRecord(p.id(), p.type(), p.target(), p.targetName(), p.targetIp(), p.actor(),
                    p.actorName(), p.reason(), p.createdAt(), p.expiresAt(), now, by, reason, p.jail());
        }
    }

    private final class Mail implements Repositories.MailRepository {

        @Override
        public CompletableFuture<List<Records.MailRecord>> inbox(UUID recipient) {
            // Expired mail is hidden here but stays in the file until it is deleted or cleared.
            return call(() -> live(recipient).toList());
        }

        @Override
        public CompletableFuture<Long> send(Records.MailRecord m) {
            return call(() -> {
                long id = nextId("mail");
                // The id comes from the shared mail counter. The recipient's file is loaded and
                // marked dirty even when the recipient is not online.
                change(m.recipient()).mail.put(id, new Records.MailRecord(id, m.recipient(), m.sender(), m.senderName(),
                        m.message(), m.createdAt(), m.readAt(), m.expiresAt()));
                return id;
            });
        }

        @Override
        public CompletableFuture<Void> markRead(UUID recipient, long id, long now) {
            // Keeps the first read time: mail that is already read is returned unchanged.
            return run(() -> change(recipient).mail.computeIfPresent(id, (key, m) -> m.readAt() != null ? m
                    : new Records.MailRecord(m.id(), m.recipient(), m.sender(), m.senderName(), m.message(),
                            m.createdAt(), now, m.expiresAt())));
        }

        @Override
        public CompletableFuture<Void> delete(UUID recipient, long id) {
            return run(() -> change(recipient).mail.remove(id));
        }

        @Override
        public CompletableFuture<Void> clear(UUID recipient) {
            return run(() -> change(recipient).mail.clear());
        }

        @Override
        public CompletableFuture<Integer> unreadCount(UUID recipient) {
            // Counts only mail that live() still shows, so expired unread mail is not counted.
            return call(() -> (int) live(recipient).filter(Records.MailRecord::unread).count());
        }

        /** Mail past its expiry is no longer shown. */
        private Stream<Records.MailRecord> live(UUID recipient) throws IOException {
            long now = System.currentTimeMillis();
            // A null expiresAt never expires. Mail whose expiresAt equals now is already hidden,
            // since the test is strictly greater.
            return data(recipient).mail.values().stream().filter(m -> m.expiresAt() == null || m.expiresAt() > now);
        }
    }

    private final class Social implements Repositories.SocialRepository {

        @Override
        public CompletableFuture<List<Records.IgnoreRecord>> ignores(UUID owner) {
            return call(() -> new ArrayList<>(data(owner).ignores.values()));
        }

        @Override
        public CompletableFuture<Void> addIgnore(Records.IgnoreRecord ignore) {
            // Keyed by the ignored player, so adding the same ignore twice keeps one record, the
            // later one.
            return run(() -> change(ignore.owner()).ignores.put(ignore.ignored(), ignore));
        }

        @Override
        public CompletableFuture<Void> removeIgnore(UUID owner, UUID ignored) {
            return run(() -> change(owner).ignores.remove(ignored));
        }
    }

    private final class Rewards implements Repositories.RewardRepository {

        @Override
        public CompletableFuture<Records.RewardRecord> load(UUID player) {
            // Never null: the reward module reads a blank record for a player who claimed nothing.
            return call(() -> {
                Records.RewardRecord record = data(player).reward;
                // The blank record is not stored, so loading it does not mark the player dirty.
                return record != null ? record : new Records.RewardRecord(player, 0L, 0, 0, 0L, List.of());
            });
        }

        @Override
        public CompletableFuture<Void> save(Records.RewardRecord record) {
            // Replaces the whole record; the player's file is loaded first if it is not cached.
            return run(() -> change(record.player()).reward = record);
        }
    }

    private final class Vouchers implements Repositories.VoucherRepository {

        @Override
        public CompletableFuture<Records.VoucherRecord> byCode(String code) {
            // Linear, case-insensitive scan over all vouchers. If several share a code, the first
            // in insertion order wins; null when none matches.
            return call(() -> vouchers.values().stream().filter(v -> v.code().equalsIgnoreCase(code)).findFirst().orElse(null));
        }

        @Override
        public CompletableFuture<Records.VoucherRecord> byId(String id) {
            return call(() -> vouchers.get(lower(id)));
        }

        @Override
        public CompletableFuture<List<Records.VoucherRecord>> all() {
            return call(() -> new ArrayList<>(vouchers.values()));
        }

        @Override
        public CompletableFuture<Void> save(Records.VoucherRecord voucher) {
            return run(() -> {
                vouchers.put(lower(voucher.id()), voucher);
                dirty.add(VOUCHERS);
            });
        }

        @Override
        public CompletableFuture<Void> delete(String id) {
            return run(() -> {
                vouchers.remove(lower(id));
                // Use history goes with the voucher. vouchers.yml is marked for rewriting even
                // when the id was unknown.
                voucherUses.remove(lower(id));
                dirty.add(VOUCHERS);
            });
        }

        @Override
        public CompletableFuture<Integer> usesBy(String voucherId, UUID player) {
            // Returns 0 for an unknown voucher or for a player who never used it.
            return call(() -> voucherUses.getOrDefault(lower(voucherId), Map.of()).getOrDefault(player, List.of()).size());
        }

        @Override
        public CompletableFuture<Void> recordUse(String voucherId, UUID player, long usedAt) {
            // A use also counts towards the voucher's total, which is what exhausted() reads.
            return run(() -> {
                String id = lower(voucherId);
                // Appends the time, so every use by the same player counts; usesBy returns the
                // size of this list.
                voucherUses.computeIfAbsent(id, k -> new LinkedHashMap<>()).computeIfAbsent(player, k -> new ArrayList<>()).add(usedAt);
                // Rebuilds the record with used + 1 and every other field unchanged. An unknown
                // voucher id still records the use but changes no total.
                vouchers.computeIfPresent(id, (k, v) -> new Records.VoucherRecord(v.id(), v.code(), v.actions(),
                        v.maxUses(), v.usesPerPlayer(), v.used() + 1, v.expiresAt(), v.createdBy(), v.createdAt(), v.active()));
                dirty.add(VOUCHERS);
            });
        }
    }

    private final class Cooldowns implements Repositories.CooldownRepository {

        @Override
        public CompletableFuture<Map<String, Records.CooldownRecord>> load(UUID player) {
            return call(() -> new LinkedHashMap<>(data(player).cooldowns));
        }

        @Override
        public CompletableFuture<Void> save(UUID player, Records.CooldownRecord cooldown) {
            // Keyed by the cooldown key as given; a later save for the same key replaces the
            // earlier one.
            return run(() -> change(player).cooldowns.put(cooldown.key(), cooldown));
        }

        @Override
        public CompletableFuture<Void> delete(UUID player, String key) {
            // A null key clears every cooldown of the player (CommandRuleService.reset).
            return run(() -> {
                if (key == null) change(player).cooldowns.clear();
                else change(player).cooldowns.remove(key);
            });
        }
    }

    private final class Stats implements Repositories.StatRepository {

        @Override
        public CompletableFuture<Map<String, Double>> load(UUID player) {
            return call(() -> {
                Map<String, Double> mine = new LinkedHashMap<>();
                // Walks every stat's map, so the cost grows with the number of stats. Stats the
                // player has no value for are left out.
                stats.forEach((stat, values) -> {
                    Double value = values.get(player);
                    if (value != null) mine.put(stat, value);
                });
                return mine;
            });
        }

        @Override
        public CompletableFuture<Void> save(UUID player, Map<String, Double> values) {
            return run(() -> {
                // Merges: stats absent from values keep their old value for this player.
                values.forEach((stat, value) -> stats.computeIfAbsent(stat, k -> new HashMap<>()).put(player, value));
                dirty.add(STATS);
            });
        }

        @Override
        public CompletableFuture<List<Records.TopEntry>> top(String stat, int limit) {
            return call(() -> {
                // Sorted by value, highest first. The order among equal values follows HashMap
                // iteration and is not fixed. An unknown stat gives an empty list.
                List<Map.Entry<UUID, Double>> sorted = stats.getOrDefault(stat, Map.of()).entrySet().stream()
                        .sorted(Map.Entry.<UUID, Double>comparingByValue().reversed())
                        .limit(Math.max(0, limit)).toList();
                List<Records.TopEntry> top = new ArrayList<>();
                for (Map.Entry<UUID, Double> e : sorted) {
                    Records.PlayerRecord p = players.get(e.getKey());
                    // The rank is the 1-based position: values 12.0, 9.5 and 9.5 give ranks 1, 2
                    // and 3. A player with no profile is shown by their UUID string.
                    top.add(new Records.TopEntry(top.size() + 1, e.getKey(),
                            p == null ? e.getKey().toString() : p.name(), e.getValue()));
                }
                return top;
            });
        }
    }

    private final class Holograms implements Repositories.HologramRepository {

        @Override
        public CompletableFuture<List<Records.HologramRecord>> loadAll() {
            return call(() -> new ArrayList<>(holograms.values()));
        }

        @Override
        public CompletableFuture<Void> save(Records.HologramRecord hologram) {
            return run(() -> {
                // Keyed by the lower-cased id, so ids differing only in case replace each other.
                holograms.put(lower(hologram.id()), hologram);
                dirty.add(HOLOGRAMS);
            });
        }

        @Override
        public CompletableFuture<Void> delete(String id) {
            return run(() -> {
                if (holograms.remove(lower(id)) != null) dirty.add(HOLOGRAMS);
            });
        }
    }

    // =====================================================================================
    // in-memory state
    // =====================================================================================

    /** One player's file. */
    private static final class PlayerData {
        /**
         * Homes are keyed by lower-cased name, matching Homes.save. The other maps use the same
         * key the record supplies when it is saved.
         */
        final Map<String, Records.HomeRecord> homes = new LinkedHashMap<>();
        final Map<String, Records.KitClaim> claims = new LinkedHashMap<>();
        final Map<Long, Records.KitQueueEntry> queue = new LinkedHashMap<>();
        final Map<String, Records.CooldownRecord> cooldowns = new LinkedHashMap<>();
        final Map<UUID, Records.IgnoreRecord> ignores = new LinkedHashMap<>();
        final Map<Long, Records.MailRecord> mail = new LinkedHashMap<>();
        /**
         * Null until a reward is saved; Rewards.load supplies the blank record in that case.
         */
        Records.RewardRecord reward;
    }

    private PlayerData data(UUID player) throws IOException {
        // On a cache hit no file is touched.
        PlayerData data = cache.get(player);
        if (data != null) return data;
        data = new PlayerData();
        // A missing or empty file, or one whose top level is not a map, gives an empty PlayerData,
        // which is still cached.
        if (read("players/" + player + ".yml") instanceof Map<?, ?> root) {
            // Each section is a map of entries written by writePlayer. Only the values are read,
            // and the map keys are rebuilt from the records, with home names lower-cased.
            for (Object o : section(root, "homes")) put(data.homes, fromMap(Records.HomeRecord.class, o), h -> lower(h.name()));
            for (Object o : section(root, "kits")) put(data.claims, fromMap(Records.KitClaim.class, o), Records.KitClaim::kit);
            for (Object o : section(root, "kit-queue")) put(data.queue, fromMap(Records.KitQueueEntry.class, o), Records.KitQueueEntry::id);
            for (Object o : section(root, "cooldowns")) put(data.cooldowns, fromMap(Records.CooldownRecord.class, o), Records.CooldownRecord::key);
            for (Object o : section(root, "ignores")) put(data.ignores, fromMap(Records.IgnoreRecord.class, o), Records.IgnoreRecord::ignored);
            for (Object o : section(root, "mail")) put(data.mail, fromMap(Records.MailRecord.class, o), Records.MailRecord::id);
            if (root.get("reward") instanceof Map<?, ?> reward) data.reward = fromMap(Records.RewardRecord.class, reward);
        }
        // Cached even when empty, so the file is read once per load; unload is what drops the
        // entry.
        cache.put(player, data);
        return data;
    }

    /** The player's data, marked to be written on the next flush. */
    private PlayerData change(UUID player) throws IOException {
        // Marked before loading. If reading the file throws, the player stays in dirtyPlayers, and
        // writePlayer skips them because nothing is cached.
        dirtyPlayers.add(player);
        return data(player);
    }

    private void index(Records.PlayerRecord p) {
        // A later player with the same lower-cased name takes over the lookup.
        byName.put(lower(p.name()), p.uuid());
        // Players without a recorded IP are not in byIp.
        if (p.lastIp() != null) byIp.computeIfAbsent(p.lastIp(), k -> new LinkedHashSet<>()).add(p.uuid());
    }

    private void unindex(Records.PlayerRecord p) {
        // The two-argument remove drops the name only while it still points at this player, so a
        // name another player took over is kept.
        byName.remove(lower(p.name()), p.uuid());
        Set<UUID> sameIp = p.lastIp() == null ? null : byIp.get(p.lastIp());
        // A set emptied here stays in byIp as an empty set, which findByIp treats like a missing
        // one.
        if (sameIp != null) sameIp.remove(p.uuid());
    }

    private void putGrant(Records.VipGrantRecord grant) {
        // A grant with the same id replaces the stored one. The active flag alone decides
        // membership of activeGrants.
        grants.put(grant.id(), grant);
        if (grant.active()) activeGrants.put(grant.id(), grant); else activeGrants.remove(grant.id());
        dirty.add(VIP);
    }

    private void putPunishment(Records.PunishmentRecord p) {
        // put returns null only for a new id, so each id enters the by-target list once.
        if (punishments.put(p.id(), p) == null) {
            punishmentsByTarget.computeIfAbsent(p.target(), k -> new ArrayList<>()).add(p.id());
        }
        // Only revocation removes an id here; expired punishments are pruned later by active(now).
        if (p.revokedAt() == null) activePunishments.add(p.id()); else activePunishments.remove(p.id());
        dirty.add(PUNISHMENTS);
    }

    private long nextId(String kind) {
        // merge starts a missing kind at 1 and otherwise adds 1: with vip at 41, the next grant
        // gets 42. The new value reaches disk only when ids.yml is flushed.
        long id = counters.merge(kind, 1L, Long::sum);
        dirty.add(IDS);
        return id;
    }

    // =====================================================================================
    // files
    // =====================================================================================

    private void loadShared() throws IOException {
        // Creates the data folder and its players subfolder if they are absent.
        Files.createDirectories(playerFolder.toPath());
        // Each shared file is optional, and a file whose top level is not a map is skipped as if
        // absent. A malformed entry throws and fails the whole start.
        if (read(PLAYERS) instanceof Map<?, ?> root) {
            for (Object o : root.values()) {
                Records.PlayerRecord p = fromMap(Records.PlayerRecord.class, o);
                players.put(p.uuid(), p);
                index(p);
            }
        }
        if (read(STATS) instanceof Map<?, ?> root) {
            root.forEach((stat, values) -> {
                // stats.yml maps a stat name to player UUID strings, each with a number; YAML
                // integers are widened to double.
                Map<UUID, Double> map = new HashMap<>();
                ((Map<?, ?>) values).forEach((uuid, value) -> map.put(UUID.fromString(uuid.toString()), ((Number) value).doubleValue()));
                stats.put(stat.toString(), map);
            });
        }
        if (read(WARPS) instanceof Map<?, ?> root) {
            for (Object o : root.values()) put(warps, fromMap(Records.WarpRecord.class, o), w -> lower(w.name()));
        }
        if (read(VIP) instanceof Map<?, ?> root) {
            // putGrant also sorts each grant into activeGrants according to its flag.
            for (Object o : root.values()) putGrant(fromMap(Records.VipGrantRecord.class, o));
        }
        if (read(PUNISHMENTS) instanceof Map<?, ?> root) {
            // putPunishment rebuilds the by-target lists and the active set as the records are
            // read.
            for (Object o : root.values()) putPunishment(fromMap(Records.PunishmentRecord.class, o));
        }
        if (read(VOUCHERS) instanceof Map<?, ?> root) {
            // vouchers.yml holds two sections: vouchers keyed by id, and uses, which maps a
            // voucher id to players and each player to a list of times.
            for (Object o : section(root, "vouchers")) put(vouchers, fromMap(Records.VoucherRecord.class, o), v -> lower(v.id()));
            if (root.get("uses") instanceof Map<?, ?> uses) {
                uses.forEach((voucher, byPlayer) -> {
                    // The times are copied into an ArrayList because recordUse appends to these
                    // lists later, and a list from toList() cannot grow.
                    Map<UUID, List<Long>> map = new LinkedHashMap<>();
                    ((Map<?, ?>) byPlayer).forEach((uuid, times) -> map.put(UUID.fromString(uuid.toString()),
                            new ArrayList<>(((List<?>) times).stream().map(t -> ((Number) t).longValue()).toList())));
                    voucherUses.put(voucher.toString(), map);
                });
            }
        }
        if (read(HOLOGRAMS) instanceof Map<?, ?> root) {
            for (Object o : root.values()) put(holograms, fromMap(Records.HologramRecord.class, o), h -> lower(h.id()));
        }
        if (read(IDS) instanceof Map<?, ?> root) {
            // ids.yml maps each id kind to the last id handed out.
            root.forEach((kind, value) -> counters.put(kind.toString(), ((Number) value).longValue()));
        }
        // A lost or stale ids.yml must not hand out an id that is already taken.
        grants.keySet().stream().max(Long::compare).ifPresent(max -> counters.merge("vip", max, Math::max));
        punishments.keySet().stream().max(Long::compare).ifPresent(max -> counters.merge("punishment", max, Math::max));
        // putGrant and putPunishment marked vip.yml and punishments.yml dirty while loading.
        // Clearing the set keeps the first flush from rewriting files that were just read.
        dirty.clear();
    }

    private void writeDirty() throws IOException {
        // Iterates a copy because each written name is removed inside the loop. A throw leaves
        // that file and every later one in dirty.
        for (String file : List.copyOf(dirty)) {
            switch (file) {
                // players.yml is keyed by UUID string; loadShared reads only the values.
                case PLAYERS -> write(PLAYERS, keyed(players.values(), p -> p.uuid().toString()));
                case STATS -> {
                    // A TreeMap, so stat names come out sorted in the file.
                    Map<String, Object> root = new TreeMap<>();
                    stats.forEach((stat, values) -> {
                        Map<String, Object> byPlayer = new LinkedHashMap<>();
                        values.forEach((uuid, value) -> byPlayer.put(uuid.toString(), value));
                        root.put(stat, byPlayer);
                    });
                    write(STATS, root);
                }
                case WARPS -> write(WARPS, keyed(warps.values(), Records.WarpRecord::name));
                // Grant and punishment ids are written as string keys; on load only the values are
                // read.
                case VIP -> write(VIP, keyed(grants.values(), g -> String.valueOf(g.id())));
                case PUNISHMENTS -> write(PUNISHMENTS, keyed(punishments.values(), p -> String.valueOf(p.id())));
                case VOUCHERS -> {
                    Map<String, Object> uses = new LinkedHashMap<>();
                    voucherUses.forEach((voucher, byPlayer) -> {
                        Map<String, Object> times = new LinkedHashMap<>();
                        byPlayer.forEach((uuid, list) -> times.put(uuid.toString(), list));
                        uses.put(voucher, times);
                    });
                    Map<String, Object> root = new LinkedHashMap<>();
                    // Voucher entries are keyed by the id as stored; loadShared lower-cases it
                    // again when reading.
                    root.put("vouchers", keyed(vouchers.values(), Records.VoucherRecord::id));
                    root.put("uses", uses);
                    write(VOUCHERS, root);
                }
                case HOLOGRAMS -> write(HOLOGRAMS, keyed(holograms.values(), Records.HologramRecord::id));
                // counters is dumped as it is, each kind with the last id handed out.
                case IDS -> write(IDS, counters);
                case AUDIT -> {
                    // Only entries recorded since the last flush are dumped. In block style a
                    // dumped list is a run of dash items, so successive appends join into one
                    // longer list that recent() reads back.
                    List<Object> entries = pendingAudit.stream().map(e -> (Object) toMap(e)).toList();
                    // Written in place with APPEND rather than through write(), because this file
                    // is never rewritten.
                    Files.writeString(new File(folder, AUDIT).toPath(), yaml.dump(entries), StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    // Cleared only after the append succeeds, so a failed append keeps the entries
                    // for the next try.
                    pendingAudit.clear();
                }
                // Any other name is just dropped from dirty.
                default -> {
                }
            }
            dirty.remove(file);
        }
        // Player files are written after the shared ones. Each player leaves dirtyPlayers only
        // once their file is written.
        for (UUID player : List.copyOf(dirtyPlayers)) {
            writePlayer(player);
            dirtyPlayers.remove(player);
        }
        // Set only when every write above succeeded.
        lastFlush = System.currentTimeMillis();
    }

    private void writePlayer(UUID player) throws IOException {
        // Returns without writing when the player is not cached, as after a failed read.
        PlayerData data = cache.get(player);
        if (data == null) return;
        Map<String, Object> root = new LinkedHashMap<>();
        // Every section is written, empty ones too, so the file mirrors the cache in full. Homes
        // are keyed by the name as given.
        root.put("homes", keyed(data.homes.values(), Records.HomeRecord::name));
        root.put("kits", keyed(data.claims.values(), Records.KitClaim::kit));
        root.put("kit-queue", keyed(data.queue.values(), q -> String.valueOf(q.id())));
        root.put("cooldowns", keyed(data.cooldowns.values(), Records.CooldownRecord::key));
        root.put("ignores", keyed(data.ignores.values(), i -> i.ignored().toString()));
        root.put("mail", keyed(data.mail.values(), m -> String.valueOf(m.id())));
        // The reward is left out until one exists, and data() reads its absence back as null.
        if (data.reward != null) root.put("reward", toMap(data.reward));
        write("players/" + player + ".yml", root);
    }

    private Object read(String name) throws IOException {
        File file = new File(folder, name);
        // A missing file, or a directory with that name, returns null, which callers treat as no
        // data.
        if (!file.isFile()) return null;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // An empty file also loads as null. I/O failures pass through as they are; only parse
            // errors are rewrapped below.
            return yaml.load(reader);
        } catch (RuntimeException e) {
            // A broken file must stop the start (safe mode) rather than be overwritten with less.
            throw new IOException("Could not read data/" + name + ": " + e.getMessage(), e);
        }
    }

    /** Writes to a temporary file first, so a crash mid-write leaves the old file whole. */
    private void write(String name, Object content) throws IOException {
        Path target = new File(folder, name).toPath();
        // The temporary file sits next to the target, so the move stays within one directory.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temp, yaml.dump(content), StandardCharsets.UTF_8);
        // If the move fails, the .tmp file stays behind, and the next write to this name
        // overwrites it.
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static Collection<?> section(Map<?, ?> root, String key) {
        // A missing key, or a value that is not a map, reads as no entries.
        return root.get(key) instanceof Map<?, ?> map ? map.values() : List.of();
    }

    private static <K, V> void put(Map<K, V> map, V value, Function<V, K> key) {
        // The key is computed from the record itself, so of two records with the same key the
        // later one is kept.
        map.put(key.apply(value), value);
    }

    private static <R extends Record> Map<String, Object> keyed(Collection<R> records, Function<R, String> key) {
        Map<String, Object> out = new LinkedHashMap<>();
        // LinkedHashMap keeps the records' iteration order in the file; when keys are equal, the
        // last record stays.
        for (R r : records) out.put(key.apply(r), toMap(r));
        return out;
    }

    // =====================================================================================
    // record <-> YAML map, by the records' own component names
    // =====================================================================================

    private static Map<String, Object> toMap(Record record) {
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            // Components come in declaration order, so each file entry lists its fields in the
            // record's order.
            for (RecordComponent c : record.getClass().getRecordComponents()) {
                Object value = c.getAccessor().invoke(record);
                // UUIDs and byte arrays become strings that convert turns back. Lists are copied
                // into an ArrayList, and other values go to SnakeYAML unchanged.
                if (value instanceof UUID uuid) value = uuid.toString();
                else if (value instanceof byte[] bytes) value = Base64.getEncoder().encodeToString(bytes);
                else if (value instanceof List<?> list) value = new ArrayList<>(list);
                // Null components are left out. On read, the missing key comes back as null, 0,
                // false or an empty value, depending on the type in convert.
                if (value != null) map.put(c.getName(), value);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    private static <R extends Record> R fromMap(Class<R> type, Object raw) {
        // Throws ClassCastException when an entry is not a map, which fails the task that is
        // reading it.
        Map<?, ?> map = (Map<?, ?>) raw;
        RecordComponent[] components = type.getRecordComponents();
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Keys are looked up by component name; keys the record does not have are ignored.
            args[i] = convert(map.get(components[i].getName()), types[i]);
        }
        try {
            // The canonical constructor takes the component types in declaration order, which is
            // the order types was built in.
            return type.getDeclaredConstructor(types).newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object convert(Object v, Class<?> type) {
        // YAML numbers arrive as Integer, Long or Double depending on size and form, so every
        // numeric type goes through Number.
        Number n = v instanceof Number number ? number : null;
        // Any scalar becomes a string, so a name written as 123 reads back as the string 123.
        if (type == String.class) return v == null ? null : v.toString();
        if (type == UUID.class) return v == null ? null : UUID.fromString(v.toString());
        // A missing byte array reads as empty, not null.
        if (type == byte[].class) return v == null ? new byte[0] : Base64.getDecoder().decode(v.toString());
        // Every list is read as a list of strings, whatever the element type in the file; a
        // missing list reads as empty.
        if (type == List.class) return v instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
        // A boxed Long keeps null for a missing value, while a primitive long falls back to 0.
        if (type == Long.class) return n == null ? null : n.longValue();
        if (type == long.class) return n == null ? 0L : n.longValue();
        if (type == int.class) return n == null ? 0 : n.intValue();
        if (type == double.class) return n == null ? 0D : n.doubleValue();
        if (type == float.class) return n == null ? 0F : n.floatValue();
        // Only a YAML boolean true counts; a quoted string true reads as false.
        if (type == boolean.class) return Boolean.TRUE.equals(v);
        // Any other component type, such as a nested record or a map, stops the read with this
        // exception.
        throw new IllegalArgumentException("Unsupported field type " + type);
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    // =====================================================================================
    // storage thread
    // =====================================================================================

    private <T> CompletableFuture<T> call(Callable<T> task) {
        // Completed later by the worker; the caller gets the future back at once.
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                try {
                    // Catches Throwable so that even an Error ends up in the future, instead of
                    // leaving the future pending forever.
                    future.complete(task.call());
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });
        } catch (RejectedExecutionException e) {
            // Once the executor is shut down it rejects new tasks; the failure goes into the
            // future rather than being thrown at the caller.
            future.completeExceptionally(e);
        }
        return future;
    }

    private CompletableFuture<Void> run(Task task) {
        // Adapts a void Task to call, completing the future with null.
        return call(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Like Runnable, but may throw checked exceptions such as the IOException from data() or
     * change().
     */
    @FunctionalInterface
    private interface Task {
        void run() throws Exception;
    }
}
