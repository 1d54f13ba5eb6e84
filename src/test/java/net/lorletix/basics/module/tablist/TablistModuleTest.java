/*
 * Tests the tab list and the sidebar. Players join, server ticks pass so the periodic updates run,
 * and then the list header, footer, list names, scoreboard objective and teams are read off the
 * players. boot writes a header, footer, name format and one ignored world into the tablist
 * config, then reloads the module once for every test. Tests run in Order annotation order, and
 * only the rival-plugin test carries an order, the highest possible. Each test quits its players
 * at the end.
 */
package net.lorletix.basics.module.tablist;

import static net.lorletix.basics.testing.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import net.lorletix.basics.testing.ServerTest;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Tab list header/footer, names, rank sorting and name tags; the sidebar and /scoreboard. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
final class TablistModuleTest extends ServerTest {

    @BeforeAll
    @Override
    protected void boot() throws Exception {
        super.boot();
        // %player%, %online% and %world% are filled per player, and the header's two entries
        // become two lines. The name format puts the rank group before the name, and no sidebar is
        // shown in tabvoid.
        server.set("modules/tablist.yml", "tablist.header", List.of("<gold>Hi %player%", "%online% online"),
                "tablist.footer", List.of("World %world%"), "tablist.name-format", "<yellow>[%rank_group%] <name>",
                "scoreboard.ignored-worlds", List.of("tabvoid"));
        server.console("sb reload tablist");
    }

    @Test
    void tabListAndSidebarAreDrawnAndScoreboardTogglesTheSidebar() {
        Player p = server.join("Tab1");
        server.perm("Tab1", "shadowbasics.command.scoreboard");
        // Forty ticks give the update, which runs every 20 ticks, time to run at least once after
        // the join.
        server.ticks(40);
        // The online count is read from the server rather than fixed, so the header check holds
        // however many players are online.
        int online = Bukkit.getOnlinePlayers().size();
        assertEquals("Hi Tab1\n" + online + " online", server.server().player("Tab1").listHeader());
        assertEquals("World world", server.server().player("Tab1").listFooter());
        assertEquals("[default] Tab1", plain(p.playerListName()));
        Scoreboard board = p.getScoreboard();
        // The player gets a scoreboard of their own, not the main one. Its objective shadow is the
        // sidebar, and each row is a team sb_line_N whose prefix is the row text.
        assertNotSame(Bukkit.getScoreboardManager().getMainScoreboard(), board);
        assertEquals("My Server", plain(board.getObjective("shadow").displayName()));
        assertEquals("Player: Tab1", plain(board.getTeam("sb_line_0").prefix()));
        // Row 3 is expected to read a ping of 0 ms for the test player.
        assertEquals("Ping: 0 ms", plain(board.getTeam("sb_line_3").prefix()));
        // Creating the tabvoid world and teleporting into it run on the main thread. After 20
        // ticks in the ignored world the objective has no display slot, and it gets the sidebar
        // slot back once the player returns.
        World off = server.server().callOnMain(() -> server.server().createWorld(new WorldCreator("tabvoid")));
        server.server().callOnMain(() -> p.teleport(off.getSpawnLocation()));
        server.ticks(20);
        assertEquals(null, board.getObjective("shadow").getDisplaySlot(), "no sidebar in an ignored world");
        server.server().callOnMain(() -> p.teleport(Bukkit.getWorld("world").getSpawnLocation()));
        server.ticks(20);
        assertEquals(DisplaySlot.SIDEBAR, board.getObjective("shadow").getDisplaySlot());

        server.clear("Tab1");
        // /scoreboard hides the sidebar by putting the player back on the main scoreboard.
        // /sidebar then shows it again, and the rows are redrawn after 20 ticks.
        server.command("Tab1", "/scoreboard");
        assertSame(Bukkit.getScoreboardManager().getMainScoreboard(), p.getScoreboard());
        server.command("Tab1", "/sidebar");
        server.ticks(20);
        assertEquals(List.of("Scoreboard hidden.", "Scoreboard shown."), server.received("Tab1"));
        // The player's current board is read here rather than the board variable held from before
        // hiding.
        assertEquals("Player: Tab1", plain(p.getScoreboard().getTeam("sb_line_0").prefix()));
        server.console("quit Tab1");
    }

    @Test
    void theSidebarRowsShowWhetherTheUpdateOrTheDelayedSetupComesFirst() {
        // The update runs every 20 ticks, the setup 10 ticks after a join: for one of two players
        // joining 10 ticks apart the update comes first.
        Player first = server.join("Tab5");
        server.ticks(10);
        Player second = server.join("Tab6");
        server.ticks(40);
        for (Player p : List.of(first, second)) {
            Team row = p.getScoreboard().getTeam("sb_line_0");
            // A missing row team reads as (no row), so a failure shows that the rows were never
            // drawn instead of throwing a NullPointerException.
            assertEquals("Player: " + p.getName(), row == null ? "(no row)" : plain(row.prefix()));
        }
        server.console("quit Tab5");
        server.console("quit Tab6");
    }

    /** Another scoreboard plug-in. */
    public static final class Rival extends JavaPlugin {
    }

    @Test
    @Order(Integer.MAX_VALUE) // the rival stays installed: last
    void aReloadLeavesTheScoreboardToAnotherScoreboardPlugin() {
        Player p = server.join("Tab4");
        server.ticks(20);
        Scoreboard theirs = Bukkit.getScoreboardManager().getNewScoreboard();
        server.server().callOnMain(() -> {
            // The rival is loaded as TAB version 1 with its own data folder. Then the player is
            // switched to a fresh board, all on the main thread.
            server.server().enable(server.server().loadPlugin(Rival.class, "TAB", "1", folder.resolve("tab").toFile(), null));
            p.setScoreboard(theirs);
            return null;
        });
        // After the reload and two update cycles, the player keeps the foreign board and no shadow
        // objective is added to it.
        server.console("sb reload tablist");
        server.ticks(40);
        assertSame(theirs, p.getScoreboard());
        assertEquals(null, theirs.getObjective("shadow"));
        server.console("quit Tab4");
    }

    @Test
    void heavierRanksSortFirstWithTheirPrefixAsNameTag() {
        Player viewer = server.join("Tab2");
        server.join("Tab3");
        // Puts Tab3 in group admin with weight 100 and a colored [Admin] prefix.
        server.console("lp Tab3 group admin 100 \"&c[Admin] \" \"\"");
        server.ticks(40);
        Scoreboard board = viewer.getScoreboard();
        // Team names start with 999 minus the weight, so admin's 100 gives 899_Tab3 and the
        // default group gives 999_Tab2. Since the names sort first to last, the heavier rank comes
        // first.
        Team admin = board.getTeam("899_Tab3");
        assertEquals(true, admin.hasEntry("Tab3"));
        assertEquals("[Admin] ", plain(admin.prefix()));
        assertEquals(true, board.getTeam("999_Tab2").hasEntry("Tab2"));
        // The list name takes the group name through the name format, while the name tag takes the
        // group prefix.
        assertEquals("[admin] Tab3", plain(server.server().player("Tab3").playerListName()));
        server.console("quit Tab2");
        server.console("quit Tab3");
    }
}
