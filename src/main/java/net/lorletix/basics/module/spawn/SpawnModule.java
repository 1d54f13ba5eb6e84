/*
 * Works out where spawn is from this module's config and wires a join/respawn listener plus four
 * commands that read or write those locations. A location is stored under a config path as a world
 * name plus x, y, z, yaw and pitch. read turns a path back into a Location only while that world
 * is loaded, and resolve falls back from the per-world entry to "main" to the world's own spawn.
 * The listener and commands all call back into this one instance, so they share its config field,
 * which onReload swaps. Before onEnable runs, config is null, read yields null and write does
 * nothing.
 */
package net.lorletix.basics.module.spawn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.util.LocationUtil;
import net.lorletix.basics.module.teleport.TeleportService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Resolves "where is spawn?" and registers the player-facing spawn commands.
 */
public final class SpawnModule implements net.lorletix.basics.core.module.Module {

    /**
     * Set in onEnable and used by teleport to look up the TeleportService at call time.
     */
    private ShadowCore core;
    /**
     * Null until onEnable, and replaced on each reload; every reader checks it for null first.
     */
    private ConfigFile config;

    @Override
    public String id() {
        return "spawn";
    }

    @Override
    public List<String> dependsOn() {
        // The teleport method still falls back to a plain teleportAsync when no TeleportService
        // can be found.
        return List.of("core", "teleport");
    }

    @Override
    public void onEnable(ModuleContext context) {
        core = context.core();
        config = context.config();
        // SpawnListener is an inner class that reads this module's config field directly, so
        // registering it once is enough and reloads reach it.
        context.listener(new SpawnListener());
        context.command("spawn", new SpawnCommand(core, this));
        context.command("setspawn", new SetSpawnCommand(core, this));
        context.command("setfirstspawn", new SetFirstSpawnCommand(core, this));
        context.command("firstspawn", new FirstSpawnCommand(core, this));
    }

    @Override
    public void onReload(ModuleContext context) {
        // Only the config is swapped; the listener and commands keep their reference to this
        // module and pick up the new values on their next call.
        this.config = context.config();
    }

    /**
     * The spawn location for {@code player}: the per-world spawn if enabled and set, else the
     * server-wide one, else the world's own spawn.
     */
    public Location resolve(Player player) {
        // Example: per-world.enabled is true, the player is in "nether" and that world has no
        // entry, so "main" is tried; if main's world is not loaded either, the player's current
        // world spawn is returned.
        if (config == null) return player.getWorld().getSpawnLocation();
        if (config.getBool("per-world.enabled", false)) {
            // The world name is used as the key exactly as it is, matching the path that /setspawn
            // --world writes.
            Location perWorld = read("per-world.worlds." + player.getWorld().getName());
            if (perWorld != null) return perWorld;
        }
        Location main = read("main");
        return main != null ? main : player.getWorld().getSpawnLocation();
    }

    /** Where a player lands on their very first join: the first-spawn if set, else {@link #resolve}. */
    public Location resolveFirst(Player player) {
        // The first-join location applies in every world and ignores the per-world setting; when
        // it is unset or its world is unloaded, the normal resolve chain is used.
        Location first = read("first-join.location");
        return first != null ? first : resolve(player);
    }

    /** True when a first-join spawn is configured in a loaded world. */
    public boolean hasFirstSpawn() {
        // A stored first spawn whose world is not loaded counts as unset here, because read
        // returns null in that case.
        return read("first-join.location") != null;
    }

    private Location read(String path) {
        // Only the ".world" key decides whether a location exists; missing coordinates then
        // default to x and z 0.5, y 64, yaw and pitch 0.
        if (config == null || !config.contains(path + ".world")) return null;
        World world = Bukkit.getWorld(config.getString(path + ".world", ""));
        if (world == null) return null;
        return new Location(world,
                config.getDouble(path + ".x", 0.5), config.getDouble(path + ".y", 64),
                config.getDouble(path + ".z", 0.5),
                (float) config.getDouble(path + ".yaw", 0), (float) config.getDouble(path + ".pitch", 0));
    }

    /**
     * Passing null removes the whole subtree at path; a location without a world returns early,
     * leaving the config unsaved and unchanged.
     */
    void write(String path, Location location) {
        if (config == null) return;
        if (location == null) {
            config.set(path, null);
        } else {
            if (location.getWorld() == null) return;
            config.set(path + ".world", location.getWorld().getName());
            config.set(path + ".x", location.getX());
            config.set(path + ".y", location.getY());
            config.set(path + ".z", location.getZ());
            config.set(path + ".yaw", location.getYaw());
            config.set(path + ".pitch", location.getPitch());
        }
        // Every successful write is saved straight away, so each set command persists on its own.
        config.save();
    }

