package net.lorletix.basics.module.warp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.util.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Registry + persistence for the warp list. Every mutation (create / delete /
 * edit) writes through to storage via the warp repository; use counters are
 * written when {@link #flushUses()} runs.
 *
 * <p>Permission model:
 * <ul>
 *   <li>When {@code permissions.per-warp=false}, every warp may be used.</li>
 *   <li>Per-warp perm {@code shadowbasics.warp.<name>}: when
 *       {@code permissions.per-warp=true}, a player must have either
 *       this or {@code shadowbasics.warp.*} to use a specific warp.</li>
 *   <li>Custom per-warp permission stored on the warp itself overrides both.</li>
 * </ul>
 */
public final class WarpService {

    /** Per-warp permission template. {@code <warp>} is replaced at runtime. */
    public static final String PERM_WARP = "shadowbasics.warp.<warp>";

    /**
     * Needed for storage, since every load, save and delete goes through core.storage().
     */
    private final ShadowCore core;

    /** Immutable warp record. */
    public record Warp(String name, Location location, String category, String icon,
                       String permission, BigDecimal cost, String description, long uses) {

        /**
         * Unknown names, null, and materials that are not items all fall back to ENDER_PEARL. Edit
         * therefore never has to check the icon value.
         */
        public Material iconMaterial() {
            if (icon != null) {
                Material m = Material.matchMaterial(icon);
                if (m != null && m.isItem()) return m;
            }
            return Material.ENDER_PEARL;
        }
    }

    /**
     * Keyed by the lowercased (Locale.ROOT) name, while Warp.name keeps its casing. "Spawn" and
     * "spawn" share one entry.
     */
    private final Map<String, Warp> warps = new ConcurrentHashMap<>();
    /** Keys of warps whose use counter has not yet been written to storage. */
    private final Set<String> dirtyUses = ConcurrentHashMap.newKeySet();

    private boolean perWarpPermission = true;
    private boolean showLocked = true;
    private BigDecimal defaultCost = BigDecimal.ZERO;

    public WarpService(ShadowCore core) { this.core = core; }

    /** Apply the runtime config so the service can decide whether to filter. */
    public void configure(ConfigFile config) {
        // A null config keeps the current values.
        if (config == null) return;
        perWarpPermission = config.getBool("permissions.per-warp", true);
        showLocked = config.getBool("permissions.show-locked", true);
        defaultCost = config.getDecimal("teleport.cost.amount", BigDecimal.ZERO);
    }

    public boolean showLocked() { return showLocked; }

    /** Load every warp from storage; warps in unloaded worlds are skipped. */
    public CompletableFuture<Void> loadAll() {
        // Without storage the map is left untouched and the future completes at once.
        if (!core.storage().isReady()) return CompletableFuture.completedFuture(null);
        return core.storage().warps().loadAll().thenAccept(list -> {
            // The map is cleared only after the load succeeds. On failure the error is reported
            // and the old entries remain.
            warps.clear();
            for (Records.WarpRecord r : list) {
                World world = Bukkit.getWorld(r.world());
                // The record stays in storage, but the warp cannot be used until its world is
                // loaded and loadAll runs again.
                if (world == null) continue;
                Location loc = new Location(world, r.x(), r.y(), r.z(), r.yaw(), r.pitch());
                BigDecimal cost = parseCost(r.cost());
                Warp warp = new Warp(r.name(), loc, r.category(), r.icon(), r.permission(),
                        cost, r.description(), r.uses());
                warps.put(warp.name().toLowerCase(java.util.Locale.ROOT), warp);
            }
            core.logger().info("Warps loaded: " + warps.size());
        }).exceptionally(t -> {
            core.errors().report(t, "warps-load");
            return null;
        });
    }

    /** Best-effort cost parser; blank or NumberFormatException → 0. */
    private static BigDecimal parseCost(String s) {
        if (s == null || s.isBlank()) return BigDecimal.ZERO;
        try { return new BigDecimal(s); } catch (NumberFormatException ignored) { return BigDecimal.ZERO; }
    }

    /** Persist a warp's current record asynchronously (best-effort). */
    private void persist(Warp warp) {
        // Without storage the change lives only in memory.
        if (!core.storage().isReady()) return;
        Location loc = warp.location();
        // A missing world is written as "world". toPlainString avoids exponent notation, so 1E+3
        // is stored as "1000".
        Records.WarpRecord record = new Records.WarpRecord(
                warp.name(),
                loc.getWorld() == null ? "world" : loc.getWorld().getName(),
                loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(),
                warp.category(), warp.icon(), warp.permission(),
                warp.cost() == null ? "0" : warp.cost().toPlainString(),
                warp.description(), warp.uses());
        // The write is not awaited, and failures are dropped.
        core.storage().warps().save(record).exceptionally(t -> null);
    }

    public Optional<Warp> warp(String name) {
        if (name == null) return Optional.empty();
        return Optional.ofNullable(warps.get(name.toLowerCase(java.util.Locale.ROOT)));
    }

    public List<Warp> all() {
        List<Warp> out = new ArrayList<>(warps.values());
        out.sort(Comparator.comparing(Warp::name, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * All warps the player should see. When {@code permissions.show-locked=false},
     * warps the player may not use are excluded.
     */
    public List<Warp> visibleTo(Player player) {
        List<Warp> out = new ArrayList<>();
        for (Warp w : all()) {
            // With showLocked true every warp is listed. Otherwise only usable warps are listed.
            if (canUse(player, w) || showLocked) out.add(w);
        }
        return out;
    }

    /** Whether the player may use the given warp. */
    public boolean canUse(Player player, Warp warp) {
        // This check comes first, so a custom permission on the warp is ignored while per-warp
        // checks are off.
        if (!perWarpPermission) return true;
        // A custom permission replaces the checks below, including the wildcard.
        if (warp.permission() != null && !warp.permission().isBlank()) {
            return player.hasPermission(warp.permission());
        }
        // The node uses the lowercased name: warp "Spawn" needs shadowbasics.warp.spawn.
        if (player.hasPermission(PERM_WARP.replace("<warp>", warp.name().toLowerCase(java.util.Locale.ROOT)))) {
            return true;
        }
        return player.hasPermission("shadowbasics.warp.*");
    }

    /** Names of the warps the player may use. */
    public List<String> namesFor(Player player) {
        List<String> names = new ArrayList<>();
        for (Warp w : all()) if (canUse(player, w)) names.add(w.name());
        return names;
    }

    /** Resolved cost — falls back to the configured global default. */
    public BigDecimal costOf(Warp warp) {
        // Zero or negative costs fall back to the default. New warps start at ZERO, so they charge
        // defaultCost until a positive cost is set.
        return warp.cost() != null && warp.cost().signum() > 0
                ? warp.cost() : defaultCost;
    }

    /** Create or update a warp. Returns true on storage-backed success. */
    public boolean create(Player creator, String name, Location target, String category) {
        if (!core.storage().isReady()) return false;
        String key = name.toLowerCase(java.util.Locale.ROOT);
        Warp existing = warps.get(key);
        // An update keeps icon, permission, cost, description and uses. Only location, category
        // and name casing are replaced.
        Warp updated = new Warp(
                name, target.clone(), category,
                existing == null ? null : existing.icon(),
                existing == null ? null : existing.permission(),
                existing == null ? BigDecimal.ZERO : existing.cost(),
                existing == null ? null : existing.description(),
                existing == null ? 0 : existing.uses());
        warps.put(key, updated);
        persist(updated);
        // True means memory is updated. The storage write runs in the background.
        return true;
    }

    /** Delete a warp. */
    public boolean delete(String name) {
        Warp removed = warps.remove(name.toLowerCase(java.util.Locale.ROOT));
        if (removed == null) return false;
        if (core.storage().isReady()) {
            // Deletes by the stored name, not the lowercased key.
            core.storage().warps().delete(removed.name()).exceptionally(t -> null);
        }
        return true;
    }

    /** Increment the use counter and mark it for the next {@link #flushUses()}. */
    public void recordUse(Warp warp) {
        String key = warp.name().toLowerCase(java.util.Locale.ROOT);
        // Building on the map's copy rather than the argument keeps an older snapshot from undoing
        // a newer edit, and a warp deleted meanwhile (e.g. from a menu opened before) stays deleted.
        Warp current = warps.get(key);
        if (current == null) return;
        Warp bumped = new Warp(current.name(), current.location(), current.category(),
                current.icon(), current.permission(), current.cost(),
                current.description(), current.uses() + 1);
        warps.put(key, bumped);
        dirtyUses.add(key);
    }

    /** Drain the dirty-uses queue and persist each touched warp. */
    public void flushUses() {
        if (dirtyUses.isEmpty()) return;
        for (String key : new ArrayList<>(dirtyUses)) {
            // The key is removed before the read. A use recorded during the flush marks it dirty
            // again, so it is written next time.
            dirtyUses.remove(key);
            Warp w = warps.get(key);
            if (w != null) persist(w);
        }
    }

    /** Edit a single field. {@code icon} accepts any {@link Material} name. */
    public boolean edit(String name, String field, String value) {
        Warp w = warps.get(name.toLowerCase(java.util.Locale.ROOT));
        if (w == null) return false;
        // Values are stored as given. Unknown fields return false and nothing is written.
        Warp updated = switch (field.toLowerCase(java.util.Locale.ROOT)) {
            case "icon" -> new Warp(w.name(), w.location(), w.category(), value,
                    w.permission(), w.cost(), w.description(), w.uses());
            case "permission" -> new Warp(w.name(), w.location(), w.category(),
                    w.icon(), value, w.cost(), w.description(), w.uses());
            case "category" -> new Warp(w.name(), w.location(), value,
                    w.icon(), w.permission(), w.cost(), w.description(), w.uses());
            case "description" -> new Warp(w.name(), w.location(), w.category(),
                    w.icon(), w.permission(), w.cost(), value, w.uses());
            case "cost" -> {
                BigDecimal cost = NumberUtil.parseAmount(value);
                yield new Warp(w.name(), w.location(), w.category(),
                        w.icon(), w.permission(),
                        cost == null ? BigDecimal.ZERO : cost,
                        w.description(), w.uses());
            }
            default -> null;
        };
        if (updated == null) return false;
        // Re-put under the lowercased key. The stored name keeps its casing.
        warps.put(name.toLowerCase(java.util.Locale.ROOT), updated);
        persist(updated);
        return true;
    }
}
