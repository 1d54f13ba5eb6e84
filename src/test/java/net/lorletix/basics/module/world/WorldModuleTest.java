/*
 * Tests the world module: rules applied per world from settings, world management commands, time
 * and weather, entity removal and the server reports. boot writes rules for a world named arena
 * before the server starts, so they take effect at load. The tests share arena; the first unloads,
 * reloads and resets it, and later tests still name it. Some effects run on a tick or on another
 * thread, so the tests run ticks or wait with until() before checking them.
 */
package net.lorletix.basics.module.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.testing.ServerTest;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /world and per-world rules, /time and /weather, /killall, /entitycount, /tps, /gc. */
final class WorldModuleTest extends ServerTest {

    @BeforeAll
    @Override
    protected void boot() throws Exception {
        // Written before super.boot(), because world rules are read and applied at the start.
        write("modules/world.yml", """
                config-version: 1
                worlds:
                  arena:
                    gamerules: {keepInventory: true, randomTickSpeed: 5}
                    difficulty: hard
                    pvp: false
                    fixed-time: 6000
                    fixed-weather: rain
                    allow-fly: false
                    enter-message: "<gold>Welcome to <world>"
                """);
        super.boot();
    }

    @Test
    void rulesApplyAtStartAndWorldCommandsManageWorlds() {
        World arena = Bukkit.getWorld("arena");
        assertEquals(true, arena.getGameRuleValue(GameRule.KEEP_INVENTORY));
        assertEquals(5, arena.getGameRuleValue(GameRule.RANDOM_TICK_SPEED));
        assertEquals(Difficulty.HARD, arena.getDifficulty());
        assertFalse(arena.getPVP());
        // The fixed time and weather are checked only after 20 ticks have run, since that is when
        // they show up.
        server.ticks(20);
        assertEquals(6000, arena.getTime());
        assertTrue(arena.hasStorm());

        Player p = server.join("World1");
        server.perm("World1", "shadowbasics.command.world");
        // Allowed to fly, on the ground: no flight in arena all the same.
        server.server().callOnMain(() -> { p.setAllowFlight(true); return null; });
        server.clear("World1");
        server.command("World1", "/world tp arena");
        // One tick runs before the player's world is checked.
        server.ticks(1);
        assertEquals(arena, p.getWorld());
        assertFalse(p.getAllowFlight());
        // "fast" is not a value randomTickSpeed accepts, so the rule is left unchanged and a
        // refusal is sent.
        server.command("World1", "/world gamerule arena randomTickSpeed fast");
        server.command("World1", "/world gamerule arena doMobSpawning false");
        assertEquals(false, arena.getGameRuleValue(GameRule.DO_MOB_SPAWNING));
        server.command("World1", "/world list");
        server.command("World1", "/world info arena");
        server.command("World1", "/world unload arena");
        // After unloading, the player is moved to "world", the remaining world.
        assertNull(Bukkit.getWorld("arena"));
        assertEquals("world", p.getWorld().getName());
        server.command("World1", "/world load arena");
        // Lines for the main world are filtered out before comparing, since their counts are not
        // fixed; the enter message arrives as plain text.
        assertEquals(List.of("Welcome to arena", "Flying is not allowed in arena.", "Teleported to arena.",
                "fast is not a valid value for that rule.", "doMobSpawning in arena set to false.", "Worlds (2):",
                " - arena (normal) 1 players, 25 chunks, 1 entities",
                "World arena", "environment: normal", "seed: " + arena.getSeed(), "difficulty: HARD", "pvp: false",
                "time: 6000", "players: 1", "chunks: 25", "entities: 1", "The world arena is closing, you were moved out.", "World arena unloaded.",
                "Loading arena...", "World arena loaded."),
                server.received("World1").stream().filter(l -> !l.startsWith(" - world ")).toList());

        World loaded = Bukkit.getWorld("arena");
        // A stone block placed before the reset must be gone afterwards.
        server.server().callOnMain(() -> { loaded.getBlockAt(1, 70, 1).setType(Material.STONE); return null; });
        server.perm("World1", "shadowbasics.command.world.reset");
        server.clear("World1");
        server.command("World1", "/world reset arena");
        server.command("World1", "/confirm");
        // A reset needs two confirmations, each answered with its own question.
        server.command("World1", "/confirm");
        // The reset finishes on another thread and answers through the main thread, so ticks run
        // until the final message arrives.
        server.until(() -> server.received("World1").contains("The world arena has been reset."));
        List<String> said = server.received("World1");
        assertEquals(List.of("Reset the world arena? Everything built there is lost.",
                "Really reset arena? This cannot be undone.", "Resetting arena...", "The world arena has been reset."),
                said.stream().filter(l -> l.contains("arena")).toList(), said.toString());
        World fresh = Bukkit.getWorld("arena");
        assertEquals(Material.AIR, fresh.getBlockAt(1, 70, 1).getType());
        // The new arena gets HARD difficulty again from the settings.
        assertEquals(Difficulty.HARD, fresh.getDifficulty());
    }

