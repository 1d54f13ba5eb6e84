/*
 * Takes over public chat and registers the chat commands. On enable it builds a ChatService from
 * config, publishes it by type and registers one listener plus the message, ignore, broadcast and
 * channel commands; reload only re-reads config into that same service. The listener cancels every
 * chat event it receives and, unless staff chat, team chat or a mute claims the message first,
 * runs it through the service's filters, renders it with rank and profile data and delivers it
 * itself to the channel's recipients, skipping those who ignore the sender. Join loads a player's
 * ignore list from storage and quit drops their per-player state.
 */
package net.lorletix.basics.module.chat;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.util.TimeUtil;
import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;
import net.lorletix.basics.module.moderation.ModerationService;
import net.lorletix.basics.module.moderation.StaffChatCommand;
import net.lorletix.basics.module.team.TeamService;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Wires {@link ChatService} into chat plus the private-message and channel commands. */
public final class ChatModule implements net.lorletix.basics.core.module.Module {

    /**
     * Turns the incoming component into plain text, so the filters, mentions and rendering below
     * all work on a bare string and not on the sender's original styling.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    /**
     * Assigned in onEnable; onReload checks it for null, so a reload before enable does nothing.
     */
    private ChatService chat;

    @Override public String id() { return "chat"; }
    @Override public boolean requiresStorage() { return true; }
    @Override public List<String> dependsOn() { return List.of("core"); }

    @Override
    public void onEnable(ModuleContext context) {
        ShadowCore core = context.core();
        chat = new ChatService(core);
        chat.configure(context.config());
        // Published under its class so other code can fetch it by type, the same way this listener
        // fetches TeamService and ModerationService through serviceOrNull.
        context.publish(ChatService.class, chat);

        context.listener(new ChatListener(core, chat));

        context.command("msg", new MessageCommands.Msg(core, chat));
        context.command("reply", new MessageCommands.Reply(core, chat));
        // The same Ignore class backs both commands; the boolean picks adding (true) or removing
        // (false) an ignore.
        context.command("ignore", new MessageCommands.Ignore(core, chat, true));
        context.command("unignore", new MessageCommands.Ignore(core, chat, false));
        context.command("ignorelist", new MessageCommands.IgnoreList(core, chat));
        context.command("socialspy", new MessageCommands.SocialSpy(core));
        context.command("broadcast", new BroadcastCommand(core));
        context.command("chat", new ChannelCommand(core, chat));
    }

    @Override
    public void onReload(ModuleContext context) {
        if (chat != null) {
            chat.configure(context.config());
        }
    }

    private record ChatListener(ShadowCore core, ChatService chat) implements Listener {

        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            // The load is asynchronous, so until its future completes ignoresPlayer reports false
            // for everyone this player ignores.
            chat.loadIgnores(event.getPlayer().getUniqueId());
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            // Clears the player's ignores, channel choice, last message and reply partner in one
            // call.
            chat.unload(event.getPlayer().getUniqueId());
        }