    /** False when the teleport service refused the move (and told the player why). */
    private boolean teleport(Player player, Location target) {
        // The service is looked up on every call rather than cached; without it the move is a bare
        // async teleport, with no warmup or cooldown, reported as accepted.
        TeleportService teleport = core.serviceOrNull(TeleportService.class);
        if (teleport == null) {
            player.teleportAsync(target);
            return true;
        }
        // Absent keys give null warmup and cooldown; both are passed to withOverrides together
        // with the "spawn" tag.
        Duration warmup = config == null ? null : config.getDuration("teleport.warmup", null);
        Duration cooldown = config == null ? null : config.getDuration("teleport.cooldown", null);
        return teleport.teleport(player, target,
                teleport.withOverrides(warmup, cooldown, null, "spawn"));
    }

    private final class SpawnListener implements Listener {

        @EventHandler(priority = EventPriority.NORMAL)
        public void onJoin(PlayerJoinEvent event) {
            Player player = event.getPlayer();
            if (config == null) return;
            // hasPlayedBefore is false only on a player's first join, which selects the first-join
            // branch below.
            boolean firstJoin = !player.hasPlayedBefore();

            if (firstJoin) {
                // First join: teleport to the first-join spawn, then send the join message,
                // the broadcast, and run any configured console commands.
                if (config.getBool("first-join.teleport", true)) {
                    Location target = resolveFirst(player);
                    // The target is worked out now, at join time, and the teleport is scheduled on
                    // the player's entity scheduler with a delay of 5. It goes straight to
                    // teleportAsync, skipping the TeleportService.
                    core.scheduler().entityLater(player, () -> player.teleportAsync(target), 5L);
                }
                String message = config.getString("first-join.message", null);
                if (message != null && !message.isBlank()) {
                    core.messages().sendRaw(player, message, "player", player.getName());
                }
                String broadcast = config.getString("first-join.broadcast", null);
                if (broadcast != null && !broadcast.isBlank()) {
                    for (Player viewer : Bukkit.getOnlinePlayers()) {
                        core.messages().sendRaw(viewer, broadcast, "player", player.getName());
                    }
                }
                // Example: "console:/give <player> bread" for a player named Sam becomes
                // "console:/give Sam bread", then "give Sam bread" once the 8-character "console:"
                // prefix and the slash are stripped. Every entry runs as the console, with or
                // without the prefix.
                for (String command : config.getStringList("first-join.commands")) {
                    String parsed = command.replace("<player>", player.getName());
                    if (parsed.startsWith("console:")) parsed = parsed.substring(8).trim();
                    if (parsed.startsWith("/")) parsed = parsed.substring(1);
                    final String finalCommand = parsed;
                    // Each command is scheduled with a delay of 10, longer than the teleport's
                    // delay of 5.
                    core.scheduler().globalLater(
                            () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand), 10L);
                }
                // Returning here means a first-time player never also gets the on-join teleport
                // below.
                return;
            }

            // Returning player: teleport to spawn on join, if enabled.
            if (!config.getBool("on-join.teleport", false)) return;
            Location target = resolve(player);
            core.scheduler().entityLater(player, () -> player.teleportAsync(target), 5L);
        }

