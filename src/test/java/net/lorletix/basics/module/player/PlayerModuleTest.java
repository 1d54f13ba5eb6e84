/*
 * Drives the player module with commands from joined players or the console, then checks the chat
 * replies together with the resulting state. That state is read from the player itself, from its
 * profile in ProfileService, and from its inventories. The local run helper clears a player's
 * messages, sends one line and returns what arrived, so each assertion sees only that command's
 * replies. joinWith joins a player holding the listed permission names, and perm adds more later.
 * Each test uses its own player names. The first test turns on nick.allow-spaces and saves it, so
 * tests that run after it see that setting too.
 */
package net.lorletix.basics.module.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;
import net.lorletix.basics.testing.ServerTest;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;

import standin.server.StandinPlayer;

/** /nick, /realname, the self-care and inventory commands, /ping and /seen. */
final class PlayerModuleTest extends ServerTest {

    /** As {@code server.run}, but without its settle: these commands answer at once. */
    private static List<String> run(String name, String line) {
        // Clearing first drops earlier messages such as join lines, so the list returned holds
        // only this command's replies.
        server.clear(name);
        server.command(name, line);
        return server.received(name);
    }

    private static PlayerProfile profile(Player player) {
        // The profile service is looked up each time. The tests rely on it being registered, since
        // the result is used without a null check.
        return server.core().serviceOrNull(ProfileService.class).of(player);
    }

