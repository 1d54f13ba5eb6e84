/*
 * Runs each moderation command as the player Judge on a server shared by the whole class. It
 * checks the replies, what other players received, the kick log, stored punishments and whether
 * later logins are refused. Judge is joined once before all tests with every moderation
 * permission, and each test joins its own players on distinct addresses. Config changes go through
 * settings(), which saves modules/moderation.yml and reloads the module. Event checks go through
 * fire(), which dispatches on the main thread and reports whether the event was cancelled.
 */
package net.lorletix.basics.module.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.testing.ServerTest;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandinPlayer;

/** Bans, mutes, kicks, warns, jails, freeze, history, alts, vanish and staff chat. */
final class ModerationModuleTest extends ServerTest {

    @BeforeAll
    @Override
    protected void boot() throws Exception {
        super.boot();
        join("Judge", "10.9.9.9");
        server.perm("Judge", "ban", "tempban", "unban", "mute", "tempmute", "unmute", "kick", "warn", "jail", "unjail",
                "setjail", "jails", "jailtp", "freeze", "history", "alts", "shadowbasics.moderation.notify");
    }

    /** Joins from the address, then clears what everyone received (join messages). */
    private static StandinPlayer join(String name, String ip) {
        StandinPlayer player = server.server().clients().join(name, ip);
        server.settle();
        // Clears every online player, not only the new one, since a join message can reach all of
        // them.
        server.server().getOnlinePlayers().forEach(p -> server.clear(p.getName()));
        return player;
    }

    private static Records.PunishmentRecord active(Player player, String type) {
        // Asks storage for the punishment of that type that is active at the current time; the
        // tests treat null as none.
        return server.core().storage().punishments()
                .activeOf(player.getUniqueId(), type, System.currentTimeMillis()).join();
    }

    /** Writes key/value pairs into modules/moderation.yml and reloads the module. */
    private static void settings(Object... pairs) {
        ConfigFile config = server.core().configs().module("moderation");
        // Arguments alternate key then value. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and a non-String key throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) config.set((String) pairs[i], pairs[i + 1]);
        config.save();
        // Saving comes before the reload, so the module reads the new values from the file.
        server.console("sb reload moderation");
    }

    private static boolean fire(Event event) {
        // callOnMain returns the task's result, so the handlers have run by the time the cancel
        // flag is read below.
        server.server().callOnMain(() -> {
            server.server().getPluginManager().callEvent(event);
            return null;
        });
        // Only Cancellable events may be passed here; any other kind throws ClassCastException.
        return ((Cancellable) event).isCancelled();
    }

    @Test
    void banKicksAndRefusesLoginByNameAndAddressUntilUnban() {
        StandinPlayer bob = join("Bob", "10.0.0.5");
        // Wit is a bystander who must see the ban broadcast.
        join("Wit", "10.0.0.50");
        List<String> judge = server.run("Judge", "/ban Bob griefing");
        assertTrue(judge.contains("Banned Bob for permanent: griefing"), judge.toString());
        assertTrue(server.received("Wit").contains("Bob was banned by Judge for permanent: griefing"));
        assertFalse(bob.isOnline());
        assertTrue(server.log().contains("[kick Bob] You are banned: griefing"));
        assertEquals("griefing", active(bob, "BAN").reason());
        // A refused login returns null. Bob is refused on a new address, and Bobby is refused on
        // Bob's address.
        assertNull(server.server().clients().join("Bob", "10.0.0.77"), "refused by name");
        assertNull(server.server().clients().join("Bobby", "10.0.0.5"), "refused by address");
        assertTrue(server.run("Judge", "/unban Bob").contains("Lifted 1 ban(s) of Bob."));
        assertNull(active(bob, "BAN"));
        // After the unban, Bob may join again on the previously banned address.
        assertNotNull(join("Bob", "10.0.0.5"));
        // A ban through a template is announced as the template says, not as ban.broadcast.
        settings("templates.hack.display", "Hacking", "templates.hack.type", "BAN", "templates.hack.broadcast", false);
        server.clear("Wit");
        // The reason shown becomes the template's display text. Wit, cleared just before, gets
        // only Bob's leave message and no ban broadcast.
        assertTrue(server.run("Judge", "/ban Bob #hack").contains("Banned Bob for permanent: Hacking"));
        assertEquals(List.of("Bob left the game"), server.received("Wit"));
    }

