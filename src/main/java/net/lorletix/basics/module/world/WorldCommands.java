/*
 * Provides server admin commands as nested ShadowCommand subclasses: world management, time,
 * weather, entity removal and read-only vitals. Each run method reads positional arguments from
 * CommandCtx, often resolves a target world through the shared worldOf helper, acts through the
 * Bukkit API and replies with message keys; complete supplies tab suggestions, mostly from
 * worldNames. A world reset, and a killall by a player that reaches the confirmation threshold,
 * run inside core.confirmations() callbacks, so they look up their world or targets again when
 * confirmed. A reset unloads the world, deletes its folder on the async scheduler, then loads it
 * again on the global scheduler.
 */
package net.lorletix.basics.module.world;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;

/** World, time, weather, killall and the server vitals commands. */
final class WorldCommands {

    /**
     * Not instantiable; the outer class only groups the nested commands and their static helpers.
     */
    private WorldCommands() {}

    /**
     * Builds a new list of the loaded worlds' names in Bukkit's order; used as tab suggestions by
     * most commands here.
     */
    private static List<String> worldNames() {
        List<String> names = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) names.add(world.getName());
        return names;
    }

    /**
     * Resolves an optional world argument at the given position: with none, a player gets their
     * own world and any other sender the first loaded world; a name that matches no loaded world
     * throws what ctx.fail returns, ending the command. Callers pass different indexes because the
     * world comes after the other optional arguments.
     */
    private static World worldOf(CommandCtx ctx, int index) {
        if (!ctx.has(index)) return ctx.isPlayer() ? ctx.player().getWorld() : Bukkit.getWorlds().get(0);
        World world = Bukkit.getWorld(ctx.str(index));
        if (world == null) throw ctx.fail("world.unknown", "world", ctx.str(index));
        return world;
    }

    static final class WorldCommand extends ShadowCommand {

        /**
         * Supplies world loading and the per-world rules applied after a load or reset.
         */
        private final WorldModule module;

        WorldCommand(ShadowCore core, WorldModule module) {
            super(core, "world");
            this.module = module;
            description("Load, inspect and configure worlds");
            permission("shadowbasics.command.world");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // A missing first argument defaults to "list", and any unrecognized word also falls to
            // the default branch, so both "/world" and "/world foo" list the worlds.
            String sub = ctx.str(0, "list").toLowerCase(Locale.ROOT);
            switch (sub) {
                case "tp" -> teleport(ctx);
                case "load" -> load(ctx);
                case "unload" -> unload(ctx);
                case "info" -> info(ctx);
                case "gamerule" -> gamerule(ctx);
                case "reset" -> reset(ctx);
                default -> list(ctx);
            }
        }

        private void list(CommandCtx ctx) {
            ctx.msg("world.list-header", "count", String.valueOf(Bukkit.getWorlds().size()));
            for (World world : Bukkit.getWorlds()) {
                ctx.msg("world.list-entry",
                        "world", world.getName(),
                        "environment", world.getEnvironment().name().toLowerCase(Locale.ROOT),
                        "players", String.valueOf(world.getPlayers().size()),
                        "chunks", String.valueOf(world.getLoadedChunks().length),
                        "entities", String.valueOf(world.getEntities().size()));
            }
        }

        private void teleport(CommandCtx ctx) {
            Player player = ctx.player();
            // A missing name defaults to an empty string, so Bukkit.getWorld is never called with
            // null.
            World world = Bukkit.getWorld(ctx.str(1, ""));
            if (world == null) throw ctx.fail("world.unknown", "world", ctx.str(1, ""));
            // teleportAsync does not block, so the confirmation message can be sent before the
            // teleport completes.
            player.teleportAsync(world.getSpawnLocation());
            ctx.msg("world.teleported", "world", world.getName());
        }

        private void load(CommandCtx ctx) {
            String name = ctx.str(1);
            if (name == null) { ctx.raw("<red>Usage: /world load <name>"); return; }
            // Checks run in order: usage, already loaded, folder present, then the actual load;
            // each failure stops before module.load is called.
            if (Bukkit.getWorld(name) != null) throw ctx.fail("world.already-loaded", "world", name);
            // Only an existing directory under the server's world container passes, e.g. "/world
            // load arena" needs the folder arena inside it.
            if (!new File(Bukkit.getWorldContainer(), name).isDirectory()) {
                throw ctx.fail("world.no-folder", "world", name);
            }
            ctx.msg("world.loading", "world", name);
            World world = module.load(name);
            if (world == null) throw ctx.fail("world.load-failed", "world", name);
            // A null result leaves the world's settings as loaded; otherwise the same rules are
            // applied as after a reset.
            WorldModule.Rules rules = module.rulesOf(world);
            if (rules != null) module.apply(world, rules);
            ctx.msg("world.loaded", "world", name);
        }

        private void unload(CommandCtx ctx) {
            World world = Bukkit.getWorld(ctx.str(1, ""));
            if (world == null) throw ctx.fail("world.unknown", "world", ctx.str(1, ""));
            // The first loaded world is the evacuation target, so unloading it is refused.
            if (world.equals(Bukkit.getWorlds().get(0))) throw ctx.fail("world.cannot-unload-main");
            World fallback = Bukkit.getWorlds().get(0);
            // Iterates over a copy because teleporting players out changes the world's player
            // list; the synchronous teleport empties the world before unloadWorld, which Bukkit
            // refuses while players remain.
            for (Player player : new ArrayList<>(world.getPlayers())) {
                player.teleport(fallback.getSpawnLocation());
                core.messages().send(player, "world.evacuated", "world", world.getName());
            }
            // The true flag saves the world's chunks while unloading; a false return becomes an
            // unload-failed error.
            if (Bukkit.unloadWorld(world, true)) {
                ctx.msg("world.unloaded", "world", world.getName());
            } else {
                throw ctx.fail("world.unload-failed", "world", world.getName());
            }
        }

        private void info(CommandCtx ctx) {
            // The world is optional here, unlike load, unload, tp and reset.
            World world = worldOf(ctx, 1);
            ctx.msg("world.info-header", "world", world.getName());
            ctx.msg("world.info-line", "key", "environment", "value", world.getEnvironment().name().toLowerCase(Locale.ROOT));
            ctx.msg("world.info-line", "key", "seed", "value", String.valueOf(world.getSeed()));
            ctx.msg("world.info-line", "key", "difficulty", "value", world.getDifficulty().name());
            ctx.msg("world.info-line", "key", "pvp", "value", String.valueOf(world.getPVP()));
            ctx.msg("world.info-line", "key", "time", "value", String.valueOf(world.getTime()));
            ctx.msg("world.info-line", "key", "players", "value", String.valueOf(world.getPlayers().size()));
            ctx.msg("world.info-line", "key", "chunks", "value", String.valueOf(world.getLoadedChunks().length));
            ctx.msg("world.info-line", "key", "entities", "value", String.valueOf(world.getEntities().size()));
        }

        private void gamerule(CommandCtx ctx) {
            String worldName = ctx.str(1);
            String ruleName = ctx.str(2);
            String value = ctx.str(3);
            // All three arguments are required, and the world must be named explicitly rather than
            // through worldOf.
            if (worldName == null || ruleName == null || value == null) {
                ctx.raw("<red>Usage: /world gamerule <world> <rule> <value>");
                return;
            }
            World world = Bukkit.getWorld(worldName);
            if (world == null) throw ctx.fail("world.unknown", "world", worldName);
            GameRule<?> rule = GameRules.byName(ruleName);
            // A null rule means the name matched no game rule known to GameRules.byName.
            if (rule == null) throw ctx.fail("world.unknown-gamerule", "rule", ruleName);
            boolean ok;
            // Any rule not typed Boolean is treated as Integer. Boolean.parseBoolean turns any
            // text other than "true" (ignoring case) into false, so "yes" sets the rule false
            // rather than failing; integer values are trimmed and must parse, e.g. " 3" works but
            // "three" fails.
            if (rule.getType() == Boolean.class) {
                ok = world.setGameRule((GameRule<Boolean>) rule, Boolean.parseBoolean(value));
            } else {
                try {
                    ok = world.setGameRule((GameRule<Integer>) rule, Integer.parseInt(value.trim()));
                } catch (NumberFormatException e) {
                    throw ctx.fail("world.bad-gamerule-value", "value", value);
                }
            }
            // A false return from setGameRule is reported with the same bad-value message as a
            // parse failure.
            if (!ok) throw ctx.fail("world.bad-gamerule-value", "value", value);
            ctx.msg("world.gamerule-set", "world", world.getName(), "rule", rule.getName(), "value", value);
        }

        private void reset(CommandCtx ctx) {
            // Reset needs its own permission on top of the command's general one.
            if (!ctx.sender().hasPermission("shadowbasics.command.world.reset")) {
                throw ctx.fail("command.no-permission", "perm", "shadowbasics.command.world.reset");
            }
            Player player = ctx.player();
            World world = Bukkit.getWorld(ctx.str(1, ""));
            if (world == null) throw ctx.fail("world.unknown", "world", ctx.str(1, ""));
            // The main world cannot be reset because performReset evacuates players to it.
            if (world.equals(Bukkit.getWorlds().get(0))) throw ctx.fail("world.cannot-reset-main");
            // Only the name is kept for the callbacks; performReset looks the world up again,
            // since it may have been unloaded while the prompts were pending.
            String name = world.getName();
            // A reset deletes a world, so this destructive operation gets two steps.
            core.confirmations().ask(player, "world.reset-confirm-1",
                    () -> core.confirmations().ask(player, "world.reset-confirm-2",
                            () -> performReset(player, name), "world", name),
                    "world", name);
        }

        private void performReset(Player actor, String name) {
            World world = Bukkit.getWorld(name);
            if (world == null) { core.messages().send(actor, "world.unknown", "world", name); return; }
            // Evacuation mirrors unload: players are moved to the first loaded world's spawn over
            // a copied list before the world is unloaded.
            World fallback = Bukkit.getWorlds().get(0);
            for (Player player : new ArrayList<>(world.getPlayers())) {
                player.teleport(fallback.getSpawnLocation());
                core.messages().send(player, "world.evacuated", "world", name);
            }
            // The folder is captured before unloading, because afterwards only this File is used
            // to find the data.
            File folder = world.getWorldFolder();
            // Chunks are not saved (false), since the folder is about to be deleted.
            if (!Bukkit.unloadWorld(world, false)) {
                core.messages().send(actor, "world.unload-failed", "world", name);
                return;
            }
            core.messages().send(actor, "world.reset-working", "world", name);
            // The reset is audited once the unload has succeeded, before the deletion result is
            // known.
            core.audit().record(actor, "world-reset", name, null);
            // Folder deletion runs off the main thread; the follow-up hops back through the global
            // scheduler to load the world and message the actor.
            core.scheduler().async(() -> {
                boolean deleted = deleteRecursively(folder);
                core.scheduler().global(() -> {
                    // If deletion fails the world stays unloaded, and the actor is told the reset
                    // failed.
                    if (!deleted) {
                        core.messages().send(actor, "world.reset-failed", "world", name);
                        return;
                    }
                    // Loads the world again under the same name, then applies any configured rules
                    // as /world load does.
                    World fresh = module.load(name);
                    if (fresh == null) {
                        core.messages().send(actor, "world.reset-failed", "world", name);
                        return;
                    }
                    WorldModule.Rules rules = module.rulesOf(fresh);
                    if (rules != null) module.apply(fresh, rules);
                    core.messages().send(actor, "world.reset-done", "world", name);
                });
            });
        }

        /**
         * Deletes depth first because File.delete fails on a non-empty directory. Child results
         * are ignored, but any child left behind makes the final delete of its parent fail, so the
         * return value still reflects the whole tree; a null or missing file returns false, which
         * makes a reset report failure.
         */
        private static boolean deleteRecursively(File file) {
            if (file == null || !file.exists()) return false;
            File[] children = file.listFiles();
            if (children != null) for (File child : children) deleteRecursively(child);
            return file.delete();
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Position 1 offers loaded world names for every subcommand, including load, whose
            // targets are not loaded; game rule names are offered only at position 2 of gamerule.
            if (index == 0) return List.of("list", "tp", "load", "unload", "info", "gamerule", "reset");
            if (index == 1) return worldNames();
            if (index == 2 && "gamerule".equalsIgnoreCase(ctx.str(0))) return GameRules.names();
            return List.of();
        }
    }

    // ------------------------------------------------------------------ time

    static final class TimeCommand extends ShadowCommand {

        /**
         * Named times in ticks of the day cycle, e.g. "night" sets 13000; Map.of has no fixed
         * iteration order, so suggestion order can vary.
         */
        private static final Map<String, Long> PRESETS = Map.of(
                "day", 1000L, "noon", 6000L, "sunset", 12000L,
                "night", 13000L, "midnight", 18000L, "sunrise", 23000L);

        TimeCommand(ShadowCore core) {
            super(core, "time");
            description("Set or add world time");
            permission("shadowbasics.command.time");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // With no arguments the current time of the sender's world, or of the first loaded
            // world, is shown without changing anything.
            if (!ctx.has(0)) {
                World current = ctx.isPlayer() ? ctx.player().getWorld() : Bukkit.getWorlds().get(0);
                ctx.msg("world.time-now", "world", current.getName(), "time", String.valueOf(current.getTime()));
                return;
            }
            String first = ctx.str(0).toLowerCase(Locale.ROOT);
            String action;
            String value;
            int worldIndex;
            // A leading "set" or "add" shifts the value and world one position right: "/time set
            // day nether" reads the world at 2, "/time day nether" at 1.
            if (first.equals("set") || first.equals("add")) {
                action = first;
                value = ctx.str(1);
                worldIndex = 2;
            } else {
                action = "set";
                value = first;
                worldIndex = 1;
            }
            // value is null only when "set" or "add" has nothing after it.
            if (value == null) { ctx.raw("<red>Usage: /time <set|add> <value|day|night|...> [world]"); return; }
            // The world is resolved before the value is parsed, so an unknown world is reported
            // first.
            World world = worldOf(ctx, worldIndex);
            // Presets match case-insensitively; anything else must be a whole tick count, e.g.
            // "/time add 500" at time 23800 calls setTime(24300).
            Long ticks = PRESETS.get(value.toLowerCase(Locale.ROOT));
            if (ticks == null) {
                try {
                    ticks = Long.parseLong(value.trim());
                } catch (NumberFormatException e) {
                    throw ctx.fail("world.bad-time", "value", value);
                }
            }
            if (action.equals("add")) world.setTime(world.getTime() + ticks);
            else world.setTime(ticks);
            // Reports the time read back from the world after setting it, not the raw input.
            ctx.msg("world.time-set", "world", world.getName(), "time", String.valueOf(world.getTime()));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) {
                List<String> options = new ArrayList<>(List.of("set", "add"));
                options.addAll(PRESETS.keySet());
                return options;
            }
            // Position 1 offers presets even after a bare preset, where position 1 holds the world
            // instead.
            if (index == 1) return new ArrayList<>(PRESETS.keySet());
            if (index == 2) return worldNames();
            return List.of();
        }
    }

    // ---------------------------------------------------------------- weather

    static final class WeatherCommand extends ShadowCommand {

        WeatherCommand(ShadowCore core) {
            super(core, "weather");
            description("Change the weather");
            permission("shadowbasics.command.weather");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String type = ctx.str(0);
            if (type == null) { ctx.raw("<red>Usage: /weather <clear|rain|thunder> [duration] [world]"); return; }
            // Any second argument is read as a duration, so a world can only be named after a
            // duration, e.g. "/weather rain 20m nether".
            Duration duration = ctx.has(1) ? ctx.duration(1) : null;
            int worldIndex = duration == null ? 1 : 2;
            World world = worldOf(ctx, worldIndex);
            // Without a duration the weather lasts 6000 ticks; a converted duration is capped at
            // Integer.MAX_VALUE before the int cast so it cannot wrap negative.
            int ticks = duration == null ? 6000 : (int) Math.min(Integer.MAX_VALUE, TimeUtil.toTicks(duration));
            // "sun" and "storm" are accepted as aliases of clear and rain; an unknown type fails
            // only after the duration and world have been parsed.
            switch (type.toLowerCase(Locale.ROOT)) {
                case "clear", "sun" -> {
                    world.setStorm(false);
                    world.setThundering(false);
                    world.setWeatherDuration(ticks);
                }
                case "rain", "storm" -> {
                    world.setStorm(true);
                    world.setThundering(false);
                    world.setWeatherDuration(ticks);
                }
                // Thunder also needs the storm flag, and both durations are set to the same tick
                // count.
                case "thunder" -> {
                    world.setStorm(true);
                    world.setThundering(true);
                    world.setThunderDuration(ticks);
                    world.setWeatherDuration(ticks);
                }
                default -> throw ctx.fail("world.bad-weather", "value", type);
            }
            ctx.msg("world.weather-set", "world", world.getName(), "weather", type.toLowerCase(Locale.ROOT));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) return List.of("clear", "rain", "thunder");
            if (index == 1) return List.of("5m", "20m", "1h");
            if (index == 2) return worldNames();
            return List.of();
        }
    }

    // ---------------------------------------------------------------- killall

    static final class KillAllCommand extends ShadowCommand {

        private final WorldModule module;

        KillAllCommand(ShadowCore core, WorldModule module) {
            super(core, "killall");
            this.module = module;
            aliases("butcher");
            description("Remove entities");
            permission("shadowbasics.command.killall");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // Every argument is optional: type, then radius, then world.
            String typeName = ctx.str(0, "all");
            EntityType filter = null;
            // "all" in any case means no type filter; otherwise the name is upper-cased to an
            // EntityType constant, e.g. "zombie" becomes ZOMBIE.
            if (!typeName.equalsIgnoreCase("all")) {
                try {
                    filter = EntityType.valueOf(typeName.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    throw ctx.fail("world.unknown-entity", "type", typeName);
                }
            }
            // A missing radius falls back to the module's default; the world comes third, after
            // the radius.
            int radius = ctx.intOr(1, module.defaultRadius());
            World world = worldOf(ctx, 2);
            // The console has no center, which changes how collect treats a positive radius.
            Location center = ctx.isPlayer() ? ctx.player().getLocation() : null;
            List<Entity> targets = collect(world, filter, radius, center);

            if (targets.isEmpty()) { ctx.msg("world.killall-none"); return; }
            // Large removals by a player need confirmation; the targets are
            // collected again around the player once confirmed.
            if (targets.size() >= module.confirmAbove() && ctx.isPlayer()) {
                Player player = ctx.player();
                // The console always removes at once; only a player at or above the module's
                // threshold is asked first.
                int count = targets.size();
                core.confirmations().ask(player, "world.killall-confirm", () -> {
                    // The filter is rebuilt from the name because filter is assigned in a try
                    // block and so cannot be captured by the lambda; the count removed can differ
                    // from the count shown, as targets are collected again at the player's current
                    // location.
                    int removed = remove(collect(world, finalFilter(typeName), radius, player.getLocation()));
                    core.messages().send(player, "world.killall-done",
                            "count", String.valueOf(removed), "world", world.getName());
                }, "count", String.valueOf(count), "world", world.getName());
                return;
            }
            int removed = remove(targets);
            ctx.msg("world.killall-done", "count", String.valueOf(removed), "world", world.getName());
        }

        /**
         * Returns null for an unknown name, which would mean every type, but run has already
         * rejected unknown names before any confirmation is set up.
         */
        private EntityType finalFilter(String typeName) {
            if (typeName.equalsIgnoreCase("all")) return null;
            try { return EntityType.valueOf(typeName.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) { return null; }
        }

        private List<Entity> collect(World world, EntityType filter, int radius, Location center) {
            List<Entity> targets = new ArrayList<>();
            // A radius of zero or less becomes -1, which turns the distance check off; a radius of
            // 16 gives 256, so entities more than 16 blocks from the center are dropped.
            double radiusSquared = radius <= 0 ? -1 : (double) radius * radius;
            for (Entity entity : world.getEntities()) {
                if (filter != null && entity.getType() != filter) continue;
                // Protected types, players, named entities and tamed animals are skipped even when
                // the type filter names them; the last two only when the module enables those
                // skips.
                if (module.protectedTypes().contains(entity.getType())) continue;
                if (entity instanceof Player) continue;
                if (module.skipNamed() && entity.customName() != null) continue;
                if (module.skipTamed() && entity instanceof Tameable tame && tame.isTamed()) continue;
                // A positive radius with no center, as from the console, or a center in another
                // world, skips every entity. Only a radius of zero or less reaches the whole world there.
                if (radiusSquared > 0 && (center == null || center.getWorld() != world
                        || entity.getLocation().distanceSquared(center) > radiusSquared)) continue;
                targets.add(entity);
            }
            return targets;
        }

        /**
         * Entities that became invalid since collection, for example ones already removed while a
         * confirmation was pending, are skipped and not counted.
         */
        private int remove(List<Entity> targets) {
            int removed = 0;
            for (Entity entity : targets) {
                if (!entity.isValid()) continue;
                if (entity instanceof LivingEntity living) living.remove();
                else entity.remove();
                removed++;
            }
            return removed;
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Only sample suggestions; run accepts any EntityType name, and -1 means the whole
            // world.
            if (index == 0) return List.of("all", "ZOMBIE", "SKELETON", "CREEPER", "ITEM", "ARROW", "COW");
            if (index == 1) return List.of("-1", "16", "32", "64");
            if (index == 2) return worldNames();
            return List.of();
        }
    }

    // ---------------------------------------------------------------- vitals

    static final class TpsCommand extends ShadowCommand {

        private final WorldModule module;

        TpsCommand(ShadowCore core, WorldModule module) {
            super(core, "tps");
            this.module = module;
            description("Server performance at a glance");
            permission("shadowbasics.command.tps");
        }

        @Override
        protected void run(CommandCtx ctx) {
            // Missing entries in the TPS array fall back to 20.
            double[] tps = Bukkit.getTPS();
            // The status uses the one-minute average capped at 20: above 19 is good, above 17 a
            // warning, otherwise bad, e.g. 18.5 gives the warning line.
            double now = Math.min(20.0, tps.length > 0 ? tps[0] : 20.0);
            ctx.msg("world.tps-header");
            // The one, five and fifteen minute averages, capped at 20.
            ctx.msg("world.tps-line",
                    "one", format(tps.length > 0 ? tps[0] : 20.0),
                    "five", format(tps.length > 1 ? tps[1] : 20.0),
                    "fifteen", format(tps.length > 2 ? tps[2] : 20.0));
            ctx.msg(now > 19 ? "world.tps-good" : now > 17 ? "world.tps-warn" : "world.tps-bad");
            // Memory, tick time and load figures are shown only when the module enables detailed
            // output.
            if (!module.detailedTps()) return;

            Runtime runtime = Runtime.getRuntime();
            // Divides bytes by 1048576 (1024 × 1024) to get MiB, truncating.
            long used = (runtime.totalMemory() - runtime.freeMemory()) / 1048576;
            long max = runtime.maxMemory() / 1048576;
            int chunks = 0;
            int entities = 0;
            // Chunks and entities are summed across every loaded world.
            for (World world : Bukkit.getWorlds()) {
                chunks += world.getLoadedChunks().length;
                entities += world.getEntities().size();
            }
            ctx.msg("world.tps-mspt", "mspt", String.format(Locale.US, "%.2f", Bukkit.getAverageTickTime()));
            ctx.msg("world.tps-memory", "used", String.valueOf(used), "max", String.valueOf(max));
            ctx.msg("world.tps-load",
                    "chunks", String.valueOf(chunks),
                    "entities", String.valueOf(entities),
                    "players", String.valueOf(Bukkit.getOnlinePlayers().size()));
        }

        /**
         * Caps at 20 and prints two decimals with Locale.US so the separator is always a dot.
         */
        private static String format(double value) {
            return String.format(Locale.US, "%.2f", Math.min(20.0, value));
        }
    }

    static final class EntityCountCommand extends ShadowCommand {

        private final WorldModule module;

        EntityCountCommand(ShadowCore core, WorldModule module) {
            super(core, "entitycount");
            this.module = module;
            aliases("entities");
            description("Entities per type, and the worst chunks");
            permission("shadowbasics.command.entitycount");
        }

        @Override
        protected void run(CommandCtx ctx) {
            // The optional world is the first argument here.
            World world = worldOf(ctx, 0);
            Map<EntityType, Integer> perType = new LinkedHashMap<>();
            Map<String, Integer> perChunk = new LinkedHashMap<>();
            int total = 0;
            for (Entity entity : world.getEntities()) {
                // Counts per type and per chunk key "x, z"; the LinkedHashMaps keep first-seen
                // order, which decides ties because both sorts below are stable.
                perType.merge(entity.getType(), 1, Integer::sum);
                Chunk chunk = entity.getLocation().getChunk();
                perChunk.merge(chunk.getX() + ", " + chunk.getZ(), 1, Integer::sum);
                total++;
            }
            ctx.msg("world.entitycount-header", "world", world.getName(), "total", String.valueOf(total));
            // Lists up to the fifteen most numerous types, highest count first.
            perType.entrySet().stream()
                    .sorted(Map.Entry.<EntityType, Integer>comparingByValue().reversed())
                    .limit(15)
                    .forEach(entry -> ctx.msg("world.entitycount-entry",
                            "type", entry.getKey().name().toLowerCase(Locale.ROOT),
                            "count", String.valueOf(entry.getValue())));
            List<Map.Entry<String, Integer>> worst = new ArrayList<>(perChunk.entrySet());
            // Orders chunks by entity count, highest first.
            worst.sort(Comparator.<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue).reversed());
            // List the busiest chunks once the worst one reaches the warning threshold.
            if (!worst.isEmpty() && worst.get(0).getValue() >= module.entityWarnThreshold()) {
                ctx.msg("world.entitycount-hotspot-header");
                // Up to five chunks are listed, including ones below the threshold once the
                // busiest chunk has met it.
                for (int i = 0; i < worst.size() && i < 5; i++) {
                    ctx.msg("world.entitycount-hotspot",
                            "chunk", worst.get(i).getKey(), "count", String.valueOf(worst.get(i).getValue()));
                }
            }
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? worldNames() : List.of();
        }
    }

    static final class MemoryCommand extends ShadowCommand {

        MemoryCommand(ShadowCore core) {
            super(core, "gc");
            aliases("memory", "mem");
            description("Memory usage (does not force a collection)");
            permission("shadowbasics.command.gc");
        }

        @Override
        protected void run(CommandCtx ctx) {
            Runtime runtime = Runtime.getRuntime();
            // Each figure is truncated to MiB before the subtraction, so used can differ by one
            // MiB from converting the exact difference.
            long max = runtime.maxMemory() / 1048576;
            long allocated = runtime.totalMemory() / 1048576;
            long free = runtime.freeMemory() / 1048576;
            long used = allocated - free;
            ctx.msg("world.memory-header");
            ctx.msg("world.memory-line", "key", "max", "value", max + " MB");
            ctx.msg("world.memory-line", "key", "allocated", "value", allocated + " MB");
            ctx.msg("world.memory-line", "key", "used", "value", used + " MB");
            ctx.msg("world.memory-line", "key", "free", "value", free + " MB");
            // Uptime is the JVM's uptime in milliseconds from its runtime MXBean, formatted by
            // TimeUtil.
            ctx.msg("world.memory-line", "key", "uptime", "value",
                    TimeUtil.format(Duration.ofMillis(ManagementFactory
                            .getRuntimeMXBean().getUptime())));
            // Only reports memory; no collection is forced.
            ctx.msg("world.memory-note");
        }
    }
}
