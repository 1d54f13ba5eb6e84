/*
 * Tests portals: a region set with the wand, actions that run when a player walks in, and the
 * checks that can stop them. The checks are a cost, a rank and a permission with its own denial
 * text. boot writes a module file with no portals and no grace before the server starts, so
 * portals made during a test must still fire. walkIn moves a player out of the first test's portal
 * region and back in, which is the entry that triggers a portal. The second test writes its own
 * portal with a one-minute grace, reloads the module, and restores both in a finally block.
 */
package net.lorletix.basics.module.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import net.lorletix.basics.testing.ServerTest;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /portal wand|create|edit|tp|list|delete; entering a portal runs its actions past its checks. */
final class PortalModuleTest extends ServerTest {

    /**
     * Overriding the shared boot lets the module file be written before the server starts and
     * reads it.
     */
    @BeforeAll
    @Override
    protected void boot() throws Exception {
        // No portals at the start: those made later must fire all the same.
        write("modules/portal.yml", "config-version: 1\nsafety:\n  grace: 0s\nportals: {}\n");
        super.boot();
    }

    /** The player steps out of the portal and back in. */
    static void walkIn(String name) {
        // z 25.5 lies outside the portal at z 20, and 20.5, 65, 20.5 lies inside the region from
        // 20, 65, 20 to 21, 66, 20.
        server.server().clients().move(name, 20.5, 65, 25.5, null);
        server.server().clients().move(name, 20.5, 65, 20.5, null);
    }

    @Test
    void aPortalMadeWithTheWandChargesChecksAndRunsItsActions() {
        Player p = server.joinWith("Portal1", "shadowbasics.command.portal");
        server.command("Portal1", "/portal wand");
        // The wand clicks are fired as interact events on the server thread. The left click sets
        // corner 1 at 20, 65, 20, and the right click sets corner 2 at 21, 66, 20.
        server.server().callOnMain(() -> {
            for (Action click : List.of(Action.LEFT_CLICK_BLOCK, Action.RIGHT_CLICK_BLOCK)) {
                int y = click == Action.LEFT_CLICK_BLOCK ? 65 : 66;
                Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(p, click, p.getInventory().getItemInMainHand(),
                        p.getWorld().getBlockAt(click == Action.LEFT_CLICK_BLOCK ? 20 : 21, y, 20), EquipmentSlot.HAND));
            }
            return null;
        });
        server.command("Portal1", "/portal create gate message:<green>Through the gate");
        server.command("Portal1", "/portal edit gate cost 3");
        assertEquals("3", server.core().configs().module("portal").getString("portals.gate.cost.amount", null));
        walkIn("Portal1");
        // Six messages means the entry was refused for lack of coins: the wand hint, two corners,
        // creation, the cost change and the refusal.
        server.until(() -> server.received("Portal1").size() == 6);
        server.console("eco set Portal1 10");
        walkIn("Portal1");
        // With 10 coins the entry costs 3 and runs the message action, which leaves 7.00.
        server.until(() -> server.received("Portal1").size() == 7);
        assertEquals(List.of("[server] Portal1 has 7.00 coins"), server.console("eco show Portal1"));
        server.command("Portal1", "/portal edit gate vip gold");
        // The player has no gold rank, so this entry is refused with the rank message.
        walkIn("Portal1");
        server.command("Portal1", "/portal edit gate permission portal.gate");
        server.command("Portal1", "/portal edit gate denied-message <red>No entry");
        // With a permission set, its custom denial text is sent instead of a default one.
        walkIn("Portal1");
        assertEquals(List.of("Left-click a block for corner 1, right-click for corner 2.", "Corner 1 set at 20, 65, 20.",
                "Corner 2 set at 21, 66, 20.", "Portal gate created.",
                "Portal gate: cost set to 3.", "You need 3.00 coins to do that.", "Through the gate",
                "Portal gate: vip set to gold.", "You need the gold rank to use this portal.",
                "Portal gate: permission set to portal.gate.", "Portal gate: denied-message set to <red>No entry.", "No entry"),
                server.received("Portal1"));

        server.clear("Portal1");
        server.command("Portal1", "/portal list");
        server.command("Portal1", "/portal tp gate");
        // One tick lets the teleport finish. x 21.0 is the middle of blocks 20 and 21, z 20.5 the
        // middle of block 20, and y 67 is one above the top corner at 66.
        server.ticks(1);
        assertEquals(List.of(21.0, 67.0, 20.5), List.of(p.getLocation().getX(), p.getLocation().getY(), p.getLocation().getZ()));
        server.command("Portal1", "/portal delete gate");
        assertFalse(server.core().configs().module("portal").contains("portals.gate"));
        assertEquals(List.of("Portals (1):", " - gate (world 20, 65, 20 to 21, 66, 20)",
                "Teleported to portal gate.", "Portal gate deleted."), server.received("Portal1"));
    }

    @Test
    void aPlayerWhoLeavesAndComesBackIsNotHeldByTheGraceOfTheLastTrigger() {
        // A one-minute grace would normally stop the same player from triggering the door again
        // straight away.
        server.set("modules/portal.yml", "safety.grace", "1m", "portals.door.world", "world",
                "portals.door.corner1", java.util.Map.of("x", 40, "y", 65, "z", 40),
                "portals.door.corner2", java.util.Map.of("x", 40, "y", 66, "z", 40),
                "portals.door.actions", List.of("message:Through the door"));
        server.console("sb reload portal");
        try {
            server.joinWith("Portal2");
            server.server().clients().move("Portal2", 40.5, 65, 40.5, null);
            // The quit comes right after the first entry, while the grace from it is still
            // running.
            server.server().clients().quit("Portal2");
            server.joinWith("Portal2");
            // After the rejoin the player steps out and back in. The expected message shows the
            // grace from before the quit did not hold it back.
            server.server().clients().move("Portal2", 40.5, 65, 41.5, null);
            server.server().clients().move("Portal2", 40.5, 65, 40.5, null);
            assertEquals(List.of("Through the door"), server.received("Portal2"));
        } finally {
            // A null value removes the door, and the grace goes back to 0s, so later tests start
            // from the file boot wrote.
            server.set("modules/portal.yml", "safety.grace", "0s", "portals.door", null);
            server.console("sb reload portal");
        }
    }
}
