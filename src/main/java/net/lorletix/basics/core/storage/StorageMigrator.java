/*
 * Copies data from one StorageBackend to another and reports how much it moved. run() copies
 * warps, then active VIP grants, then each listed player's record, homes, kit claims and queued
 * kit entries. It blocks on every repository future with join(), so the copy runs step by step on
 * the calling thread. Failures are caught per section and per player, counted as errors and sent
 * to the progress consumer, so one bad player does not stop the rest.
 */
package net.lorletix.basics.core.storage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorletix.basics.core.storage.model.Records;

public final class StorageMigrator {

    private final StorageBackend source;
    private final StorageBackend target;
    private final Consumer<String> progress;

    public StorageMigrator(StorageBackend source, StorageBackend target, Consumer<String> progress) {
        this.source = source;
        this.target = target;
        // A null progress consumer becomes a no-op, so run() can call accept without null checks.
        this.progress = progress == null ? message -> {
        } : progress;
    }

    public Report run() {
        long start = System.currentTimeMillis();
        int players = 0;
        int homes = 0;
        int warps = 0;
        int claims = 0;
        int queued = 0;
        int grants = 0;
        int errors = 0;
        progress.accept("Reading warps...");
        try {
            List<Records.WarpRecord> allWarps = source.warps().loadAll().join();
            for (Records.WarpRecord warp : allWarps) {
                target.warps().save(warp).join();
                warps++;
            }
        } catch (Exception e) {
            errors++;
            progress.accept("Warps failed: " + e.getMessage());
        }
        progress.accept("Reading VIP grants...");
        try {
            // Only grants returned by allActive() are copied; inactive grants stay behind in the
            // source.
            List<Records.VipGrantRecord> allGrants = source.vip().allActive().join();
            for (Records.VipGrantRecord grant : allGrants) {
                target.vip().insert(grant).join();
                grants++;
            }
        } catch (Exception e) {
            errors++;
            progress.accept("VIP grants failed: " + e.getMessage());
        }
        progress.accept("Reading players...");
        List<UUID> ids;
        try {
            ids = source.players().allIds().join();
        } catch (Exception e) {
            progress.accept("Could not list players: " + e.getMessage());
            // Without the id list no player can be copied, so run() returns early with one extra
            // error and does not reach the flush below.
            return new Report(players, homes, warps, claims, queued, grants, errors + 1, System.currentTimeMillis() - start);
        }
        int processed = 0;
        for (UUID uuid : ids) {
            processed++;
            // Progress is reported every 250 players, so 600 players give messages at 250 and 500
            // and none for the last 100.
            if (processed % 250 == 0) {
                progress.accept("Players: " + processed + "/" + ids.size());
            }
            // One try covers all of a player's data: if the third home fails, the record and first
            // two homes are already saved and counted, the rest of that player is skipped, and
            // errors rises by one.
            try {
                Records.PlayerRecord record = source.players().load(uuid).join();
                if (record != null) {
                    target.players().save(record).join();
                    players++;
                }
                for (Records.HomeRecord home : source.homes().load(uuid).join()) {
                    target.homes().save(uuid, home).join();
                    homes++;
                }
                Map<String, Records.KitClaim> playerClaims = new LinkedHashMap<>(source.kits().loadClaims(uuid).join());
                for (Records.KitClaim claim : playerClaims.values()) {
                    target.kits().saveClaim(uuid, claim).join();
                    claims++;
                }
                for (Records.KitQueueEntry entry : source.kits().loadQueue(uuid).join()) {
                    // Only kit and payload are passed on, so the source entry's id and createdAt
                    // are not carried over.
                    target.kits().pushQueue(uuid, entry.kit(), entry.payload()).join();
                    queued++;
                }
            } catch (Exception e) {
                errors++;
                progress.accept("Player " + uuid + " failed: " + e.getMessage());
            }
        }
        target.flush();
        return new Report(players, homes, warps, claims, queued, grants, errors, System.currentTimeMillis() - start);
    }

    public record Report(int players, int homes, int warps, int kitClaims, int kitQueue, int vipGrants,
                         int errors, long millis) {

        /**
         * Counts copied items only; errors and millis are left out.
         */
        public int total() {
            return players + homes + warps + kitClaims + kitQueue + vipGrants;
        }
    }
}
