package net.lorletix.basics.module.portal;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.action.Conditions;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.text.MessageService;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Portals: a cuboid in the world that runs actions when a player steps into it.
 *
 * <p>A portal is an axis-aligned block volume, defined by two corners, in a config file.</p>
 */
public final class PortalModule implements net.lorletix.basics.core.module.Module {

    private ShadowCore core;
    private PortalService service;

    /** A portal: an axis-aligned block cuboid and what happens when a player is in it. */
    record Portal(String id, String world,
                  int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                  List<String> actions, String permission, String deniedMessage,
                  Duration cooldown, BigDecimal cost, String requiredVip,
                  Duration requiredPlaytime, Material triggerBlock,
                  Sound sound, float volume, float pitch,
                  Particle particle, int particleCount,
                  String title) {

        /**
         * Both bounds are inclusive and compared in block coordinates. For example, minX 10 and
         * maxX 13 cover the four blocks 10, 11, 12 and 13.
         */
        boolean contains(final Location location) {
            return location.getBlockX() >= minX && location.getBlockX() <= maxX
                    && location.getBlockY() >= minY && location.getBlockY() <= maxY
                    && location.getBlockZ() >= minZ && location.getBlockZ() <= maxZ;
        }
    }

    @Override
    public String id() {
        return "portal";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(final ModuleContext context) {
        core = context.core();
        service = new PortalService(core);
        service.load(context.config());
        // readSafety uses the guard field, which is set at construction and so already exists
        // here.
        readSafety(context.config());
        context.publish(PortalService.class, service);

        // The move listener is registered even with no portals, so portals added later by a
        // reload or the wand fire without a restart.
        context.listener(new MoveWatcher());
        if (!service.isEmpty()) {
            core.logger().info("Portals loaded: " + service.count());
        }
        // The wand listener and the command are registered even with no portals, so the first
        // portal can still be created.
        context.listener(service.wandListener());
        context.command("portal", new PortalCommand(core, service));
    }

    private void readSafety(final net.lorletix.basics.core.config.ConfigFile config) {
        if (config == null) {
            return;
        }
        // The grace defaults to one second and the per-window limit to 20. PortalGuard.configure
        // clamps both again.
        guard.configure(config.getDuration("safety.grace", java.time.Duration.ofSeconds(1)).toMillis(),
                config.getInt("safety.max-per-10s", 20, 1, 200));
    }

    @Override
    public void onReload(final ModuleContext context) {
        // Reload refreshes portals and safety settings; the move listener is already registered.
        service.load(context.config());
        readSafety(context.config());
    }

    private final PortalGuard guard = new PortalGuard();

    /** Fires a portal when a player moves into it. */
    private final class MoveWatcher implements Listener {

        /** A player who leaves takes their grace, rate window and payment lock along. */
        @EventHandler
        public void onQuit(final org.bukkit.event.player.PlayerQuitEvent event) {
            guard.forget(event.getPlayer().getUniqueId());
        }

        /**
         * MONITOR with ignoreCancelled means this runs after other handlers and skips moves they
         * cancelled, so a cancelled move never fires a portal.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onMove(final PlayerMoveEvent event) {
            final Location from = event.getFrom();
            final Location to = event.getTo();
            // Same block is the common case and the cheap case; only a block change can
            // enter a cuboid.
            if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                    && from.getBlockZ() == to.getBlockZ()) {
                return;
            }
            final Player player = event.getPlayer();
            // Dead players and players within the grace after a trigger are ignored.
            if (player.isDead()) {
                return;
            }
            // The grace is checked before the portal lookup, so muted players skip the search
            // entirely.
            if (guard.muted(player.getUniqueId())) {
                return;
            }
            final Portal portal = service.at(to);
            if (portal == null) {
                return;
            }
            // Walk in: fire. Walk around inside: nothing.
            if (service.at(from) == portal) {
                return;
            }
            enter(player, portal, to);
        }
    }

    private void enter(final Player player, final Portal portal, final Location where) {
        // The block gate is read before anything is spent or arms a cooldown.
        if (portal.triggerBlock() != null && where.getBlock().getType() != portal.triggerBlock()) {
            return;
        }
        if (portal.permission() != null && !portal.permission().isBlank()
                && !player.hasPermission(portal.permission())) {
            if (portal.deniedMessage() != null && !portal.deniedMessage().isBlank()) {
                core.messages().sendRaw(player, portal.deniedMessage());
            }
            return;
        }
        // Requirements are checked before any payment, so a player short of them does not pay.
        if (portal.requiredVip() != null && !portal.requiredVip().isBlank()
                && !Conditions.test(core, player, "has-vip:" + portal.requiredVip())) {
            core.messages().send(player, "portal.need-vip", "tier", portal.requiredVip());
            return;
        }
        if (portal.requiredPlaytime() != null && !portal.requiredPlaytime().isZero()
                && !Conditions.test(core, player, "playtime:" + net.lorletix.basics.core.util.TimeUtil.format(portal.requiredPlaytime()))) {
            core.messages().send(player, "portal.need-playtime",
                    "time", net.lorletix.basics.core.util.TimeUtil.format(portal.requiredPlaytime()));
            return;
        }
        // Cooldowns are keyed per portal id, so each portal has its own cooldown per player.
        final String cooldownKey = "portal." + portal.id();
        final boolean hasCooldown = portal.cooldown() != null && !portal.cooldown().isZero();
        // A portal on cooldown does nothing, silently.
        if (hasCooldown && core.cooldowns().isOnCooldown(cooldownKey, player.getUniqueId())) {
            return;
        }
        // Rate fuse against portals that lead into each other: refuse and tell the operator.
        if (guard.tooFast(player.getUniqueId())) {
            core.logger().warning("Player " + player.getName() + " triggered portals far too often; "
                    + "portal '" + portal.id() + "' was refused. Check for two portals that lead "
                    + "into each other.");
            return;
        }
        // Only one payment per player may be in flight; re-entering meanwhile is ignored.
        final BigDecimal cost = portal.cost();
        // A zero or negative cost, or one the economy treats as free, skips payment and fires
        // straight away below.
        if (cost != null && cost.signum() > 0 && !core.economy().isFree(cost)) {
            if (guard.isPaying(player.getUniqueId())) {
                return;
            }
            guard.paymentStarted(player.getUniqueId());
            // The withdrawal completes later. Its result is handled on the player's scheduler
            // because it messages the player, sets cooldowns and runs actions.
            core.economy().withdraw(player.getUniqueId(), cost, "portal:" + portal.id())
                    .thenAccept(result -> core.scheduler().entity(player, () -> {
                        // The in-flight flag is cleared before the result is checked, so a refused
                        // charge lets the player try again on the next entry.
                        guard.paymentFinished(player.getUniqueId());
                        if (!result.ok()) {
                            core.messages().send(player, "economy.not-enough",
                                    "amount", core.economy().format(cost, core.messages().localeOf(player)));
                            return;
                        }
                        // The cooldown starts only when the payment clears: a refused charge
                        // does not arm it, so a player short of the money is not locked out.
                        if (hasCooldown) {
                            core.cooldowns().set(cooldownKey, player.getUniqueId(), portal.cooldown());
                        }
                        fire(player, portal);
                    }));
            // The portal fires from the payment callback, never here.
            return;
        }
        if (hasCooldown) {
            core.cooldowns().set(cooldownKey, player.getUniqueId(), portal.cooldown());
        }
        fire(player, portal);
    }

    /**
     * Runs a portal that passed every check: arms the re-entry grace, plays the effects
     * and runs the actions.
     */
    private void fire(final Player player, final Portal portal) {
        // The grace is armed before effects and actions run, so anything they do to the player's
        // position cannot re-trigger a portal during the grace.
        guard.triggered(player.getUniqueId());

        if (portal.sound() != null) {
            player.playSound(player.getLocation(), portal.sound(), portal.volume(), portal.pitch());
        }
        // A short burst at the player.
        if (portal.particle() != null && portal.particleCount() > 0) {
            // Particles are centred one block above the feet, with a spread of 0.4, 0.8 and 0.4
            // and a speed of 0.02.
            player.getWorld().spawnParticle(portal.particle(),
                    player.getLocation().add(0, 1, 0), portal.particleCount(), 0.4, 0.8, 0.4, 0.02);
        }
        if (portal.title() != null && !portal.title().isBlank()) {
            // The portal title is shown with an empty subtitle.
            player.showTitle(net.kyori.adventure.title.Title.title(
                    core.messages().parse(portal.title()), net.kyori.adventure.text.Component.empty()));
        }
        core.actions().run(player, portal.actions());
    }

    /**
     * Reads the portals from the {@code portals} section, keyed by lower-cased id.
     * Entries without a world or without actions are skipped with a warning.
     */
    static Map<String, Portal> read(final ShadowCore core,
                                    final net.lorletix.basics.core.config.ConfigFile config) {
        final Map<String, Portal> portals = new LinkedHashMap<>();
        if (config == null) {
            return portals;
        }
        final org.bukkit.configuration.ConfigurationSection root = config.section("portals");
        if (root == null) {
            return portals;
        }
        // Entries are kept in config order. Two ids that differ only in case share one key, and
        // the later entry replaces the earlier.
        for (final String id : root.getKeys(false)) {
            final org.bukkit.configuration.ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null) {
                continue;
            }
            final String world = section.getString("world");
            if (world == null || world.isBlank()) {
                core.logger().warning("Portal " + id + " has no world; skipped.");
                continue;
            }
            // A missing coordinate reads as 0.
            final int x1 = section.getInt("corner1.x");
            final int y1 = section.getInt("corner1.y");
            final int z1 = section.getInt("corner1.z");
            final int x2 = section.getInt("corner2.x");
            final int y2 = section.getInt("corner2.y");
            final int z2 = section.getInt("corner2.z");

            final List<String> actions = section.getStringList("actions");
            if (actions.isEmpty()) {
                core.logger().warning("Portal " + id + " has no actions; skipped.");
                continue;
            }
            // Corners are normalised so that min is never above max. For example, corner1 x 5 and
            // corner2 x 2 give minX 2 and maxX 5.
            portals.put(id.toLowerCase(java.util.Locale.ROOT), new Portal(
                    id.toLowerCase(java.util.Locale.ROOT), world,
                    Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                    Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2),
                    actions,
                    section.getString("permission"),
                    section.getString("denied-message"),
                    parseDuration(section.getString("cooldown")),
                    parseAmount(section.getString("cost.amount")),
                    section.getString("requirements.vip-tier"),
                    parseDuration(section.getString("requirements.playtime")),
                    material(section.getString("trigger-block")),
                    MessageService.soundOf(section.getString("effects.sound.name")),
                    (float) section.getDouble("effects.sound.volume", 0.5),
                    (float) section.getDouble("effects.sound.pitch", 1.0),
                    particle(section.getString("effects.particles.type")),
                    section.getInt("effects.particles.count", 0),
                    section.getString("effects.title")));
        }
        return portals;
    }

