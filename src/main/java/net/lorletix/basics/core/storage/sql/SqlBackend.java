/*
 * Keeps the plug-in's records in a MySQL or MariaDB database, behind the repository interfaces the
 * rest of the storage layer asks for. Each repository method wraps its SQL in call or run, which
 * queue a task on a single-thread executor; that task reopens the connection if needed, runs its
 * statements through prepare, bind, list, first, update, insert or upsert, and completes the
 * returned future. Because only the storage thread touches the connection, statements run in the
 * order they were queued. initialize must come first: it applies the schema and only then sets
 * ready, and shutdown stops the queue and closes the connection. UUIDs are stored as 16 bytes and
 * list fields as joined strings, converted by the row mappers near the end.
 */
package net.lorletix.basics.core.storage.sql;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.storage.StorageBackend;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.storage.repo.Repositories;

/**
 * Storage in MySQL or MariaDB over plain JDBC, with the driver the server supplies
 * ({@code jdbc:mysql://host:port/database}). One connection, used only by one storage thread:
 * every statement runs there in order, so a write is in the database once its future completes
 * and {@link #flush()} only has to wait for the queue to drain. Tables come from
 * {@link SqlSchema} with the configured prefix.
 */
public final class SqlBackend implements StorageBackend {

    /**
     * Punishment types these queries fill in themselves; every other type value comes from the
     * caller.
     */
    private static final String BAN = "BAN", WARN = "WARN";

    private final Logger logger;
    /**
     * Trimmed, so a host of only spaces counts as empty and initialize refuses to start.
     */
    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;
    private final String prefix;
    /**
     * One core thread, one maximum thread and an unbounded queue: tasks run one at a time, in the
     * order they were submitted, and submitting never blocks.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Set by the thread factory when the executor creates its thread; flush compares against it so
     * it never waits on itself.
     */
    private volatile Thread storageThread;
    /** Used by the storage thread only. */
    private volatile Connection connection;
    /**
     * True only after the schema was applied; shutdown clears it before anything else.
     */
    private volatile boolean ready;

