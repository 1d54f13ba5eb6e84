/*
 * Checks core features players see: the language list and switching, confirmation prompts, chat
 * input prompts and profiles stored across joins. stored() settles the server and then loads the
 * player's saved record synchronously, so tests compare what was written, not in-memory state.
 * joinWith grants the given permissions as the player joins.
 */
package net.lorletix.basics.module.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.module.kit.KitAdminMenu;
import net.lorletix.basics.testing.ServerTest;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** What the core module gives players: /lang, /confirm and /input, profiles. */
final class CoreModuleTest extends ServerTest {

    private static Records.PlayerRecord stored(UUID id) {
        // Settling first lets work queued by earlier commands finish before the record is read.
        server.settle();
        return server.core().storage().players().load(id).join();
    }

    @Test
    void langListsSwitchesAndMessagesFollow() {
        UUID id = server.joinWith("Luca", "shadowbasics.command.lang").getUniqueId();
        server.command("Luca", "/lang");
        // The first two lines are fixed. For the Italian entry only the start is checked, since
        // its completion percentage may change.
        assertEquals(List.of("Languages - click one to use it", " - English (US) (en_US, 100%)"),
                server.received("Luca").subList(0, 2));
        assertTrue(server.received("Luca").get(2).startsWith(" - Italiano (it_IT, "), server.received("Luca").toString());
        server.clear("Luca");

        server.command("Luca", "/lang it_IT");
        // Once the switch is done, the error for an unknown language also arrives in Italian.
        server.command("Luca", "/lang klingon");
        assertEquals(List.of("La tua lingua ora è Italiano.",
                "La lingua klingon non esiste. Scrivi /lang per vedere l'elenco."), server.received("Luca"));
        assertEquals("it_IT", stored(id).locale());

        // From the console, /lang is refused because it needs a player.
        assertTrue(server.console("lang it_IT").contains("[console] Only players can use this command."));
    }

    @Test
    void confirmCancelDropsTheQuestion() {
        server.joinWith("Carla", "shadowbasics.command.shadowbasics", "shadowbasics.admin.storage");
        // The migration asks for confirmation first. After "cancel", a bare /confirm finds
        // nothing. No backups folder shows the migration never started, since it makes a backup
        // first.
        server.command("Carla", "/sb storage migrate");
        assertEquals(List.of("Copy all data from YAML to MYSQL? A backup is made first.", "[Accept] [Deny]"),
                server.received("Carla"));
        server.clear("Carla");
        server.command("Carla", "/confirm cancel");
        server.command("Carla", "/confirm");
        server.ticks(5);
        assertEquals(List.of("Cancelled.", "You have nothing to confirm, or it has expired."), server.received("Carla"));
        assertFalse(Files.exists(folder.resolve("plugins/ShadowBasics/backups")), "the migration ran");
    }

    @Test
    void inputTakesTheNextChatLineOrInputAndCancelGivesUp() {
        server.joinWith("Obs");
        server.joinWith("Kai", "shadowbasics.command.kit", "shadowbasics.command.kit.edit");
        server.clear("Obs");
        // Opens the kit admin menu and clicks slot 49, which starts the new-kit prompt. Two ticks
        // let the prompt appear.
        Runnable newKit = () -> {
            server.command("Kai", "/kit edit");
            server.click("Kai", 49, ClickType.LEFT);
            server.ticks(2);
        };
        newKit.run();
        assertEquals(List.of("Type the id of the new kit in chat (letters, digits, - and _).",
                "Type your answer in chat, or [Cancel]"), server.received("Kai"));
        assertFalse(server.server().player("Kai").getOpenInventory().getTopInventory().getHolder() instanceof KitAdminMenu,
                "the prompt closes the menu");
        server.clear("Kai");
        // The answer "Cave Kit" becomes the id cave-kit: lower case, with the space turned into a
        // hyphen.
        server.chat("Kai", "Cave Kit");
        server.ticks(2);
        assertEquals("Kit cave-kit created.", server.received("Kai").get(0));
        assertTrue(Files.isRegularFile(folder.resolve("plugins/ShadowBasics/kits/cave-kit.yml")));
        // The other player receiving nothing shows the prompt consumed the line instead of passing
        // it to chat.
        assertEquals(List.of(), server.received("Obs"), "the answer is not chat");

        newKit.run();
        server.clear("Kai");
        // /input gives the same answer as typing in chat.
        server.command("Kai", "/input Sky Kit");
        server.ticks(2);
        assertEquals("Kit sky-kit created.", server.received("Kai").get(0));

        newKit.run();
        server.clear("Kai");
        server.command("Kai", "/input cancel");
        server.ticks(2);
        assertEquals(List.of("Cancelled."), server.received("Kai"));
        assertTrue(server.server().player("Kai").getOpenInventory().getTopInventory().getHolder() instanceof KitAdminMenu,
                "cancel reopens the menu");
        server.command("Kai", "/input late");
        // Index 1 because "Cancelled." from the cancel is still first in the list.
        assertEquals("Nothing is waiting for your input.", server.received("Kai").get(1));
    }

    @Test
    void profileIsKeptAcrossJoins() throws InterruptedException {
        UUID id = server.joinWith("Paola", "lang", "nick", "fly").getUniqueId();
        long firstJoin = stored(id).firstJoin();
        server.command("Paola", "/lang it_IT");
        server.command("Paola", "/nick Paolina");
        server.command("Paola", "/fly");
        server.server().clients().move("Paola", 100.5, 70, -20.5, null);
        // A short sleep lets wall-clock time pass, so the stored playtime is above zero at quit.
        Thread.sleep(20);
        server.server().clients().quit("Paola");
        Records.PlayerRecord left = stored(id);
        // The saved last location includes the x of 100.5 from the move just before the quit.
        assertTrue(left.lastLocation().contains("100.5") && left.playtime() > 0 && left.lastQuit() >= left.lastJoin(),
                left.toString());

        server.joinWith("Paola");
        server.ticks(3);
        Records.PlayerRecord back = stored(id);
        assertEquals(firstJoin, back.firstJoin());
        assertEquals("it_IT", back.locale());
        assertTrue(back.nickname().contains("Paolina") && back.playtime() >= left.playtime(), back.toString());
        // The flags are non-zero because /fly was switched on before the quit.
        assertTrue(back.flags() != 0, "the fly flag is kept");
        assertTrue(server.core().messages().plain(server.server().player("Paola").displayName()).contains("Paolina"));
        // The error arriving in Italian after the rejoin shows the saved locale was applied again.
        server.command("Paola", "/lang x");
        assertEquals(List.of("La lingua x non esiste. Scrivi /lang per vedere l'elenco."), server.received("Paola"));
    }
}
