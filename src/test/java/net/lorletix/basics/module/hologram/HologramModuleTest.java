/*
 * Drives the hologram module through /hologram, direct edits to the config file, the reload
 * command and the HologramService API, then checks the result in the world. Text display entities
 * are found by their exact x coordinate, and each test uses its own x (10, 20, 30) so that the
 * tests do not see each other's holograms. Saved holograms are checked in the module's config, and
 * per-player visibility is checked with canSee. Calls into the service mostly go through
 * callOnMain, and ticks are advanced before entities are inspected.
 */
package net.lorletix.basics.module.hologram;

import static net.lorletix.basics.testing.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.lorletix.basics.api.hologram.HologramService;
import net.lorletix.basics.testing.ServerTest;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /hologram, holograms shown in the world, click actions, show-if, and the hologram API. */
final class HologramModuleTest extends ServerTest {

    @BeforeAll
    @Override
    protected void boot() throws Exception {
        super.boot();
        // Sixty ticks are let pass after boot before any test looks at world entities.
        server.ticks(60);
    }

    /** The text displays standing at this x in the world, top line first. */
    static List<String> texts(double x) {
        // An entity matches only if its x is exactly equal to x. Entities are sorted by descending
        // y, so a two-line hologram gives its top line first.
        return Bukkit.getWorld("world").getEntities().stream().filter(e -> e instanceof TextDisplay && e.getLocation().getX() == x)
                .sorted((a, b) -> Double.compare(b.getLocation().getY(), a.getLocation().getY())).map(e -> plain(((TextDisplay) e).text())).toList();
    }

    /**
     * Returns the first text display at that x. get() throws if there is none, so the caller must
     * be sure a hologram stands there.
     */
    static Entity display(double x) {
        return Bukkit.getWorld("world").getEntities().stream()
                .filter(e -> e instanceof TextDisplay && e.getLocation().getX() == x).findFirst().get();
    }

    @Test
    void commandCreatesEditsListsAndDeletesAHologram() {
        Player p = server.join("Holo1");
        server.perm("Holo1", "shadowbasics.command.hologram");
        // The player stands at y 65, and the hologram created here is expected 1.8 blocks above
        // the player's location.
        server.server().clients().move("Holo1", 10, 65, 10, null);
        server.clear("Holo1");
        server.command("Holo1", "/hologram create welcome <gold>Welcome");
        server.ticks(1);
        assertEquals(List.of("Welcome"), texts(10));
        assertEquals(p.getLocation().getY() + 1.8, display(10).getLocation().getY(), 0.001);
        assertTrue(p.canSee(display(10)));
        // The text after the name is split on "|" into lines, so "One | Two" gives the two lines
        // One and Two.
        server.command("Holo1", "/hologram lines welcome One | Two");
        server.ticks(1);
        assertEquals(List.of("One", "Two"), texts(10));
        assertEquals(List.of("One", "Two"), server.core().configs().module("hologram").getStringList("holograms.welcome.lines"));
        // Moving the player to y 70 and running /hologram move puts the hologram at 71.8. The
        // listing further down shows that y as 72.
        server.server().clients().move("Holo1", 10, 70, 10, null);
        server.command("Holo1", "/hologram move welcome");
        server.ticks(1);
        assertEquals(71.8, display(10).getLocation().getY(), 0.001);
        server.command("Holo1", "/hologram list");
        // Deleting removes both the entities and the holograms.welcome section of the module
        // config.
        server.command("Holo1", "/hologram delete welcome");
        assertEquals(List.of(), texts(10));
        assertFalse(server.core().configs().module("hologram").contains("holograms.welcome"));
        assertEquals(List.of("Hologram welcome created above you.", "Hologram welcome now has 2 line(s).",
                "Hologram welcome moved above you.", "Holograms (1):", " - welcome world 10, 72, 10 · 2 line(s) · file",
                "Hologram welcome deleted."), server.received("Holo1"));
        // A second delete of the same name finds nothing and reports that.
        server.command("Holo1", "/hologram delete welcome");
        assertEquals("There is no hologram called welcome.", server.received("Holo1").getLast());
        // A hologram is written under a capitalised key and loaded by reload. Deleting it by the
        // lowercase name lobby must still remove the key Lobby.
        server.set("modules/hologram.yml", "holograms.Lobby", Map.of("world", "world", "x", 40.0, "y", 70.0, "z", 0.5, "lines", List.of("Lobby")));
        server.console("sb reload hologram");
        server.command("Holo1", "/hologram delete lobby");
        assertFalse(server.core().configs().module("hologram").contains("holograms.Lobby"), "a key written in capitals goes too");
    }

