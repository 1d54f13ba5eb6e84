/*
 * Private messaging between players. /msg and /r each find a target and pass the message to
 * deliver. deliver checks mutes, ignores and the word filter, sends both sides their lines,
 * records the sender–target pair with ChatService and copies the message to social spies. /r reads
 * that pair back through replyTarget, so it only finds someone after ChatService has a pair for
 * the caller. One Ignore class serves both ignore and unignore, chosen by a flag; socialspy flips
 * the profile flag that deliver reads for spies.
 */
package net.lorletix.basics.module.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.text.WordFilter;
import net.lorletix.basics.core.text.WordFilterService;
import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;
import net.lorletix.basics.module.moderation.ModerationService;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Private messaging: /msg, /r, the ignore list and social spy. */
public final class MessageCommands {

    private MessageCommands() {}

    /**
     * Completion list of every online player except the caller; for the console playerOrNull is
     * null, equals never matches, and every name is listed.
     */
    private static List<String> onlineNames(CommandCtx ctx) {
        List<String> names = new ArrayList<>();
        Player self = ctx.playerOrNull();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.equals(self)) names.add(player.getName());
        }
        return names;
    }

    /** Shared delivery used by both /msg and /r. */
    static void deliver(ShadowCore core, ChatService chat, CommandSender sender, Player target,
                        String rawMessage) {
        // A non-player sender leaves from null, which skips the mute and ignore checks, always
        // applies the filter, uses blank sender rank values and stores no reply pair.
        Player from = sender instanceof Player p ? p : null;

        // Muted players cannot message; an ignoring target drops the message silently.
        if (from != null) {
            ModerationService moderation = core.serviceOrNull(ModerationService.class);
            // When ModerationService is not published, no mute check happens at all.
            if (moderation != null && moderation.muteOf(from.getUniqueId()).isPresent()) {
                core.messages().send(from, "moderation.muted-command", "time", "");
                return;
            }
            // The target ignoring the sender ends delivery before the filter, the reply pair and
            // the spy copies, so the echo shows the unfiltered raw text.
            if (chat.ignoresPlayer(target.getUniqueId(), from.getUniqueId())) {
                // The sender still sees the usual confirmation; the target gets nothing.
                core.messages().send(from, "chat.msg-sent",
                        ShadowCore.args(core.rankArgs(target.getUniqueId(), "target"),
                                "target", target.getName(), "message", rawMessage));
                return;
            }
        }

        String message = rawMessage;
        // The bypass permission only helps players; console and other non-player senders are
        // always filtered.
        if (from == null || !from.hasPermission("shadowbasics.chat.bypass-filter")) {
            WordFilter.Result result = core.wordFilter()
                    .check(WordFilterService.Surface.PRIVATE_MESSAGE, message);
            // A blocked message reaches nobody, not even spies, and leaves the reply pair
            // unchanged.
            if (result.blocked()) {
                core.messages().send(sender, "chat.blocked-word");
                return;
            }
            // The filtered text replaces the original for the echo, the target and every spy copy.
            if (result.changed()) message = result.message();
        }

        String fromName = sender.getName();
        Object[] targetRank = core.rankArgs(target.getUniqueId(), "target");
        // For a non-player sender, the sender_ keys listed here are set to empty strings so the
        // received and spy templates still have values for them.
        Object[] senderRank = from == null
                ? new Object[]{"sender_prefix", "", "sender_suffix", "", "sender_group", ""}
                : core.rankArgs(from.getUniqueId(), "sender");

        core.messages().send(sender, "chat.msg-sent",
                ShadowCore.args(targetRank, "target", target.getName(), "message", message));
        core.messages().send(target, "chat.msg-received",
                ShadowCore.args(senderRank, "sender", fromName, "message", message));
        // Only the recipient hears the sound.
        target.playSound(target.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.6f);

        if (from != null) chat.rememberReply(from.getUniqueId(), target.getUniqueId());

        // Social spy: players with the permission and the flag switched on see a copy.
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        // Without ProfileService no spy's flag can be read, so no copies go out.
        if (profiles == null) return;
        for (Player spy : Bukkit.getOnlinePlayers()) {
            // With a console sender from is null, so only the target is excluded here.
            if (spy.equals(from) || spy.equals(target)) continue;
            if (!spy.hasPermission("shadowbasics.command.socialspy")) continue;
            // A spy with no online or cached profile counts as not listening.
            boolean listening = profiles.of(spy.getUniqueId())
                    .map(profile -> profile.flag(PlayerProfile.Flag.SOCIAL_SPY)).orElse(false);
            if (!listening) continue;
            // Both rank arrays are merged so the spy line can show sender and target ranks
            // together.
            core.messages().send(spy, "chat.socialspy-entry",
                    ShadowCore.args(ShadowCore.args(senderRank, targetRank), "sender", fromName,
                            "target", target.getName(), "message", message));
        }
    }

    public static final class Msg extends ShadowCommand {

        private final ChatService chat;

        public Msg(ShadowCore core, ChatService chat) {
            super(core, "msg");
            this.chat = chat;
            aliases("tell", "w", "whisper", "pm");
            description("Send a private message");
            permission("shadowbasics.command.msg");
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player target = ctx.onlinePlayer(0);
            String message = ctx.rest(1);
            // A blank remainder prints the usage line instead of sending an empty message.
            if (message.isBlank()) { ctx.raw("<red>Usage: /msg <player> <message>"); return; }
            // Only a player can hit this; the console's playerOrNull is null and never equals the
            // target.
            if (target.equals(ctx.playerOrNull())) throw ctx.fail("chat.msg-self");
            deliver(core, chat, ctx.sender(), target, message);
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Only the first argument, the player name, is completed.
            return index == 0 ? onlineNames(ctx) : List.of();
        }
    }

    public static final class Reply extends ShadowCommand {

        private final ChatService chat;

        public Reply(ShadowCore core, ChatService chat) {
            super(core, "reply");
            this.chat = chat;
            aliases("r");
            description("Reply to the last private message");
            permission("shadowbasics.command.msg");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            String message = ctx.rest(0);
            if (message.isBlank()) { ctx.raw("<red>Usage: /r <message>"); return; }

            // Null when ChatService holds no pair for this player.
            UUID targetId = chat.replyTarget(player.getUniqueId());
            if (targetId == null) throw ctx.fail("chat.nobody-to-reply");
            // The stored target may have logged off since, which fails with its own message.
            Player target = Bukkit.getPlayer(targetId);
            if (target == null) throw ctx.fail("chat.reply-offline");
            deliver(core, chat, player, target, message);
        }
    }

    public static final class Ignore extends ShadowCommand {

        private final ChatService chat;
        /**
         * True builds /ignore, false builds /unignore; the flag also picks the command name and
         * description.
         */
        private final boolean add;

        public Ignore(ShadowCore core, ChatService chat, boolean add) {
            super(core, add ? "ignore" : "unignore");
            this.chat = chat;
            this.add = add;
            description(add ? "Stop seeing a player" : "See a player again");
            permission("shadowbasics.command.ignore");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            Player target = ctx.onlinePlayer(0);
            if (target.equals(player)) throw ctx.fail("chat.ignore-self");

            if (add) {
                // The unignorable permission only blocks adding; an existing ignore can still be
                // removed.
                if (target.hasPermission("shadowbasics.social.unignorable")) {
                    throw ctx.fail("chat.cannot-ignore", "player", target.getName());
                }
                // The target's current name is passed along with the UUIDs.
                chat.addIgnore(player.getUniqueId(), target.getUniqueId(), target.getName());
                ctx.msg("chat.ignored", "player", target.getName());
            } else {
                chat.removeIgnore(player.getUniqueId(), target.getUniqueId());
                ctx.msg("chat.unignored", "player", target.getName());
            }
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames(ctx) : List.of();
        }
    }

    public static final class IgnoreList extends ShadowCommand {

        private final ChatService chat;

        public IgnoreList(ShadowCore core, ChatService chat) {
            super(core, "ignorelist");
            this.chat = chat;
            description("Show who you are ignoring");
            permission("shadowbasics.command.ignore");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // The stored records arrive through a future, and the reply is scheduled on the player
            // through core.scheduler().entity rather than sent from inside the future's callback.
            core.storage().social().ignores(player.getUniqueId()).thenAccept(records ->
                    core.scheduler().entity(player, () -> {
                        if (records.isEmpty()) {
                            core.messages().send(player, "chat.ignore-empty");
                            return;
                        }
                        List<String> names = new ArrayList<>();
                        // Names are listed in the order the records arrive, joined by commas.
                        records.forEach(record -> names.add(record.ignoredName()));
                        core.messages().send(player, "chat.ignore-list",
                                "players", String.join(", ", names));
                    }));
        }
    }

    /** Toggles seeing other players' private messages. */
    public static final class SocialSpy extends ShadowCommand {

        public SocialSpy(ShadowCore core) {
            super(core, "socialspy");
            description("See other players' private messages");
            permission("shadowbasics.command.socialspy");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            ProfileService profiles = core.serviceOrNull(ProfileService.class);
            // Without ProfileService the flag has nowhere to live, so the command fails.
            if (profiles == null) throw ctx.fail("common.storage-unavailable");
            // of(Player) creates the profile if none is online, so the toggle always has one; the
            // flag's new value picks the on or off message.
            boolean on = profiles.of(player).toggle(PlayerProfile.Flag.SOCIAL_SPY);
            ctx.msg(on ? "chat.socialspy-on" : "chat.socialspy-off");
        }
    }
}