        /**
         * HIGH priority runs this after lower-priority handlers, and ignoreCancelled skips chat
         * that another listener has already cancelled.
         */
        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onChat(AsyncChatEvent event) {
            Player player = event.getPlayer();
            String raw = PLAIN.serialize(event.message());

            // Staff chat has priority over everything else.
            if (StaffChatCommand.latched(core, player)) {
                event.setCancelled(true);
                // The chat event runs off the main thread, so the staff message is handed to the
                // global scheduler rather than sent here.
                core.scheduler().global(() -> StaffChatCommand.send(core, player, raw));
                return;
            }
            // Team chat only applies when a TeamService is published; with none, the message falls
            // through to the mute check.
            TeamService teams = core.serviceOrNull(TeamService.class);
            if (teams != null && teams.chatLatched(player)) {
                event.setCancelled(true);
                core.scheduler().global(() -> teams.sendTeamChat(player, raw));
                return;
            }

            // Mute check. With shadow-mute the message is delivered only to the sender.
            ModerationService moderation = core.serviceOrNull(ModerationService.class);
            if (moderation != null) {
                var mute = moderation.muteOf(player.getUniqueId());
                if (mute.isPresent()) {
                    event.setCancelled(true);
                    if (moderation.shadowMuteEnabled()
                            && player.hasPermission("shadowbasics.moderation.shadowmute")) {
                        player.sendMessage(render(player, raw));
                        return;
                    }
                    // A null expiry is a permanent mute and leaves the time placeholder empty;
                    // otherwise the remaining time is expiry minus now, e.g. 90000 ms ahead gives
                    // a 90-second Duration for TimeUtil.format.
                    Duration left = mute.get().expiresAt() == null ? null
                            : Duration.ofMillis(mute.get().expiresAt() - System.currentTimeMillis());
                    core.messages().send(player, "moderation.you-are-muted",
                            "reason", mute.get().reason() == null ? "-" : mute.get().reason(),
                            "time", left == null ? "" : TimeUtil.format(left));
                    return;
                }
            }

            // The result either carries a message key explaining the block or the text to send,
            // which may differ from raw after caps lowering or word censoring.
            ChatService.FilterResult result = chat.filter(player, raw);
            if (result.blocked()) {
                event.setCancelled(true);
                core.messages().send(player, result.reasonKey());
                return;
            }
            // Allowed messages are cancelled too, so the server does not broadcast them; the loop
            // below delivers them by hand, which is what lets channel radius, channel permission
            // and ignores decide who sees them.
            event.setCancelled(true);
            // Rendered once and reused for every recipient and the console.
            Component rendered = render(player, result.message());
            ChatService.Channel channel = chat.channelOf(player);
            List<Player> recipients = recipientsFor(player, channel);
            for (Player target : recipients) {
                if (chat.ignoresPlayer(target.getUniqueId(), player.getUniqueId())) {
                    continue;
                }
                target.sendMessage(rendered);
            }
            // The console gets every message regardless of channel, radius or ignores.
            Bukkit.getConsoleSender().sendMessage(rendered);
            // In a local channel the sender is in their own recipient list (same world, distance
            // 0), so a size of one or less means nobody else was in range to read it.
            if (channel != null && channel.radius() > 0 && recipients.size() <= 1
                    && channel.emptyWarning() != null) {
                core.messages().sendRaw(player, channel.emptyWarning());
            }
            if (chat.mentionsEnabled()) {
                // Mentions are matched against the filtered text, over the full recipient list;
                // notifyMentions skips the receivers who ignore the sender, as delivery does.
                notifyMentions(player, result.message(), recipients);
            }
        }

        /** Resolves prefix/suffix/group/name placeholders, applying the name's hover and click. */
        private Component render(Player player, String message) {
            // The rank prefix, suffix and group feed both the format choice and the hover card
            // built in nameOf.
            String rankPrefix = core.ranks().prefix(player.getUniqueId());
            String rankSuffix = core.ranks().suffix(player.getUniqueId());
            String rankGroup = core.ranks().group(player.getUniqueId());
            String format = chat.formatFor(player, rankGroup);
            ProfileService profiles = core.serviceOrNull(ProfileService.class);
            // Falls back to the account name when no ProfileService is published or the player has
            // no profile.
            String display = profiles == null ? player.getName()
                    : profiles.of(player.getUniqueId()).map(profile -> profile.displayName())
                    .orElse(player.getName());
            ChatService.Channel channel = chat.channelOf(player);
            // The channel prefix is joined to the format string before parsing, so any tags it
            // contains are parsed with the format.
            String prefix = channel == null ? "" : channel.prefix();
            Object[] arguments = ShadowCore.args(core.rankArgs(player.getUniqueId()),
                    "name", nameOf(player, display, rankGroup, rankPrefix, rankSuffix),
                    "player", player.getName(),
                    "channel", channel == null ? "" : channel.display(),
                    "world", player.getWorld().getName());
            // The formatting path passes no message argument; it replaces the literal text
            // <message> in the parsed result with the sender's text parsed as user text, with
            // mentions applied in both paths.
            if (player.hasPermission(chat.colorPermission())) {
                // Formatting senders have their message parsed as user text with formatting.
                return core.messages().parse(prefix + format, arguments)
                        .replaceText(b -> b.matchLiteral("<message>")
                                .replacement(mentions(player, core.messages().parseUserText(message))));
            }
            // Other senders' messages are passed as a placeholder argument.
            return core.messages().parse(prefix + format,
                    ShadowCore.args(arguments, "message", mentions(player, Component.text(message))));
        }

