/*
 * Tests the VIP module against a server booted once for the whole class. Commands are typed by
 * players or run at the console, and their answers are read back from each player's inbox or the
 * server log; active grants are also read straight from storage. Storage work is asynchronous, so
 * every check of a stored grant, or of an answer that waits on storage, settles first. The tests
 * share one server, so each uses its own player names and leaves grants behind that the others
 * never look at.
 */
package net.lorletix.basics.module.vip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.testing.ServerTest;

import org.bukkit.Location;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /vip menu, info, perks and list; give, take and expiry; the perks other modules read. */
final class VipModuleTest extends ServerTest {

    /**
     * The rule file must exist before super.boot(), because settings are read at the start; it
     * puts a 10m cooldown on "vip list", which the perks test later expects cut in half.
     */
    @BeforeAll
    @Override
    protected void boot() throws Exception {
        // A command rule with a cooldown, which the commands.cooldown-multiplier perk shortens.
        write("modules/command-rules.yml", """
                config-version: 1
                enabled: true
                rules:
                  listing:
                    commands: ["vip list"]
                    cooldown: 10m
                """);
        super.boot();
    }

    /**
     * Resolves the UUID through the online player, so it only works for a player still on the
     * server.
     */
    private static UUID id(String name) {
        return server.server().player(name).getUniqueId();
    }

    /**
     * Settles first so that queued give and take writes reach storage, then keeps the tier ids of
     * the active grants belonging to that player, in the order storage returns them.
     */
    private static List<String> grants(String name) {
        server.settle();
        return server.core().storage().vip().allActive().join().stream()
                .filter(g -> g.player().equals(id(name))).map(Records.VipGrantRecord::tier).toList();
    }

    @Test
    void vipListInfoPerksAndTheMenuShowTheTiersAPlayerHolds() {
        server.arrive("VpA", "VpB");
        server.perm("VpA", "shadowbasics.command.vip");
        // VpA holds only the base node, so info about itself answers "No VIP rank.", while naming
        // VpB needs the .check node and is refused; these are the first two expected messages.
        server.command("VpA", "/vip info");
        server.command("VpA", "/vip info VpB");
        // The answer waits for the stored grant, so it is read from the log once storage settled.
        int before = server.log().size();
        server.console("vip give VpA gold");
        server.settle();
        assertTrue(server.log().subList(before, server.log().size()).contains("[console] Gave Gold to VpA."));
        server.command("VpA", "/vip info");
        server.command("VpA", "/vip perks");
        List<String> got = server.received("VpA");
        // Two answers from before the grant, then info (heading and tier line) and perks after it;
        // only the first eight messages are compared.
        assertEquals(List.of("No VIP rank.", "You do not have permission to do that. (shadowbasics.command.vip.check)",
                "VIP", " - Gold (permanent)", "Perks:", "-- Gold", "  value homes.limit = 10",
                "  x teleport.cooldown-multiplier = 0.5"), got.subList(0, 8));

        server.clear("VpA");
        server.command("VpA", "/vip list");
        // The tiers are listed as Bronze, Silver and Gold, with weights 10, 20 and 30, matching
        // the order of the lines.
        assertEquals(List.of("VIP tiers", " - Bronze (id: bronze, weight: 10)", " - Silver (id: silver, weight: 20)",
                " - Gold (id: gold, weight: 30)"), server.received("VpA"));

        server.command("VpA", "/vip");
        List<String> menu = server.menu("VpA");
        // The first menu line is the window title with its slot count; the lines after it describe
        // the filled slots.
        assertEquals("VIP (45 slots)", menu.get(0));
        assertTrue(menu.stream().anyMatch(l -> l.startsWith("  20: COPPER_INGOT x1 \"Bronze\"") && l.endsWith("Not owned")),
                String.join("\n", menu));
        assertTrue(menu.stream().anyMatch(l -> l.startsWith("  24: GOLD_INGOT x1 \"Gold\"") && l.endsWith("Active, permanent")),
                String.join("\n", menu));
        server.clear("VpA");
        // Slot 24 holds the Gold item, and clicking it answers with that tier's heading.
        server.click("VpA", 24, ClickType.LEFT);
        assertEquals("Tier Gold", server.received("VpA").get(0));

        // Of a player who is not online, the stored grants answer.
        server.server().clients().quit("VpA");
        // Once VpA has quit, info and perks at the console are answered from storage, so the log
        // is read only after settling.
        int mark = server.log().size();
        server.console("vip info VpA");
        server.console("vip perks VpA");
        server.settle();
        List<String> offline = server.log().subList(mark, server.log().size());
        assertTrue(offline.containsAll(List.of("[console]  - Gold (permanent)", "[console] -- Gold")), offline.toString());
    }