    @Test
    void tempbanRefusesBadInputAndEndsWhenItExpires() throws Exception {
        join("Cid", "10.0.0.6");
        // Cid is offline, so the tempban is stored for a player who is not present.
        server.server().clients().quit("Cid");
        assertEquals(List.of("soon is not a duration. Try 30m, 12h, 7d or perm."), server.run("Judge", "/tempban Cid soon"));
        assertEquals(List.of("No player called Nobody was found."), server.run("Judge", "/tempban Nobody 1h"));
        // No reason is given, so the reason shows as -.
        assertTrue(server.run("Judge", "/tempban Cid 1s").contains("Banned Cid for 1s: -"));
        assertNull(server.server().clients().join("Cid", "10.0.0.6"));
        // 1100 ms is past the 1s ban, so the next login finds the ban expired.
        Thread.sleep(1100);
        assertNotNull(join("Cid", "10.0.0.6"), "an expired ban lets the player in");
        // Cid has none of the moderation permissions that Judge holds.
        assertTrue(server.run("Cid", "/ban Judge").get(0).startsWith("You do not have permission"));
    }

    @Test
    void muteSilencesChatAndBlockedCommandsUntilUnmute() {
        // Puts mail among the commands a muted player may not run; the /mail send check below
        // relies on this.
        settings("mute.blocked-commands", List.of("mail"));
        StandinPlayer mia = join("Mia", "10.0.0.7");
        join("Ear", "10.0.0.8");
        join("Exo", "10.0.0.11");
        // Exo gets the exempt permission that the last assertion needs.
        server.perm("Exo", "shadowbasics.moderation.exempt");
        assertTrue(server.run("Judge", "/tempmute Mia 1h spam").contains("Muted Mia for 1h: spam"));
        assertEquals(List.of("You are muted: spam 1h"), server.received("Mia"));
        server.clear("Mia");
        server.clear("Ear");
        server.chat("Mia", "hello");
        // Some time has passed since the 1h mute began, so the remaining time shown has already
        // dropped to 59m.
        assertTrue(server.received("Mia").get(0).startsWith("You are muted: spam 59m"), server.received("Mia").toString());
        // Ear, cleared above, must get nothing, because the muted chat line is not delivered.
        assertEquals(List.of(), server.received("Ear"));
        assertEquals(List.of("You are muted and cannot do that now."), server.run("Mia", "/mail send Ear hi"));
        assertNotNull(active(mia, "MUTE"));
        assertTrue(server.run("Judge", "/unmute Mia").contains("Lifted 1 mute(s) of Mia."));
        server.clear("Ear");
        server.chat("Mia", "hello again");
        assertEquals(List.of("Mia: hello again"), server.received("Ear"));
        // The exempt permission makes the mute fail with a reply instead of creating a punishment.
        assertEquals(List.of("Exo cannot be punished."), server.run("Judge", "/mute Exo"));
    }

    @Test
    void kickWarnLadderTemplatesAndStaffNotices() {
        // Makes the second warning escalate to a 1h mute, which the second /warn below triggers.
        settings("warns.ladder.2.action", "MUTE", "warns.ladder.2.duration", "1h");
        StandinPlayer kay = join("Kay", "10.0.0.9");
        List<String> judge = server.run("Judge", "/kick Kay bye");
        assertTrue(judge.contains("Kicked Kay: bye"), judge.toString());
        // Judge also gets the staff notice, through the notify permission granted at boot.
        assertTrue(judge.contains("[Staff] Judge gave Kay a KICK (permanent): bye"), judge.toString());
        assertTrue(server.log().contains("[kick Kay] You were kicked: bye"));
        // The rejoin is let in because a kick does not refuse later logins.
        assertNotNull(join("Kay", "10.0.0.9"), "a kick is no ban");
        assertTrue(server.run("Judge", "/warn Kay first").contains("Warned Kay: first"));
        assertEquals(List.of("You have been warned: first"), server.received("Kay"));
        // A single warning stays below the ladder, so there is no mute yet.
        assertNull(active(kay, "MUTE"));
        server.run("Judge", "/warn Kay second");
        // Settle lets the escalation finish before its notice and stored mute are checked.
        server.settle();
        assertTrue(server.received("Kay").contains("You are muted: Automatic escalation 1h"), server.received("Kay").toString());
        assertEquals("Automatic escalation", active(kay, "MUTE").reason());
        assertTrue(server.run("Judge", "/mute Kay #spam").contains("Muted Kay for 10m: Spam"));
        // Repeating the #spam template on Kay raises the duration from 10m to 1h.
        assertTrue(server.run("Judge", "/mute Kay #spam").contains("Muted Kay for 1h: Spam"));
    }