    /**
     * Created once and handed out by the accessors below; all of them share this backend's
     * executor and connection.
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
     * Reads the settings only; no connection is made and no thread exists until the first task is
     * queued.
     */
    public SqlBackend(ConfigFile config, Logger logger) {
        this.logger = logger;
        // buildOther() builds this even with no config or host; initialize() then says so.
        this.host = config == null ? "" : config.getString("storage.mysql.host", "").trim();
        this.port = config == null ? 3306 : config.getInt("storage.mysql.port", 3306);
        this.database = config == null ? "shadowbasics" : config.getString("storage.mysql.database", "shadowbasics");
        this.username = config == null ? "root" : config.getString("storage.mysql.username", "root");
        this.password = config == null ? "" : config.getString("storage.mysql.password", "");
        this.prefix = config == null ? "sb_" : config.getString("storage.mysql.table-prefix", "sb_");
        // The factory makes the worker a daemon thread, so it does not keep the JVM alive, and
        // records it in storageThread.
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread thread = new Thread(r, "ShadowBasics-Storage-SQL");
            thread.setDaemon(true);
            storageThread = thread;
            return thread;
        });
    }

    // =====================================================================================
    // lifecycle
    // =====================================================================================

    @Override
    public String id() {
        // Reported as the backend's id, and also the value under "backend" in diagnostics.
        return "mysql";
    }

    @Override
    public String describe() {
        // Host, port and database only; the username and password are kept out of this text.
        return "MySQL " + host + ":" + port + "/" + database;
    }

    @Override
    public void initialize() throws Exception {
        // Checked before anything is queued, so an unconfigured backend never starts its storage
        // thread.
        if (host.isEmpty()) {
            throw new IllegalStateException("MySQL storage needs storage.mysql.host (and port, database, username,"
                    + " password) in config.yml");
        }
        try {
            // Goes through call so that connect() opens the connection on the storage thread
            // before the schema runs; join blocks the caller until both are done and wraps any
            // failure in a CompletionException.
            call(() -> {
                new SqlSchema(logger, prefix).apply(connection);
                return null;
            }).join();
        } catch (CompletionException e) {
            // Stops the executor, so isReady stays false and later calls fail their futures
            // instead of running.
            shutdown();
            // Rethrows the original failure, such as the SQLException from connecting, when it is
            // an Exception; otherwise the CompletionException itself.
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
        // Reached only when connecting and the schema both succeeded.
        ready = true;
    }

    @Override
    public void shutdown() {
        // Cleared first, so isReady reports false while the queue is still draining.
        ready = false;
        // Queued tasks still run, but new ones are rejected; call turns a rejection into a failed
        // future.
        executor.shutdown();
        try {
            // Returns after ten seconds whether or not the queue has emptied; an interrupt ends
            // the wait early and the interrupt flag is set again.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            // Closed from the calling thread, after the executor was told to stop.
            if (connection != null) connection.close();
        } catch (SQLException ignored) {
            // closing anyway
        }
    }

    @Override
    public boolean isReady() {
        // Both checks are needed: ready alone stays true until shutdown runs, and the executor
        // state alone says nothing about the schema.
        return ready && !executor.isShutdown();
    }

    @Override
    public void flush() {
        // Writes run in order on the storage thread, so waiting for everything queued before now
        // is what pushes them out.
        if (Thread.currentThread() == storageThread || executor.isShutdown()) return;
        try {
            // An empty task queued behind everything already submitted; when get returns, every
            // earlier write has finished. A timeout or failure is logged rather than thrown.
            CompletableFuture.runAsync(() -> { }, executor).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not flush MySQL storage", e);
        }
    }

    @Override
    public Map<String, Object> diagnostics() {
        // A snapshot for status output; "queued tasks" counts waiting tasks only, not one that is
        // running, and "connected" means a connection object exists, not that it is still valid.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("backend", "mysql");
        out.put("server", host + ":" + port + "/" + database);
        out.put("table prefix", prefix);
        out.put("queued tasks", executor.getQueue().size());
        out.put("connected", connection != null);
        return out;
    }

    /**
     * Each accessor returns the same instance on every call.
     */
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

    private static final String PLAYER_COLUMNS = "uuid, name, name_lower, first_join, last_join, last_quit, playtime,"
            + " last_ip, locale, nickname, flags, last_location";

    /**
     * Player rows keyed by uuid, with name_lower kept for name lookups.
     */
    private final class Players implements Repositories.PlayerRepository {

        @Override
        public CompletableFuture<Records.PlayerRecord> load(UUID player) {
            // Completes with null when the player has no row, since first returns null on no
            // match.
            return call(() -> first("SELECT * FROM {p}player WHERE uuid = ?", SqlBackend::player, player));
        }

        @Override
        public CompletableFuture<Void> save(Records.PlayerRecord p) {
            // Key count 1: only uuid identifies the row, and every other column is overwritten.
            // name_lower is lowercased with Locale.ROOT, so "Steve_1" is stored as "steve_1"
            // whatever the server's locale.
            return run(() -> upsert("player", PLAYER_COLUMNS, 1, p.uuid(), p.name(), p.name().toLowerCase(Locale.ROOT),
                    p.firstJoin(), p.lastJoin(), p.lastQuit(), p.playtime(), p.lastIp(), p.locale(), p.nickname(),
                    p.flags(), p.lastLocation()));
        }

        @Override
        public CompletableFuture<UUID> findByName(String name) {
            // Several rows can carry the same name over time; ordering by last_join descending,
            // with the LIMIT 1 that first adds, picks the player who joined most recently. Null
            // when no row matches.
            return call(() -> first("SELECT uuid FROM {p}player WHERE name_lower = ? ORDER BY last_join DESC",
                    rs -> uuid(rs, "uuid"), name.toLowerCase(Locale.ROOT)));
        }

        @Override
        public CompletableFuture<List<String>> namesStartingWith(String prefix, int limit) {
            // LIKE wildcards in the prefix are escaped: '_' is common in player names.
            String pattern = prefix.toLowerCase(Locale.ROOT).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            // With the escaping above, the prefix "a_b" becomes the pattern "a\_b%", which matches
            // names starting with the literal "a_b" rather than "a" plus any character. The limit
            // is bound as a parameter like the pattern.
            return call(() -> list("SELECT name FROM {p}player WHERE name_lower LIKE ? ORDER BY name_lower LIMIT ?",
                    rs -> rs.getString("name"), pattern, limit));
        }

        @Override
        public CompletableFuture<List<UUID>> allIds() {
            // Reads the whole table; the list is empty when there are no players.
            return call(() -> list("SELECT uuid FROM {p}player", rs -> uuid(rs, "uuid")));
        }

        @Override
        public CompletableFuture<List<Records.PlayerRecord>> findByIp(String ip) {
            // Exact match on the last recorded address only; earlier addresses are not kept in
            // this table.
            return call(() -> list("SELECT * FROM {p}player WHERE last_ip = ?", SqlBackend::player, ip));
        }
    }

    /**
     * Homes are keyed by player uuid plus home name.
     */
    private final class Homes implements Repositories.HomeRepository {

        @Override
        public CompletableFuture<List<Records.HomeRecord>> load(UUID player) {
            // Returned oldest first by created_at.
            return call(() -> list("SELECT * FROM {p}home WHERE uuid = ? ORDER BY created_at", rs -> new Records.HomeRecord(
                    rs.getString("name"), rs.getString("world"), rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                    rs.getFloat("yaw"), rs.getFloat("pitch"), rs.getString("icon"), rs.getLong("created_at")), player));
        }

        @Override
        public CompletableFuture<Void> save(UUID player, Records.HomeRecord h) {
            // Key count 2 (uuid, name): saving a home under an existing name replaces its
            // position, icon and created_at.
            return run(() -> upsert("home", "uuid, name, world, x, y, z, yaw, pitch, icon, created_at", 2,
                    player, h.name(), h.world(), h.x(), h.y(), h.z(), h.yaw(), h.pitch(), h.icon(), h.createdAt()));
        }

        @Override
        public CompletableFuture<Void> delete(UUID player, String name) {
            // Deleting a name that does not exist changes no rows and still completes normally.
            return run(() -> update("DELETE FROM {p}home WHERE uuid = ? AND name = ?", player, name));
        }
    }

    private final class Warps implements Repositories.WarpRepository {

        @Override
        public CompletableFuture<List<Records.WarpRecord>> loadAll() {
            // All warps in name order; uses is a running count stored with the warp.
            return call(() -> list("SELECT * FROM {p}warp ORDER BY name", rs -> new Records.WarpRecord(
                    rs.getString("name"), rs.getString("world"), rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                    rs.getFloat("yaw"), rs.getFloat("pitch"), rs.getString("category"), rs.getString("icon"),
                    rs.getString("permission"), rs.getString("cost"), rs.getString("description"), rs.getLong("uses"))));
        }

        @Override
        public CompletableFuture<Void> save(Records.WarpRecord w) {
            // Key count 1: the name alone identifies a warp, so saving under an existing name
            // replaces it.
            return run(() -> upsert("warp", "name, world, x, y, z, yaw, pitch, category, icon, permission, cost,"
                    + " description, uses", 1, w.name(), w.world(), w.x(), w.y(), w.z(), w.yaw(), w.pitch(),
                    w.category(), w.icon(), w.permission(), w.cost(), w.description(), w.uses()));
        }

        @Override
        public CompletableFuture<Void> delete(String name) {
            // Removes by name only; there is no owner column to match.
            return run(() -> update("DELETE FROM {p}warp WHERE name = ?", name));
        }
    }

    /**
     * Kit claims keyed by player and kit, plus a per-player queue of payloads.
     */
    private final class Kits implements Repositories.KitRepository {

        @Override
        public CompletableFuture<Map<String, Records.KitClaim>> loadClaims(UUID player) {
            // Turns the claim rows into a map keyed by kit name, in the order the rows came back;
            // an empty map when the player has no claims.
            return call(() -> {
                Map<String, Records.KitClaim> claims = new LinkedHashMap<>();
                for (Records.KitClaim claim : list("SELECT * FROM {p}kit_claim WHERE uuid = ?", rs -> new Records.KitClaim(
                        rs.getString("kit"), rs.getLong("last_claim"), rs.getInt("claim_count")), player)) {
                    claims.put(claim.kit(), claim);
                }
                return claims;
            });
        }

        @Override
        public CompletableFuture<Void> saveClaim(UUID player, Records.KitClaim claim) {
            // Key count 2 (uuid, kit): each kit has one claim row per player, updated in place.
            return run(() -> upsert("kit_claim", "uuid, kit, last_claim, claim_count", 2,
                    player, claim.kit(), claim.lastClaim(), claim.count()));
        }

        @Override
        public CompletableFuture<Void> deleteClaim(UUID player, String kit) {
            return run(() -> update("DELETE FROM {p}kit_claim WHERE uuid = ? AND kit = ?", player, kit));
        }

        @Override
        public CompletableFuture<Void> pushQueue(UUID player, String kit, byte[] payload) {
            // The timestamp is read inside the task, so it is the time the insert runs on the
            // storage thread, not the time it was queued. The generated id is not returned.
            return run(() -> insert("INSERT INTO {p}kit_queue (uuid, kit, payload, created_at) VALUES (?, ?, ?, ?)",
                    player, kit, payload, System.currentTimeMillis()));
        }

        @Override
        public CompletableFuture<List<Records.KitQueueEntry>> loadQueue(UUID player) {
            // Oldest id first; the payload comes back as the bytes stored.
            return call(() -> list("SELECT * FROM {p}kit_queue WHERE uuid = ? ORDER BY id", rs -> new Records.KitQueueEntry(
                    rs.getLong("id"), rs.getString("kit"), rs.getBytes("payload"), rs.getLong("created_at")), player));
        }

        @Override
        public CompletableFuture<Void> updateQueue(UUID player, long id, byte[] payload) {
            // The player uuid is matched too, so an id belonging to another player's entry changes
            // nothing.
            return run(() -> update("UPDATE {p}kit_queue SET payload = ? WHERE id = ? AND uuid = ?", payload, id, player));
        }

        @Override
        public CompletableFuture<Void> deleteQueue(UUID player, long id) {
            // Same rule as updateQueue: both id and uuid must match for a row to go.
            return run(() -> update("DELETE FROM {p}kit_queue WHERE id = ? AND uuid = ?", id, player));
        }

        @Override
        public CompletableFuture<Integer> queueSize(UUID player) {
            // COUNT always yields one row, so this completes with a number, zero when the queue is
            // empty.
            return call(() -> first("SELECT COUNT(*) FROM {p}kit_queue WHERE uuid = ?", rs -> rs.getInt(1), player));
        }
    }

    /**
     * VIP grants, switched off through the active flag rather than deleted.
     */
    private final class Vip implements Repositories.VipRepository {

        @Override
        public CompletableFuture<List<Records.VipGrantRecord>> loadActive(UUID player) {
            // A grant counts when it is flagged active and has no expiry or one later than now;
            // now is read when the task runs.
            return call(() -> list("SELECT * FROM {p}vip_grant WHERE uuid = ? AND active = TRUE"
                    + " AND (expires_at IS NULL OR expires_at > ?) ORDER BY id", SqlBackend::grant,
                    player, System.currentTimeMillis()));
        }

        @Override
        public CompletableFuture<Long> insert(Records.VipGrantRecord g) {
            // Uses SqlBackend.this.insert because this class's own insert shadows the helper;
            // completes with the new row's generated id.
            return call(() -> SqlBackend.this.insert("INSERT INTO {p}vip_grant (uuid, tier, granted_at, expires_at, source, active)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", g.player(), g.tier(), g.grantedAt(), g.expiresAt(), g.source(), g.active()));
        }

        @Override
        public CompletableFuture<Void> deactivate(long id) {
            // Touches one grant by id, whatever its player or tier.
            return run(() -> update("UPDATE {p}vip_grant SET active = FALSE WHERE id = ?", id));
        }

        @Override
        public CompletableFuture<Void> deactivate(UUID player, String tier) {
            // Switches off every active grant of that tier for the player, not just the newest.
            return run(() -> update("UPDATE {p}vip_grant SET active = FALSE WHERE uuid = ? AND tier = ? AND active = TRUE",
                    player, tier));
        }

        @Override
        public CompletableFuture<List<Records.VipGrantRecord>> findExpired(long now) {
            // The time test is the opposite of loadActive's: a grant whose expires_at equals now
            // counts as expired here and not as active there.
            return call(() -> list("SELECT * FROM {p}vip_grant WHERE active = TRUE AND expires_at IS NOT NULL"
                    + " AND expires_at <= ?", SqlBackend::grant, now));
        }

        @Override
        public CompletableFuture<List<Records.VipGrantRecord>> allActive() {
            // Ignores expiry: an active grant whose time has passed still appears until it is
            // deactivated.
            return call(() -> list("SELECT * FROM {p}vip_grant WHERE active = TRUE ORDER BY id", SqlBackend::grant));
        }
    }

    /**
     * Audit log entries, written and read by auto-increment id.
     */
    private final class Audit implements Repositories.AuditRepository {

        @Override
        public void record(Records.AuditEntry e) {
            // Nobody waits for this write, so a failure is only logged.
            run(() -> insert("INSERT INTO {p}audit_log (actor, actor_name, action, target, detail, created_at)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", e.actor(), e.actorName(), e.action(), e.target(), e.detail(), e.createdAt()))
                    .exceptionally(t -> {
                        // Returning null completes the derived future normally, so the failure
                        // goes no further than this log line.
                        logger.log(Level.WARNING, "Could not write an audit entry", t);
                        return null;
                    });
        }

        @Override
        public CompletableFuture<List<Records.AuditEntry>> recent(int limit) {
            // Newest first by id; an entry with no actor gives a null actor uuid.
            return call(() -> list("SELECT * FROM {p}audit_log ORDER BY id DESC LIMIT ?", rs -> new Records.AuditEntry(
                    uuid(rs, "actor"), rs.getString("actor_name"), rs.getString("action"), rs.getString("target"),
                    rs.getString("detail"), rs.getLong("created_at")), limit));
        }
    }

    /**
     * Appended after a WHERE clause; its one parameter is now, bound last by each query that uses
     * it. A punishment whose expires_at equals now is no longer active.
     */
    private static final String ACTIVE = " AND revoked_at IS NULL AND (expires_at IS NULL OR expires_at > ?)";

    /**
     * Punishment rows, revoked by stamping revoked_at rather than deleting.
     */
    private final class Punishments implements Repositories.PunishmentRepository {

        @Override
        public CompletableFuture<Long> insert(Records.PunishmentRecord p) {
            // Thirteen columns bound in order; completes with the new row's generated id.
            return call(() -> SqlBackend.this.insert("INSERT INTO {p}punishment (type, target, target_name, target_ip, actor,"
                    + " actor_name, reason, created_at, expires_at, revoked_at, revoked_by, revoke_reason, jail)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", p.type(), p.target(), p.targetName(), p.targetIp(),
                    p.actor(), p.actorName(), p.reason(), p.createdAt(), p.expiresAt(), p.revokedAt(), p.revokedBy(),
                    p.revokeReason(), p.jail()));
        }

        @Override
        public CompletableFuture<List<Records.PunishmentRecord>> history(UUID target, int limit) {
            // Newest first; two entries created in the same millisecond are ordered by id.
            return call(() -> list("SELECT * FROM {p}punishment WHERE target = ? ORDER BY created_at DESC, id DESC LIMIT ?",
                    SqlBackend::punishment, target, limit));
        }

        @Override
        public CompletableFuture<Records.PunishmentRecord> activeOf(UUID target, String type, long now) {
            // The newest active punishment of the type, or null when none is active.
            return call(() -> first("SELECT * FROM {p}punishment WHERE target = ? AND type = ?" + ACTIVE
                    + " ORDER BY created_at DESC, id DESC", SqlBackend::punishment, target, type, now));
        }

        /**
         * A null ip still queues a task, and so a connection check, but completes with null
         * without running a query.
         */
        @Override
        public CompletableFuture<Records.PunishmentRecord> activeByIp(String ip, long now) {
            // The only caller is the login check, so only bans count.
            return call(() -> ip == null ? null : first("SELECT * FROM {p}punishment WHERE target_ip = ? AND type = ?"
                    + ACTIVE + " ORDER BY created_at DESC, id DESC", SqlBackend::punishment, ip, BAN, now));
        }

        /**
         * Does not use ACTIVE: expires_at is never checked here, and the now argument is compared
         * against created_at. The result is oldest first.
         */
        @Override
        public CompletableFuture<List<Records.PunishmentRecord>> activeWarns(UUID target, long now) {
            // The warn ladder passes the start of its window here: warns given since then that
            // were not revoked. Warns carry no expiry.
            return call(() -> list("SELECT * FROM {p}punishment WHERE target = ? AND type = ? AND revoked_at IS NULL"
                    + " AND created_at >= ? ORDER BY created_at", SqlBackend::punishment, target, WARN, now));
        }

        @Override
        public CompletableFuture<Void> revoke(long id, String revokedBy, String reason, long now) {
            // Only an unrevoked row changes, so revoking twice keeps the first revoker, time and
            // reason.
            return run(() -> update("UPDATE {p}punishment SET revoked_at = ?, revoked_by = ?, revoke_reason = ?"
                    + " WHERE id = ? AND revoked_at IS NULL", now, revokedBy, reason, id));
        }

        @Override
        public CompletableFuture<Integer> revokeActive(UUID target, String type, String revokedBy, String reason, long now) {
            // Uses call rather than run so the caller gets the affected row count; now is bound
            // twice, as revoked_at and for ACTIVE. With two active mutes for the target, both are
            // revoked and the future completes with 2.
            return call(() -> update("UPDATE {p}punishment SET revoked_at = ?, revoked_by = ?, revoke_reason = ?"
                    + " WHERE target = ? AND type = ?" + ACTIVE, now, revokedBy, reason, target, type, now));
        }

        @Override
        public CompletableFuture<List<Records.PunishmentRecord>> allActive(String type, long now) {
            // Every active punishment of the type, oldest id first.
            return call(() -> list("SELECT * FROM {p}punishment WHERE type = ?" + ACTIVE + " ORDER BY id",
                    SqlBackend::punishment, type, now));
        }
    }

    /**
     * Mail rows per recipient, filtered by expiry on read.
     */
    private final class Mail implements Repositories.MailRepository {

        @Override
        public CompletableFuture<List<Records.MailRecord>> inbox(UUID recipient) {
            // Mail past its expiry is no longer shown.
            return call(() -> list("SELECT * FROM {p}mail WHERE recipient = ? AND (expires_at IS NULL OR expires_at > ?)"
                    + " ORDER BY id", rs -> new Records.MailRecord(rs.getLong("id"), uuid(rs, "recipient"),
                    uuid(rs, "sender"), rs.getString("sender_name"), rs.getString("message"), rs.getLong("created_at"),
                    nullableLong(rs, "read_at"), nullableLong(rs, "expires_at")), recipient, System.currentTimeMillis()));
        }

        @Override
        public CompletableFuture<Long> send(Records.MailRecord m) {
            // Completes with the generated id of the new message.
            return call(() -> insert("INSERT INTO {p}mail (recipient, sender, sender_name, message, created_at, read_at,"
                    + " expires_at) VALUES (?, ?, ?, ?, ?, ?, ?)", m.recipient(), m.sender(), m.senderName(), m.message(),
                    m.createdAt(), m.readAt(), m.expiresAt()));
        }

        @Override
        public CompletableFuture<Void> markRead(UUID recipient, long id, long now) {
            // Only unread mail changes, so the first read time is kept; the recipient must match
            // as well as the id.
            return run(() -> update("UPDATE {p}mail SET read_at = ? WHERE id = ? AND recipient = ? AND read_at IS NULL",
                    now, id, recipient));
        }

        @Override
        public CompletableFuture<Void> delete(UUID recipient, long id) {
            // Both id and recipient must match, so a recipient can only delete their own mail.
            return run(() -> update("DELETE FROM {p}mail WHERE id = ? AND recipient = ?", id, recipient));
        }

        @Override
        public CompletableFuture<Void> clear(UUID recipient) {
            // Removes all the recipient's mail, expired and unread included.
            return run(() -> update("DELETE FROM {p}mail WHERE recipient = ?", recipient));
        }

        @Override
        public CompletableFuture<Integer> unreadCount(UUID recipient) {
            // Applies the same expiry test as inbox, so the count matches the unread messages
            // inbox would show; now is read when the task runs.
            return call(() -> first("SELECT COUNT(*) FROM {p}mail WHERE recipient = ? AND read_at IS NULL"
                    + " AND (expires_at IS NULL OR expires_at > ?)", rs -> rs.getInt(1), recipient, System.currentTimeMillis()));
        }
    }

    /**
     * Per-player ignore lists keyed by owner and ignored player.
     */
    private final class Social implements Repositories.SocialRepository {

        @Override
        public CompletableFuture<List<Records.IgnoreRecord>> ignores(UUID owner) {
            // Unordered; an empty list when the owner ignores nobody.
            return call(() -> list("SELECT * FROM {p}ignore_list WHERE owner = ?", rs -> new Records.IgnoreRecord(
                    uuid(rs, "owner"), uuid(rs, "ignored"), rs.getString("ignored_name"), rs.getLong("created_at")), owner));
        }

        @Override
        public CompletableFuture<Void> addIgnore(Records.IgnoreRecord i) {
            // Key count 2 (owner, ignored): ignoring someone again updates the stored name and
            // created_at instead of adding a row.
            return run(() -> upsert("ignore_list", "owner, ignored, ignored_name, created_at", 2,
                    i.owner(), i.ignored(), i.ignoredName(), i.createdAt()));
        }

        @Override
        public CompletableFuture<Void> removeIgnore(UUID owner, UUID ignored) {
            // Removing a pair that is not stored changes no rows and completes normally.
            return run(() -> update("DELETE FROM {p}ignore_list WHERE owner = ? AND ignored = ?", owner, ignored));
        }
    }

    /**
     * One reward row per player, with the claimed one-offs joined by commas.
     */
    private final class Rewards implements Repositories.RewardRepository {

        @Override
        public CompletableFuture<Records.RewardRecord> load(UUID player) {
            // Never null: the reward module reads a blank record for a player who claimed nothing.
            return call(() -> {
                // The claimed column is split on commas; a NULL column gives an empty list.
                Records.RewardRecord record = first("SELECT * FROM {p}reward WHERE uuid = ?", rs -> new Records.RewardRecord(
                        player, rs.getLong("last_daily"), rs.getInt("streak"), rs.getInt("cycle_day"),
                        rs.getLong("playtime_paid"), split(rs.getString("claimed"), ",")), player);
                // The blank record has every counter at zero and no one-off claims.
                return record != null ? record : new Records.RewardRecord(player, 0L, 0, 0, 0L, List.of());
            });
        }

        @Override
        public CompletableFuture<Void> save(Records.RewardRecord r) {
            // Key count 1: the player uuid identifies the row. An empty claimed list is stored as
            // NULL and reads back as an empty list.
            return run(() -> upsert("reward", "uuid, last_daily, streak, cycle_day, playtime_paid, claimed", 1,
                    r.player(), r.lastDailyClaim(), r.dailyStreak(), r.dailyCycleDay(), r.playtimeRewarded(),
                    join(r.claimedOneOff(), ",")));
        }
    }

    /**
     * Vouchers with a use log; used on the voucher row is a running total.
     */
    private final class Vouchers implements Repositories.VoucherRepository {

        @Override
        public CompletableFuture<Records.VoucherRecord> byCode(String code) {
            // Lookup by the code players type; null when no voucher has it.
            return call(() -> first("SELECT * FROM {p}voucher WHERE code = ?", SqlBackend::voucher, code));
        }

        @Override
        public CompletableFuture<Records.VoucherRecord> byId(String id) {
            // Lookup by id; null when no voucher has it.
            return call(() -> first("SELECT * FROM {p}voucher WHERE id = ?", SqlBackend::voucher, id));
        }

        @Override
        public CompletableFuture<List<Records.VoucherRecord>> all() {
            // Ordered by creation time; vouchers created in the same millisecond are ordered by
            // id.
            return call(() -> list("SELECT * FROM {p}voucher ORDER BY created_at, id", SqlBackend::voucher));
        }

        @Override
        public CompletableFuture<Void> save(Records.VoucherRecord v) {
            // Key count 1: the id identifies the voucher, so saving replaces its code, limits,
            // used total and active flag.
            return run(() -> upsert("voucher", "id, code, actions, max_uses, uses_per_player, used, expires_at, created_by,"
                    + " created_at, active", 1, v.id(), v.code(), v.actions(), v.maxUses(), v.usesPerPlayer(), v.used(),
                    v.expiresAt(), v.createdBy(), v.createdAt(), v.active()));
        }

        @Override
        public CompletableFuture<Void> delete(String id) {
            // Both deletes run in the same task, so no other storage task runs between them.
            return run(() -> {
                update("DELETE FROM {p}voucher WHERE id = ?", id);
                update("DELETE FROM {p}voucher_use WHERE voucher = ?", id);
            });
        }

        @Override
        public CompletableFuture<Integer> usesBy(String voucherId, UUID player) {
            // Counts the player's rows in the use log, never null; zero for a player who never
            // used the voucher.
            return call(() -> first("SELECT COUNT(*) FROM {p}voucher_use WHERE voucher = ? AND uuid = ?",
                    rs -> rs.getInt(1), voucherId, player));
        }

        @Override
        public CompletableFuture<Void> recordUse(String voucherId, UUID player, long usedAt) {
            // A use also counts towards the voucher's total, which is what exhausted() reads.
            return run(() -> {
                // The log row and the total are updated in one task; the total is incremented in
                // SQL, so it does not depend on a value the caller read earlier.
                insert("INSERT INTO {p}voucher_use (voucher, uuid, used_at) VALUES (?, ?, ?)", voucherId, player, usedAt);
                update("UPDATE {p}voucher SET used = used + 1 WHERE id = ?", voucherId);
            });
        }
    }

    /**
     * Command cooldowns per player, keyed by cooldown key.
     */
    private final class Cooldowns implements Repositories.CooldownRepository {

        @Override
        public CompletableFuture<Map<String, Records.CooldownRecord>> load(UUID player) {
            return call(() -> {
                Map<String, Records.CooldownRecord> map = new LinkedHashMap<>();
                for (Records.CooldownRecord c : list("SELECT * FROM {p}command_cooldown WHERE uuid = ?",
                        rs -> new Records.CooldownRecord(rs.getString("ckey"), rs.getLong("last_use"), rs.getInt("uses")), player)) {
                    map.put(c.key(), c);
                }
                return map;
            });
        }

        @Override
        public CompletableFuture<Void> save(UUID player, Records.CooldownRecord c) {
            // Key count 2 (uuid, ckey): one row per player and key, updated in place.
            return run(() -> upsert("command_cooldown", "uuid, ckey, last_use, uses", 2, player, c.key(), c.lastUse(), c.uses()));
        }

        @Override
        public CompletableFuture<Void> delete(UUID player, String key) {
            // A null key clears every cooldown of the player (CommandRuleService.reset).
            return run(() -> {
                // One statement either way, chosen by whether key is null.
                if (key == null) update("DELETE FROM {p}command_cooldown WHERE uuid = ?", player);
                else update("DELETE FROM {p}command_cooldown WHERE uuid = ? AND ckey = ?", player, key);
            });
        }
    }

    /**
     * Numeric stats per player, one row per player and stat name.
     */
    private final class Stats implements Repositories.StatRepository {

        @Override
        public CompletableFuture<Map<String, Double>> load(UUID player) {
            return call(() -> {
                Map<String, Double> map = new LinkedHashMap<>();
                // Prepared directly rather than through list, since the rows build a map instead
                // of a list of records; a missing player gives an empty map.
                try (PreparedStatement ps = prepare("SELECT stat, value FROM {p}stat WHERE uuid = ?", player);
                     ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) map.put(rs.getString("stat"), rs.getDouble("value"));
                }
                return map;
            });
        }

        @Override
        public CompletableFuture<Void> save(UUID player, Map<String, Double> values) {
            // One upsert per entry, all inside one task, so they run back to back; an empty map
            // runs no statement.
            return run(() -> {
                for (Map.Entry<String, Double> e : values.entrySet()) {
                    // Key count 2 (uuid, stat): only value is replaced.
                    upsert("stat", "uuid, stat, value", 2, player, e.getKey(), e.getValue());
                }
            });
        }

        @Override
        public CompletableFuture<List<Records.TopEntry>> top(String stat, int limit) {
            // Highest values first, at most limit rows.
            return call(() -> {
                List<Records.TopEntry> top = new ArrayList<>();
                // Names come from the profiles; a player without one shows as the UUID.
                try (PreparedStatement ps = prepare("SELECT s.uuid, p.name, s.value FROM {p}stat s"
                        + " LEFT JOIN {p}player p ON p.uuid = s.uuid WHERE s.stat = ? ORDER BY s.value DESC LIMIT ?", stat, limit);
                     ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        UUID uuid = uuid(rs, "uuid");
                        String name = rs.getString("name");
                        // The rank is the position in the result, so equal values get different
                        // ranks: values 50, 50 and 10 come back as ranks 1, 2 and 3.
                        top.add(new Records.TopEntry(top.size() + 1, uuid, name == null ? uuid.toString() : name, rs.getDouble("value")));
                    }
                }
                return top;
            });
        }
    }

    /**
     * Holograms keyed by id, with their text lines joined by newlines.
     */
    private final class Holograms implements Repositories.HologramRepository {

        @Override
        public CompletableFuture<List<Records.HologramRecord>> loadAll() {
            // Ordered by id; text_lines is split on newlines, so each stored line comes back as
            // one list item.
            return call(() -> list("SELECT * FROM {p}hologram ORDER BY id", rs -> new Records.HologramRecord(
                    rs.getString("id"), rs.getString("world"), rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                    split(rs.getString("text_lines"), "\n"), rs.getString("show_if"), rs.getString("click_action"),
                    rs.getDouble("view_range"), rs.getLong("update_interval"))));
        }

        @Override
        public CompletableFuture<Void> save(Records.HologramRecord h) {
            // Key count 1: the id identifies a hologram. An empty line list is stored as NULL.
            return run(() -> upsert("hologram", "id, world, x, y, z, text_lines, show_if, click_action, view_range,"
                    + " update_interval", 1, h.id(), h.world(), h.x(), h.y(), h.z(), join(h.lines(), "\n"), h.showIf(),
                    h.clickAction(), h.viewRange(), h.updateInterval()));
        }

        @Override
        public CompletableFuture<Void> delete(String id) {
            // Removes by id; an unknown id changes nothing and completes normally.
            return run(() -> update("DELETE FROM {p}hologram WHERE id = ?", id));
        }
    }

    // =====================================================================================
    // rows -> records
    // =====================================================================================

    private static Records.PlayerRecord player(ResultSet rs) throws SQLException {
        // Maps a full player row; a NULL number column reads as 0, since these use getLong and
        // getInt directly.
        return new Records.PlayerRecord(uuid(rs, "uuid"), rs.getString("name"), rs.getLong("first_join"),
                rs.getLong("last_join"), rs.getLong("last_quit"), rs.getLong("playtime"), rs.getString("last_ip"),
                rs.getString("locale"), rs.getString("nickname"), rs.getInt("flags"), rs.getString("last_location"));
    }

    /**
     * expires_at goes through nullableLong, so a grant with no expiry has null there rather than
     * 0.
     */
    private static Records.VipGrantRecord grant(ResultSet rs) throws SQLException {
        return new Records.VipGrantRecord(rs.getLong("id"), uuid(rs, "uuid"), rs.getString("tier"),
                rs.getLong("granted_at"), nullableLong(rs, "expires_at"), rs.getString("source"), rs.getBoolean("active"));
    }

    /**
     * expires_at and revoked_at are nullable: null means permanent and not revoked.
     */
    private static Records.PunishmentRecord punishment(ResultSet rs) throws SQLException {
        return new Records.PunishmentRecord(rs.getLong("id"), rs.getString("type"), uuid(rs, "target"),
                rs.getString("target_name"), rs.getString("target_ip"), uuid(rs, "actor"), rs.getString("actor_name"),
                rs.getString("reason"), rs.getLong("created_at"), nullableLong(rs, "expires_at"),
                nullableLong(rs, "revoked_at"), rs.getString("revoked_by"), rs.getString("revoke_reason"), rs.getString("jail"));
    }

    /**
     * expires_at is nullable: null means the voucher never expires.
     */
    private static Records.VoucherRecord voucher(ResultSet rs) throws SQLException {
        return new Records.VoucherRecord(rs.getString("id"), rs.getString("code"), rs.getString("actions"),
                rs.getInt("max_uses"), rs.getInt("uses_per_player"), rs.getInt("used"), nullableLong(rs, "expires_at"),
                rs.getString("created_by"), rs.getLong("created_at"), rs.getBoolean("active"));
    }

    /**
     * Reverses bind: the first eight bytes are the most significant half, the next eight the
     * least. A NULL column gives null.
     */
    private static UUID uuid(ResultSet rs, String column) throws SQLException {
        byte[] bytes = rs.getBytes(column);
        if (bytes == null) return null;
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    private static Long nullableLong(ResultSet rs, String column) throws SQLException {
        // getLong returns 0 for NULL; wasNull tells a stored 0 from a missing value.
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    /** List columns (reward.claimed, hologram.text_lines) hold the items joined; NULL is the empty list. */
    private static String join(List<String> items, String separator) {
        // A null list is stored as NULL, the same as an empty one.
        return items == null || items.isEmpty() ? null : String.join(separator, items);
    }

    private static List<String> split(String joined, String separator) {
        // Pattern.quote makes the separator literal, and the -1 limit keeps trailing empty items:
        // "a,b," splits into "a", "b" and "".
        return joined == null ? List.of() : Arrays.asList(joined.split(Pattern.quote(separator), -1));
    }

    // =====================================================================================
    // statements, on the storage thread
    // =====================================================================================

    @FunctionalInterface
    private interface Rows<T> {
        /**
         * Maps the current row; lets mapper lambdas throw SQLException.
         */
        T map(ResultSet rs) throws SQLException;
    }

    @FunctionalInterface
    private interface Work<T> {
        /**
         * A task that returns a value, allowed to throw SQLException.
         */
        T run() throws SQLException;
    }

    @FunctionalInterface
    private interface VoidWork {
        /**
         * A task with no result, for run.
         */
        void run() throws SQLException;
    }

    /** Values are always bound as parameters; {p} in the text becomes the table prefix. */
    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        // Reads the connection field, so it only works on the storage thread after connect() has
        // run in the same task.
        return bind(connection.prepareStatement(sql.replace("{p}", prefix)), args);
    }

    private static PreparedStatement bind(PreparedStatement ps, Object... args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof UUID uuid) {
                // A UUID is bound as 16 big-endian bytes, the form uuid() reads back.
                arg = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
            }
            // JDBC parameters are numbered from 1.
            ps.setObject(i + 1, arg);
        }
        return ps;
    }

    /**
     * Closes the statement and result set even when a mapper throws.
     */
    private <T> List<T> list(String sql, Rows<T> rows, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            List<T> out = new ArrayList<>();
            while (rs.next()) out.add(rows.map(rs));
            return out;
        }
    }

    private <T> T first(String sql, Rows<T> rows, Object... args) throws SQLException {
        // Appends LIMIT 1 to the text, so the callers' SQL ends in a WHERE or ORDER BY clause and
        // has no LIMIT of its own.
        List<T> found = list(sql + " LIMIT 1", rows, args);
        return found.isEmpty() ? null : found.get(0);
    }

    private int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args)) {
            // The number of rows changed.
            return ps.executeUpdate();
        }
    }

    /** Runs an INSERT and returns the AUTO_INCREMENT id it was given. */
    private long insert(String sql, Object... args) throws SQLException {
        // Same prefix replacement and binding as prepare, but asks the driver to return generated
        // keys.
        try (PreparedStatement ps = bind(connection.prepareStatement(sql.replace("{p}", prefix),
                Statement.RETURN_GENERATED_KEYS), args)) {
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // 0 when the driver returns no key.
                return keys.next() ? keys.getLong(1) : 0L;
            }
        }
    }

    /** INSERT ... ON DUPLICATE KEY UPDATE of every column after the first {@code keys} (the primary key). */
    private void upsert(String table, String columns, int keys, Object... values) throws SQLException {
        // Columns are split on commas with any following spaces, so the list text may be written
        // with or without spaces.
        List<String> names = Arrays.asList(columns.split(",\\s*"));
        // For upsert("home", "uuid, name, world", 2, ...) this builds INSERT INTO sb_home (uuid,
        // name, world) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE world = VALUES(world). The values
        // must match the columns in number and order.
        String sql = "INSERT INTO {p}" + table + " (" + columns + ") VALUES ("
                + names.stream().map(n -> "?").collect(Collectors.joining(", ")) + ") ON DUPLICATE KEY UPDATE "
                + names.subList(keys, names.size()).stream().map(n -> n + " = VALUES(" + n + ")").collect(Collectors.joining(", "));
        update(sql, values);
    }

    /** The connection, opened again when it was lost (server restart, idle timeout). */
    private void connect() throws SQLException {
        // Checked at the start of every task, with a two-second timeout, so a dropped connection
        // is replaced before the next statement.
        if (connection != null && connection.isValid(2)) return;
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // it is gone anyway
            }
        }
        // Cleared first, so when getConnection throws the field stays null and the next task tries
        // again.
        connection = null;
        // The URL has no options of its own; the driver's defaults apply.
        connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, username, password);
    }

    private <T> CompletableFuture<T> call(Work<T> work) {
        // Completed on the storage thread, so dependent stages attached without an executor may
        // run there too.
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                try {
                    // Connecting inside the task keeps it on the storage thread; a failed connect
                    // fails only this future.
                    connect();
                    future.complete(work.run());
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });
        } catch (RejectedExecutionException e) {
            // After shutdown the executor rejects new tasks; the caller gets a failed future
            // instead of an exception.
            future.completeExceptionally(e);
        }
        return future;
    }

    private CompletableFuture<Void> run(VoidWork work) {
        // Adapts a task with no result to call, completing with null.
        return call(() -> {
            work.run();
            return null;
        });
    }
}
