package net.lorletix.basics.module.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.module.kit.KitAdminMenu;
import net.lorletix.basics.testing.TestServer;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the core module gives players: /lang (job 12), /confirm and /input (13), profiles (14). */
final class CoreModuleTest {

    @TempDir
    static Path dir;
    static TestServer s;

    @BeforeAll
    static void boot() throws IOException {
        s = TestServer.boot(dir);
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    private static UUID join(String name, String... nodes) {
        UUID id = s.join(name).getUniqueId();
        s.perm(name, nodes);
        s.clear(name);
        return id;
    }

    private static Records.PlayerRecord stored(UUID id) {
        s.settle();
        return s.core().storage().players().load(id).join();
    }

    @Test
    void langListsSwitchesAndMessagesFollow() {
        UUID id = join("Luca", "shadowbasics.command.lang");
        s.command("Luca", "/lang");
        assertEquals(List.of("Languages - click one to use it", " - English (US) (en_US, 100%)"),
                s.received("Luca").subList(0, 2));
        assertTrue(s.received("Luca").get(2).startsWith(" - Italiano (it_IT, "), s.received("Luca").toString());
        s.clear("Luca");

        s.command("Luca", "/lang it_IT");
        s.command("Luca", "/lang klingon");
        assertEquals(List.of("La tua lingua ora è Italiano.",
                "La lingua klingon non esiste. Scrivi /lang per vedere l'elenco."), s.received("Luca"));
        assertEquals("it_IT", stored(id).locale());

        assertTrue(s.console("lang it_IT").contains("[console] Only players can use this command."));
    }

    @Test
    void confirmCancelDropsTheQuestion() {
        join("Carla", "shadowbasics.command.shadowbasics", "shadowbasics.admin.storage");
        s.command("Carla", "/sb storage migrate");
        assertEquals(List.of("Copy all data from YAML to MYSQL? A backup is made first.", "[Accept] [Deny]"),
                s.received("Carla"));
        s.clear("Carla");
        s.command("Carla", "/confirm cancel");
        s.command("Carla", "/confirm");
        s.ticks(5);
        assertEquals(List.of("Cancelled.", "You have nothing to confirm, or it has expired."), s.received("Carla"));
        assertFalse(Files.exists(dir.resolve("plugins/ShadowBasics/backups")), "the migration ran");
    }

    @Test
    void inputTakesTheNextChatLineOrInputAndCancelGivesUp() {
        join("Obs");
        join("Kai", "shadowbasics.command.kit", "shadowbasics.command.kit.edit");
        s.clear("Obs");
        Runnable newKit = () -> {
            s.command("Kai", "/kit edit");
            s.click("Kai", 49, ClickType.LEFT);
            s.ticks(2);
        };
        newKit.run();
        assertEquals(List.of("Type the id of the new kit in chat (letters, digits, - and _).",
                "Type your answer in chat, or [Cancel]"), s.received("Kai"));
        assertFalse(s.server().player("Kai").getOpenInventory().getTopInventory().getHolder() instanceof KitAdminMenu,
                "the prompt closes the menu");
        s.clear("Kai");
        s.chat("Kai", "Cave Kit");
        s.ticks(2);
        assertEquals("Kit cave-kit created.", s.received("Kai").get(0));
        assertTrue(Files.isRegularFile(dir.resolve("plugins/ShadowBasics/kits/cave-kit.yml")));
        assertEquals(List.of(), s.received("Obs"), "the answer is not chat");

        newKit.run();
        s.clear("Kai");
        s.command("Kai", "/input Sky Kit");
        s.ticks(2);
        assertEquals("Kit sky-kit created.", s.received("Kai").get(0));

        newKit.run();
        s.clear("Kai");
        s.command("Kai", "/input cancel");
        s.ticks(2);
        assertEquals(List.of("Cancelled."), s.received("Kai"));
        assertTrue(s.server().player("Kai").getOpenInventory().getTopInventory().getHolder() instanceof KitAdminMenu,
                "cancel reopens the menu");
        s.command("Kai", "/input late");
        assertEquals("Nothing is waiting for your input.", s.received("Kai").get(1));
    }

    @Test
    void profileIsKeptAcrossJoins() throws InterruptedException {
        UUID id = join("Paola", "shadowbasics.command.lang", "shadowbasics.command.nick", "shadowbasics.command.fly");
        long firstJoin = stored(id).firstJoin();
        s.command("Paola", "/lang it_IT");
        s.command("Paola", "/nick Paolina");
        s.command("Paola", "/fly");
        s.server().clients().move("Paola", 100.5, 70, -20.5, null);
        Thread.sleep(20);
        s.server().clients().quit("Paola");
        Records.PlayerRecord left = stored(id);
        assertTrue(left.lastLocation().contains("100.5") && left.playtime() > 0 && left.lastQuit() >= left.lastJoin(),
                left.toString());

        join("Paola");
        s.ticks(3);
        Records.PlayerRecord back = stored(id);
        assertEquals(firstJoin, back.firstJoin());
        assertEquals("it_IT", back.locale());
        assertTrue(back.nickname().contains("Paolina") && back.playtime() >= left.playtime(), back.toString());
        assertTrue(back.flags() != 0, "the fly flag is kept");
        assertTrue(s.core().messages().plain(s.server().player("Paola").displayName()).contains("Paolina"));
        s.command("Paola", "/lang x");
        assertEquals(List.of("La lingua x non esiste. Scrivi /lang per vedere l'elenco."), s.received("Paola"));
    }
}
