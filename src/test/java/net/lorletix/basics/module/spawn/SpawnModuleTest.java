/*
 * Tests the spawn module by driving joined players with commands, moves, deaths and respawns. Each
 * test reads back both the players' positions and the module's saved YAML file. file reloads
 * spawn.yml from disk on every call, and xz takes only the X and Z of a player's current location.
 * The first test covers the main spawn: saving it, sending oneself and another player there, a
 * send refused by cooldown, and respawning after death. The second covers the first-join spawn:
 * clearing it, setting it, a new player landing on it and /firstspawn.
 */
package net.lorletix.basics.module.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.basics.testing.ServerTest;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** /setspawn, /spawn [player], /setfirstspawn, /firstspawn, first joins and respawns. */
final class SpawnModuleTest extends ServerTest {

    private static YamlConfiguration file() {
        // Loads the file afresh on each call instead of caching it, so a read made after a command
        // sees the values that command just saved.
        return YamlConfiguration.loadConfiguration(folder.resolve("plugins/ShadowBasics/modules/spawn.yml").toFile());
    }

    private static List<Double> xz(String name) {
        Location at = server.server().player(name).getLocation();
        return List.of(at.getX(), at.getZ());
    }

    @Test
    void setspawnIsSavedAndSpawnSendsPlayersThereAndTheyRespawnThere() {
        server.arrive("SpA", "SpB");
        server.permNoWait("SpA", "setspawn", "spawn", "shadowbasics.command.spawn.other");
        server.permNoWait("SpB");
        server.server().clients().move("SpA", 7.5, 65, -7.5, null);
        server.command("SpA", "/setspawn");
        // The spawn is stored under main with the world name and the exact coordinates 7.5 and
        // -7.5, not rounded to the block.
        assertEquals(List.of("world", 7.5, -7.5), List.of(file().getString("main.world"),
                file().getDouble("main.x"), file().getDouble("main.z")));

        server.server().clients().move("SpA", 30.5, 65, 30.5, null);
        server.command("SpA", "/spawn");
        assertEquals(List.of(7.5, -7.5), xz("SpA"));
        server.command("SpA", "/spawn SpB");
        assertEquals(List.of(7.5, -7.5), xz("SpB"));
        // The list is compared whole, so SpA must get these three replies in command order and
        // nothing else.
        assertEquals(List.of("Spawn set in world.", "Teleported to spawn.", "Sent SpB to spawn."), server.received("SpA"));
        // A teleport the service refuses (SpC's cooldown) is not reported as sent.
        server.arrive("SpC");
        // The warm-up bypass makes the first /spawn SpC teleport at once, which starts SpC's
        // cooldown before the second attempt.
        server.perm("SpC", "shadowbasics.bypass.tp-warmup");
        server.command("SpA", "/spawn SpC");
        // Clearing here leaves only the reply to the second, refused send, which must be none.
        server.clear("SpA");
        server.command("SpA", "/spawn SpC");
        assertEquals(List.of(), server.received("SpA"));
        // The refusal goes to SpC as a cooldown notice.
        assertTrue(server.received("SpC").get(0).startsWith("Please wait"), server.received("SpC").toString());

        // SpB is moved away first, so landing back at 7.5, -7.5 after the respawn shows the saved
        // spawn was used.
        server.server().clients().move("SpB", 30.5, 65, 30.5, null);
        server.server().clients().die("SpB");
        server.server().clients().respawn("SpB");
        assertEquals(List.of(7.5, -7.5), xz("SpB"));
    }

    @Test
    void newPlayersLandOnTheFirstSpawnAndFirstspawnGoesThere() {
        server.arrive("FsA");
        server.permNoWait("FsA", "setfirstspawn", "firstspawn");
        // Clearing first means the following /firstspawn must report that no first spawn is set.
        server.command("FsA", "/setfirstspawn clear");
        server.command("FsA", "/firstspawn");
        server.server().clients().move("FsA", -20.5, 65, 14.5, null);
        server.command("FsA", "/setfirstspawn");
        assertEquals(-20.5, file().getDouble("first-join.location.x"));
        // The message gives block coordinates: -20.5 rounds down to -21 and 14.5 to 14, while the
        // file keeps -20.5.
        assertEquals(List.of("First spawn removed.", "No first spawn is set.",
                "First spawn set in world at -21, 65, 14."), server.received("FsA"));

        server.arrive("FsNew");
        // FsA's messages are cleared after FsNew joins, so the last check holds only the
        // /firstspawn reply.
        server.clear("FsA");
        // A player joining for the first time lands on the first spawn's X and Z.
        assertEquals(List.of(-20.5, 14.5), xz("FsNew"));

        // FsA starts at 0.5, 0.5, so reaching -20.5, 14.5 shows that /firstspawn moved them.
        server.server().clients().move("FsA", 0.5, 65, 0.5, null);
        server.command("FsA", "/firstspawn");
        assertEquals(List.of(-20.5, 14.5), xz("FsA"));
        assertEquals(List.of("Teleported to the first spawn in world (-21, 65, 14)."), server.received("FsA"));
    }
}
