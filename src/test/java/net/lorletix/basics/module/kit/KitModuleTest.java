/*
 * Exercises the kit module through the /kit menu, direct /kit claims and the /kit edit admin and
 * editor menus. Menus are read as text lines of the form "slot: item …" and clicked by slot
 * number. Players are given levels and money to meet the paid kit's costs, and claims, queued
 * items and kit files are read back from storage and disk. Inventory reads and changes run on the
 * main thread through onMain. settle() is called before storage or inventory results are checked,
 * so claim effects are visible.
 */
package net.lorletix.basics.module.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.lorletix.basics.testing.ServerTest;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandinPlayer;

/** The /kit menu, claiming with its rules, and /kit edit with the admin and editor menus. */
final class KitModuleTest extends ServerTest {

    /**
     * The folder holding one YAML file per kit, used to check that /kit edit creates and deletes
     * kit files.
     */
    static Path kits;

    @BeforeAll
    @Override
    protected void boot() throws Exception {
        kits = folder.resolve("plugins/ShadowBasics/kits");
        // The paid kit costs 25 money and 2 levels, has a one-hour cooldown and refuses the whole
        // claim when the inventory is full (CANCEL). It gives 2 diamonds.
        write("kits/paid.yml", """
                display-name: "<white>Paid"
                public: true
                cooldown: 1h
                cost:
                  amount: 25
                  experience-levels: 2
                full-inventory: CANCEL
                items:
                  - "DIAMOND 2"
                """);
        super.boot();
    }

    private static StandinPlayer player(String name) {
        return server.server().player(name);
    }

    private static UUID id(String name) {
        return player(name).getUniqueId();
    }

    /**
     * Runs the job on the server's main thread and returns its result. Inventory and level changes
     * in these tests go through it.
     */
    private static <T> T onMain(java.util.concurrent.Callable<T> job) {
        return server.server().callOnMain(job);
    }

    private static boolean holds(String name, Material material) {
        return onMain(() -> player(name).getInventory().contains(material));
    }

    /** The slot of the menu line that shows the text, e.g. a kit's name in quotes. */
    private static int slotOf(String name, String text) {
        String line = server.menu(name).stream().filter(l -> l.contains(text)).findFirst().orElseThrow(
                () -> new AssertionError(text + " not in " + server.menu(name)));
        // A menu line such as "  10: DIAMOND x1 …" is trimmed and split at the first colon, giving
        // slot 10. If no line holds the text, an AssertionError lists the whole menu.
        return Integer.parseInt(line.trim().split(":")[0]);
    }

    private static String lineOf(String name, String text) {
        // Gives "" when no line matches, so the endsWith and contains checks fail instead of
        // throwing.
        return server.menu(name).stream().filter(l -> l.contains(text)).findFirst().orElse("");
    }

    @Test
    void theKitMenuShowsEachKitsStatePreviewsItAndClaimsOnClick() {
        server.arrive("KmA");
        server.perm("KmA", "shadowbasics.command.kit");
        server.command("KmA", "/kit");
        assertEquals("Kits (54 slots)", server.menu("KmA").get(0));
        assertTrue(lineOf("KmA", "\"Starter\"").endsWith(": STONE_PICKAXE x1 \"Starter\" | A few tools to get you going. |  "
                + "|  - 1x Stone sword |  - 1x Stone pickaxe |  - 1x Stone axe |  - 1x Stone shovel |  - 16x Bread |  "
                + "| Click to claim | Right-click to preview"), lineOf("KmA", "Starter"));
        // A kit the player may not claim is drawn as a gray dye, and its lore ends with the
        // requirement instead of "Click to claim".
        assertTrue(lineOf("KmA", "\"Gold daily\"").contains(": GRAY_DYE x1 \"Gold daily\""), lineOf("KmA", "Gold daily"));
        assertTrue(lineOf("KmA", "\"Gold daily\"").endsWith("| Needs the gold rank | Right-click to preview"));

        // A left click on the locked kit gives the gold rank message, the first expected reply.
        server.click("KmA", slotOf("KmA", "\"Gold daily\""), ClickType.LEFT);
        // A right click opens a read-only preview that lists the kit's items from slot 0.
        server.click("KmA", slotOf("KmA", "\"Starter\""), ClickType.RIGHT);
        List<String> preview = server.menu("KmA");
        assertEquals(List.of("Preview: Starter (27 slots)", "  0: STONE_SWORD x1", "  1: STONE_PICKAXE x1",
                "  2: STONE_AXE x1", "  3: STONE_SHOVEL x1", "  4: BREAD x16"), preview.subList(0, 6));
        // Slot 22 of the preview leads back to the kit menu, where the next click claims Starter.
        server.click("KmA", 22, ClickType.LEFT);
        server.click("KmA", slotOf("KmA", "\"Starter\""), ClickType.LEFT);
        server.settle();
        assertTrue(holds("KmA", Material.STONE_SWORD) && holds("KmA", Material.BREAD));
        // One claim of starter is recorded, and the next /kit starter is refused as not available.
        assertEquals(1, server.core().storage().kits().loadClaims(id("KmA")).join().get("starter").count());
        // A once-only kit is not given again.
        server.command("KmA", "/kit starter");
        assertEquals(List.of("You need the gold rank for this kit.", "You claimed the kit Starter.",
                "This kit is not available right now."), server.received("KmA"));
    }

