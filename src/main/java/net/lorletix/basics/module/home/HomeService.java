/*
 * Keeps each player's homes in memory, keyed by lowercased name, and mirrors every change to the
 * storage layer. load() fills the cache asynchronously from stored records, and unload() drops it.
 * set(), delete() and setIcon() change memory first and then write to storage without waiting for
 * the result. set() checks naming, world and per-player limit rules, which configure() replaces at
 * runtime. limitOf() combines the default limit, numeric permission nodes and the VIP value, then
 * caps the result.
 */
package net.lorletix.basics.module.home;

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
import java.util.regex.Pattern;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.module.vip.VipService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * In-memory home store with limit/naming/blacklist enforcement and persistence
 * through the storage layer.
 */
public final class HomeService {

    private final ShadowCore core;
    /**
     * owner -> (name-lowercase -> Home). Not loaded until load() completes; set() creates an empty
     * map for a user with none loaded yet.
     */
    private final Map<UUID, Map<String, Home>> homes = new ConcurrentHashMap<>();

    /**
     * These defaults apply until configure() is called with a non-null config.
     */
    private int defaultLimit = 1;
    /**
     * A negative hard cap means no cap: limitOf() then leaves the limit uncapped and treats the
     * unlimited permission as Integer.MAX_VALUE.
     */
    private int hardCap = 50;
    private boolean permissionBased = true;
    private int maxNameLength = 16;
    private Pattern namePattern = Pattern.compile("[a-zA-Z0-9_-]+");
    private List<String> blacklistNames = List.of();
    private List<String> blacklistWorlds = List.of();
    private String defaultName = "home";
    private boolean allowCustomIcon = true;
    private boolean deleteFromMenu = true;

    public HomeService(ShadowCore core) {
        this.core = core;
    }

    /**
     * A null config leaves every current setting unchanged.
     */
    public void configure(ConfigFile cfg) {
        if (cfg == null) return;
        defaultLimit = cfg.getInt("limits.default", 1, 0, 1000);
        hardCap = cfg.getInt("limits.hard-cap", 50, -1, 10000);
        permissionBased = cfg.getBool("limits.permission-based", true);
        maxNameLength = cfg.getInt("naming.max-length", 16, 1, 32);
        defaultName = cfg.getString("naming.default-name", "home");
        blacklistNames = cfg.getStringList("naming.blacklist");
        blacklistWorlds = cfg.getStringList("placement.blacklist-worlds");
        allowCustomIcon = cfg.getBool("gui.allow-custom-icon", true);
        deleteFromMenu = cfg.getBool("gui.right-click-delete", true);
        String p = cfg.getString("naming.pattern", "[a-zA-Z0-9_-]+");
        // If the configured pattern does not compile, a warning is logged and the pattern already
        // in effect stays, so names are still validated.
        try {
            namePattern = Pattern.compile(p);
        } catch (Exception ex) {
            core.logger().warning("Invalid home name pattern: " + p);
        }
    }

    public String defaultName() { return defaultName; }
    public boolean deleteFromMenu() { return deleteFromMenu; }
    public boolean allowCustomIcon() { return allowCustomIcon; }

    // ---------------------------------------------------------------------
    // Loading / access
    // ---------------------------------------------------------------------

    public CompletableFuture<Void> load(UUID user) {
        // With storage not ready, the cache is left as it is and no map is created for the user.
        if (!core.storage().isReady()) return CompletableFuture.completedFuture(null);
        // Storage failures are reported, and the future still completes normally with any
        // existing map left untouched.
        return core.storage().homes().load(user).thenAccept(records -> {
            // Records whose world is not loaded are skipped, not kept with a null world. Record
            // names that differ only in case share one key, and the later record replaces the
            // earlier one.
            Map<String, Home> map = new LinkedHashMap<>();
            for (Records.HomeRecord r : records) {
                World world = Bukkit.getWorld(r.world());
                if (world == null) continue;
                Location loc = new Location(world, r.x(), r.y(), r.z(), r.yaw(), r.pitch());
                map.put(r.name().toLowerCase(Locale.ROOT), new Home(user, r.name(), loc, r.icon(), r.createdAt()));
            }
            // A player who left while the read ran is not cached again. Homes set meanwhile are
            // newer than the stored ones and stay.
            if (Bukkit.getPlayer(user) == null) return;
            // If no map is held, the loaded map itself is stored. Otherwise only names the held
            // map lacks are added, so a home set during the read is not replaced by its older
            // stored copy.
            homes.merge(user, map, (held, loaded) -> {
                loaded.forEach(held::putIfAbsent);
                return held;
            });
        }).exceptionally(ex -> {
            core.errors().report(ex, "homes-load");
            return null;
        });
    }

