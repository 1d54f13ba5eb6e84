package net.lorletix.basics.module.vip;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * VIP tiers from {@code vips/*.yml} and the grants of online players. Every query is answered
 * from memory, so callers on hot paths (teleport, chat, tab list) can ask synchronously; only
 * {@link #lookupGrants} reads the stored grants of a player who is not online.
 */
public final class VipService {

    /** One active grant as callers see it. */
    public record Grant(String tier, Long expiresAt) {

        public boolean permanent() {
            return expiresAt == null;
        }

        /** Time left; zero once expired (the expiry check may not have run yet). */
        public Duration remaining() {
            if (expiresAt == null) return TimeUtil.PERMANENT;
            return Duration.ofMillis(Math.max(0, expiresAt - System.currentTimeMillis()));
        }
    }

    private final ShadowCore core;
    /** Lower-case id → tier, sorted by weight; replaced whole on every load. */
    private volatile Map<String, VipTier> tiers = Map.of();
    /** Active grant records of online players; each list is replaced, never changed in place. */
    private final Map<UUID, List<Records.VipGrantRecord>> grants = new ConcurrentHashMap<>();
    private volatile ConfigFile config;

    public VipService(ShadowCore core) {
        this.core = core;
    }

    // --- lifecycle -----------------------------------------------------------------------------

    /** Re-reads every {@code vips/*.yml}; files removed from disk drop their tier. */
    public void loadTiers() {
        core.configs().refresh("vips");
        List<VipTier> loaded = new ArrayList<>();
        for (ConfigFile file : core.configs().allIn("vips/")) {
            String name = file.file().getName();
            String id = name.substring(0, name.length() - ".yml".length());
            try {
                loaded.add(VipTier.from(id, file));
            } catch (Exception e) {
                core.logger().warning("vips/" + name + " could not be read: " + e.getMessage());
            }
        }
        loaded.sort(Comparator.comparingInt(VipTier::weight).thenComparing(VipTier::id));
        Map<String, VipTier> map = new LinkedHashMap<>();
        for (VipTier tier : loaded) map.put(tier.id().toLowerCase(Locale.ROOT), tier);
        tiers = map;
    }

    /** modules/vip.yml; only the perk descriptions are read from it, live. May be null. */
    public void configure(ConfigFile cfg) {
        this.config = cfg;
    }

    public void loadGrants(UUID player) {
        if (!core.storage().isReady()) return;
        core.storage().vip().loadActive(player).thenAccept(list -> {
            // A player who left while the read ran is not cached again.
            if (Bukkit.getPlayer(player) != null) grants.put(player, List.copyOf(list));
        }).exceptionally(err -> {
            core.errors().report(err, "vip-load");
            return null;
        });
    }

    public void unload(UUID player) {
        grants.remove(player);
    }

    /** Deactivates grants whose time is up, in storage and in memory. */
    public void checkExpiries() {
        if (!core.storage().isReady()) return;
        long now = System.currentTimeMillis();
        core.storage().vip().findExpired(now).thenAccept(expired -> {
            for (Records.VipGrantRecord grant : expired) {
                core.storage().vip().deactivate(grant.id());
                grants.computeIfPresent(grant.player(), (uuid, list) ->
                        list.stream().filter(g -> g.id() != grant.id()).toList());
            }
        }).exceptionally(err -> {
            core.errors().report(err, "vip-expiry");
            return null;
        });
    }

    /**
     * Drops the cached grants and reads those of online players again, so nobody online loses
     * a tier across a reload and grants changed in storage are picked up.
     */
    public void invalidateAll() {
        grants.clear();
        for (Player player : Bukkit.getOnlinePlayers()) loadGrants(player.getUniqueId());
    }

    // --- queries -------------------------------------------------------------------------------

    public Map<String, VipTier> tiers() {
        return tiers;
    }

    /** Lowest weight first, as the menu and list show them. */
    public List<VipTier> orderedTiers() {
        return List.copyOf(tiers.values());
    }

    public Optional<VipTier> tier(String id) {
        return id == null ? Optional.empty() : Optional.ofNullable(tiers.get(id.toLowerCase(Locale.ROOT)));
    }

    public List<Grant> grantsOf(UUID player) {
        return running(grants.get(player));
    }

    /**
     * The grants of a player who may be offline, for commands that name one: an online player's
     * from memory, anyone else's read from storage (and not cached).
     */
    public CompletableFuture<List<Grant>> lookupGrants(UUID player) {
        if (grants.containsKey(player) || !core.storage().isReady()) {
            return CompletableFuture.completedFuture(grantsOf(player));
        }
        return core.storage().vip().loadActive(player).thenApply(VipService::running).exceptionally(err -> {
            core.errors().report(err, "vip-load");
            return List.of();
        });
    }

    /** Tiers held now, highest weight first; grants of tiers no longer configured are ignored. */
    public List<VipTier> activeTiers(UUID player) {
        return tiersOf(grantsOf(player));
    }

    /** The tiers of the given grants, highest weight first, as {@link #activeTiers} orders them. */
    public List<VipTier> tiersOf(List<Grant> held) {
        List<VipTier> out = new ArrayList<>();
        for (Grant grant : held) {
            tier(grant.tier()).filter(t -> !out.contains(t)).ifPresent(out::add);
        }
        out.sort(Comparator.comparingInt(VipTier::weight).reversed());
        return out;
    }

    public boolean hasTier(UUID player, String tier) {
        for (Grant grant : grantsOf(player)) {
            if (grant.tier().equalsIgnoreCase(tier)) return true;
        }
        return false;
    }

    public boolean hasAnyTier(UUID player) {
        return !activeTiers(player).isEmpty();
    }

    public Optional<VipTier> primaryTier(UUID player) {
        List<VipTier> held = activeTiers(player);
        return held.isEmpty() ? Optional.empty() : Optional.of(held.get(0));
    }

    /** The perk from the heaviest held tier that sets it, else {@code def}. */
    public double multiplier(UUID player, String perk, double def) {
        for (VipTier tier : activeTiers(player)) {
            Double value = tier.multipliers().get(perk);
            if (value != null) return value;
        }
        return def;
    }

    /** The perk from the heaviest held tier that sets it, else {@code def}. */
    public int intValue(UUID player, String perk, int def) {
        for (VipTier tier : activeTiers(player)) {
            Integer value = tier.values().get(perk);
            if (value != null) return value;
        }
        return def;
    }

    /** The menu text for a perk from {@code perk-descriptions} in modules/vip.yml, or null. */
    public String perkDescription(String perk) {
        ConfigFile cfg = config;
        if (cfg == null) return null;
        String text = cfg.getString("perk-descriptions." + perk, null);
        return text == null || text.isBlank() ? null : text;
    }

    // --- changes -------------------------------------------------------------------------------

    /**
     * Grants a tier. A null duration means the tier's {@code default-duration}, and without one
     * (or with "perm") the grant is permanent. False for an unknown tier or a storage failure.
     */
    public CompletableFuture<Boolean> grant(UUID player, String tierId, Duration duration, String source) {
        Optional<VipTier> tier = tier(tierId);
        if (tier.isEmpty() || !core.storage().isReady()) return CompletableFuture.completedFuture(false);
        Duration length = duration != null ? duration : tier.get().defaultDuration();
        long now = System.currentTimeMillis();
        Long expiresAt = length == null || TimeUtil.isPermanent(length) ? null : now + length.toMillis();
        Records.VipGrantRecord record = new Records.VipGrantRecord(0, player, tier.get().id(), now,
                expiresAt, source, true);
        return core.storage().vip().insert(record).thenApply(id -> {
            Records.VipGrantRecord stored = new Records.VipGrantRecord(id == null ? 0 : id, player,
                    record.tier(), now, expiresAt, source, true);
            grants.computeIfPresent(player, (uuid, list) -> {
                List<Records.VipGrantRecord> copy = new ArrayList<>(list);
                copy.add(stored);
                return List.copyOf(copy);
            });
            return true;
        }).exceptionally(err -> {
            core.errors().report(err, "vip-grant");
            return false;
        });
    }

    /** Ends every grant of the tier for the player. False for an unknown tier or a failure. */
    public CompletableFuture<Boolean> revoke(UUID player, String tierId) {
        Optional<VipTier> tier = tier(tierId);
        if (tier.isEmpty() || !core.storage().isReady()) return CompletableFuture.completedFuture(false);
        String id = tier.get().id();
        return core.storage().vip().deactivate(player, id).thenApply(ignored -> {
            grants.computeIfPresent(player, (uuid, list) ->
                    list.stream().filter(g -> !g.tier().equalsIgnoreCase(id)).toList());
            return true;
        }).exceptionally(err -> {
            core.errors().report(err, "vip-revoke");
            return false;
        });
    }

    /** Grants that are still running; an expired one stops counting before the sweep. */
    private static List<Grant> running(List<Records.VipGrantRecord> records) {
        List<Grant> out = new ArrayList<>();
        if (records == null) return out;
        long now = System.currentTimeMillis();
        for (Records.VipGrantRecord record : records) {
            if (record.active() && !record.expired(now)) out.add(new Grant(record.tier(), record.expiresAt()));
        }
        return out;
    }
}
