/*
 * Checks chat features with several players on the shared test server, using new names in each
 * test so players from other tests do not interfere. The join helper grants command permissions by
 * short name, settles, and clears every online player's messages, so assertions see only what
 * follows. The chat helper clears the sender and the reader, then returns the reader's lines.
 * server.run returns the replies the sender gets to a command.
 */
package net.lorletix.basics.module.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;
import net.lorletix.basics.testing.ServerTest;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.junit.jupiter.api.Test;

import standin.server.StandinPlayer;

/** The chat format, filters, mentions and channels; /msg, /reply, /ignore, /socialspy; /broadcast. */
final class ChatModuleTest extends ServerTest {

    /** Joins a player holding {@code shadowbasics.command.<name>} for each name given. */
    private static StandinPlayer join(String name, String... commands) {
        StandinPlayer player = server.join(name);
        server.perm(name, commands);
        server.settle();
        // Every online player is cleared, not just the new one, because join messages reach
        // everyone.
        server.server().getOnlinePlayers().forEach(p -> server.clear(p.getName()));
        return player;
    }

    /** The player chats; returns what the reader received. */
    private static List<String> chat(String name, String text, String reader) {
        // Clearing both lists means callers can also read what the sender got back, such as their
        // own echo or a refusal.
        server.clear(name);
        server.clear(reader);
        server.chat(name, text);
        return server.received(reader);
    }

    @Test
    void chatLinesCarryTheRankReachEveryoneAndSoundMentions() {
        join("Ann");
        StandinPlayer ben = join("Ben");
        // The group has weight 5, prefix "[VIP] " and suffix " *", which frame the name as "[VIP]
        // Ann *: hello all".
        server.console("lp Ann group vip 5 \"[VIP] \" \" *\"");
        assertEquals(List.of("[VIP] Ann *: hello all"), chat("Ann", "hello all", "Ben"));
        assertEquals(List.of("[VIP] Ann *: hello all"), server.received("Ann"));
        assertTrue(server.server().consoleMessages().contains("[VIP] Ann *: hello all"));
        // Emptying the sound list leaves only the sound from the coming mention.
        ben.sounds().clear();
        // The mention format ("@<name>") replaces the name and an @ typed before it.
        assertEquals(List.of("[VIP] Ann *: look here @Ben and @Ben"), chat("Ann", "look here ben and @BEN", "Ben"));
        // Two mentions in one line still give a single sound.
        assertEquals(List.of(Sound.ENTITY_EXPERIENCE_ORB_PICKUP), ben.sounds(), "mentioned");
    }

    @Test
    void filtersCensorCalmAndBlockMessages() {
        join("Cal");
        join("Dee");
        // The blocked four-letter word becomes four asterisks.
        assertEquals(List.of("Cal: you are a ****"), chat("Cal", "you are a shit", "Dee"));
        // An all-caps line is turned into sentence case rather than blocked.
        assertEquals(List.of("Cal: This is loud"), chat("Cal", "THIS IS LOUD", "Dee"));
        // A line that looks like a server address reaches nobody, and only the sender gets the
        // refusal.
        assertEquals(List.of(), chat("Cal", "join play.example.com", "Dee"));
        assertEquals(List.of("Advertising other servers is not allowed."), server.received("Cal"));
        chat("Cal", "same old line", "Dee");
        // The second identical line is held back, and the sender is told why.
        assertEquals(List.of(), chat("Cal", "same old line", "Dee"));
        assertEquals(List.of("Please do not repeat the same message."), server.received("Cal"));
    }

    @Test
    void localChannelReachesOnlyPlayersNearby() {
        StandinPlayer eli = join("Eli", "chat");
        join("Fin");
        Location at = eli.getLocation();
        // The default channel is set in the file and only the chat module is reloaded.
        server.set("modules/chat.yml", "default-channel", "Global");
        server.console("sb reload chat");
        assertEquals(List.of("You are talking in Global."), server.run("Eli", "/chat"));
        assertEquals(List.of("There is no chat channel called nope."), server.run("Eli", "/chat nope"));
        assertEquals(List.of("You are now talking in Local."), server.run("Eli", "/chat local"));
        assertEquals(List.of("[L] Eli: near me"), chat("Eli", "near me", "Fin"));
        // Moving 1000 blocks away puts the reader out of local range. The sender still sees their
        // own line, followed by the notice.
        server.server().clients().move("Eli", at.getX() + 1000, at.getY(), at.getZ(), null);
        assertEquals(List.of(), chat("Eli", "anyone out there", "Fin"));
        assertEquals(List.of("[L] Eli: anyone out there", "Nobody is near enough to hear you."), server.received("Eli"));
    }