    /**
     * After unload, lookups return empty results until load() runs again.
     */
    public void unload(UUID user) {
        homes.remove(user);
    }

    /**
     * Returns a new list sorted case-insensitively by display name, so changing it does not touch
     * the cache. The list is empty for a user with no loaded map.
     */
    public List<Home> homesOf(UUID user) {
        Map<String, Home> map = homes.get(user);
        if (map == null) return List.of();
        List<Home> list = new ArrayList<>(map.values());
        list.sort(Comparator.comparing(Home::name, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /**
     * Matching ignores case because keys are lowercased. For example, "Base" and "BASE" both find
     * the home saved as "base".
     */
    public Optional<Home> home(UUID user, String name) {
        Map<String, Home> map = homes.get(user);
        if (map == null || name == null) return Optional.empty();
        return Optional.ofNullable(map.get(name.toLowerCase(Locale.ROOT)));
    }

    public List<String> namesOf(UUID user) {
        List<String> names = new ArrayList<>();
        for (Home h : homesOf(user)) names.add(h.name());
        return names;
    }

    // ---------------------------------------------------------------------
    // Limits
    // ---------------------------------------------------------------------

    public int limitOf(Player player) {
        // The result is the highest of the default, numeric permission tails and the VIP value,
        // then reduced to the hard cap. Example: default 1, nodes ...homes.3 and ...homes.5, VIP
        // value 8 and hard cap 6 give max(1,3,5)=5, then 8, then min(8,6)=6.
        int limit = defaultLimit;
        if (permissionBased) {
            // The unlimited node returns at once, so numeric nodes and the VIP value are not
            // consulted.
            if (player.hasPermission("shadowbasics.limit.homes.unlimited")) {
                return hardCap < 0 ? Integer.MAX_VALUE : hardCap;
            }
            for (org.bukkit.permissions.PermissionAttachmentInfo info : player.getEffectivePermissions()) {
                String node = info.getPermission();
                // Nodes granted with a false value are skipped, and a tail that is not an integer
                // is ignored. A smaller number cannot lower the limit because Math.max keeps the
                // larger value.
                if (!info.getValue() || !node.startsWith("shadowbasics.limit.homes.")) continue;
                String tail = node.substring("shadowbasics.limit.homes.".length());
                try {
                    limit = Math.max(limit, Integer.parseInt(tail));
                } catch (NumberFormatException ignored) {
                    // not a numeric node
                }
            }
        }
        VipService vip = core.serviceOrNull(VipService.class);
        if (vip != null) {
            // The current limit is passed as the VIP default, and Math.max keeps VIP from ever
            // lowering the limit.
            limit = Math.max(limit, vip.intValue(player.getUniqueId(), "homes.limit", limit));
        }
        if (hardCap >= 0) limit = Math.min(limit, hardCap);
        return limit;
    }

    // ---------------------------------------------------------------------
    // Mutation
    // ---------------------------------------------------------------------

    public enum SetResult { OK, OVERWROTE, LIMIT_REACHED, BAD_NAME, WORLD_BLOCKED, NO_STORAGE }

    public SetResult set(Player player, String rawName, Location location) {
        // The checks run in this order, and the first one that fails decides the result: storage,
        // name length, pattern, name blacklist, world blacklist, limit.
        if (!core.storage().isReady()) return SetResult.NO_STORAGE;
        // A null or blank name falls back to the configured default name; any other name is
        // trimmed before it is checked.
        String name = rawName == null || rawName.isBlank() ? defaultName : rawName.trim();
        if (name.length() > maxNameLength || !namePattern.matcher(name).matches()) return SetResult.BAD_NAME;
        for (String bad : blacklistNames) {
            // The name blacklist ignores case, while the world blacklist below needs an exact
            // world-name match.
            if (bad.equalsIgnoreCase(name)) return SetResult.BAD_NAME;
        }
        if (location.getWorld() != null && blacklistWorlds.contains(location.getWorld().getName())) {
            return SetResult.WORLD_BLOCKED;
        }
        UUID user = player.getUniqueId();
        // The map is created before the limit check, so a rejected first home still leaves an
        // empty map cached.
        Map<String, Home> map = homes.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        boolean overwrite = map.containsKey(name.toLowerCase(Locale.ROOT));
        // Overwriting an existing name skips the limit check. Example: with limit 2 and homes "a"
        // and "b", setting "A" overwrites, while setting "c" gives LIMIT_REACHED.
        if (!overwrite && map.size() >= limitOf(player)) return SetResult.LIMIT_REACHED;

        // The location is cloned so later changes to the caller's Location do not move the home.
        // An overwrite keeps the old icon but resets createdAt to now.
        Home home = new Home(user, name, location.clone(),
                overwrite ? map.get(name.toLowerCase(Locale.ROOT)).icon() : null, System.currentTimeMillis());
        map.put(name.toLowerCase(Locale.ROOT), home);
        // Memory is updated first; a failed save is reported to the console and the owner, and
        // memory then holds a home storage lacks.
        persist(home);
        return overwrite ? SetResult.OVERWROTE : SetResult.OK;
    }

    private void persist(Home home) {
        // A save failure is reported under an error id, and that id is sent to the owner through
        // the scheduler's entity task, but only if the owner is online.
        if (!core.storage().isReady()) return;
        Location l = home.location();
        Records.HomeRecord record = new Records.HomeRecord(home.name(),
                l.getWorld() == null ? "world" : l.getWorld().getName(),
                l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch(),
                home.icon(), home.createdAt());
        core.storage().homes().save(home.owner(), record).exceptionally(ex -> {
            String id = core.errors().report(ex, "homes-save");
            Player owner = Bukkit.getPlayer(home.owner());
            if (owner != null)
                core.scheduler().entity(owner, () -> core.messages().send(owner, "command.error", "id", id));
            return null;
        });
    }

    /**
     * The name must not be null because it is lowercased. The storage delete uses the stored
     * display name, not the lowercased key.
     */
    public boolean delete(UUID user, String name) {
        Map<String, Home> map = homes.get(user);
        if (map == null) return false;
        Home removed = map.remove(name.toLowerCase(Locale.ROOT));
        if (removed == null) return false;
        // The in-memory home is removed even when storage is not ready, and it then stays in
        // storage.
        if (core.storage().isReady()) {
            core.storage().homes().delete(user, removed.name()).exceptionally(ex -> {
                core.errors().report(ex, "homes-delete");
                return null;
            });
        }
        return true;
    }

    /** Sets a home's icon material and persists. */
    public boolean setIcon(UUID user, String name, Material material) {
        // Home is a record, so a changed icon means building a new value and replacing the entry.
        // A null material clears the icon, and iconOf() then falls back to the red bed.
        Map<String, Home> map = homes.get(user);
        if (map == null) return false;
        Home home = map.get(name.toLowerCase(Locale.ROOT));
        if (home == null) return false;
        Home updated = new Home(user, home.name(), home.location(),
                material == null ? null : material.name(), home.createdAt());
        map.put(name.toLowerCase(Locale.ROOT), updated);
        persist(updated);
        return true;
    }

    /**
     * An icon name that does not match a material, or that names a material with no item form,
     * falls back to RED_BED just as a missing icon does.
     */
    public Material iconOf(Home home) {
        if (home.icon() != null) {
            Material m = Material.matchMaterial(home.icon());
            if (m != null && m.isItem()) return m;
        }
        return Material.RED_BED;
    }

    /** A saved home value. */
    public record Home(UUID owner, String name, Location location, String icon, long createdAt) {
    }
}
