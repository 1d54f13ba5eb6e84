/*
 * Checks the particle module through the shared test server: a player or the API asks for an
 * effect, then the test reads what was stored and which particles the world drew. drawnDuring is
 * the common probe for the drawing side. It lets a few ticks pass and returns only the particle
 * entries logged in that window, so each check sees just the effects that are live at that moment.
 * Each entry is a text line that starts with the particle type and ends with a colour or a
 * position. The tests that join a player quit that player at the end, so no effect carries into
 * another test.
 */
package net.lorletix.basics.module.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.basics.api.particle.ParticleService;
import net.lorletix.basics.testing.ServerTest;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** /particles (menu, wear, colour, off), effects anchored at blocks, and the particle API. */
final class ParticleModuleTest extends ServerTest {

    /** The particles drawn in the world during the next n ticks. */
    static List<String> drawnDuring(int ticks) {
        // The world's particle log only grows, so its size is recorded before the ticks run. For
        // example, 30 entries before and 36 after returns the last 6.
        int before = server.server().particles("world").size();
        server.ticks(ticks);
        List<String> after = server.server().particles("world");
        return after.subList(before, after.size());
    }

    @Test
    void aPlayerWearsAnEffectFromTheMenuColoursItAndTakesItOff() {
        // The player holds only the wings effect permission, so the following set of flames is
        // refused with the first expected message.
        Player p = server.joinWith("Pp1", "shadowbasics.command.particles", "shadowbasics.particles.effect.wings");
        server.command("Pp1", "/particles set flames");
        server.command("Pp1", "/particles");
        // Slot 9 of the menu is wings, as the stored effect and the "You are now wearing Wings."
        // reply confirm.
        server.click("Pp1", 9, ClickType.LEFT);
        String path = "worn." + p.getUniqueId() + ".effect";
        assertEquals("wings", server.core().configs().get("data/particles.yml").getString(path, null));
        // Without a chosen colour, wings are drawn as DUST entries ending in #8a2be2.
        assertTrue(drawnDuring(4).stream().anyMatch(d -> d.startsWith("DUST") && d.endsWith("#8a2be2")));
        server.command("Pp1", "/particles color #ff0000");
        assertTrue(drawnDuring(4).stream().anyMatch(d -> d.startsWith("DUST") && d.endsWith("#ff0000")));

        // A quit stops the drawing but keeps the stored entry, so the rejoin below wears the
        // effect again in the red chosen before.
        server.console("quit Pp1");
        assertTrue(drawnDuring(4).stream().noneMatch(d -> d.startsWith("DUST")));
        server.join("Pp1");
        assertTrue(drawnDuring(4).stream().anyMatch(d -> d.endsWith("#ff0000")), "worn again after a rejoin");
        server.command("Pp1", "/particles off");
        // Nothing cleared the messages, so the list runs from the first refusal through the
        // rejoin's join line to the final reply.
        assertEquals(List.of("You cannot wear that effect.", "You are now wearing Wings.",
                "Particle colour set to #ff0000.", "Pp1 joined the game", "Effect taken off."), server.received("Pp1"));
        // Taking the effect off deletes the player's entry from the data file, not only the
        // drawing.
        assertFalse(server.core().configs().get("data/particles.yml").contains(path));
        assertTrue(drawnDuring(4).isEmpty());
        server.console("quit Pp1");
    }

    @Test
    void anAdminAnchorsAnEffectAtTheBlockLookedAt() {
        server.join("Pp2");
        server.perm("Pp2", "shadowbasics.command.particles", "shadowbasics.command.particles.admin");
        server.server().clients().move("Pp2", -10.5, 65, -10.5, null);
        // The stone is the block the anchor command targets; the reply reports the anchor one
        // block above it, at -11, 67, -8.
        server.server().clients().place("Pp2", Material.STONE, -11, 66, -8);
        server.clear("Pp2");
        server.command("Pp2", "/particles block fountain hearts");
        // Block anchors live in the module config under blocks.<name>, not in the player data
        // file.
        assertEquals("hearts", server.core().configs().module("particles").getString("blocks.fountain.effect", null));
        // Hearts are drawn at the anchor's x and z centre (-10.50, -7.50) and one block higher
        // (68.00).
        assertTrue(drawnDuring(4).contains("HEART -10.50 68.00 -7.50"));
        server.command("Pp2", "/particles unblock fountain");
        assertTrue(drawnDuring(4).isEmpty());
        assertEquals(List.of("Particle block fountain now shows Hearts at -11, 67, -8.", "Particle block fountain removed."),
                server.received("Pp2"));
        server.console("quit Pp2");
    }

    @Test
    void otherPluginsAttachAndDetachEffects() {
        ParticleService api = Bukkit.getServicesManager().load(ParticleService.class);
        Location at = new Location(Bukkit.getWorld("world"), 3.5, 70, 3.5);
        // An unknown effect name makes attach return false and anchors nothing.
        assertFalse(api.attach("api_spot", at, "nope"));
        assertTrue(api.attach("api_spot", at, "flames"));
        // Flames appear 0.10 above the given height: 70 becomes 70.10.
        assertTrue(drawnDuring(4).contains("FLAME 3.50 70.10 3.50"));
        // detachAll removes every anchor whose name starts with the prefix and returns how many it
        // removed, one here.
        assertEquals(1, api.detachAll("api_"));
        assertFalse(api.isAttached("api_spot"));
        assertTrue(drawnDuring(4).isEmpty());
    }
}
