/*
 * Drives one player through /afk and both ways back, a move and a chat line, checking the
 * profile's AFK flag after each step and the full message sequence at the end.
 */
package net.lorletix.basics.module.afk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;
import net.lorletix.basics.testing.ServerTest;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** /afk marks the player away; moving or chatting marks them back. */
final class AfkModuleTest extends ServerTest {

    @Test
    void afkIsSetByTheCommandAndClearedByActivity() {
        Player p = server.join("Afk1");
        server.perm("Afk1", "shadowbasics.command.afk");
        // A few ticks let the profile load, since it is fetched with orElseThrow right after.
        server.ticks(5);
        PlayerProfile profile = server.core().serviceOrNull(ProfileService.class).of(p.getUniqueId()).orElseThrow();
        server.clear("Afk1");
        server.command("Afk1", "/afk");
        assertTrue(profile.flag(PlayerProfile.Flag.AFK));
        // A one-block move clears the flag at once, so the assertion follows it directly.
        server.server().clients().move("Afk1", p.getLocation().getX() + 1, 65, p.getLocation().getZ(), null);
        assertFalse(profile.flag(PlayerProfile.Flag.AFK));
        server.command("Afk1", "/afk");
        server.chat("Afk1", "back");
        // Chat clears the flag only after the chat line is handled, so the test waits with until
        // instead of asserting at once.
        server.until(() -> !profile.flag(PlayerProfile.Flag.AFK));
        // Two /afk calls in a row switch the state on and then off, which gives the last two
        // expected lines.
        server.command("Afk1", "/afk");
        server.command("Afk1", "/afk");
        assertEquals(List.of("You are now AFK.", "You are no longer AFK.", "You are now AFK.", "Afk1: back",
                "You are no longer AFK.", "You are now AFK.", "You are no longer AFK."), server.received("Afk1"));
    }
}