    @Test
    void showIfHidesItAndOnlyThoseWhoSeeItCanClick() {
        // The show-if rule permission:see.board makes the hologram visible only to players holding
        // that permission, and the click section gives it a message action.
        server.set("modules/hologram.yml", "holograms.board", Map.of("world", "world", "x", 20.0, "y", 70.0, "z", 0.5,
                "lines", List.of("Board"), "show-if", "permission:see.board",
                "click", Map.of("actions", List.of("message:<green>Clicked"))));
        server.console("sb reload hologram");
        Player seer = server.join("Holo2");
        Player blind = server.join("Holo3");
        server.perm("Holo2", "see.board");
        // Many ticks pass after the permission change, so the visibility check has run before
        // canSee is asserted.
        server.ticks(120);
        TextDisplay line = (TextDisplay) display(20);
        assertEquals("Board", plain(line.text()));
        assertTrue(seer.canSee(line));
        assertFalse(blind.canSee(line));
        // The click target is the Interaction entity, addressed by its entity id as a string.
        String click = String.valueOf(Bukkit.getWorld("world").getEntities().stream()
                .filter(e -> e instanceof Interaction).findFirst().get().getEntityId());
        server.clear("Holo2");
        server.clear("Holo3");
        // interactEntity returns false for both players. Only the player who can see the hologram
        // gets the click message.
        assertFalse(server.server().clients().interactEntity("Holo2", click));
        assertFalse(server.server().clients().interactEntity("Holo3", click));
        assertEquals(List.of("Clicked"), server.received("Holo2"));
        assertEquals(List.of(), server.received("Holo3"));
    }

    @Test
    void apiKeepsPluginHologramsInMemoryAndPersistentOnesInTheFile() {
        HologramService api = Bukkit.getServicesManager().load(HologramService.class);
        Location at = new Location(Bukkit.getWorld("world"), 30, 80, 30);
        // Both calls run on the main thread. Because of &&, update is only tried if create
        // returned true.
        server.server().callOnMain(() -> api.create("api_one", at, List.of("Hello")) && api.update("api_one", List.of("Changed")));
        server.ticks(1);
        assertEquals(List.of("Changed"), texts(30));
        // A hologram made with create belongs to the calling plugin, is listed by ownedIds, and is
        // not written to the config file.
        assertEquals(List.of("api_one"), api.ownedIds());
        assertFalse(server.core().configs().module("hologram").contains("holograms.api_one"));
        // remove drops the in-memory hologram, and createPersistent then writes api_two into the
        // module config.
        assertTrue(server.server().callOnMain(() -> api.remove("api_one") && api.createPersistent("api_two", at, List.of("Kept"))));
        server.ticks(1);
        assertEquals(List.of("Kept"), texts(30));
        assertEquals(List.of("Kept"), server.core().configs().module("hologram").getStringList("holograms.api_two.lines"));
        // remove returns false for the persistent hologram, which stays in place until
        // deletePersistent removes it.
        assertFalse(api.remove("api_two"));
        assertTrue(server.server().callOnMain(() -> api.deletePersistent("api_two")));
        assertEquals(List.of(), texts(30));
    }
}
