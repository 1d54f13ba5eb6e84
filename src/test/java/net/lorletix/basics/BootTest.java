/*
 * Boots the whole plug-in in a TestServer under a temporary folder and checks that every module is
 * ENABLED and that config.yml was extracted. It then drives one player through /sethome and /home.
 * The player gets only the two command nodes and the teleport-warmup bypass. After close, the
 * captured log must hold the clean-stop line and no SEVERE line, exception text or
 * missing-resource warning.
 */
package net.lorletix.basics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.lorletix.basics.core.module.ModuleState;
import net.lorletix.basics.testing.TestServer;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in boots with every module on, a player's commands reach it, and it stops cleanly. */
final class BootTest {

    @Test
    void bootsRunsAPlayersCommandsAndStops(@TempDir Path folder) throws Exception {
        TestServer server = TestServer.boot(folder);
        try {
            Map<String, ModuleState> states = server.core().modules().states();
            assertFalse(states.isEmpty());
            // The failure message carries the module's reason, so a module that did not start
            // shows why.
            states.forEach((id, state) -> assertEquals(ModuleState.ENABLED, state, id + ": " + server.core().modules().reason(id)));
            assertTrue(Files.isRegularFile(folder.resolve("plugins/ShadowBasics/config.yml")), "bundled files extracted");

            server.join("Steve");
            server.perm("Steve", "shadowbasics.command.sethome", "shadowbasics.command.home",
                    "shadowbasics.bypass.tp-warmup");
            Location home = server.server().player("Steve").getLocation();
            // Clears the join messages so that the received list holds only the replies to the two
            // commands.
            server.clear("Steve");
            server.command("Steve", "/sethome a");
            // Moving 20 blocks along X and Z means the final location check only passes if /home
            // really teleported the player back.
            server.server().clients().move("Steve", home.getX() + 20, home.getY(), home.getZ() + 20, null);
            server.command("Steve", "/home a");

            List<String> received = server.received("Steve");
            assertEquals(2, received.size(), received.toString());
            assertTrue(received.get(0).startsWith("Home a set."), received.toString());
            assertEquals("Teleported to home a.", received.get(1));
            assertEquals(home, server.server().player("Steve").getLocation());
        } finally {
            // close runs in finally so the server stops even when an assertion fails, and the log
            // checks below need its shutdown lines.
            server.close();
        }
        List<String> log = server.log();
        assertTrue(log.contains("[INFO] [ShadowBasics] ShadowBasics stopped cleanly."), "clean stop");
        assertTrue(log.stream().noneMatch(l -> l.startsWith("[SEVERE]") || l.contains("Exception")
                || l.contains("Bundled resource missing")), () -> String.join("\n", log));
    }
}