    private static ItemStack damaged(Material material) {
        ItemStack item = new ItemStack(material);
        Damageable meta = (Damageable) item.getItemMeta();
        // A damage of 100 makes a repair visible as a drop to 0. It also lets a refused repair be
        // seen, because the damage then stays at 100.
        meta.setDamage(100);
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void nickSetsTheShownNameAndRealnameFindsItsWearer() {
        StandinPlayer nia = server.joinWith("Nia", "nick");
        server.joinWith("Rex", "realname");
        assertEquals(List.of("Your nickname is now Pixie."), run("Nia", "/nick Pixie"));
        assertEquals("Pixie", profile(nia).nickname());
        assertEquals("Pixie", PlainTextComponentSerializer.plainText().serialize(nia.displayName()));
        // Turning the nickname off right after setting it falls inside a 5 second cooldown, so
        // Pixie stays.
        assertTrue(run("Nia", "/nick off").get(0).startsWith("Please wait"), "5 s cooldown");
        // The lookup ignores case: "pixie" finds the wearer of Pixie.
        assertEquals(List.of("Pixie is Nia."), run("Rex", "/realname pixie"));
        assertEquals(List.of("No player called Nobody was found."), run("Rex", "/realname Nobody"));
        // The changed setting takes effect only after the module reload below, and Sal joins after
        // it.
        server.core().configs().module("player").set("nick.allow-spaces", true);
        server.core().configs().module("player").save();
        server.console("sb reload player");
        server.joinWith("Sal", "nick");
        // With spaces allowed, the rest of the line is one nickname, and /realname accepts the two
        // words as well.
        assertEquals(List.of("Your nickname is now Sky Pie."), run("Sal", "/nick Sky Pie"));
        assertEquals(List.of("Sky Pie is Sal."), run("Rex", "/realname Sky Pie"));
    }

    @Test
    void nickRulesRefuseBadNicksWithoutStoringThem() {
        StandinPlayer olly = server.joinWith("Olly", "nick");
        server.joinWith("Tess", "nick");
        // Tess wears Sparrow first, so that Olly's later attempt at "sparrow" clashes with a
        // nickname in use online.
        run("Tess", "/nick Sparrow");
        // Each refusal hits a different rule: fewer than 3 characters, forbidden characters, a
        // blocked word, another player's real name, and a nickname already worn online. The last
        // two ignore case.
        assertEquals(List.of("A nickname needs at least 3 characters."), run("Olly", "/nick ab"));
        assertEquals(List.of("That nickname holds characters that are not allowed."), run("Olly", "/nick b@d!"));
        assertEquals(List.of("That nickname is not allowed."), run("Olly", "/nick bitch"));
        assertEquals(List.of("tess is the name of another player."), run("Olly", "/nick tess"));
        assertEquals(List.of("Someone online already uses the nickname sparrow."), run("Olly", "/nick sparrow"));
        // Two words mean a nickname for another player, which needs the .other permission named in
        // the reply.
        assertEquals(List.of("You do not have permission to do that. (shadowbasics.command.nick.other)"),
                run("Olly", "/nick Tess Robin"));
        // None of the refused attempts left a nickname in the profile.
        assertNull(profile(olly).nickname());
        // From the console, a single argument would name the sender itself, which is refused as
        // player-only.
        assertTrue(server.console("nick Zed").contains("[console] Only players can use this command."));
    }

    @Test
    void nickStylesFollowThePlayersStylePermissions() {
        StandinPlayer plain = server.joinWith("Ada", "nick");
        // Without the colour permission the tag counts as forbidden characters, so the whole
        // nickname is refused.
        assertEquals(List.of("That nickname holds characters that are not allowed."), run("Ada", "/nick <red>Ruby"));
        assertNull(profile(plain).nickname(), "no colour permission: the tag would stay as text");
        StandinPlayer colour = server.joinWith("Bea", "nick");
        server.perm("Bea", "shadowbasics.nick.color");
        // With colour but no hex permission, #ff5555 is stored as the named tag <red>.
        run("Bea", "/nick <#ff5555>Rose");
        assertEquals("<red>Rose", profile(colour).nickname(), "no hex permission: snapped to a named colour");
    }

    @Test
    void nickForAnotherPlayerAndOffFromTheConsole() {
        server.joinWith("Mod", "nick", "shadowbasics.command.nick.other");
        StandinPlayer kid = server.joinWith("Kid");
        assertEquals(List.of("The nickname of Kid is now Kiddo."), run("Mod", "/nick Kid Kiddo"));
        // The target is told of the change too.
        assertEquals(List.of("Your nickname is now Kiddo."), server.received("Kid"));
        assertEquals("Kiddo", profile(kid).nickname());
        server.clear("Kid");
        // The console may use the two-argument form, and "off" removes the nickname, so the
        // display name falls back to the real name.
        assertTrue(server.console("nick Kid off").contains("[console] Removed the nickname of Kid."));
        assertEquals(List.of("Your nickname has been removed."), server.received("Kid"));
        assertNull(profile(kid).nickname());
        assertEquals("Kid", PlainTextComponentSerializer.plainText().serialize(kid.displayName()));
    }

    @Test
    void healFeedFlyGodGamemodeAndSpeedChangeThePlayer() {
        StandinPlayer hal = server.joinWith("Hal", "heal", "feed", "fly", "god", "gamemode", "speed");
        // Health drops from 20 to 14. A single /heal then restores both health and food to 20.
        server.server().clients().damage("Hal", 6);
        hal.setFoodLevel(3);
        assertEquals(List.of("You have been healed."), run("Hal", "/heal"));
        assertEquals(20.0, hal.getHealth());
        assertEquals(20, hal.getFoodLevel());
        hal.setFoodLevel(3);
        assertEquals(List.of("You are no longer hungry."), run("Hal", "/feed"));
        assertEquals(20, hal.getFoodLevel());
        assertEquals(List.of("Flight on."), run("Hal", "/fly"));
        assertTrue(hal.getAllowFlight());
        // Flight and god mode are stored as profile flags as well as set on the player.
        assertTrue(profile(hal).flag(PlayerProfile.Flag.FLY));
        assertEquals(List.of("God mode on."), run("Hal", "/god"));
        assertTrue(hal.isInvulnerable());
        assertTrue(profile(hal).flag(PlayerProfile.Flag.GOD));
        // "c" selects creative.
        assertEquals(List.of("Your game mode is now creative."), run("Hal", "/gm c"));
        assertEquals(GameMode.CREATIVE, hal.getGameMode());
        // Speeds are given on a 0 to 10 scale and set on Bukkit's 0 to 1 scale: 5 becomes 0.5.
        assertEquals(List.of("Your walk speed is now 5.0."), run("Hal", "/speed walk 5"));
        assertEquals(0.5f, hal.getWalkSpeed());
    }

    @Test
    void selfCareCommandsOnOthersAndTheirErrors() {
        server.joinWith("Ops", "heal", "fly", "gamemode", "speed");
        StandinPlayer tgt = server.joinWith("Tgt");
        // The target is made to fly so that turning flight off for it can be seen.
        tgt.setAllowFlight(true);
        tgt.setFlying(true);
        assertEquals(List.of("Healed Tgt."), run("Ops", "/heal Tgt"));
        assertEquals(List.of("You have been healed by Ops."), server.received("Tgt"));
        assertEquals(List.of("Flight of Tgt is now off."), run("Ops", "/fly Tgt off"));
        assertFalse(tgt.isFlying());
        // An unknown mode, an unknown player and a word given as a speed each get their own reply.
        assertEquals(List.of("There is no game mode x."), run("Ops", "/gm x"));
        assertEquals(List.of("No player called Nobody was found."), run("Ops", "/gm 1 Nobody"));
        assertEquals(List.of("fast is not a valid speed: use 0 to 10."), run("Ops", "/speed fast"));
        assertTrue(server.console("speed 5").contains("[console] Only players can use this command."));
        // Tgt joined without permissions, and the refusal names the one that is missing.
        assertEquals(List.of("You do not have permission to do that. (shadowbasics.command.heal)"), run("Tgt", "/heal"));
    }

    @Test
    void inventoryCommandsActOnTheInventories() {
        StandinPlayer ivy = server.joinWith("Ivy", "repair", "hat", "more", "workbench", "enderchest", "trash", "invsee",
                "clearinventory", "suicide");
        StandinPlayer oz = server.joinWith("Oz");
        ivy.getInventory().setItemInMainHand(damaged(Material.DIAMOND_SWORD));
        assertEquals(List.of("Item repaired."), run("Ivy", "/repair"));
        assertEquals(0, ((Damageable) ivy.getInventory().getItemInMainHand().getItemMeta()).getDamage());
        ivy.getInventory().setItemInMainHand(new ItemStack(Material.STONE, 5));
        // The 5 stones are raised to a full stack of 64.
        assertEquals(List.of("Your stack now holds 64."), run("Ivy", "/more"));
        // /hat moves the whole held stack to the helmet slot and leaves the hand empty.
        assertEquals(List.of("Enjoy your new hat."), run("Ivy", "/hat"));
        assertEquals(new ItemStack(Material.STONE, 64), ivy.getInventory().getHelmet());
        assertTrue(ivy.getInventory().getItemInMainHand().getType().isAir());
        run("Ivy", "/workbench");
        // The workbench view has 10 slots: the 3 by 3 grid and the result.
        assertEquals(10, ivy.getOpenInventory().getTopInventory().getSize());
        run("Ivy", "/ec");
        // /ec opens the player's own ender chest inventory object, not a copy.
        assertSame(ivy.getEnderChest(), ivy.getOpenInventory().getTopInventory());
        run("Ivy", "/trash");
        assertEquals(36, ivy.getOpenInventory().getTopInventory().getSize());
        assertEquals("Trash", PlainTextComponentSerializer.plainText().serialize(ivy.getOpenInventory().title()));
        run("Ivy", "/invsee Oz");
        // /invsee opens Oz's live inventory, so the changes that follow act on Oz directly.
        assertSame(oz.getInventory(), ivy.getOpenInventory().getTopInventory());
        oz.getInventory().addItem(new ItemStack(Material.DIRT, 3));
        assertEquals(List.of("Cleared the inventory of Oz."), run("Ivy", "/ci Oz"));
        assertEquals(List.of("Your inventory was cleared by Ivy."), server.received("Oz"));
        assertFalse(oz.getInventory().contains(Material.DIRT));
        run("Ivy", "/suicide");
        assertTrue(ivy.isDead());
    }

    @Test
    void inventoryCommandRulesRefuseAndRepairAll() {
        StandinPlayer una = server.joinWith("Una", "repair", "hat", "invsee");
        server.joinWith("Vip");
        // This permission shields Vip from /invsee.
        server.perm("Vip", "shadowbasics.invsee.protect");
        assertEquals(List.of("You are not holding anything."), run("Una", "/hat"));
        // With an empty hand, /repair finds no damaged item to fix.
        assertEquals(List.of("That item cannot be repaired."), run("Una", "/repair"));
        assertEquals(List.of("You do not have permission to do that. (shadowbasics.command.repair.all)"),
                run("Una", "/repair all"));
        assertEquals(List.of("You cannot open the inventory of Vip."), run("Una", "/invsee Vip"));
        // The refused /invsee must not leave Vip's inventory open for Una.
        assertFalse(una.getOpenInventory().getTopInventory() == server.server().player("Vip").getInventory());
        server.perm("Una", "shadowbasics.command.repair.all");
        una.getInventory().addItem(damaged(Material.IRON_PICKAXE), damaged(Material.IRON_AXE));
        // The two damaged tools are counted in the reply.
        assertEquals(List.of("Repaired 2 item(s)."), run("Una", "/repair all"));
        una.getInventory().setItemInMainHand(damaged(Material.IRON_PICKAXE));
        // /repair falls inside the 30 second cooldown started by /repair all, so the pickaxe keeps
        // its damage of 100.
        assertTrue(run("Una", "/repair").get(0).startsWith("Please wait"), "30 s cooldown");
        assertEquals(100, ((Damageable) una.getInventory().getItemInMainHand().getItemMeta()).getDamage());
    }

    @Test
    void pingAndSeenReportOnlineAndHiddenPlayers() {
        server.joinWith("Pia", "ping", "seen");
        server.joinWith("Vic", "vanish");
        assertEquals(List.of("Ping of Pia: 0 ms"), run("Pia", "/ping"));
        List<String> seen = run("Pia", "/seen Vic");
        assertEquals("Vic is online now.", seen.get(0));
        // The line after "online now" gives the playtime, and the third gives the first join date
        // in UTC.
        assertTrue(seen.get(1).startsWith(" playtime: "), seen.toString());
        assertEquals(" first join: " + LocalDate.now(ZoneOffset.UTC), seen.get(2));
        // Once Vic is vanished, /seen answers exactly as for a name it has never seen, such as
        // Ghost.
        run("Vic", "/vanish");
        assertEquals(List.of("Vic is offline."), run("Pia", "/seen Vic"));
        assertEquals(List.of("Ghost is offline."), run("Pia", "/seen Ghost"));
    }
}