    @Test
    void ignoredPlayersAreNotHeardInChatOrMessages() {
        StandinPlayer hal = join("Hal", "ignore", "msg");
        StandinPlayer ida = join("Ida", "msg");
        assertEquals(List.of("You cannot ignore yourself."), server.run("Hal", "/ignore Hal"));
        assertEquals(List.of("You are now ignoring Ida."), server.run("Hal", "/ignore Ida"));
        // The stored ignore entry holds the ignored player's id, read synchronously with join().
        assertEquals(ida.getUniqueId(), server.core().storage().social().ignores(hal.getUniqueId()).join().get(0).ignored());
        assertEquals(List.of(), chat("Ida", "can you hear me", "Hal"));
        // A private message to someone who ignores the sender still echoes normally to the sender,
        // but the recipient gets nothing.
        assertEquals(List.of("[me -> Hal] psst"), server.run("Ida", "/msg Hal psst"));
        assertEquals(List.of(), server.received("Hal"));
        assertEquals(List.of("Ignored players: Ida"), server.run("Hal", "/ignorelist"));
        assertEquals(List.of("You are no longer ignoring Ida."), server.run("Hal", "/unignore Ida"));
        assertEquals(List.of("You are not ignoring anyone."), server.run("Hal", "/ignorelist"));
        assertEquals(List.of("Ida: hear me now?"), chat("Ida", "hear me now?", "Hal"));
    }

    @Test
    void msgReplyAndSocialSpy() {
        join("Jon", "msg");
        StandinPlayer kim = join("Kim", "msg");
        StandinPlayer lou = join("Lou", "socialspy");
        assertEquals(List.of("Social spy enabled."), server.run("Lou", "/socialspy"));
        // Social spy is kept as a flag on the player's profile.
        assertTrue(server.core().serviceOrNull(ProfileService.class).of(lou).flag(PlayerProfile.Flag.SOCIAL_SPY));
        kim.sounds().clear();
        server.clear("Lou");
        assertEquals(List.of("[me -> Kim] hi there"), server.run("Jon", "/msg Kim hi there"));
        assertEquals(List.of("[Jon -> me] hi there"), server.received("Kim"));
        assertEquals(List.of(Sound.ENTITY_EXPERIENCE_ORB_PICKUP), kim.sounds());
        assertEquals(List.of("[Spy] Jon -> Kim: hi there"), server.received("Lou"));
        server.clear("Jon");
        // /r goes to the last player who sent a message to this one.
        assertEquals(List.of("[me -> Jon] back"), server.run("Kim", "/r back"));
        assertEquals(List.of("[Kim -> me] back"), server.received("Jon"));
    }

    @Test
    void msgAndReplyRefuseAndFilter() {
        join("Max", "msg");
        join("Ned", "msg");
        assertEquals(List.of("You cannot message yourself."), server.run("Max", "/msg Max hi"));
        assertEquals(List.of("No player called Nobody was found."), server.run("Max", "/msg Nobody hi"));
        assertEquals(List.of("You have nobody to reply to."), server.run("Max", "/r hi"));
        // The word filter applies to private messages as well as public chat.
        assertEquals(List.of("[me -> Ned] what the ****"), server.run("Max", "/msg Ned what the fuck"));
        // Once the last partner quits, /r refuses instead of sending.
        server.server().clients().quit("Ned");
        assertEquals(List.of("The player you were talking to is offline."), server.run("Max", "/r hi"));
    }

    @Test
    void broadcastReachesEveryoneAndTheConsole() {
        join("Oli", "broadcast");
        join("Pat");
        // The sender receives the broadcast like every other player.
        assertEquals(List.of("[Broadcast] Restart soon"), server.run("Oli", "/bc Restart soon"));
        assertEquals(List.of("[Broadcast] Restart soon"), server.received("Pat"));
        assertTrue(server.server().consoleMessages().contains("[Broadcast] Restart soon"));
    }
}
