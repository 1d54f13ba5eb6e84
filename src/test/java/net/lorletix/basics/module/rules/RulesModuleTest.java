/*
 * Tests the rules module: /rules as a menu and as chat text, and /rules reload. The first test
 * reads the menu slots and the chat lines produced from the rules file as it stands. The second
 * test rewrites that file, reloads from the console, and checks the counts and menu contents that
 * result. It writes the original text back in a finally block and reloads, so the first test sees
 * the same rules whatever order the tests run in.
 */
package net.lorletix.basics.module.rules;

import static net.lorletix.basics.testing.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorletix.basics.testing.ServerTest;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/** /rules as a menu, in chat, and /rules reload. */
final class RulesModuleTest extends ServerTest {

    @Test
    void rulesShowAsAMenuAndInChat() {
        Player p = server.join("Rules1");
        server.perm("Rules1", "shadowbasics.command.rules");
        server.command("Rules1", "/rules");
        Inventory menu = p.getOpenInventory().getTopInventory();
        assertEquals("Rules", plain(p.getOpenInventory().title()));
        // Slot 10 holds the first rule as a player head, and slot 11 the second rule, whose lore
        // line at index 1 carries its text.
        assertEquals(Material.PLAYER_HEAD, menu.getItem(10).getType());
        assertEquals("Be respectful", plain(menu.getItem(10).getItemMeta().displayName()));
        assertEquals("Report bugs instead of using them.", plain(menu.getItem(11).getItemMeta().lore().get(1)));
        assertEquals(Material.TNT, menu.getItem(13).getType());
        // Clicking slot 22 closes the menu, which the console's menu query confirms.
        server.click("Rules1", 22, ClickType.LEFT);
        assertEquals(List.of("[server] Rules1 has no window open"), server.console("menu Rules1"));

        server.clear("Rules1");
        server.command("Rules1", "/rules chat");
        List<String> said = server.received("Rules1");
        // Each rule takes three lines, a numbered title followed by two indented text lines, so
        // rule 4 starts at index 9 and the 12 lines hold 4 rules.
        assertEquals(12, said.size());
        assertEquals(List.of("1. Be respectful - no insults or harassment.", "  Treat every player and staff member",
                "  the way you want to be treated."), said.subList(0, 3));
        assertEquals("4. No griefing - leave other builds alone.", said.get(9));
    }

    @Test
    void reloadReadsTheFileAgainEvenFromTheConsoleOrWhenEmpty() throws Exception {
        // The rules file sits inside the server folder this test class uses.
        Path file = folder.resolve("plugins/ShadowBasics/rules.yml");
        String kept = Files.readString(file);
        try {
            // An empty rules map reloads as 0 rules, and /rules then reports that there is nothing
            // to show.
            Files.writeString(file, "rules: {}\n");
            assertEquals(List.of("[console] Rules reloaded: 0 rule(s)."), server.console("rules reload"));
            assertEquals(List.of("[console] There are no rules to show."), server.console("rules"));
            // A rule with only a title still fills slot 10, and its lore reads "(no text)".
            Files.writeString(file, "gui:\n  rows: 2\nrules:\n  build:\n    title: Build nicely\n");
            assertEquals(List.of("[console] Rules reloaded: 1 rule(s)."), server.console("rules reload"));
            Player p = server.join("Rules2");
            server.perm("Rules2", "shadowbasics.command.rules");
            server.command("Rules2", "/rules gui");
            assertEquals("Build nicely", plain(p.getOpenInventory().getTopInventory().getItem(10).getItemMeta().displayName()));
            assertEquals("(no text)", plain(p.getOpenInventory().getTopInventory().getItem(10).getItemMeta().lore().get(0)));
        } finally {
            Files.writeString(file, kept);
            server.console("rules reload");
        }
    }
}
