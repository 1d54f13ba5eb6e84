/*
 * Groups the record types that repositories read and write, one per kind of stored data. The outer
 * class only holds these nested records, so its constructor is private. Several records carry
 * small time checks that take the current time as a parameter instead of reading a clock, so
 * callers decide which instant to test against.
 */
package net.lorletix.basics.core.storage.model;

import java.util.List;
import java.util.UUID;

public final class Records {

    private Records() {
    }

    public record PlayerRecord(UUID uuid, String name, long firstJoin, long lastJoin, long lastQuit,
                               long playtime, String lastIp, String locale, String nickname,
                               int flags, String lastLocation) {

        /**
         * A new player gets first and last join both set to now, zero quit time, playtime and
         * flags, and null IP, locale, nickname and last location.
         */
        public static PlayerRecord fresh(UUID uuid, String name, long now) {
            return new PlayerRecord(uuid, name, now, now, 0L, 0L, null, null, null, 0, null);
        }
    }

    public record HomeRecord(String name, String world, double x, double y, double z,
                             float yaw, float pitch, String icon, long createdAt) {
    }

    public record WarpRecord(String name, String world, double x, double y, double z,
                             float yaw, float pitch, String category, String icon,
                             String permission, String cost, String description, long uses) {
    }

    public record KitClaim(String kit, long lastClaim, int count) {
    }

    /**
     * Arrays in a record are compared by reference in equals, so two entries with equal payload
     * bytes differ unless they share the array.
     */
    public record KitQueueEntry(long id, String kit, byte[] payload, long createdAt) {
    }

    public record VipGrantRecord(long id, UUID player, String tier, long grantedAt,
                                 Long expiresAt, String source, boolean active) {

        public boolean permanent() {
            // A null expiry marks a grant with no end.
            return expiresAt == null;
        }

        public boolean expired(long now) {
            // The bound is inclusive: with expiresAt 1000, expired(1000) is true and expired(999)
            // false. This check ignores the active component.
            return expiresAt != null && expiresAt <= now;
        }
    }

    public record AuditEntry(UUID actor, String actorName, String action, String target,
                             String detail, long createdAt) {
    }

    public record PunishmentRecord(long id, String type, UUID target, String targetName,
                                   String targetIp, UUID actor, String actorName, String reason,
                                   long createdAt, Long expiresAt, Long revokedAt, String revokedBy,
                                   String revokeReason, String jail) {

        public boolean permanent() {
            return expiresAt == null;
        }

        public boolean active(long now) {
            // A revocation ends the punishment whatever its expiry.
            if (revokedAt != null) {
                return false;
            }
            // Active strictly before expiry: with expiresAt 1000, active(999) is true and
            // active(1000) false; a null expiry stays active until revoked.
            return expiresAt == null || expiresAt > now;
        }
    }

    public record MailRecord(long id, UUID recipient, UUID sender, String senderName,
                             String message, long createdAt, Long readAt, Long expiresAt) {

        public boolean unread() {
            return readAt == null;
        }
    }

    public record IgnoreRecord(UUID owner, UUID ignored, String ignoredName, long createdAt) {
    }

    public record RewardRecord(UUID player, long lastDailyClaim, int dailyStreak, int dailyCycleDay,
                               long playtimeRewarded, List<String> claimedOneOff) {
    }

    public record VoucherRecord(String id, String code, String actions, int maxUses, int usesPerPlayer,
                                int used, Long expiresAt, String createdBy, long createdAt, boolean active) {

        public boolean expired(long now) {
            // Same inclusive bound as VipGrantRecord.expired: expiresAt equal to now counts as
            // expired.
            return expiresAt != null && expiresAt <= now;
        }

        public boolean exhausted() {
            // A negative maxUses means unlimited. With maxUses 5, used 5 is exhausted; with
            // maxUses 0 any non-negative used count is exhausted at once.
            return maxUses >= 0 && used >= maxUses;
        }
    }

    public record VoucherUse(String voucherId, UUID player, long usedAt) {
    }

    public record CooldownRecord(String key, long lastUse, int uses) {
    }

    public record StatRecord(UUID player, String stat, double value) {
    }

    public record TopEntry(int rank, UUID player, String name, double value) {
    }

    public record HologramRecord(String id, String world, double x, double y, double z, List<String> lines,
                                 String showIf, String clickAction, double viewRange, long updateInterval) {
    }
}
