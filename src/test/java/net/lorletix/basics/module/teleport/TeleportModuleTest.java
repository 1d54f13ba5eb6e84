/*
 * Tests the teleport commands by moving players, running commands and reading back positions,
 * received messages and console output. boot rewrites the bundled teleport.yml before the server
 * starts, shortening the warm-up and the request expiry to one second; the tests sleep a little
 * over that to let them pass. The helpers read and assert positions, move a client, and set stone
 * on the main thread in the world kept in the static field. Most tests grant the warm-up bypass so
 * a command teleports at once. The warm-up, cooldown and cost tests leave it out or change the
 * config and reload.
 */
package net.lorletix.basics.module.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.lorletix.basics.testing.ServerTest;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /tp, /tphere, the /tpa family, /back, /rtp, /top and the rules of every teleport. */
final class TeleportModuleTest extends ServerTest {

    /**
     * The main world, set in boot once the server is up and used by stone to change blocks.
     */
    static World world;

    @BeforeAll
    @Override
    protected void boot() throws Exception {
        // A short warm-up and request expiry, so the tests can wait them out.
        try (InputStream in = TeleportModuleTest.class.getResourceAsStream("/modules/teleport.yml")) {
            // The file is read as UTF-8 and edited by plain text replacement. Only the exact text
            // duration: 3s and expire: 60s is changed.
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // This is written before super.boot, so the server loads the shortened times when it
            // starts.
            write("modules/teleport.yml", text.replace("duration: 3s", "duration: 1s").replace("expire: 60s", "expire: 1s"));
        }
        super.boot();
        world = server.server().getWorld("world");
    }

    private static Location at(String name) {
        return server.server().player(name).getLocation();
    }

    private static void move(String name, double x, double y, double z) {
        server.server().clients().move(name, x, y, z, null);
    }

    private static void assertAt(String name, double x, double y, double z) {
        Location l = at(name);
        // Compares all three coordinates as one list and uses the player's name as the failure
        // message.
        assertEquals(List.of(x, y, z), List.of(l.getX(), l.getY(), l.getZ()), name);
    }

    private static void stone(int x, int y, int z) {
        // Blocks are changed on the main thread. The task returns null because callOnMain takes a
        // value-returning task.
        server.server().callOnMain(() -> {
            world.getBlockAt(x, y, z).setType(Material.STONE);
            return null;
        });
    }

    @Test
    void tpMovesToPlayersAndCoordinatesAndTphereBrings() {
        server.arrive("TpA", "TpB");
        server.perm("TpA", "tp", "tphere");
        move("TpB", 30.5, 65, 30.5);
        // /tp to a player lands on that player's exact position, and /tp with coordinates lands on
        // the given numbers. /tphere brings the target to the sender's position.
        server.command("TpA", "/tp TpB");
        assertAt("TpA", 30.5, 65, 30.5);
        server.command("TpA", "/tp 10.5 65 -10.5");
        assertAt("TpA", 10.5, 65, -10.5);
        server.command("TpA", "/tphere TpB");
        assertAt("TpB", 10.5, 65, -10.5);
        assertEquals(List.of("Teleported to TpB.", "Teleported to 10.5, 65, -10.5 in world.", "Brought TpB to you."),
                server.received("TpA"));
        // From the console, /tp takes two players and moves the first to the second.
        assertEquals(List.of("[console] Teleported TpB to TpA."), server.console("tp TpB TpA"));
        // A refused move is told to the sender too (TpB stands where no ground is near).
        move("TpB", 0.5, 150, 0.5);
        // The move is refused, and the moved player gets the reason while the console gets the
        // summary.
        assertEquals(List.of("[TpA] That place is not safe to teleport to.",
                "[console] TpA could not be teleported; they were told why."), server.console("tp TpA TpB"));
        server.perm("TpB", "tphere");
        // A player who runs /tphere gets the same summary when the player brought cannot be
        // placed.
        assertEquals(List.of("TpA could not be teleported; they were told why."), server.run("TpB", "/tphere TpA"));
        // /tphere needs a player sender, so it is refused from the console.
        assertEquals(List.of("[console] Only players can use this command."), server.console("tphere TpB"));
    }

    @Test
    void tpRefusesUnknownPlayersAndWorldsAndUnsafeSpotsAndFindsASafeSpotNearby() {
        server.arrive("TsA");
        server.perm("TsA", "tp");
        server.command("TsA", "/tp Nobody");
        server.command("TsA", "/tp 1 65 1 nowhere");
        Location before = at("TsA");
        server.command("TsA", "/tp 0 150 0");
        // With no ground below the target, the player keeps the exact earlier location and gets no
        // success message.
        assertEquals(before, at("TsA"), "no ground within the search radius");
        List<String> got = server.received("TsA");
        assertEquals(List.of("No player called Nobody was found.", "There is no world called nowhere.",
                "That place is not safe to teleport to."), got, "a refused /tp does not say it teleported");
        // Feet and head inside stone: the nearest safe spot is on top of the pillar.
        stone(12, 65, 12);
        stone(12, 66, 12);
        server.command("TsA", "/tp 12.5 65 12.5");
        // With stone at y 65 and 66, the first free feet height is 67.
        assertAt("TsA", 12.5, 67, 12.5);
    }