    @Test
    void vipGiveAndTakeAreStoredAndATimedGrantExpires() throws Exception {
        server.arrive("VgA", "VgB");
        server.perm("VgB", "shadowbasics.command.vip");
        server.command("VgB", "/vip give VgA gold");
        // VgB holds the base node but not .give, so the grant is refused before the tier is
        // checked.
        assertEquals(List.of("You do not have permission to do that. (shadowbasics.command.vip.give)"), server.received("VgB"));
        assertEquals(List.of("[console] There is no VIP tier called platinum."), server.console("vip give VgA platinum"));
        assertEquals(List.of("[console] soon is not a duration. Try 30m, 12h, 7d or perm."),
                server.console("vip give VgA gold soon"));
        // The reply is read from the full log rather than the returned lines; the settle inside
        // grants() runs before that check.
        server.console("vip give Nobody gold");
        assertEquals(List.of(), grants("VgA"));
        assertTrue(server.log().contains("[console] No player called Nobody was found."));

        server.console("vip give VgA silver");
        // Silver is permanent and bronze lasts 500ms; both appear in the order they were given.
        server.console("vip give VgA bronze 500ms");
        assertEquals(List.of("silver", "bronze"), grants("VgA"));
        server.console("vip take VgA silver");
        server.settle();
        assertTrue(server.log().contains("[console] Took Silver from VgA."));
        assertEquals(List.of("bronze"), grants("VgA"));

        // Grant lengths are measured on the wall clock, not in ticks, so a real 600ms sleep
        // outlasts the 500ms bronze grant.
        Thread.sleep(600);
        server.perm("VgA", "shadowbasics.command.vip");
        server.command("VgA", "/vip info");
        // Info already ignores the lapsed grant, even though storage still holds it.
        assertEquals(List.of("No VIP rank."), server.received("VgA"));
        // The expiry check runs once a minute and ends the grant in storage.
        server.ticks(1200);
        assertEquals(List.of(), grants("VgA"));
    }

    @Test
    void perksRaiseTheHomeLimitAndTeamSizeAndShortenWarmupsAndCooldowns() {
        server.arrive("VkA");
        server.perm("VkA", "shadowbasics.command.sethome", "shadowbasics.command.spawn", "shadowbasics.command.vip",
                "shadowbasics.command.team", "shadowbasics.command.daily");
        server.console("vip give VkA gold");
        server.settle();
        server.command("VkA", "/sethome a");
        server.command("VkA", "/sethome b");
        // Gold has no warm-up and half the cooldown.
        server.server().clients().move("VkA", 20.5, 65, 20.5, null);
        server.command("VkA", "/spawn");
        Location at = server.server().player("VkA").getLocation();
        assertEquals(List.of(0.5, 0.5), List.of(at.getX(), at.getZ()));
        server.command("VkA", "/spawn");
        // The home count is shown against the limit of 10 that the Gold perk sets.
        assertEquals(List.of("Home a set. (1/10)", "Home b set. (2/10)", "Teleported to spawn.",
                "Please wait 2s before doing that again."), server.received("VkA"));
        // The first use starts the 10m rule cooldown; it is cleared from the inbox, so the second
        // use's refusal is message 0.
        server.command("VkA", "/vip list");
        server.clear("VkA");
        server.command("VkA", "/vip list");
        server.command("VkA", "/team create Goldies");
        server.command("VkA", "/team info");
        server.command("VkA", "/daily");
        server.settle();
        List<String> got = server.received("VkA");
        // 10m halved; the clock may or may not have passed a second since the first use.
        assertTrue(got.get(0).matches("Please wait (4m 59s|5m) before using.*"), got.get(0));
        // Index 2 is the team info line, after the wait message and the create answer; the 12
        // member cap comes from the perk.
        assertTrue(got.get(2).contains("Members (1/12)"), got.get(2));
        assertTrue(got.contains("Streak bonus: +50%."), got.toString());
    }
}
