package net.lorletix.basics.module.moderation;

import java.util.List;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;

/**
 * Staff chat: sends a line to every player with the staff chat permission, or latches the channel
 * on when no message is given.
 */
public final class StaffChatCommand extends ShadowCommand {

    public StaffChatCommand(ShadowCore core) {
        super(core, "staffchat");
        aliases("sc");
        description("Talk to the staff, or latch the channel on");
        permission("shadowbasics.command.staffchat");
    }

    @Override
    protected void run(CommandCtx ctx) {
        String message = ctx.rest(0);
        // With no message, a player toggles the latched channel. The console has no profile and
        // gets the usage error.
        if (message.isBlank()) {
            org.bukkit.entity.Player player = ctx.playerOrNull();
            if (player == null) {
                throw ctx.fail("moderation.staff-chat-usage");
            }
            boolean on = toggle(core, player);
            ctx.msg(on ? "moderation.staff-chat-on" : "moderation.staff-chat-off");
            return;
        }
        send(core, ctx.sender(), message);
    }

    /** Toggles the latched channel; returns whether it is now on (false without a ProfileService). */
    public static boolean toggle(ShadowCore core, org.bukkit.entity.Player player) {
        net.lorletix.basics.module.core.ProfileService profiles =
                core.serviceOrNull(net.lorletix.basics.module.core.ProfileService.class);
        // Without a ProfileService nothing is stored, so the channel can neither latch nor read as
        // latched.
        if (profiles == null) return false;
        boolean on = profiles.of(player).toggle(net.lorletix.basics.module.core.PlayerProfile.Flag.STAFF_CHAT);
        // Turning staff chat on turns team chat off.
        if (on) profiles.of(player).flag(net.lorletix.basics.module.core.PlayerProfile.Flag.TEAM_CHAT, false);
        return on;
    }

    /** True when the player has the staff chat channel latched. */
    public static boolean latched(ShadowCore core, org.bukkit.entity.Player player) {
        net.lorletix.basics.module.core.ProfileService profiles =
                core.serviceOrNull(net.lorletix.basics.module.core.ProfileService.class);
        return profiles != null && profiles.of(player).flag(net.lorletix.basics.module.core.PlayerProfile.Flag.STAFF_CHAT);
    }

    /** Broadcasts one staff-chat line to the staff online. */
    public static void send(ShadowCore core, org.bukkit.command.CommandSender sender, String rawMessage) {
        // Console and players without the bypass permission go through the word filter.
        String message = rawMessage;
        // The console is never exempt from the filter.
        if (!(sender instanceof org.bukkit.entity.Player p)
                || !p.hasPermission("shadowbasics.chat.bypass-filter")) {
            var words = core.wordFilter().check(
                    net.lorletix.basics.core.text.WordFilterService.Surface.STAFF_CHAT, message);
            // A blocked line goes nowhere: it reaches no staff, no log and no spy report.
            if (words.blocked()) {
                core.messages().send(sender, "chat.blocked-word");
                return;
            }
            // The filtered text replaces the raw one everywhere below, including the log and the
            // spy report.
            if (words.changed()) message = words.message();
        }
        String from = sender.getName();
        // A non-player sender gets empty rank placeholders.
        Object[] rank = sender instanceof org.bukkit.entity.Player fromPlayer
                ? core.rankArgs(fromPlayer.getUniqueId())
                : new Object[]{"rank_prefix", "", "rank_suffix", "", "rank_group", ""};
        Object[] arguments = ShadowCore.args(rank, "player", from, "message", message);
        boolean heard = false;
        // A sender who holds the staff permission hears their own line, which also sets heard.
        for (org.bukkit.entity.Player viewer : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (viewer.hasPermission("shadowbasics.chat.staff")) {
                core.messages().send(viewer, "moderation.staff-chat", arguments);
                heard = true;
            }
        }
        // Lines from non-players, or from players with the staff permission, are logged.
        if (!(sender instanceof org.bukkit.entity.Player) || sender.hasPermission("shadowbasics.chat.staff")) {
            core.logger().info("[StaffChat] " + from + ": " + message);
        }
        // Only a player is told that no staff heard the line.
        if (!heard && sender instanceof org.bukkit.entity.Player) {
            core.messages().send(sender, "moderation.staff-chat-alone");
        }
        // Report to spies, passing along the staff who already heard the line.
        core.spy().report(net.lorletix.basics.core.ui.SpyService.Channel.STAFF, arguments,
                staffOnline().toArray(new org.bukkit.command.CommandSender[0]));
    }

    /**
     * Staff are counted again at report time, separately from the broadcast loop.
     */
    private static java.util.List<org.bukkit.entity.Player> staffOnline() {
        java.util.List<org.bukkit.entity.Player> out = new java.util.ArrayList<>();
        for (org.bukkit.entity.Player viewer : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (viewer.hasPermission("shadowbasics.chat.staff")) out.add(viewer);
        }
        return out;
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return List.of();
    }
}