    @Test
    void jailHoldsThePlayerInItsCellUntilUnjailedOrTheJailEnds() throws Exception {
        StandinPlayer judge = server.server().player("Judge");
        double y = judge.getLocation().getY();
        // Judge stands at x and z 200.5, so the cell can be checked both as stored decimals and as
        // printed block coordinates.
        server.server().clients().move("Judge", 200.5, y, 200.5, null);
        // The reply prints block coordinates, so y is floored; for example, y 64.7 would print as
        // 64.
        int by = (int) Math.floor(y);
        // Cell names are lowercased, so Cell1 is created as cell1.
        assertEquals(List.of("Jail cell cell1 created in world at 200, " + by + ", 200."), server.run("Judge", "/setjail Cell1"));
        // The config keeps the exact 200.5, while the reply above printed 200.
        assertEquals(200.5, server.core().configs().module("moderation").raw().getDouble("jail.cells.cell1.x"));
        assertEquals(List.of("There is no jail cell called nowhere."), server.run("Judge", "/jail Jay nowhere"));
        StandinPlayer jay = join("Jay", "10.0.0.10");
        StandinPlayer kit = join("Kit", "10.0.0.12");
        assertTrue(server.run("Judge", "/jail Jay cell1 2s").contains("Jailed Jay in cell1 for 2s."));
        assertEquals(List.of("You are jailed 2s"), server.received("Jay"));
        // "rude" is not a duration, so the jail is permanent, and the notice then ends with an
        // empty time.
        assertTrue(server.run("Judge", "/jail Kit cell1 rude").contains("Jailed Kit in cell1 for permanent."));
        assertEquals(List.of("You are jailed "), server.received("Kit"), "no time: no dangling words");
        // Both jailed players, Jay and Kit, are counted against cell1.
        assertEquals(List.of("Jails (1)", " - cell1 (world 200, " + by + ", 200) 2 jailed"), server.run("Judge", "/jails"));
        server.server().clients().move("Jay", 260, y, 260, null);
        // The move to 260 is undone, and Jay stays at the cell's x.
        assertEquals(200.5, jay.getLocation().getX(), "held in the cell");
        assertTrue(server.run("Judge", "/unjail Kit").contains("Lifted 1 jail(s) of Kit."));
        assertEquals(260, server.server().clients().move("Kit", 260, y, 260, null).getX(), "free again");
        // 2100 ms passes the 2s jail, and the 600 ticks give the release time to run.
        Thread.sleep(2100);
        server.ticks(600);
        server.settle();
        assertTrue(server.received("Jay").contains("You have been released from jail."));
        // A released player is put at the world spawn.
        assertEquals(jay.getWorld().getSpawnLocation(), jay.getLocation());
        server.server().clients().move("Judge", 0, y, 0, null);
        assertEquals(List.of("Teleported to jail cell cell1."), server.run("Judge", "/jailtp cell1"));
        assertEquals(200.5, judge.getLocation().getX());
        // This deletion runs from the console, whose reply carries a [console] tag.
        assertTrue(server.console("deljail cell1").contains("[console] Jail cell cell1 deleted."));
        assertEquals(List.of("There are no jail cells."), server.run("Judge", "/jails"));
    }

    @Test
    void freezeHistoryAndAltsOnJoin() {
        StandinPlayer fay = join("Fay", "10.0.1.1");
        Location at = fay.getLocation();
        assertEquals(List.of("Fay is frozen."), server.run("Judge", "/freeze Fay"));
        assertEquals(List.of("You have been frozen by staff. Do not log out."), server.received("Fay"));
        // While Fay is frozen, move returns the unchanged location; after the toggle, the same
        // move goes through.
        assertEquals(at, server.server().clients().move("Fay", at.getX() + 5, at.getY(), at.getZ(), null));
        assertEquals(List.of("Fay is no longer frozen."), server.run("Judge", "/freeze Fay"));
        assertEquals(at.getX() + 5, server.server().clients().move("Fay", at.getX() + 5, at.getY(), at.getZ(), null).getX());
        assertEquals(List.of("Fay has a clean record."), server.run("Judge", "/history Fay"));
        server.run("Judge", "/warn Fay spam");
        List<String> history = server.run("Judge", "/history Fay");
        assertEquals("History Fay (1)", history.get(0));
        // Each history line ends with the type, issuer, reason and (active); the part before that
        // is not pinned.
        assertTrue(history.get(1).endsWith(" WARN by Judge: spam (active)"), history.toString());
        server.clear("Judge");
        // Fay2 joins from Fay's address with no clearing, so Judge's staff notice about the shared
        // address can be checked.
        server.server().clients().join("Fay2", "10.0.1.1");
        server.settle();
        assertTrue(server.received("Judge").contains("[Staff] Fay2 may also play as: Fay"), server.received("Judge").toString());
        assertEquals(List.of("Accounts sharing an address with Fay: Fay2"), server.run("Judge", "/alts Fay"));
        // Alts are looked up only for players who are online.
        assertEquals(List.of("Ghost must be online to look up their accounts."), server.run("Judge", "/alts Ghost"));
    }