        @EventHandler(priority = EventPriority.NORMAL)
        public void onRespawn(PlayerRespawnEvent event) {
            if (config == null) return;
            // The mode defaults to BED and is matched case-insensitively. VANILLA never touches
            // respawns, BED keeps bed and respawn-anchor respawns and overrides the rest, and any
            // other value overrides every respawn.
            String mode = config.getString("respawn.mode", "BED").toUpperCase(Locale.ROOT);
            if (mode.equals("VANILLA")) return;
            if (mode.equals("BED") && event.isBedSpawn()) return;
            if (mode.equals("BED") && event.isAnchorSpawn()) return;

            Location target = resolve(event.getPlayer());
            if (target != null) event.setRespawnLocation(target);
        }
    }

    static final class SpawnCommand extends ShadowCommand {
        private final SpawnModule module;

        SpawnCommand(ShadowCore core, SpawnModule module) {
            super(core, "spawn");
            this.module = module;
            description("Teleport to spawn");
            permission("shadowbasics.command.spawn");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // "info" only reports the location resolve picks for the sender, without moving
            // anyone.
            if (ctx.has(0) && "info".equalsIgnoreCase(ctx.str(0))) {
                Location target = module.resolve(ctx.player());
                ctx.raw("<gray>Spawn in use: <white><loc>", "loc", LocationUtil.pretty(target));
                return;
            }
            // With an argument but without the .other permission, the argument is ignored and the
            // sender is teleported instead.
            if (ctx.has(0) && ctx.sender().hasPermission("shadowbasics.command.spawn.other")) {
                Player target = ctx.onlinePlayer(0);
                // The success message is sent only when the move was accepted; a refusal is
                // reported to the player by the teleport path itself.
                if (module.teleport(target, module.resolve(target))) ctx.msg("spawn.sent-other", "player", target.getName());
                return;
            }
            Player player = ctx.player();
            if (module.teleport(player, module.resolve(player))) ctx.msg("spawn.teleported");
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index != 0) return List.of();
            // A mutable copy, so online player names can be appended; the partial text is not used
            // to filter here.
            List<String> options = new ArrayList<>(List.of("info"));
            if (ctx.sender().hasPermission("shadowbasics.command.spawn.other")) {
                Bukkit.getOnlinePlayers().forEach(p -> options.add(p.getName()));
            }
            return options;
        }
    }

    static final class SetSpawnCommand extends ShadowCommand {
        private final SpawnModule module;

        SetSpawnCommand(ShadowCore core, SpawnModule module) {
            super(core, "setspawn");
            this.module = module;
            description("Set the server spawn at your position");
            permission("shadowbasics.command.setspawn");
            playerOnly();
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // "--world" stores the location as this world's own spawn; that entry is used by
            // resolve only while per-world.enabled is true.
            boolean perWorld = ctx.has(0) && ctx.str(0).equalsIgnoreCase("--world");
            String path = perWorld ? "per-world.worlds." + player.getWorld().getName() : "main";
            // The full position is saved, facing included, so players arrive looking the same way.
            module.write(path, player.getLocation());
            ctx.msg(perWorld ? "spawn.set-world" : "spawn.set", "world", player.getWorld().getName());
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? List.of("--world") : List.of();
        }
    }

    /** {@code /setfirstspawn} — record where players land on their very first join. */
    static final class SetFirstSpawnCommand extends ShadowCommand {
        private final SpawnModule module;

        SetFirstSpawnCommand(ShadowCore core, SpawnModule module) {
            super(core, "setfirstspawn");
            this.module = module;
            description("Set where a player lands on their very first join");
            permission("shadowbasics.command.setfirstspawn");
            playerOnly();
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // "clear" deletes the stored first-join location, after which resolveFirst falls back
            // to resolve.
            if (ctx.has(0) && ctx.str(0).equalsIgnoreCase("clear")) {
                module.write("first-join.location", null);
                ctx.msg("spawn.first-cleared");
                return;
            }
            module.write("first-join.location", player.getLocation());
            // The reply shows block coordinates, while the saved location keeps the exact
            // decimals.
            ctx.msg("spawn.first-set",
                    "world", player.getWorld().getName(),
                    "x", String.valueOf(player.getLocation().getBlockX()),
                    "y", String.valueOf(player.getLocation().getBlockY()),
                    "z", String.valueOf(player.getLocation().getBlockZ()));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? List.of("clear") : List.of();
        }
    }

    /** {@code /firstspawn} — teleport to the first-join spawn, if one is set. */
    static final class FirstSpawnCommand extends ShadowCommand {
        private final SpawnModule module;

        FirstSpawnCommand(ShadowCore core, SpawnModule module) {
            super(core, "firstspawn");
            this.module = module;
            description("Teleport to the first-join spawn");
            permission("shadowbasics.command.firstspawn");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // Checked first so that resolveFirst cannot quietly fall back to the normal spawn
            // here.
            if (!module.hasFirstSpawn()) {
                ctx.msg("spawn.first-none");
                return;
            }
            Location target = module.resolveFirst(player);
            // This teleports directly, with no warmup or cooldown, and the confirmation is sent
            // without waiting for the async teleport to finish.
            player.teleportAsync(target);
            ctx.msg("spawn.first-teleported",
                    "world", target.getWorld().getName(),
                    "x", String.valueOf(target.getBlockX()),
                    "y", String.valueOf(target.getBlockY()),
                    "z", String.valueOf(target.getBlockZ()));
        }
    }
}
