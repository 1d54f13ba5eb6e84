/*
 * Tests one team's whole life through three players' commands and chat. It covers a refused short
 * name, creation, invite and accept, team chat both as a command and as a toggled chat mode, tag,
 * opening, joining, leaving and a confirmed disband. Between steps, teams.yml is read through the
 * core config registry to check owner, member role and tag under the lower-cased key wolves. The
 * messages of each player are compared as full ordered lists at the end, so each command must send
 * exactly the listed replies to each player.
 */
package net.lorletix.basics.module.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.testing.ServerTest;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** /team create|invite|accept|chat|tag|open|join|info|leave|disband and team chat. */
final class TeamModuleTest extends ServerTest {

    @Test
    void aTeamIsFormedTalksGrowsAndIsDisbanded() {
        Player owner = server.join("Wolf1");
        Player mate = server.join("Wolf2");
        server.join("Wolf3");
        for (String name : List.of("Wolf1", "Wolf2", "Wolf3")) {
            server.perm(name, "shadowbasics.command.team");
            // Clearing after the grant makes each player's list start with the reply to the first
            // team command.
            server.clear(name);
        }
        // Wolf3's two-letter name is refused, so Wolf3 stays outside the team during the chat
        // steps.
        server.command("Wolf3", "/team create ab");
        server.command("Wolf1", "/team create Wolves");
        server.command("Wolf1", "/team invite Wolf2");
        server.command("Wolf2", "/team accept");
        // Wolf2 is a member but not the owner, so this invite gets the owner-only message.
        server.command("Wolf2", "/team invite Wolf3");
        ConfigFile file = server.core().configs().get("teams.yml");
        // The owner is stored as a UUID string, and each member's UUID maps to a role such as
        // MEMBER.
        assertEquals(owner.getUniqueId().toString(), file.getString("teams.wolves.owner", null));
        assertEquals("MEMBER", file.getString("teams.wolves.members." + mate.getUniqueId(), null));

        server.command("Wolf1", "/team chat hi all");
        // /team chat without text switches Wolf2's plain chat to the team, so the next chat line
        // reaches members only.
        server.command("Wolf2", "/team chat");
        server.chat("Wolf2", "secret");
        // Five messages for Wolf1 are the created notice, the invitation notice, the join, hi all
        // and secret, so the plain chat has reached the team.
        server.until(() -> server.received("Wolf1").size() == 5);
        server.command("Wolf1", "/team tag WLF");
        server.command("Wolf1", "/team open");
        server.command("Wolf3", "/team join wolves");
        server.command("Wolf2", "/team leave");
        List<String> outsider = server.received("Wolf3");
        assertEquals("That team name is too short.", outsider.get(0));
        // Wolf3, still outside at that point, must never see the team chat line.
        assertTrue(outsider.stream().noneMatch(l -> l.contains("secret")), outsider.toString());
        server.clear("Wolf3");
        server.command("Wolf3", "/team info");
        // After Wolf2 left, the members are the owner and Wolf3, counted against a limit of 8.
        assertEquals(List.of("Team Wolves [WLF]\nOwner: Wolf1\nMembers (2/8): Wolf1, Wolf3\nJoining: open to all"), server.received("Wolf3"));
        assertEquals(List.of("Team Wolves created. Invite players with /team invite <player>.", "Invitation sent to Wolf2.",
                "Wolf2 joined the team Wolves.", "[Wolves] Wolf1: hi all", "[Wolves] Wolf2: secret",
                "The team tag is now WLF.", "Your team is now open: anyone can join with /team join.",
                "Wolf3 joined the team Wolves.", "Wolf2 left the team."), server.received("Wolf1"));
        assertEquals(List.of("Wolf1 invites you to the team Wolves. [Click to join] or type /team accept.",
                "Wolf2 joined the team Wolves.", "Only the team owner can do that.", "[Wolves] Wolf1: hi all",
                "Your chat now goes to your team. (/team chat to switch back)", "[Wolves] Wolf2: secret",
                "The team tag is now WLF.", "Wolf3 joined the team Wolves.", "You left the team Wolves."), server.received("Wolf2"));
        assertEquals("WLF", file.getString("teams.wolves.tag", null));

        server.command("Wolf1", "/team disband");
        // Disbanding waits for /confirm. Only then is the team's section removed and the remaining
        // member told.
        server.command("Wolf1", "/confirm");
        assertFalse(file.contains("teams.wolves"));
        assertEquals("The team Wolves has been disbanded.", server.received("Wolf3").getLast());
    }
}
