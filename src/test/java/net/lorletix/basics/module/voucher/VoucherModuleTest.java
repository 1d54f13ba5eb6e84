/*
 * Tests the voucher module through its admin commands and /redeem. Adm joins once after the server
 * starts and holds the admin node for every test, while join() gives other players the redeem
 * node. run() clears the player's inbox, types the line, settles storage and returns what arrived.
 * Stored voucher and use records are read straight from the repository to confirm what the
 * commands wrote.
 */
package net.lorletix.basics.module.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.storage.repo.Repositories;
import net.lorletix.basics.testing.ServerTest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandinPlayer;

/** /voucher create, list, info, bulk and delete; /redeem and its refusals. */
final class VoucherModuleTest extends ServerTest {

    @BeforeAll
    @Override
    protected void boot() throws Exception {
        super.boot();
        // Adm is shared by all tests, so it joins once here rather than in each test.
        server.join("Adm");
        server.perm("Adm", "shadowbasics.admin.voucher");
    }

    private static StandinPlayer join(String name) {
        StandinPlayer player = server.join(name);
        server.perm(name, "shadowbasics.command.redeem");
        return player;
    }

    private static Repositories.VoucherRepository vouchers() { return server.core().storage().vouchers(); }

    @Test
    void aCreatedCodeIsRedeemedForItsActionsUntilUsedUp() {
        StandinPlayer ama = join("Ama");
        join("Bea");
        List<String> made = server.run("Adm", "/voucher create Gift xp:30 --uses 1");
        // The code is the last word of the first line, up to its closing full stop.
        String code = made.get(0).replaceAll(".* code (\\S+)\\.$", "$1");
        // A code is three groups of four characters drawn from A–Z and 2–9.
        assertTrue(code.matches("[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}"), made.toString());
        assertEquals(List.of("Voucher gift created with code " + code + ".", "Click to copy: " + code), made);
        assertEquals("xp:30", vouchers().byId("gift").join().actions());
        assertEquals(List.of("Code redeemed: gift."), server.run("Ama", "/redeem " + code));
        // The expected level for 30 experience points, given as the xp:30 action, is 3.
        assertEquals(3, ama.getLevel(), "xp:30");
        assertEquals(1, vouchers().usesBy("gift", ama.getUniqueId()).join());
        // The code was created with --uses 1 and Ama's redeem used it up, so Bea is refused.
        assertEquals(List.of("This code has been used up."), server.run("Bea", "/redeem " + code));
    }

    @Test
    void redeemRefusesUnknownExpiredAndAlreadyUsedCodes() {
        StandinPlayer cid = join("Cid");
        join("Dan");
        join("Eli");
        long now = System.currentTimeMillis();
        // These records are saved directly, skipping the create command; "old" differs from "once"
        // only in a timestamp one second in the past, and that is what makes it expired.
        vouchers().save(new Records.VoucherRecord("old", "OLD-CODE", "xp:1", -1, 1, 0, now - 1000, "Adm", now, true)).join();
        vouchers().save(new Records.VoucherRecord("once", "ONCE-CODE", "xp:1", -1, 1, 0, null, "Adm", now, true)).join();
        // A stored use by Cid makes his own attempt count as a repeat.
        vouchers().recordUse("once", cid.getUniqueId(), now).join();
        assertEquals(List.of("This code has expired."), server.run("Dan", "/redeem OLD-CODE"));
        assertEquals(List.of("You have already redeemed this code."), server.run("Cid", "/redeem ONCE-CODE"));
        assertEquals(List.of("That code is not valid."), server.run("Eli", "/redeem NOPE"));
        // Eli's failed attempt just before started a short cooldown, so even a valid code is
        // refused with a wait message.
        assertTrue(server.run("Eli", "/redeem ONCE-CODE").get(0).startsWith("Please wait"), "3 s cooldown");
    }

    @Test
    void adminListsShowsBulkMakesAndDeletes() {
        server.run("Adm", "/voucher create Natale money:give:5");
        // Created without --uses, the voucher shows an unlimited count.
        assertTrue(server.run("Adm", "/voucher list").contains(" - natale (0/unlimited used)"));
        List<String> info = server.run("Adm", "/voucher info Natale");
        assertEquals(List.of("id: natale", "actions: money:give:5", "used: 0/inf"), List.of(info.get(0), info.get(2), info.get(3)));
        assertEquals(4, server.run("Adm", "/voucher bulk natale 3").size());
        server.run("Adm", "/voucher bulk natale 3");
        // Two batches of 3 give 6 codes whose ids start with "natale-".
        assertEquals(6, vouchers().all().join().stream().filter(v -> v.id().startsWith("natale-")).count(),
                "a second batch adds codes instead of replacing the first");
        // The console answer arrives after storage work, so it is read from the console messages
        // after settling.
        server.console("voucher delete natale");
        server.settle();
        assertTrue(server.server().consoleMessages().contains("Voucher natale deleted."));
        assertNull(vouchers().byId("natale").join());
    }
}
