package net.lorletix.basics.module.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.module.Module;
import net.lorletix.basics.core.module.ModuleContext;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;

/**
 * Per-world management + operator tools.
 *
 * <p>Two distinct jobs that share one config:
 * <ul>
 *     <li>{@link #applyAll(boolean)} re-asserts each managed world's
 *         declared rules (gamerules, difficulty, pvp, spawn flags, time,
 *         weather) on enable and on reload.</li>
 *     <li>The operator commands ({@code /world}, {@code /time}, {@code /weather},
 *         {@code /killall}, {@code /tps}, {@code /entitycount}, {@code /gc})
 *         read their settings from this module.</li>
 * </ul>
 */
public final class WorldModule implements Module {

    private ShadowCore core;

    /** Per-world managed rule set; immutable after {@link #readConfig(ConfigFile)}. */
    record Rules(String name, boolean autoLoad, Map<String, String> gamerules, Difficulty difficulty,
                 Boolean pvp, Long fixedTime, String fixedWeather, Boolean spawnMonsters, Boolean spawnAnimals,
                 boolean allowFly, String enterMessage) {
    }

    /**
     * Keys are lower-cased, so two config entries differing only in case collapse, and the later
     * one wins. The insertion order fixes the order in which applyAll visits worlds.
     */
    private final Map<String, Rules> rules = new LinkedHashMap<>(); // lower-case name -> rules

    private Set<EntityType> protectedTypes = Set.of();
    private boolean skipNamed = true;
    private boolean skipTamed = true;
    private int defaultRadius = -1;
    private int confirmAbove = 200;
    private boolean detailedTps = true;
    private int entityWarnThreshold = 200;

    @Override
    public String id() {
        return "world";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        this.core = context.core();

        readConfig(context.config());
        applyAll(true); // load (if auto-load) + apply every managed world at startup

        context.listener(new WorldListener());
        context.command("world", new WorldCommands.WorldCommand(core, this));
        context.command("time", new WorldCommands.TimeCommand(core));
        context.command("weather", new WorldCommands.WeatherCommand(core));
        context.command("killall", new WorldCommands.KillAllCommand(core, this));
        context.command("tps", new WorldCommands.TpsCommand(core, this));
        context.command("entitycount", new WorldCommands.EntityCountCommand(core, this));
        context.command("gc", new WorldCommands.MemoryCommand(core));
    }

    @Override
    public void onReload(ModuleContext context) {
        readConfig(context.config());
        // On reload the world is already loaded; "re-assert" rather than
        // create.
        applyAll(false);
    }

    /** Parse {@code modules/world.yml} into the managed/immutable structures. */
    private void readConfig(ConfigFile config) {
        // The list is cleared before the null check, so a null config leaves no managed worlds.
        // The killall and diagnostics fields below then keep their previous values.
        rules.clear();
        if (config == null) return;

        ConfigurationSection worlds = config.section("worlds");
        if (worlds != null) {
            for (String name : worlds.getKeys(false)) {
                ConfigurationSection section = worlds.getConfigurationSection(name);
                if (section == null) continue;
                // The Rules record keeps the name as written because Bukkit.getWorld and
                // WorldCreator receive it. Only the map key is lower-cased.
                rules.put(name.toLowerCase(Locale.ROOT), readRules(name, section));
            }
        }

        // The set is filled into a fresh instance and then swapped in, so commands never see it
        // half-built. Unknown or duplicate entries are dropped.
        Set<EntityType> types = new LinkedHashSet<>();
        for (String raw : config.getStringList("killall.protected")) {
            EntityType type = entityType(raw);
            if (type != null) types.add(type);
        }
        protectedTypes = types;
        skipNamed = config.getBool("killall.skip-named", true);
        skipTamed = config.getBool("killall.skip-tamed", true);
        defaultRadius = config.getInt("killall.default-radius", -1, -1, 10_000);
        confirmAbove = config.getInt("killall.confirm-above", 200, 1, 100_000);
        detailedTps = config.getBool("diagnostics.detailed-tps", true);
        entityWarnThreshold = config.getInt("diagnostics.entity-warn-threshold", 200, 10, 10_000);
    }

