/*
 * Checks the per-player stat maps in storage and the /leaderboard output after a kill, and after a
 * restart. The first test uses the class's shared server. The second boots its own servers on a
 * temporary folder, so the restart reads back only what the first boot wrote.
 */
package net.lorletix.basics.module.leaderboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.lorletix.basics.testing.ServerTest;
import net.lorletix.basics.testing.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.Clients;

/** Kills and deaths counted, stored and shown by /leaderboard. */
final class LeaderboardModuleTest extends ServerTest {

    private static Map<String, Double> stats(TestServer on, String name) {
        // Stats are keyed by the offline UUID derived from the name, and join() blocks until the
        // storage future completes.
        return on.core().storage().playerStats().load(Clients.offlineId(name)).join();
    }

    @Test
    void killsAndDeathsAreCountedAndShownOnTheirBoards() {
        server.join("Ace");
        server.join("Vic");
        server.perm("Ace", "shadowbasics.command.leaderboard");
        // Vic dies to Ace, which must add exactly one kill to Ace and one death to Vic.
        server.server().clients().die("Vic", "Ace");
        server.console("sb reload leaderboard");
        server.settle();
        assertEquals(Map.of("kills", 1.0), stats(server, "Ace"));
        assertEquals(Map.of("deaths", 1.0), stats(server, "Vic"));
        assertEquals(List.of("Top Kills", "1. Ace - 1", "Your position: #1"), server.run("Ace", "/lb kills"));
        assertEquals(List.of("Leaderboards:", " - kills (Kills)", " - deaths (Deaths)"), server.run("Ace", "/lb"));
        server.server().clients().clickChat("Ace", "deaths");
        // The first three lines Ace received are skipped, and the next two must be the deaths
        // board opened by clicking its entry.
        assertEquals(List.of("Top Deaths", "1. Vic - 1"), server.received("Ace").subList(3, 5), "the click opens the board");
        assertEquals(List.of("Nobody is on the nope board yet."), server.run("Ace", "/lb nope"));
    }

    @Test
    void statsCountedRightBeforeAStopAreKept(@TempDir Path other) throws Exception {
        TestServer first = TestServer.boot(other);
        first.join("Kat");
        first.join("Lee");
        first.server().clients().die("Lee", "Kat");
        // The server is closed straight after the kill with no settle, so the reboot finds the
        // kill only if it was written by the time close returns.
        first.close();
        TestServer again = TestServer.boot(other);
        try {
            assertEquals(Map.of("kills", 1.0), stats(again, "Kat"));
        } finally {
            again.close();
        }
    }
}
