/*
 * Declares the per-area repository contracts a StorageBackend hands out, each reading and writing
 * the types in Records. Every method except AuditRepository.record returns a CompletableFuture, so
 * callers either chain on the result or block with join(), as StorageMigrator does. Player-owned
 * data is keyed by player UUID, while warps, holograms and vouchers are shared and addressed by
 * name, id or code.
 */
package net.lorletix.basics.core.storage.repo;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorletix.basics.core.storage.model.Records;

public final class Repositories {

    private Repositories() {
    }


    public interface PlayerRepository {

        CompletableFuture<Records.PlayerRecord> load(UUID player);

        CompletableFuture<Void> save(Records.PlayerRecord record);

        CompletableFuture<UUID> findByName(String name);

        CompletableFuture<List<String>> namesStartingWith(String prefix, int limit);

        /**
         * StorageMigrator uses this list to drive its per-player copy.
         */
        CompletableFuture<List<UUID>> allIds();

        CompletableFuture<List<Records.PlayerRecord>> findByIp(String ip);
    }

    public interface HomeRepository {

        CompletableFuture<List<Records.HomeRecord>> load(UUID player);

        CompletableFuture<Void> save(UUID player, Records.HomeRecord home);

        CompletableFuture<Void> delete(UUID player, String name);
    }

    public interface WarpRepository {

        CompletableFuture<List<Records.WarpRecord>> loadAll();

        CompletableFuture<Void> save(Records.WarpRecord warp);

        CompletableFuture<Void> delete(String name);
    }

    public interface KitRepository {

        /**
         * StorageMigrator copies only the map's values; each KitClaim carries its own kit name.
         */
        CompletableFuture<Map<String, Records.KitClaim>> loadClaims(UUID player);

        CompletableFuture<Void> saveClaim(UUID player, Records.KitClaim claim);

        CompletableFuture<Void> deleteClaim(UUID player, String kit);

        /**
         * Accepts no id or creation time, unlike KitQueueEntry; updateQueue and deleteQueue
         * address an entry by the id read back through loadQueue.
         */
        CompletableFuture<Void> pushQueue(UUID player, String kit, byte[] payload);

        CompletableFuture<List<Records.KitQueueEntry>> loadQueue(UUID player);

        CompletableFuture<Void> updateQueue(UUID player, long id, byte[] payload);

        CompletableFuture<Void> deleteQueue(UUID player, long id);

        CompletableFuture<Integer> queueSize(UUID player);
    }

    public interface VipRepository {

        CompletableFuture<List<Records.VipGrantRecord>> loadActive(UUID player);

        CompletableFuture<Long> insert(Records.VipGrantRecord grant);

        /**
         * Two forms: one ends a single grant by id, the other takes a player and tier.
         */
        CompletableFuture<Void> deactivate(long id);

        CompletableFuture<Void> deactivate(UUID player, String tier);

        /**
         * Takes the time from the caller, matching the now parameter of VipGrantRecord.expired.
         */
        CompletableFuture<List<Records.VipGrantRecord>> findExpired(long now);

        CompletableFuture<List<Records.VipGrantRecord>> allActive();
    }

    public interface AuditRepository {

        /**
         * The only method here returning void instead of a future, so callers get no completion or
         * failure signal from it.
         */
        void record(Records.AuditEntry entry);

        CompletableFuture<List<Records.AuditEntry>> recent(int limit);
    }

    public interface PunishmentRepository {

        CompletableFuture<Long> insert(Records.PunishmentRecord punishment);

        CompletableFuture<List<Records.PunishmentRecord>> history(UUID target, int limit);

        /**
         * Callers pass now, as with PunishmentRecord.active(now), so one time value can be used
         * throughout a check.
         */
        CompletableFuture<Records.PunishmentRecord> activeOf(UUID target, String type, long now);

        CompletableFuture<Records.PunishmentRecord> activeByIp(String ip, long now);

        CompletableFuture<List<Records.PunishmentRecord>> activeWarns(UUID target, long now);

        /**
         * The revokedBy, reason and now arguments line up with the revokedBy, revokeReason and
         * revokedAt components of PunishmentRecord.
         */
        CompletableFuture<Void> revoke(long id, String revokedBy, String reason, long now);

        /**
         * Unlike revoke, selects by target and type instead of by id.
         */
        CompletableFuture<Integer> revokeActive(UUID target, String type, String revokedBy, String reason, long now);

        CompletableFuture<List<Records.PunishmentRecord>> allActive(String type, long now);
    }

    public interface MailRepository {

        CompletableFuture<List<Records.MailRecord>> inbox(UUID recipient);

        CompletableFuture<Long> send(Records.MailRecord mail);

        /**
         * The now argument lines up with the readAt component that MailRecord.unread() tests.
         */
        CompletableFuture<Void> markRead(UUID recipient, long id, long now);

        CompletableFuture<Void> delete(UUID recipient, long id);

        CompletableFuture<Void> clear(UUID recipient);

        CompletableFuture<Integer> unreadCount(UUID recipient);
    }

    public interface SocialRepository {

        CompletableFuture<List<Records.IgnoreRecord>> ignores(UUID owner);

        CompletableFuture<Void> addIgnore(Records.IgnoreRecord ignore);

        CompletableFuture<Void> removeIgnore(UUID owner, UUID ignored);
    }

    public interface RewardRepository {

        CompletableFuture<Records.RewardRecord> load(UUID player);

        CompletableFuture<Void> save(Records.RewardRecord record);
    }

    public interface VoucherRepository {

        CompletableFuture<Records.VoucherRecord> byCode(String code);

        CompletableFuture<Records.VoucherRecord> byId(String id);

        CompletableFuture<List<Records.VoucherRecord>> all();

        CompletableFuture<Void> save(Records.VoucherRecord voucher);

        CompletableFuture<Void> delete(String id);

        /**
         * Together with recordUse this tracks per-player uses, the count that
         * VoucherRecord.usesPerPlayer can be compared against.
         */
        CompletableFuture<Integer> usesBy(String voucherId, UUID player);

        CompletableFuture<Void> recordUse(String voucherId, UUID player, long usedAt);
    }

    public interface CooldownRepository {

        CompletableFuture<Map<String, Records.CooldownRecord>> load(UUID player);

        CompletableFuture<Void> save(UUID player, Records.CooldownRecord cooldown);

        /**
         * Cooldowns are addressed by the same string key that CooldownRecord carries.
         */
        CompletableFuture<Void> delete(UUID player, String key);
    }

    public interface StatRepository {

        CompletableFuture<Map<String, Double>> load(UUID player);

        /**
         * Saves a whole map of stat names to values for one player, the same shape load returns.
         */
        CompletableFuture<Void> save(UUID player, Map<String, Double> stats);

        /**
         * Results come back as TopEntry values carrying a rank alongside player, name and value.
         */
        CompletableFuture<List<Records.TopEntry>> top(String stat, int limit);
    }

    public interface HologramRepository {

        CompletableFuture<List<Records.HologramRecord>> loadAll();

        CompletableFuture<Void> save(Records.HologramRecord hologram);

        CompletableFuture<Void> delete(String id);
    }
}
