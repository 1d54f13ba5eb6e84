/*
 * Checks the home commands against the storage layer. Players are moved to fixed x and z at y 65,
 * and homes are set, renamed, iconed, listed, clicked and deleted. Chat replies are compared in
 * order, and stored() reads the records back from storage after settle(), so assertions see
 * written data. The default limit of one home is raised by a limit permission partway through the
 * first test.
 */
package net.lorletix.basics.module.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.testing.ServerTest;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** /sethome with its limit and name rules, /home, /home icon, the /homes menu and /delhome. */
final class HomeModuleTest extends ServerTest {

    /**
     * settle() runs first so that pending writes reach storage before load is joined. The returned
     * records are then the ones really persisted.
     */
    private static List<Records.HomeRecord> stored(String name) {
        server.settle();
        UUID id = server.server().player(name).getUniqueId();
        return server.core().storage().homes().load(id).join();
    }

    private static void move(String name, double x, double z) {
        // The y coordinate is always 65, so only x and z vary between locations.
        server.server().clients().move(name, x, 65, z, null);
    }

    @Test
    void sethomeKeepsToTheLimitAndNameRulesAndHomeGoesToTheFirstOrNamedHome() {
        server.arrive("HoA");
        server.permNoWait("HoA", "sethome", "home");
        move("HoA", 3.5, 3.5);
        // Without a name the home is called home, as the first reply shows.
        server.command("HoA", "/sethome");
        // With the default limit of 1 already used, a second, new home name is refused.
        server.command("HoA", "/sethome base");
        move("HoA", 6.5, 3.5);
        // Setting an existing name again moves that home instead of adding one, so it is allowed
        // at the limit.
        server.command("HoA", "/sethome home");
        server.command("HoA", "/sethome bad!name");
        // A limit permission raises the default limit of 1.
        server.perm("HoA", "shadowbasics.limit.homes.3");
        move("HoA", 9.5, 3.5);
        // With limit 3, base is now added as the second home, giving "(2/3)".
        server.command("HoA", "/sethome base");
        assertEquals(List.of("Home home set. (1/1)", "You have reached your limit of 1 homes.",
                "Home home moved to where you stand.", "bad!name is not a valid home name.",
                "Home base set. (2/3)"), server.received("HoA"));
        List<Records.HomeRecord> homes = stored("HoA");
        assertEquals(2, homes.size(), homes.toString());
        Records.HomeRecord home = homes.stream().filter(h -> h.name().equals("home")).findFirst().orElseThrow();
        // The home record keeps the moved x of 6.5, not the first x of 3.5.
        assertEquals(6.5, home.x());

        server.clear("HoA");
        move("HoA", 20.5, 20.5);
        server.command("HoA", "/home");
        // /home without a name lands at x 9.5, the base home, rather than at the home called home.
        assertEquals(9.5, server.server().player("HoA").getLocation().getX(), "base comes first");
        server.command("HoA", "/home nope");
        assertEquals(List.of("Teleported to home base.", "You have no home called nope."), server.received("HoA"));
    }

    @Test
    void homeIconShowsInTheMenuWhoseClickTeleportsAndDelhomeAsksFirst() {
        server.arrive("HmA");
        server.permNoWait("HmA", "sethome", "home", "homes", "delhome");
        move("HmA", 5.5, 5.5);
        server.command("HmA", "/sethome a");
        // The item in the player's hand, a diamond, becomes the icon of home a.
        server.server().clients().hand("HmA", Material.DIAMOND, 1);
        server.command("HmA", "/home icon a");
        assertEquals("DIAMOND", stored("HmA").get(0).icon());
        assertEquals(List.of("Home a set. (1/1)", "The icon of home a is now DIAMOND."), server.received("HmA"));

        move("HmA", 30.5, 30.5);
        server.command("HmA", "/homes");
        List<String> menu = server.menu("HmA");
        // The first menu line is the title and size. Slot 10 holds the only home, drawn with its
        // icon and location.
        assertEquals("Homes (54 slots)", menu.get(0));
        assertTrue(menu.contains("  10: DIAMOND x1 \"a\" | World: world | At 5, 65, 5 |  | Click to teleport"
                + " | Right-click to delete"), String.join("\n", menu));
        // A left click on the home's slot teleports the player to 5.5, 5.5.
        server.click("HmA", 10, ClickType.LEFT);
        Location at = server.server().player("HmA").getLocation();
        assertEquals(List.of(5.5, 5.5), List.of(at.getX(), at.getZ()));

        server.clear("HmA");
        // /delhome only asks. The home stays stored until /confirm is run.
        server.command("HmA", "/delhome a");
        assertEquals(1, stored("HmA").size(), "kept until confirmed");
        server.command("HmA", "/confirm");
        assertEquals(List.of("Delete your home a?", "[Accept] [Deny]", "Home a deleted."), server.received("HmA"));
        assertEquals(List.of(), stored("HmA"));
    }
}