    @Test
    void tpaAndTpahereAreAcceptedOrDeniedAndExpire() throws Exception {
        server.arrive("TaA", "TaB");
        for (String name : List.of("TaA", "TaB")) {
            // Both get the warm-up bypass, so accepted requests teleport at once.
            server.perm(name, "tpa", "tpahere", "tpaccept", "tpdeny", "shadowbasics.bypass.tp-warmup");
        }
        move("TaB", 20.5, 65, 40.5);

        server.command("TaA", "/tpa TaB");
        // A second request to the same player while the first is still pending is refused.
        server.command("TaA", "/tpa TaB");
        assertEquals(List.of("Request sent to TaB. It expires in 1s.", "You already sent TaB a request."),
                server.received("TaA"));
        assertEquals(List.of("TaA wants to teleport to you. It expires in 1s.", "[Accept] [Deny]"),
                server.received("TaB"));
        // What the [Accept] button runs.
        server.command("TaB", "/tpaccept TaA");
        // Index 2 follows the two earlier messages each player got.
        assertEquals("TaB accepted your teleport request.", server.received("TaA").get(2));
        assertEquals("You accepted the request of TaA.", server.received("TaB").get(2));
        assertAt("TaA", 20.5, 65, 40.5);

        // A here-request moves the one who accepts it.
        move("TaA", 25.5, 65, 40.5);
        // With /tpahere it is TaB who moves, to TaA's spot at 25.5, 65, 40.5, on accepting.
        // /tpaccept without a name takes the pending request.
        server.command("TaA", "/tpahere TaB");
        assertEquals("TaA wants you to teleport to them. It expires in 1s.", server.received("TaB").get(3));
        server.command("TaB", "/tpaccept");
        assertAt("TaB", 25.5, 65, 40.5);

        server.clear("TaA");
        server.clear("TaB");
        server.command("TaA", "/tpa TaB");
        server.command("TaB", "/tpdeny TaA");
        // After the clears, TaB holds the request line, the buttons and then the denial at index
        // 2, while TaA holds the sent notice and then the denial at index 1.
        assertEquals("You denied the request of TaA.", server.received("TaB").get(2));
        assertEquals("TaB denied your teleport request.", server.received("TaA").get(1));

        server.command("TaB", "/tpa TaA");
        // Sleeping 1.1 s outlasts the 1 s expiry set in boot, so TaA's accept finds nothing
        // pending.
        Thread.sleep(1100);
        server.clear("TaA");
        server.command("TaA", "/tpaccept");
        assertEquals(List.of("You have no pending teleport requests."), server.received("TaA"));
    }

    @Test
    void backReturnsToEarlierPlacesAndToWhereThePlayerDied() {
        server.arrive("BkA");
        server.permNoWait("BkA", "tp", "back");
        server.command("BkA", "/back");
        assertEquals(List.of("There is no earlier location to go back to."), server.received("BkA"));

        move("BkA", 40.5, 65, 60.5);
        server.command("BkA", "/tp 50.5 65 60.5");
        server.command("BkA", "/tp 55.5 65 60.5");
        // Each /tp records the place it left, so /back 2 skips 50.5 and returns to the starting
        // 40.5.
        server.command("BkA", "/back 2");
        assertAt("BkA", 40.5, 65, 60.5);

        move("BkA", 60.5, 65, 60.5);
        // Death records where the player died, so /back after the respawn returns to 60.5, 65,
        // 60.5.
        server.server().clients().die("BkA");
        server.server().clients().respawn("BkA");
        server.command("BkA", "/back");
        assertAt("BkA", 60.5, 65, 60.5);
    }