    @Test
    void vanishHidesThePlayerAndItsTraces() {
        StandinPlayer gus = join("Gus", "10.0.2.1");
        StandinPlayer obs = join("Obs", "10.0.2.2");
        StandinPlayer see = join("See", "10.0.2.3");
        server.perm("Gus", "shadowbasics.command.vanish");
        server.perm("See", "shadowbasics.vanish.see");
        assertEquals(List.of("You are now vanished."), server.run("Gus", "/vanish"));
        // Obs lacks the see permission, while See holds it.
        assertFalse(obs.canSee(gus));
        assertTrue(see.canSee(gus));
        String list = server.run("Obs", "/list").get(0);
        assertTrue(list.startsWith("There are ") && list.contains("Obs") && !list.contains("Gus"), list);
        var ping = server.server().clients().ping();
        // Both the ping count and the listed names leave out Gus, so the two stay equal.
        assertEquals(ping.online(), ping.listed().size(), "the name sample leaves out whom the count leaves out");
        assertFalse(ping.listed().contains("Gus"));
        assertFalse(server.server().clients().damage("Gus", 5));
        ItemStack dirt = new ItemStack(Material.DIRT);
        // The dirt is dropped on the main thread first, and its pickup by Gus must be cancelled.
        assertTrue(fire(new EntityPickupItemEvent(gus, server.server().callOnMain(
                () -> gus.getWorld().dropItemNaturally(gus.getLocation(), dirt)))));
        LivingEntity zombie = server.server().callOnMain(
                () -> (LivingEntity) gus.getWorld().spawnEntity(gus.getLocation(), EntityType.ZOMBIE));
        // A zombie targeting Gus must be cancelled as well.
        assertTrue(fire(new EntityTargetLivingEntityEvent(zombie, gus)));
        server.clear("Obs");
        server.clear("Gus");
        server.server().clients().quit("Gus");
        StandinPlayer back = server.server().clients().join("Gus", "10.0.2.1");
        server.settle();
        assertEquals(List.of(), server.received("Obs"), "no quit or join message");
        assertEquals(List.of("You are still vanished."), server.received("Gus"));
        assertFalse(obs.canSee(back));
        assertEquals(List.of("Vanished players (1):", " - Gus"), server.run("Gus", "/vanish list"));
        assertEquals(List.of("You are visible again."), server.run("Gus", "/vanish"));
        assertTrue(obs.canSee(back));
        // Back without the stored flag (vanished, then the profile kept no VANISH bit): shown again.
        server.run("Gus", "/vanish");
        server.server().clients().quit("Gus");
        server.settle();
        Records.PlayerRecord r = server.core().storage().players().load(back.getUniqueId()).join();
        // Copies every field of the loaded record except the tenth, which is set to 0.
        server.core().storage().players().save(new Records.PlayerRecord(r.uuid(), r.name(), r.firstJoin(), r.lastJoin(),
                r.lastQuit(), r.playtime(), r.lastIp(), r.locale(), r.nickname(), 0, r.lastLocation())).join();
        // join() here is the class helper, so it also clears what Obs received.
        assertTrue(obs.canSee(join("Gus", "10.0.2.1")));
    }

    @Test
    void staffChatReachesStaffAndSpiesOnly() {
        join("Sam", "10.0.3.1");
        join("Tom", "10.0.3.2");
        join("Pub", "10.0.3.3");
        join("Spy", "10.0.3.4");
        server.perm("Sam", "shadowbasics.command.staffchat", "shadowbasics.chat.staff");
        server.perm("Tom", "shadowbasics.chat.staff");
        server.perm("Spy", "shadowbasics.command.socialspy");
        // Gives Sam the prefix [A] through a console lp command, so staff chat lines carry it.
        server.console("lp Sam group admin 10 \"[A] \" \"\"");
        // Spy turns social spy on, and its toggle reply is then cleared.
        server.run("Spy", "/socialspy");
        server.clear("Spy");
        assertEquals(List.of("[Staff] [A] Sam: hello team"), server.run("Sam", "/sc hello team"));
        assertEquals(List.of("[Staff] [A] Sam: hello team"), server.received("Tom"));
        assertEquals(List.of(), server.received("Pub"));
        // The spy copy is tagged [Spy] and, unlike the staff copy, lacks Sam's prefix.
        assertEquals(List.of("[Spy] [Staff] Sam: hello team"), server.received("Spy"));
        // Without a message, /sc switches Sam's chat into staff mode, so the plain chat below goes
        // to staff only.
        assertEquals(List.of("Staff chat on: your messages go to staff only."), server.run("Sam", "/sc"));
        server.clear("Tom");
        server.chat("Sam", "secret plan");
        server.settle();
        assertEquals(List.of("[Staff] [A] Sam: secret plan"), server.received("Tom"));
        assertEquals(List.of(), server.received("Pub"));
    }
}