    @Test
    void claimingTakesLevelsAndMoneyThenWaitsOutTheCooldown() {
        server.arrive("KcA");
        server.perm("KcA", "shadowbasics.command.kit");
        server.command("KcA", "/kit nope");
        // At level 0 the paid kit is refused for its 2-level cost. At level 5 it is then refused
        // for the missing 25 money.
        server.command("KcA", "/kit paid");
        onMain(() -> { player("KcA").setLevel(5); return null; });
        server.command("KcA", "/kit paid");
        server.settle();
        assertFalse(holds("KcA", Material.DIAMOND));
        // With 40 money and 5 levels, the claim takes 25 and 2, leaving 15.00 coins and level 3 as
        // asserted below.
        server.console("eco set KcA 40");
        server.command("KcA", "/kit paid");
        server.settle();
        // The immediate second claim falls inside the one-hour cooldown.
        server.command("KcA", "/kit paid");
        List<String> got = server.received("KcA");
        assertEquals(List.of("There is no kit called nope.", "This kit costs 2 levels.", "You need 25 to do that.",
                "You claimed the kit Paid."), got.subList(0, 4));
        // The clock may or may not have moved a millisecond since the claim.
        assertTrue(got.get(4).matches("You can claim this kit again in (1h|59m 59s)\\."), got.get(4));
        assertTrue(holds("KcA", Material.DIAMOND));
        assertEquals(3, player("KcA").getLevel());
        assertEquals(List.of("[server] KcA has 15.00 coins"), server.console("eco show KcA"));
    }

    @Test
    void itemsThatDoNotFitAreQueuedUntilTheNextKitOrRefusedWhenTheKitSaysCancel() {
        server.arrive("KqA");
        server.perm("KqA", "shadowbasics.command.kit");
        PlayerInventory inventory = player("KqA").getInventory();
        onMain(() -> {
            // All 36 main inventory slots are filled with full stacks of dirt, so no kit item
            // fits.
            for (int i = 0; i < 36; i++) inventory.setItem(i, new ItemStack(Material.DIRT, 64));
            player("KqA").setLevel(5);
            return null;
        });
        server.console("eco set KqA 40");
        // Starter's 5 items do not fit and are queued. Paid uses CANCEL, so it is refused outright
        // and the 40 money is untouched.
        server.command("KqA", "/kit starter");
        server.command("KqA", "/kit paid");
        server.settle();
        assertEquals(5, server.core().storage().kits().queueSize(id("KqA")).join());
        assertEquals(List.of("[server] KqA has 40.00 coins"), server.console("eco show KqA"));

        onMain(() -> { inventory.clear(); return null; });
        // With the inventory emptied, opening /kit hands out the 5 queued items, and the queue
        // drops to 0.
        server.command("KqA", "/kit");
        server.settle();
        assertTrue(holds("KqA", Material.STONE_SWORD) && holds("KqA", Material.BREAD));
        assertEquals(0, server.core().storage().kits().queueSize(id("KqA")).join());
        assertEquals(List.of("5 item(s) did not fit and are kept for you: open /kit with room in your inventory.",
                "You claimed the kit Starter.", "Your inventory is too full for this kit. Make some room first.",
                "You received 5 kit item(s) that were kept for you."), server.received("KqA"));
    }