    @Test
    void rtpSearchesOrTakesAPrefilledSpotAndHasACooldown() {
        server.arrive("RtA", "RtB");
        server.perm("RtA", "rtp", "shadowbasics.bypass.tp-warmup");
        server.perm("RtB", "rtp", "shadowbasics.bypass.tp-warmup");
        World far = server.server().callOnMain(() -> server.server().createWorld(new WorldCreator("rtpfar")));

        // Nothing is buffered for a new world yet: the search runs now.
        server.command("RtB", "/rtp rtpfar");
        // Two ticks let the search in the new world finish. The spot found is asserted to lie
        // between 499 and 10001 blocks from the origin, at y 65.
        server.ticks(2);
        assertEquals(List.of("Looking for a safe place..."), server.received("RtB"));
        Location found = at("RtB");
        assertEquals(far, found.getWorld());
        double distance = Math.hypot(found.getX(), found.getZ());
        assertTrue(distance >= 499 && distance <= 10_001, "distance " + distance);
        assertEquals(65, found.getY());

        // The prefill has buffered a spot in the main world: no search.
        server.ticks(150);
        server.command("RtA", "/rtp nowhere");
        server.command("RtA", "/rtp");
        assertTrue(Math.hypot(at("RtA").getX(), at("RtA").getZ()) >= 499, at("RtA").toString());
        server.command("RtA", "/rtp");
        List<String> got = server.received("RtA");
        assertEquals(2, got.size(), got.toString());
        assertEquals("There is no world called nowhere.", got.get(0));
        // The clock may or may not have moved a millisecond since the cooldown started.
        assertTrue(got.get(1).matches("Please wait (5m|4m 59s) .*"), got.get(1));

        // The cooldown bypass holds, and a warm-up cancelled by moving spends no cooldown.
        server.perm("RtB", "shadowbasics.bypass.tp-cooldown");
        server.command("RtB", "/rtp rtpfar");
        server.ticks(2);
        assertNotEquals(found, at("RtB"));
        server.arrive("RtC");
        server.perm("RtC", "rtp");
        // RtC lacks the warm-up bypass, so /rtp starts a 1 s warm-up. Moving 2 blocks cancels it,
        // and the next /rtp starts a new warm-up instead of a cooldown refusal.
        server.command("RtC", "/rtp");
        server.ticks(2);
        move("RtC", at("RtC").getX() + 2, 65, at("RtC").getZ());
        server.command("RtC", "/rtp");
        server.ticks(2);
        assertEquals(List.of("Teleporting in 1s. Do not move.", "Teleport cancelled: you moved.",
                "Teleporting in 1s. Do not move."), server.received("RtC"));
    }

    @Test
    void topGoesToTheHighestBlockAbove() {
        server.arrive("TopA");
        server.perm("TopA", "top", "shadowbasics.bypass.tp-warmup");
        move("TopA", 70.5, 65, 70.5);
        stone(70, 90, 70);
        server.command("TopA", "/top");
        // Stone at y 90 above the player gives feet at y 91.
        assertAt("TopA", 70.5, 91, 70.5);
    }

    @Test
    void warmupRunsOutUnlessThePlayerMovesOrIsHurt() throws Exception {
        server.arrive("WuA");
        server.perm("WuA", "top");
        move("WuA", 80.5, 65, 80.5);
        stone(80, 100, 80);
        server.command("WuA", "/top");
        // Rising 1.2 blocks during the first warm-up cancels it. The second warm-up is cancelled
        // by 1 point of damage, so after 1.1 s and 20 ticks the player is still at 66.2.
        move("WuA", 80.5, 66.2, 80.5);
        server.command("WuA", "/top");
        server.server().clients().damage("WuA", 1);
        Thread.sleep(1100);
        server.ticks(20);
        assertAt("WuA", 80.5, 66.2, 80.5);
        assertEquals(List.of("Teleporting in 1s. Do not move.", "Teleport cancelled: you moved.",
                "Teleporting in 1s. Do not move.", "Teleport cancelled: you took damage."), server.received("WuA"));

        server.command("WuA", "/top");
        server.ticks(10);
        // Mid warm-up, the action bar shows the countdown and the player has not moved yet.
        assertTrue(server.server().player("WuA").actionBars().get(0).startsWith("Teleporting in "));
        assertAt("WuA", 80.5, 66.2, 80.5);
        Thread.sleep(1100);
        server.ticks(10);
        // After the second sleep the warm-up has run out and the player stands on the stone at y
        // 100, so the feet are at 101.
        assertAt("WuA", 80.5, 101, 80.5);
    }

    @Test
    void cooldownRefusesTheNextTeleport() {
        server.arrive("CdA");
        server.perm("CdA", "top", "shadowbasics.bypass.tp-warmup");
        move("CdA", 90.5, 65, 90.5);
        stone(90, 80, 90);
        server.command("CdA", "/top");
        // The new stone at y 85 would change the target, but the cooldown refuses the second /top,
        // so the player stays at 81 and gets only the wait message.
        stone(90, 85, 90);
        server.command("CdA", "/top");
        assertAt("CdA", 90.5, 81, 90.5);
        List<String> got = server.received("CdA");
        assertEquals(1, got.size(), got.toString());
        // The time shown is 5s or 4s, depending on how much time passed since the first teleport.
        assertTrue(got.get(0).startsWith("Please wait 4s") || got.get(0).startsWith("Please wait 5s"), got.get(0));
    }

    @Test
    void aPaidTeleportIsPaidBackWhenThePlayerLeavesBeforeIt() {
        // Teleports cost 3 for this test. The finally block sets the cost back to 0 and reloads,
        // so the other tests are not charged.
        server.set("modules/teleport.yml", "cost.amount", 3);
        server.console("sb reload teleport");
        try {
            server.arrive("PayA");
            server.permNoWait("PayA", "top");
            server.console("eco set PayA 10");
            server.command("PayA", "/top");
            // PayA lacks the warm-up bypass, so quitting before the teleport happens must leave
            // the balance at 10.
            server.server().clients().quit("PayA");
            server.ticks(2);
            assertEquals(List.of("[server] PayA has 10.00 coins"), server.console("eco show PayA"));
        } finally {
            server.set("modules/teleport.yml", "cost.amount", 0);
            server.console("sb reload teleport");
        }
    }
}