    @Test
    void timeAndWeatherChangeTheWorld() {
        server.joinWith("World2", "shadowbasics.command.time", "shadowbasics.command.weather");
        World world = Bukkit.getWorld("world");
        server.command("World2", "/time night");
        server.command("World2", "/time add 500");
        server.command("World2", "/time soon");
        server.command("World2", "/weather thunder 10m");
        assertTrue(world.hasStorm() && world.isThundering());
        // 10m is 600 seconds, and at 20 ticks a second that makes 12000 ticks.
        assertEquals(12000, world.getWeatherDuration());
        // Naming arena changes its weather, not the player's world.
        server.command("World2", "/weather clear arena");
        server.command("World2", "/weather snow");
        assertEquals(List.of("Time in world set to 13000.", "Time in world set to 13500.",
                "soon is not a time. Use day, night, noon, midnight or ticks.", "Weather in world set to thunder.",
                "Weather in arena set to clear.", "snow is not a weather. Use clear, rain or thunder."), server.received("World2"));
        // Night sets 13000, and adding 500 gives 13500; the invalid "soon" changed nothing.
        assertEquals(13500, world.getTime());
        assertFalse(Bukkit.getWorld("arena").hasStorm());
    }

    @Test
    void killallSparesNamedMobsAndTheVitalsReport() {
        World world = Bukkit.getWorld("world");
        server.server().callOnMain(() -> {
            // Three plain zombies, one zombie named Bob and a cow in world, and one cow in arena.
            for (int i = 0; i < 3; i++) world.spawnEntity(new Location(world, -20 + i, 65, -20), EntityType.ZOMBIE);
            world.spawnEntity(new Location(world, -20, 65, -25), EntityType.ZOMBIE).customName(Component.text("Bob"));
            world.spawnEntity(new Location(world, -25, 65, -20), EntityType.COW);
            Bukkit.getWorld("arena").spawnEntity(new Location(Bukkit.getWorld("arena"), 50, 65, 50), EntityType.COW);
            return null;
        });
        server.joinWith("World3", "shadowbasics.command.killall", "shadowbasics.command.entitycount",
                "shadowbasics.command.tps", "shadowbasics.command.gc");
        server.command("World3", "/killall zombie");
        // Only Bob, the named zombie, is left.
        assertEquals(1, world.getEntities().stream().filter(e -> e.getType() == EntityType.ZOMBIE).count());
        server.command("World3", "/killall all 10 arena");
        // The total is read before /entitycount, so the report can be compared with it exactly.
        int total = world.getEntities().size();
        server.command("World3", "/entitycount");
        server.command("World3", "/tps");
        server.command("World3", "/gc");
        List<String> said = server.received("World3");
        assertEquals(List.of("Removed 3 entities in world.", "Nothing to remove.", "Entities in world: " + total), said.subList(0, 3));
        // The per-type lines show Bob and the cow still in world.
        assertTrue(said.containsAll(List.of(" - zombie: 1", " - cow: 1", "Server performance", "Memory:")), said.toString());
        assertTrue(said.stream().anyMatch(l -> l.startsWith("TPS (1m, 5m, 15m): ")), said.toString());
        assertTrue(said.stream().anyMatch(l -> l.startsWith("used: ") && l.endsWith(" MB")), said.toString());
    }
}