    @Test
    void kitEditCreatesAKitEditsItsItemsAndSettingsAndDeletesIt() throws Exception {
        server.arrive("KeA");
        server.perm("KeA", "shadowbasics.command.kit");
        server.command("KeA", "/kit edit");
        // /kit edit needs its own permission on top of the kit command permission.
        assertEquals(List.of("You do not have permission to do that. (shadowbasics.command.kit.edit)"), server.received("KeA"));
        server.perm("KeA", "shadowbasics.command.kit.edit");
        server.command("KeA", "/kit edit");
        assertEquals("  49: WRITABLE_BOOK x1 \"New kit\" | Click and type an id in chat.", lineOf("KeA", "New kit"));
        // The first id is refused for its space and "!". "Gift Box" is accepted and stored as
        // gift-box, a file named gift-box.yml.
        for (String answer : List.of("Bad Id!", "Gift Box")) {
            server.click("KeA", 49, ClickType.LEFT);
            server.chat("KeA", answer);
            server.ticks(3);
        }
        assertTrue(Files.isRegularFile(kits.resolve("gift-box.yml")));
        assertEquals("Editing gift-box (54 slots)", server.menu("KeA").get(0));

        // Items come in by shift-clicks from the player's hotbar (raw slots 81 and up).
        ItemStack red = new ItemStack(Material.LEATHER_CHESTPLATE);
        LeatherArmorMeta meta = (LeatherArmorMeta) red.getItemMeta();
        meta.setColor(Color.RED);
        red.setItemMeta(meta);
        onMain(() -> {
            player("KeA").getInventory().setItem(0, red.clone());
            player("KeA").getInventory().setItem(1, new ItemStack(Material.DIAMOND, 3));
            return null;
        });
        // Raw slots 81 and 82 are hotbar slots 0 and 1 below the 54-slot editor, so the chestplate
        // and the diamonds are shift-clicked into the kit.
        server.click("KeA", 81, ClickType.SHIFT_LEFT);
        server.click("KeA", 82, ClickType.SHIFT_LEFT);
        // Slot 52 saves the kit's items, which gives "saved with 2 item(s)".
        server.click("KeA", 52, ClickType.LEFT);

        server.command("KeA", "/kit edit gift-box");
        // Each pair is a slot of the settings menu and the chat answer typed after clicking it:
        // name, cooldown, public, money cost and level cost. "soon" is rejected, so six answers
        // give five updates.
        String[][] edits = {{"47", "<gold>Gift"}, {"48", "soon"}, {"48", "2h"}, {"49", "public"}, {"50", "12.5"}, {"51", "3"}};
        for (String[] edit : edits) {
            server.click("KeA", Integer.parseInt(edit[0]), ClickType.LEFT);
            server.chat("KeA", edit[1]);
            server.ticks(3);
        }
        YamlConfiguration file = YamlConfiguration.loadConfiguration(kits.resolve("gift-box.yml").toFile());
        assertEquals(List.of("<gold>Gift", "2h", true, 12.5, 3), Arrays.asList(file.getString("display-name"),
                file.getString("cooldown"), file.getBoolean("public"), file.getDouble("cost.amount"),
                file.getInt("cost.experience-levels")));
        List<String> got = server.received("KeA");
        for (String line : List.of("Bad Id! is not a valid id: use 1-32 letters, digits, - or _.", "Kit gift-box created.",
                "Kit gift-box saved with 2 item(s).", "soon is not a duration. Try 30m, 12h, 1d or once.")) {
            assertTrue(got.contains(line), line + " in " + got);
        }
        assertEquals(5, got.stream().filter("Kit gift-box updated."::equals).count(), got.toString());

        // The saved kit hands out the same items, the dyed chestplate included.
        onMain(() -> { player("KeA").closeInventory(); player("KeA").getInventory().clear(); player("KeA").setLevel(3); return null; });
        server.console("eco set KeA 20");
        server.command("KeA", "/kit gift-box");
        server.settle();
        // isSimilar compares the item meta, so a match shows the red colour survived saving and
        // loading.
        assertTrue(onMain(() -> Arrays.stream(player("KeA").getInventory().getContents()).anyMatch(red::isSimilar)), "red chestplate");
        assertTrue(holds("KeA", Material.DIAMOND));

        server.command("KeA", "/kit edit");
        // A right click on the kit in the admin menu asks for deletion, which /confirm then
        // carries out along with the kit file.
        server.click("KeA", slotOf("KeA", "\"Gift\""), ClickType.RIGHT);
        server.ticks(1);
        server.clear("KeA");
        server.command("KeA", "/confirm");
        server.command("KeA", "/kit gift-box");
        assertEquals(List.of("Kit gift-box deleted.", "There is no kit called gift-box."), server.received("KeA"));
        assertFalse(Files.exists(kits.resolve("gift-box.yml")));
    }
}
