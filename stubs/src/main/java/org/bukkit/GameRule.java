// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public final class GameRule<T> {

    private static final Map<String, GameRule<?>> BY_NAME = new HashMap<>();

    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = bool("announceAdvancements");
    public static final GameRule<Boolean> COMMAND_BLOCK_OUTPUT = bool("commandBlockOutput");
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = bool("doDaylightCycle");
    public static final GameRule<Boolean> DO_ENTITY_DROPS = bool("doEntityDrops");
    public static final GameRule<Boolean> DO_FIRE_TICK = bool("doFireTick");
    public static final GameRule<Boolean> DO_IMMEDIATE_RESPAWN = bool("doImmediateRespawn");
    public static final GameRule<Boolean> DO_INSOMNIA = bool("doInsomnia");
    public static final GameRule<Boolean> DO_MOB_LOOT = bool("doMobLoot");
    public static final GameRule<Boolean> DO_MOB_SPAWNING = bool("doMobSpawning");
    public static final GameRule<Boolean> DO_PATROL_SPAWNING = bool("doPatrolSpawning");
    public static final GameRule<Boolean> DO_TILE_DROPS = bool("doTileDrops");
    public static final GameRule<Boolean> DO_TRADER_SPAWNING = bool("doTraderSpawning");
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = bool("doWeatherCycle");
    public static final GameRule<Boolean> DROWNING_DAMAGE = bool("drowningDamage");
    public static final GameRule<Boolean> FALL_DAMAGE = bool("fallDamage");
    public static final GameRule<Boolean> FIRE_DAMAGE = bool("fireDamage");
    public static final GameRule<Boolean> KEEP_INVENTORY = bool("keepInventory");
    public static final GameRule<Boolean> MOB_GRIEFING = bool("mobGriefing");
    public static final GameRule<Boolean> NATURAL_REGENERATION = bool("naturalRegeneration");
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = bool("showDeathMessages");
    public static final GameRule<Integer> MAX_ENTITY_CRAMMING = integer("maxEntityCramming");
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = integer("playersSleepingPercentage");
    public static final GameRule<Integer> RANDOM_TICK_SPEED = integer("randomTickSpeed");
    public static final GameRule<Integer> SPAWN_RADIUS = integer("spawnRadius");

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> type) {
        this.name = name;
        this.type = type;
        BY_NAME.put(name, this);
    }

    private static GameRule<Boolean> bool(String name) { return new GameRule<>(name, Boolean.class); }

    private static GameRule<Integer> integer(String name) { return new GameRule<>(name, Integer.class); }

    public String getName() { return name; }

    public Class<T> getType() { return type; }

    /**
     * A null name gives null here through HashMap.get, where Bukkit's GameRule rejects it with an
     * IllegalArgumentException; an unknown name gives null in both.
     */
    public static GameRule<?> getByName(String name) { return BY_NAME.get(name); }

    @Override
    public String toString() { return "GameRule{key=" + name + ", type=" + type + "}"; }
}
