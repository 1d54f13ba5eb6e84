/*
 * Rewrites the MOTD module config once before the tests, then reads what a server-list ping
 * returns. This covers the centred lines, the player count with 5 added, the hover line, the icon
 * flag, the maintenance lines and the /motd preview. Both tests share one server and one icon
 * folder. Each test quits its own player at the end, so the online count starts from the same
 * state.
 */
package net.lorletix.basics.module.motd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import net.lorletix.basics.testing.ServerTest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.Clients;

/** The server-list entry (lines, centring, icon, count, hover, maintenance) and /motd. */
final class MotdModuleTest extends ServerTest {

    @BeforeAll
    @Override
    protected void boot() throws Exception {
        super.boot();
        // Sets two message lines, one hover line, the ADD count mode with 5 extra players and two
        // maintenance lines; the reload that follows applies them.
        server.set("modules/motd.yml", "motd.messages.welcome.lines", List.of("<red>Hello", "<gray>We are back up and open now"),
                "hover.lines", List.of("<gold>Visit us"), "players.count-mode", "ADD", "players.add", 5,
                "maintenance.lines", List.of("<red>Maintenance", "Soon"));
        server.console("sb reload motd");
    }

    @Test
    void pingShowsCentredLinesCountHoverAndAScaledIcon() throws Exception {
        Clients clients = server.server().clients();
        assertFalse(clients.ping().icon());
        File icons = folder.resolve("plugins/ShadowBasics/icons").toFile();
        // A blank 32 by 32 PNG is enough to give the reload one icon to pick up.
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", new File(icons, "logo.png"));
        server.joinWith("Motd1", "shadowbasics.command.motd");
        server.command("Motd1", "/motd reload");
        assertEquals(List.of("MOTD reloaded, 1 icon(s)."), server.received("Motd1"));

        Clients.Ping ping = clients.ping();
        // Centred on a 270 px panel: a space is 4 px wide.
        assertEquals(List.of(" ".repeat(30) + "Hello", " ".repeat(15) + "We are back up and open now"), ping.motd());
        // The count is one real player, Motd1, plus the 5 from players.add in ADD mode.
        assertEquals(1 + 5, ping.online());
        // The gold tag comes back as a legacy section-sign colour code.
        assertEquals(List.of("§6Visit us"), ping.listed());
        assertTrue(ping.icon());
        server.console("quit Motd1");
    }

    @Test
    void maintenanceSwitchesTheLinesUntilTurnedOff() {
        server.joinWith("Motd2", "shadowbasics.command.motd");
        server.command("Motd2", "/motd maintenance");
        assertEquals("Maintenance", server.server().clients().ping().motd().get(0).strip());
        server.command("Motd2", "/motd");
        server.command("Motd2", "/motd maintenance off");
        // The icon count is read from the folder, since the other test may already have written
        // logo.png into it.
        assertEquals(List.of("Maintenance mode is on.", "MOTD preview", " ".repeat(26) + "Maintenance", " ".repeat(30) + "Soon",
                "1 MOTD(s), " + folder.resolve("plugins/ShadowBasics/icons").toFile().list().length + " icon(s), mode: maintenance",
                "Maintenance mode is off."), server.received("Motd2"));
        assertEquals("Hello", server.server().clients().ping().motd().get(0).strip());
        server.console("quit Motd2");
    }
}
