package net.lorletix.basics.module.teleport;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.util.LocationUtil;
import net.lorletix.basics.core.util.TimeUtil;
import net.lorletix.basics.module.vip.VipService;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Central place for moving players: cooldown, destination safety, blockers,
 * warm-up, cost and /back history are all handled by {@link #teleport}.
 *
 * <p>Warm-up state is keyed per player; a player can have at most one pending
 * teleport. A pending warm-up can be cancelled by moving or taking damage
 * (configurable), and {@code shadowbasics.bypass.tp-warmup} skips it entirely.
 */
public final class TeleportService {

    private final ShadowCore core;

    /** What a teleport attempt looks like; built per command so cooldown/cost vary. */
    public record Options(
            Duration warmup, Duration cooldown, BigDecimal cost, boolean safetyCheck, boolean recordBack, String cooldownKey) {
        public static Options instant() {
            return new Options(Duration.ZERO, Duration.ZERO, BigDecimal.ZERO, true, true, "teleport");
        }
    }

    /**
     * origin is where the warm-up started and is what onMove measures from; finishAt is wall-clock
     * millis.
     */
    private record Pending(Player player, Location target, Options options, Location origin, long finishAt) {}

    /**
     * Keyed by player UUID, so a new warm-up replaces any earlier pending entry for the same
     * player.
     */
    private final Map<UUID, Pending> pending = new LinkedHashMap<>();
    /** Recent locations per player (most recent first) for /back chains. LRU-bounded. */
    private static final int MAX_BACK_HISTORIES = 1_000;
    /**
     * The third argument true gives access order, so get and computeIfAbsent refresh a player;
     * once more than 1000 players are stored, the least recently used history is dropped.
     */
    private final Map<UUID, Deque<Location>> backHistory =
            new LinkedHashMap<>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UUID, Deque<Location>> eldest) {
                    return size() > MAX_BACK_HISTORIES;
                }
            };
    private final Set<TeleportBlocker> blockers = new HashSet<>();

    private Duration defaultWarmup = Duration.ofSeconds(3);
    private Duration defaultCooldown = Duration.ofSeconds(5);
    private BigDecimal defaultCost = BigDecimal.ZERO;
    private boolean cancelOnMove = true;
    private boolean cancelOnDamage = true;
    private double moveTolerance = 0.5;
    private String warmupDisplay = "ACTION_BAR";

    private int backHistorySize = 3;
    private boolean backOnDeath = true;

    private int safetyRadius = 5;
    private int airAbove = 2;
    private boolean requireGround = true;
    private boolean failOnUnsafe = true;
    private Set<Material> unsafeBlocks = Set.of();

    /** Optional guards consulted before a teleport starts. */
    @FunctionalInterface
    public interface TeleportBlocker {
        /** @return a message key to deny with, or {@code null} to allow. */
        String check(Player player, Location from, Location to);
    }

    public TeleportService(ShadowCore core) {
        this.core = core;
    }

    public void configure(ConfigFile config) {
        if (config == null) return;
        this.defaultWarmup = config.getDuration("warmup.duration", Duration.ofSeconds(3));
        this.defaultCooldown = config.getDuration("cooldown.duration", Duration.ofSeconds(5));
        this.defaultCost = config.getDecimal("cost.amount", BigDecimal.ZERO);
        this.cancelOnMove = config.getBool("warmup.cancel-on-move", true);
        this.cancelOnDamage = config.getBool("warmup.cancel-on-damage", true);
        this.moveTolerance = config.getDouble("warmup.move-tolerance", 0.5);
        // Upper-cased so the "ACTION_BAR" comparison in tickWarmup ignores the case written in
        // config.
        this.warmupDisplay = config.getString("warmup.display", "ACTION_BAR").toUpperCase(Locale.ROOT);
        // Default 3; 1 and 20 are the allowed range.
        this.backHistorySize = config.getInt("back.history-size", 3, 1, 20);
        this.backOnDeath = config.getBool("back.on-death", true);
        this.safetyRadius = config.getInt("safety.search-radius", 5, 0, 32);
        this.airAbove = config.getInt("safety.require-air-above", 2, 1, 4);
        this.requireGround = config.getBool("safety.require-solid-ground", true);
        // Only FORCE, in any case, disables failing; any other value, typos included, behaves as
        // CANCEL.
        this.failOnUnsafe = !"FORCE".equalsIgnoreCase(config.getString("safety.on-fail", "CANCEL"));

        Set<Material> unsafe = new HashSet<>();
        // Names that match no Material are skipped. A fresh set replaces the old one, so entries
        // removed from config stop applying on reload.
        for (String name : config.getStringList("safety.unsafe-blocks")) {
            Material material = Material.matchMaterial(name.toUpperCase(Locale.ROOT));
            if (material != null) unsafe.add(material);
        }
        this.unsafeBlocks = unsafe;
    }

    public void registerBlocker(TeleportBlocker blocker) {
        blockers.add(blocker);
    }

    public Options defaults() {
        return new Options(defaultWarmup, defaultCooldown, defaultCost, true, true, "teleport");
    }

    public Options withOverrides(Duration warmup, Duration cooldown, BigDecimal cost, String cooldownKey) {
        return new Options(
                warmup == null ? defaultWarmup : warmup,
                cooldown == null ? defaultCooldown : cooldown,
                cost == null ? defaultCost : cost,
                true, true,
                cooldownKey == null ? "teleport" : cooldownKey);
    }

    /**
     * The single entry point. Applies cooldown → safety → blockers → warm-up
     * → payment → the teleport itself, in that fixed order.
     *
     * @return true if the teleport started (warm-up may still be running); false if it was denied outright.
     */
    public boolean teleport(Player player, Location rawTarget, Options options) {
        // Checked before anything else, so a bad destination never touches cooldown or cost.
        if (rawTarget == null || rawTarget.getWorld() == null) {
            core.messages().send(player, "teleport.invalid-destination");
            return false;
        }
        UUID uuid = player.getUniqueId();

        // Cooldown is checked first.
        Duration cooldown = scaled(player, options.cooldown(), "teleport.cooldown-multiplier");
        // The cooldown is only read here. doTeleport sets it after a successful move, so denied or
        // cancelled attempts do not start it. A VIP multiplier of 0 scales it to zero and skips
        // the check.
        if (!cooldown.isZero() && !player.hasPermission("shadowbasics.bypass.tp-cooldown")) {
            long left = core.cooldowns().remaining(options.cooldownKey(), uuid);
            if (left > 0) {
                core.messages().send(player, "command.cooldown", "time", TimeUtil.formatMillis(left));
                return false;
            }
        }

        Location target = rawTarget;
        if (options.safetyCheck()) {
            // May return a nearby spot within safetyRadius instead of rawTarget; null means none
            // was found.
            Location safe = LocationUtil.findSafe(rawTarget, safetyRadius, unsafeBlocks, airAbove, requireGround);
            if (safe == null) {
                if (failOnUnsafe) {
                    core.messages().send(player, "teleport.unsafe");
                    return false;
                }
                // FORCE: keep the rough target rather than fail the player outright.
            } else {
                target = safe;
            }
        }

        // Blockers see the safety-adjusted target. The first non-null denial wins, and HashSet
        // order is unspecified, so with several denials the message shown is not fixed.
        for (TeleportBlocker blocker : blockers) {
            String denial = blocker.check(player, player.getLocation(), target);
            if (denial != null) {
                core.messages().send(player, denial);
                return false;
            }
        }

        Duration warmup = scaled(player, options.warmup(), "teleport.warmup-multiplier");
        if (player.hasPermission("shadowbasics.bypass.tp-warmup")) warmup = Duration.ZERO;

        // Negative warm-ups from scaling or config count as instant.
        if (warmup.isZero() || warmup.isNegative()) {
            finish(player, target, options);
            return true;
        }

        // Example: a 3 s warm-up started at t gives finishAt = t + 3000.
        Pending entry = new Pending(player, target, options,
                player.getLocation().clone(), System.currentTimeMillis() + warmup.toMillis());
        pending.put(uuid, entry);
        core.messages().send(player, "teleport.warmup-start", "time", TimeUtil.format(warmup));
        // The first check runs 10 ticks later, about 0.5 s at 20 ticks per second.
        tickWarmup(uuid);
        return true;
    }

    /** Checks the pending warm-up every 10 ticks, showing the time left and finishing once it runs out. */
    private void tickWarmup(UUID uuid) {
        core.scheduler().globalLater(() -> {
            Pending entry = pending.get(uuid);
            // The chain ends once the entry is removed by cancel or clear.
            if (entry == null) return;
            Player player = entry.player();
            if (!player.isOnline()) {
                pending.remove(uuid);
                return;
            }
            long left = entry.finishAt() - System.currentTimeMillis();
            if (left <= 0) {
                pending.remove(uuid);
                finish(player, entry.target(), entry.options());
                return;
            }
            if ("ACTION_BAR".equals(warmupDisplay)) {
                player.sendActionBar(core.messages().render(player, "teleport.warmup-bar",
                        "time", TimeUtil.formatMillis(left)));
            }
            tickWarmup(uuid);
        }, 10L);
    }

    private void finish(Player player, Location target, Options options) {
        // Cost is charged only here, after the warm-up, so a cancelled warm-up costs nothing.
        BigDecimal cost = scaledCost(player, options.cost());
        if (!core.economy().isFree(cost)) {
            core.economy().withdraw(player.getUniqueId(), cost, "teleport")
                    .thenAccept(result -> {
                        // The withdrawal completes asynchronously, so the teleport is handed back
                        // to the main thread rather than run on the callback thread. Not the
                        // entity scheduler: it drops the task of a player who has left, and
                        // doTeleport must pay that player back.
                        if (result.ok()) core.scheduler().global(() -> doTeleport(player, target, options, cost));
                        else core.messages().send(player, "economy.not-enough", "amount", cost.toPlainString());
                    });
            return;
        }
        doTeleport(player, target, options, BigDecimal.ZERO);
    }

    /** {@code paid} is given back when the player has left or the move is refused. */
    private void doTeleport(Player player, Location target, Options options, BigDecimal paid) {
        if (!player.isOnline()) {
            core.economy().deposit(player.getUniqueId(), paid, "teleport-refund");
            return;
        }
        // Capture origin BEFORE moving so /back is accurate.
        if (options.recordBack()) pushBack(player, player.getLocation().clone());
        player.teleportAsync(target, PlayerTeleportEvent.TeleportCause.PLUGIN).thenAccept(success -> {
            if (Boolean.TRUE.equals(success)) {
                Duration cooldown = scaled(player, options.cooldown(), "teleport.cooldown-multiplier");
                if (!cooldown.isZero() && !player.hasPermission("shadowbasics.bypass.tp-cooldown")) {
                    // Re-scaled with the current VIP multiplier, which may differ from the one
                    // used at the start check.
                    core.cooldowns().set(options.cooldownKey(), player.getUniqueId(), cooldown);
                }
                player.playSound(target, Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.4f);
            } else {
                core.economy().deposit(player.getUniqueId(), paid, "teleport-refund");
            }
        });
    }

    public boolean hasPending(UUID uuid) {
        return pending.containsKey(uuid);
    }

    public void cancel(UUID uuid, String reasonKey) {
        Pending entry = pending.remove(uuid);
        if (entry != null && reasonKey != null) {
            core.messages().send(entry.player(), reasonKey);
        }
    }

    /** Called from the move listener; cancels warm-ups if the player walked away. */
    public void onMove(Player player, Location to) {
        if (!cancelOnMove) return;
        Pending entry = pending.get(player.getUniqueId());
        if (entry == null) return;
        Location origin = entry.origin();
        // World is compared by reference, and distance squared avoids a sqrt. Example: a tolerance
        // of 0.5 compares against 0.25.
        if (origin.getWorld() != to.getWorld() || origin.distanceSquared(to) > moveTolerance * moveTolerance) {
            cancel(player.getUniqueId(), "teleport.warmup-cancel-move");
        }
    }

    public void onDamage(Player player) {
        if (!cancelOnDamage) return;
        if (pending.containsKey(player.getUniqueId())) {
            cancel(player.getUniqueId(), "teleport.warmup-cancel-damage");
        }
    }

    public boolean needsMoveListener() {
        return cancelOnMove;
    }

    // ----- /back history -----

    public void pushBack(Player player, Location location) {
        if (location == null || location.getWorld() == null) return;
        Deque<Location> history = backHistory.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<>());
        // Newest first. Anything past backHistorySize is trimmed from the oldest end, so a smaller
        // size set on reload only takes effect on the next push.
        history.addFirst(location);
        while (history.size() > backHistorySize) history.removeLast();
    }

    /**
     * Returns the entry {@code index} steps back (1 = most recent previous location) without removing it;
     * falls back to the most recent entry if the history is shorter.
     */
    public Location peekBack(Player player, int index) {
        Deque<Location> history = backHistory.get(player.getUniqueId());
        if (history == null || history.isEmpty()) return null;
        // An index below 1 counts as 1. Example: with history [A, B, C], index 2 gives B and index
        // 5 falls back to A.
        int wanted = Math.max(1, index);
        int i = 0;
        for (Location location : history) {
            if (++i == wanted) return location;
        }
        return history.peekFirst();
    }

    public boolean backOnDeath() {
        return backOnDeath;
    }

    public void clear(UUID uuid) {
        pending.remove(uuid);
        backHistory.remove(uuid);
    }

    private Duration scaled(Player player, Duration base, String perk) {
        // Null or zero skips the VIP lookup entirely.
        if (base == null || base.isZero()) return Duration.ZERO;
        VipService vip = core.serviceOrNull(VipService.class);
        if (vip == null) return base;
        double factor = vip.multiplier(player.getUniqueId(), perk, 1.0);
        if (factor == 1.0) return base;
        // Example: 5000 ms × 0.5 gives 2500 ms. A negative factor is clamped to 0.
        return Duration.ofMillis(Math.max(0, (long) (base.toMillis() * factor)));
    }

    private BigDecimal scaledCost(Player player, BigDecimal base) {
        // Null, zero or negative costs all become free.
        if (base == null || base.signum() <= 0) return BigDecimal.ZERO;
        VipService vip = core.serviceOrNull(VipService.class);
        if (vip == null) return base;
        double factor = vip.multiplier(player.getUniqueId(), "economy.cost-multiplier", 1.0);
        if (factor == 1.0) return base;
        // Example: 100 × 0.8 gives 80.0; the result keeps BigDecimal scale.
        return base.multiply(BigDecimal.valueOf(factor));
    }

    public Predicate<Player> busy() {
        // Reads the live map, so the result stays current after it is returned.
        return player -> pending.containsKey(player.getUniqueId());
    }
}