    private Rules readRules(String name, ConfigurationSection section) {
        Map<String, String> gamerules = new LinkedHashMap<>();

        ConfigurationSection rulesSection = section.getConfigurationSection("gamerules");
        if (rulesSection != null) {
            for (String key : rulesSection.getKeys(false)) {
                // Values are kept as strings and only typed in setGameRule. A YAML true becomes
                // "true", 5 becomes "5", and a key with no value becomes "null".
                gamerules.put(key, String.valueOf(rulesSection.get(key)));
            }
        }

        Difficulty difficulty = null;
        String rawDifficulty = section.getString("difficulty");
        if (rawDifficulty != null && !rawDifficulty.isBlank()) {
            try {
                // Matching is case-insensitive, so "hard" works. An unknown name is logged and
                // leaves the world's difficulty unchanged.
                difficulty = Difficulty.valueOf(rawDifficulty.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                core.logger().warning("Unknown difficulty for world " + name + ": " + rawDifficulty);
            }
        }

        // A null pvp, fixed-time or spawn flag means "leave the world alone" in apply. fixed-time
        // is also null when the key exists with an empty value. auto-load and allow-fly default to
        // true.
        return new Rules(
                name,
                section.getBoolean("auto-load", true),
                gamerules,
                difficulty,
                section.contains("pvp") ? section.getBoolean("pvp") : null,
                section.contains("fixed-time") && section.get("fixed-time") != null ? section.getLong("fixed-time") : null,
                section.getString("fixed-weather"),
                section.contains("spawn-monsters") ? section.getBoolean("spawn-monsters") : null,
                section.contains("spawn-animals") ? section.getBoolean("spawn-animals") : null,
                section.getBoolean("allow-fly", true),
                section.getString("enter-message")
        );
    }

    /** Apply every managed world, optionally loading configured-but-unloaded ones. */
    private void applyAll(boolean mayLoad) {
        for (Rules rule : rules.values()) {
            World world = Bukkit.getWorld(rule.name());
            if (world == null) {
                // On reload an unloaded world is skipped, never created.
                if (!mayLoad || !rule.autoLoad()) continue;
                world = load(rule.name());
                if (world == null) continue;
            }
            apply(world, rule);
        }
    }

    /**
     * Load a world by name. Null when loading fails.
     */
    World load(String name) {
        try {
            World world = new WorldCreator(name).createWorld();
            if (world != null) {
                core.logger().info("World loaded: " + name);
            }
            return world;
        } catch (Exception e) {
            core.errors().report(e, "world-load:" + name);
            return null;
        }
    }

    /**
     * Push one world's declared rules onto the live world. Every
     * {@code world.set*} call is null-guarded so unspecified rules leave the
     * world alone instead of resetting to a default.
     */
    void apply(World world, Rules rule) {
        for (Map.Entry<String, String> entry : rule.gamerules().entrySet()) {
            // An unknown name is logged and skipped, and the remaining gamerules are still
            // applied.
            GameRule gameRule = GameRules.byName(entry.getKey());
            if (gameRule == null) {
                core.logger().warning("Unknown gamerule in modules/world.yml: " + entry.getKey());
                continue;
            }
            setGameRule(world, gameRule, entry.getValue());
        }

        if (rule.difficulty() != null) {
            world.setDifficulty(rule.difficulty());
        }
        if (rule.pvp() != null) {
            world.setPVP(rule.pvp());
        }
        if (rule.spawnMonsters() != null || rule.spawnAnimals() != null) {
            // setSpawnFlags always sets both flags, so the side that is not configured is read
            // back from the world to keep it as it is.
            world.setSpawnFlags(
                    rule.spawnMonsters() != null ? rule.spawnMonsters() : world.getAllowMonsters(),
                    rule.spawnAnimals() != null ? rule.spawnAnimals() : world.getAllowAnimals());
        }

        // A fixed time only sticks if the daylight cycle is off, otherwise
        // the next tick drifts it forward. Turning the gamerule off here is
        // the whole point of declaring "fixed-time", so make it implicit.
        if (rule.fixedTime() != null) {
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            world.setTime(rule.fixedTime());
        }
        String weather = rule.fixedWeather();
        if (weather != null && !weather.isBlank()) {
            // As with fixed-time, the cycle must be off or the weather would change on its own.
            world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
            switch (weather.toUpperCase(Locale.ROOT)) {
                case "RAIN" -> {
                    world.setStorm(true);
                    world.setThundering(false);
                }
                case "THUNDER" -> {
                    world.setStorm(true);
                    world.setThundering(true);
                }
                // Anything else means clear weather.
                default -> {
                    world.setStorm(false);
                    world.setThundering(false);
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setGameRule(World world, GameRule rule, String value) {
        // Route Boolean vs Integer rules to the matching typed setter.
        try {
            if (rule.getType() == Boolean.class) {
                // Any text other than "true" (case-insensitive) parses as false without an error,
                // so a typo turns the rule off. Integers are trimmed, and a non-number is logged
                // and leaves the rule as it is. Rules of any other type are ignored.
                world.setGameRule((GameRule<Boolean>) rule, Boolean.parseBoolean(value));
            } else if (rule.getType() == Integer.class) {
                world.setGameRule((GameRule<Integer>) rule, Integer.parseInt(value.trim()));
            }
        } catch (NumberFormatException e) {
            core.logger().warning("Bad value for gamerule " + rule.getName() + ": " + value);
        }
    }

    private static EntityType entityType(String raw) {
        if (raw == null) return null;
        try {
            // Input is trimmed and upper-cased, so " zombie" matches ZOMBIE. Unknown names give
            // null.
            return EntityType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- accessors used by the commands -----------------------------------

    /** The managed rules for a world, or null when it is not configured. */
    Rules rulesOf(World world) {
        // The lookup is lower-cased to match the keys built in readConfig.
        return world == null ? null : rules.get(world.getName().toLowerCase(Locale.ROOT));
    }

    Set<EntityType> protectedTypes() {
        return protectedTypes;
    }

    boolean skipNamed() {
        return skipNamed;
    }

    boolean skipTamed() {
        return skipTamed;
    }

    int defaultRadius() {
        return defaultRadius;
    }

    int confirmAbove() {
        return confirmAbove;
    }

    boolean detailedTps() {
        return detailedTps;
    }

    int entityWarnThreshold() {
        return entityWarnThreshold;
    }

    /** All managed world names, lower-cased. */
    List<String> managedNames() {
        // This returns a copy, so callers cannot change the managed map.
        return new ArrayList<>(rules.keySet());
    }

    private final class WorldListener implements Listener {

        /**
         * PlayerChangedWorldEvent fires after the move, so player.getWorld() is the world just
         * entered.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onChangedWorld(PlayerChangedWorldEvent event) {
            Player player = event.getPlayer();
            Rules rule = rulesOf(player.getWorld());
            if (rule == null) return;

            // A blank message is treated as no message.
            if (rule.enterMessage() != null && !rule.enterMessage().isBlank()) {
                core.messages().sendRaw(player, rule.enterMessage(),
                        "world", player.getWorld().getName());
            }

            // allow-fly is enforced when entering the world, on players who may fly whether or not
            // they are flying. Players with the bypass permission and creative/spectator players
            // are exempt.
            if (!rule.allowFly() && player.getAllowFlight()
                    && !player.hasPermission("shadowbasics.world.fly.bypass")
                    && player.getGameMode() != GameMode.CREATIVE
                    && player.getGameMode() != GameMode.SPECTATOR) {
                // Flight permission is also revoked so the player cannot switch flight back on
                // here. The check runs only on entry, so players already in the world are not
                // affected.
                player.setFlying(false);
                player.setAllowFlight(false);
                core.messages().send(player, "world.fly-not-allowed",
                        "world", player.getWorld().getName());
            }
        }
    }
}
