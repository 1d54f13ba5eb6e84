/*
 * Tests the warp module: creating, editing, using, paying for, browsing and deleting warps.
 * Players are placed with move() and the result of a teleport is judged by their x coordinate
 * afterwards. Stored warps are read from storage after a settle, and use counts are read from
 * WarpService. permNoWait() lifts the teleport warm-up and cooldown, so one command is enough to
 * move a player; WaC is the exception, kept on a cooldown on purpose.
 */
package net.lorletix.basics.module.warp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.testing.ServerTest;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** /setwarp, /warp with its access and cost, /warp edit, the /warps menu and /delwarp. */
final class WarpModuleTest extends ServerTest {

    /**
     * Settles first so that queued creates, edits and deletes have reached storage before it is
     * read.
     */
    private static Optional<Records.WarpRecord> stored(String warp) {
        server.settle();
        return server.core().storage().warps().loadAll().join().stream().filter(w -> w.name().equals(warp)).findFirst();
    }

    /**
     * Height is always 65; only x and z vary between tests.
     */
    private static void move(String name, double x, double z) {
        server.server().clients().move(name, x, 65, z, null);
    }

    private static double x(String name) {
        return server.server().player(name).getLocation().getX();
    }

    @Test
    void setwarpAndWarpEditAreStoredAndWarpNeedsItsPermission() {
        server.arrive("WaA", "WaB");
        // Short names expand to shadowbasics.command.<name>, and the teleport bypasses are added
        // as well.
        server.permNoWait("WaA", "setwarp", "warp", "shadowbasics.warp.market");
        server.permNoWait("WaB", "warp");
        move("WaA", 15.5, 15.5);
        // Without a name, /setwarp answers with its usage and creates nothing.
        server.command("WaA", "/setwarp");
        server.command("WaA", "/setwarp market shop");
        server.command("WaA", "/warp edit market description A busy place");
        // The colour edit is refused with "Could not change the warp market.", which is the fourth
        // expected message.
        server.command("WaA", "/warp edit market colour red");
        server.command("WaA", "/warp nope");
        move("WaA", 0.5, 0.5);
        server.command("WaA", "/warp market");
        // WaA was moved to 0.5 before warping, so an x of 15.5 shows it landed on the saved spot.
        assertEquals(15.5, x("WaA"));
        assertEquals(List.of("Usage: /setwarp <name> [category]", "Warp market created in shop.",
                "Warp market: description set to A busy place.", "Could not change the warp market.",
                "There is no warp called nope.", "Teleported to market."), server.received("WaA"));
        Records.WarpRecord record = stored("market").orElseThrow();
        assertEquals(List.of("shop", "A busy place", "world", 15.5),
                List.of(record.category(), record.description(), record.world(), record.x()));

        // WaB holds "warp" but not shadowbasics.warp.market, and editing needs the setwarp node,
        // so both are refused and WaB stays at 0.5.
        server.command("WaB", "/warp market");
        server.command("WaB", "/warp edit market cost 1");
        assertEquals(0.5, x("WaB"));
        assertEquals(List.of("You may not use the warp market.",
                "You do not have permission to do that. (shadowbasics.command.setwarp)"), server.received("WaB"));
        // A warp the teleport service refuses (WaC's cooldown) neither says it teleported nor counts a use.
        server.arrive("WaC");
        // WaC bypasses the warm-up but not the cooldown, so its second warp right away is refused
        // with a wait message.
        server.perm("WaC", "warp", "shadowbasics.warp.market", "shadowbasics.bypass.tp-warmup");
        server.command("WaC", "/warp market");
        server.command("WaC", "/warp market");
        List<String> got = server.received("WaC");
        assertEquals("Teleported to market.", got.get(0));
        assertTrue(got.get(1).startsWith("Please wait") && got.size() == 2, got.toString());
        // The count of 2 is WaA's warp plus WaC's first; the refused attempts by WaB and WaC add
        // nothing.
        assertEquals(2, server.core().serviceOrNull(WarpService.class).warp("market").orElseThrow().uses());
        server.command("WaB", "/warps");
        List<String> menu = server.menu("WaB");
        // WaB cannot use market, so its menu shows the warp as Locked.
        assertTrue(menu.stream().anyMatch(line -> line.endsWith(": GRAY_DYE x1 \"market\" | A busy place |  | Category: shop"
                + " | World: world |  | Locked")), String.join("\n", menu));
    }

    @Test
    void aWarpCostIsChargedAndATeleportThePlayerCannotPayIsRefused() {
        server.arrive("WcA");
        server.permNoWait("WcA", "setwarp", "warp", "shadowbasics.warp.*");
        move("WcA", 35.5, 5.5);
        server.command("WcA", "/setwarp toll");
        server.command("WcA", "/warp edit toll cost 50");
        // The cost is stored as the text "50".
        assertEquals("50", stored("toll").orElseThrow().cost());
        move("WcA", 0.5, 0.5);
        // A balance of 30 is below the cost of 50, so the warp is refused and WcA stays at x =
        // 0.5.
        server.console("eco set WcA 30");
        server.clear("WcA");
        server.command("WcA", "/warp toll");
        server.settle();
        assertEquals(0.5, x("WcA"));
        assertTrue(server.received("WcA").contains("You need 50 to do that."), server.received("WcA").toString());

        // With 80 the warp goes through and 50 is charged, leaving 30.00.
        server.console("eco set WcA 80");
        server.command("WcA", "/warp toll");
        server.settle();
        assertEquals(35.5, x("WcA"));
        assertEquals(List.of("[server] WcA has 30.00 coins"), server.console("eco show WcA"));
    }

    @Test
    void theWarpsMenuTeleportsAndDelwarpAsksPlayersButNotTheConsole() {
        server.arrive("WmA");
        server.permNoWait("WmA", "setwarp", "warp", "delwarp", "shadowbasics.warp.*");
        move("WmA", 45.5, 5.5);
        server.command("WmA", "/setwarp gate");
        server.command("WmA", "/setwarp other");
        move("WmA", 0.5, 0.5);
        server.command("WmA", "/warps");
        List<String> menu = server.menu("WmA");
        assertEquals("Warps (54 slots)", menu.get(0));
        // gate sits in slot 0, which the click below uses.
        assertTrue(menu.stream().anyMatch(line -> line.startsWith("  0: ENDER_PEARL x1 \"gate\"")), String.join("\n", menu));
        server.click("WmA", 0, ClickType.LEFT);
        assertEquals(45.5, x("WmA"));

        server.clear("WmA");
        server.command("WmA", "/delwarp gate");
        // From a player, delwarp only asks for confirmation; the warp stays stored until /confirm.
        assertTrue(stored("gate").isPresent(), "kept until confirmed");
        server.command("WmA", "/confirm");
        assertEquals(List.of("Delete the warp gate?", "[Accept] [Deny]", "Warp gate deleted."), server.received("WmA"));
        assertEquals(Optional.empty(), stored("gate"));
        // The console is not asked, and the warp is deleted at once.
        assertEquals(List.of("[console] Warp other deleted."), server.console("delwarp other"));
        assertEquals(Optional.empty(), stored("other"));
    }
}