    private static java.time.Duration parseDuration(final String raw) {
        // A blank or missing value gives null, meaning no cooldown or no playtime requirement.
        // enter treats null and zero alike.
        return raw == null || raw.isBlank() ? null : net.lorletix.basics.core.util.TimeUtil.parse(raw);
    }

    private static BigDecimal parseAmount(final String raw) {
        if (raw == null || raw.isBlank()) {
            // A missing or unparseable cost becomes zero, which makes the portal free.
            return BigDecimal.ZERO;
        }
        final BigDecimal parsed = net.lorletix.basics.core.util.NumberUtil.parseAmount(raw);
        return parsed == null ? BigDecimal.ZERO : parsed;
    }

    private static org.bukkit.Material material(final String raw) {
        // matchMaterial returns null for an unknown name, which leaves the portal with no
        // trigger-block gate.
        return raw == null || raw.isBlank() ? null : org.bukkit.Material.matchMaterial(raw);
    }

    private static org.bukkit.Particle particle(final String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return org.bukkit.Particle.valueOf(raw.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    /** The chunks a portal's cuboid spans, as keys. */
    static List<Long> chunkKeys(final Portal portal) {
        final List<Long> keys = new ArrayList<>();
        // The shift by 4 is a floor division by 16, so negative coordinates land in the correct
        // chunk. For example, minX -5 and maxX 20 span chunks -1 to 1.
        for (int cx = portal.minX() >> 4; cx <= portal.maxX() >> 4; cx++) {
            for (int cz = portal.minZ() >> 4; cz <= portal.maxZ() >> 4; cz++) {
                // The high 32 bits hold cx and the low 32 bits hold cz. The mask stops a negative
                // cz from sign-extending over cx, so cx 1 and cz -1 give 0x00000001FFFFFFFF.
                keys.add((long) cx << 32 | (cz & 0xFFFFFFFFL));
            }
        }
        return keys;
    }

    /** The chunk a location stands in, in the same key space as {@link #chunkKeys}. */
    static long chunkKey(final Location location) {
        // Shift binds tighter than &, and & tighter than |, so this is the same key as chunkKeys.
        return (long) (location.getBlockX() >> 4) << 32 | (location.getBlockZ() >> 4) & 0xFFFFFFFFL;
    }
}