        /** Gives the other online players' names in a message, with or without an @, the mentions format. */
        private Component mentions(Player sender, Component message) {
            // With mentions off the message component is returned unchanged.
            if (!chat.mentionsEnabled()) {
                return message;
            }
            // Keys are lowercased names mapped to the real name, so a case-insensitive match such
            // as "hi STEVE" renders the mention with "Steve".
            Map<String, String> names = new HashMap<>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                // A vanished player's name keeps its look, so it does not give them away.
                if (!online.equals(sender) && sender.canSee(online)) {
                    names.put(online.getName().toLowerCase(Locale.ROOT), online.getName());
                }
            }
            // No other visible player means nothing to match, and also avoids compiling an empty
            // alternation.
            if (names.isEmpty()) {
                return message;
            }
            // Whole names only, so that "loud" keeps its look beside a player called Lou.
            String alternatives = names.values().stream().map(Pattern::quote).collect(Collectors.joining("|"));
            // Group 1 is the name without the optional @, so "@steve" and "steve" both become one
            // mention, with the @ swallowed into the replacement.
            return message.replaceText(b -> b.match(Pattern.compile("@?\\b(" + alternatives + ")\\b", Pattern.CASE_INSENSITIVE))
                    .replacement((match, text) -> core.messages().parse(chat.mentionFormat(),
                            "name", names.get(match.group(1).toLowerCase(Locale.ROOT)))));
        }

        /**
         * Builds the {@code <name>} token with its configured hover card and click action.
         */
        private Component nameOf(Player player, String display, String group, String rankPrefix,
                String rankSuffix) {
            // The display name goes through MessageService.formatted before filling the <name>
            // placeholder.
            Component name = core.messages().parse("<name>", "name",
                    net.lorletix.basics.core.text.MessageService.formatted(display));
            // When names are not interactive the name carries no hover card and no click action.
            if (!chat.nameInteractive()) {
                return name;
            }
            // Each hover line is parsed on its own with the rank arguments plus name (the display
            // name) and player (the account name), then the lines are joined with newlines.
            List<String> hoverLines = chat.nameHover();
            if (!hoverLines.isEmpty()) {
                Component tooltip = null;
                for (String line : hoverLines) {
                    Component rendered = core.messages().parse(line,
                            ShadowCore.args(core.rankArgs(player.getUniqueId()),
                                    "name", display, "player", player.getName()));
                    tooltip = tooltip == null ? rendered
                            : tooltip.append(Component.newline()).append(rendered);
                }
                if (tooltip != null) {
                    name = name.hoverEvent(HoverEvent.showText(tooltip));
                }
            }
            String click = chat.nameClick();
            // The click suggests a command in the chat box with <player> replaced by the account
            // name; the default "/msg <player> " becomes "/msg Steve " for Steve.
            if (click != null && !click.isEmpty()) {
                name = name.clickEvent(ClickEvent.suggestCommand(
                        click.replace("<player>", player.getName())));
            }
            return name;
        }

        /**
         * A channel with radius 0 or more is local, returning players in range; otherwise every
         * online player is returned, filtered by the channel permission when one is set. Radius 30
         * gives radiusSquared 900, so a player 20 blocks away (400) hears the message and one 31
         * away (961) does not.
         */
        private List<Player> recipientsFor(Player sender, ChatService.Channel channel) {
            List<Player> recipients = new ArrayList<>();
            if (channel != null && channel.radius() >= 0) {
                // Casting before multiplying keeps a large configured radius from overflowing int.
                double radiusSquared = (double) channel.radius() * channel.radius();
                for (Player receiver : Bukkit.getOnlinePlayers()) {
                    if (!channel.crossWorld() && !receiver.getWorld().equals(sender.getWorld())) {
                        continue;
                    }
                    // A player in another world reaches this only when crossWorld is true, and is
                    // then added without any distance check, since distance is compared only
                    // within the sender's world.
                    if (!receiver.getWorld().equals(sender.getWorld())
                            || receiver.getLocation().distanceSquared(sender.getLocation()) <= radiusSquared) {
                        recipients.add(receiver);
                    }
                }
                return recipients;
            }
            recipients.addAll(Bukkit.getOnlinePlayers());
            if (channel != null && channel.permission() != null) {
                recipients.removeIf(receiver -> !receiver.hasPermission(channel.permission()));
            }
            return recipients;
        }

        /**
         * Plays a sound to each recipient whose name appears in the message, matched as a
         * substring of the lowercased text; the sender never pings themselves.
         */
        private void notifyMentions(Player sender, String message, List<Player> recipients) {
            String lower = message.toLowerCase(Locale.ROOT);
            for (Player receiver : recipients) {
                if (receiver.equals(sender) || chat.ignoresPlayer(receiver.getUniqueId(), sender.getUniqueId())) {
                    continue;
                }
                if (!lower.contains(receiver.getName().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                // A profile with MENTIONS_OFF set opts its owner out of the sound; with no profile
                // or no ProfileService the sound plays.
                ProfileService profiles = core.serviceOrNull(ProfileService.class);
                if (profiles != null && profiles.of(receiver.getUniqueId())
                        .map(profile -> profile.flag(PlayerProfile.Flag.MENTIONS_OFF)).orElse(false)) {
                    continue;
                }
                // Volume 1 and pitch 1.2.
                receiver.playSound(receiver.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
            }
        }
    }

    /** {@code /broadcast <message>} — sends a server announcement. */
    static final class BroadcastCommand extends ShadowCommand {
        BroadcastCommand(ShadowCore core) {
            super(core, "broadcast");
            // Also callable as /bc; audited() marks the command for the core's audit handling.
            aliases("bc");
            description("Send a message to everyone");
            permission("shadowbasics.command.broadcast");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // The text from the first argument on, used as the broadcast body.
            String message = ctx.rest(0);
            if (message.isBlank()) {
                ctx.raw("<red>Usage: /broadcast <message>");
                return;
            }
            for (Player online : Bukkit.getOnlinePlayers()) {
                // Sent per player through the chat.broadcast message key, then once more to the
                // console.
                core.messages().send(online, "chat.broadcast", "message", message);
            }
            core.messages().send(Bukkit.getConsoleSender(), "chat.broadcast", "message", message);
        }
    }

    /** {@code /chat [channel]} — switches the active channel or shows the current one. */
    static final class ChannelCommand extends ShadowCommand {
        private final ChatService chat;

        ChannelCommand(ShadowCore core, ChatService chat) {
            super(core, "chat");
            this.chat = chat;
            description("Switch chat channel");
            permission("shadowbasics.command.chat");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // With no argument the command reports the current channel and changes nothing.
            String id = ctx.str(0);
            if (id == null) {
                ChatService.Channel current = chat.channelOf(ctx.player());
                // current is null when neither the stored channel nor the default channel exists,
                // and then the display is empty.
                ctx.msg("chat.channel-current", "channel", current == null ? "" : current.display());
                return;
            }
            // Channel keys are lowercase, so "/chat Local" finds the channel local.
            ChatService.Channel channel = chat.channels().get(id.toLowerCase(Locale.ROOT));
            if (channel == null) {
                throw ctx.fail("chat.unknown-channel", "channel", id);
            }
            // A channel's permission is checked only here, when switching to it.
            if (channel.permission() != null && !ctx.sender().hasPermission(channel.permission())) {
                throw ctx.fail("command.no-permission", "perm", channel.permission());
            }
            chat.channel(ctx.player(), channel.id());
            ctx.msg("chat.channel-changed", "channel", channel.display());
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Only the first argument completes, with the configured channel ids in config order.
            return index == 0 ? new ArrayList<>(chat.channels().keySet()) : List.of();
        }
    }

    private static UUID uuidOf(Player player) { return player.getUniqueId(); }
}
