/*
 * Handles /vanish: with no argument it toggles the caller, with "list" it prints the vanished
 * players who are online, and with any other argument it toggles the named online player if the
 * sender also holds shadowbasics.command.vanish.other. Each toggle goes through
 * VanishService.toggle, tells the affected player the new state and records it in the audit log.
 * Tab completion offers "list" plus player names, and the static reminder method pushes an
 * action-bar line to each vanished player.
 */
package net.lorletix.basics.module.moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * {@code /vanish} - invisibility to players without {@code shadowbasics.vanish.see}.
 * The actual hiding and its knock-on effects live in {@link VanishService} and
 * {@link VanishListener}; this class turns the switch and renders the
 * action-bar reminder for vanished players.
 */
public final class VanishCommand extends ShadowCommand {

    private final VanishService vanish;

    /** @param vanish the shared service */
    public VanishCommand(ShadowCore core, VanishService vanish) {
        super(core, "vanish");
        this.vanish = vanish;
        aliases("v");
        description("Become invisible to normal players");
        permission("shadowbasics.command.vanish");
        audited();
    }

    @Override
    protected void run(CommandCtx ctx) {
        String first = ctx.str(0);

        // "list" is checked first and case-insensitively, so a player whose name is list can never
        // be toggled by name.
        if (first != null && first.equalsIgnoreCase("list")) {
            list(ctx);
            return;
        }

        if (first != null) {
            other(ctx, first);
            return;
        }

        Player player = ctx.player();
        boolean on = vanish.toggle(player);
        ctx.msg(on ? "moderation.vanish-on" : "moderation.vanish-off");
        // The caller is both actor and target, and the new state is stored as "true" or "false".
        core.audit().record(player, "vanish", player.getName(), String.valueOf(on));
    }

    private void other(CommandCtx ctx, String name) {
        if (!ctx.sender().hasPermission("shadowbasics.command.vanish.other")) {
            throw ctx.fail("command.no-permission", "perm", "shadowbasics.command.vanish.other");
        }

        Player target = Bukkit.getPlayerExact(name);
        // getPlayerExact needs the whole name of an online player, so a partial name fails here
        // instead of hitting a similar name.
        if (target == null) throw ctx.fail("command.unknown-player", "name", name);

        boolean on = vanish.toggle(target);
        // The target gets the same on/off message as a self-toggle, while the sender gets the
        // -other variant naming the target.
        core.messages().send(target, on ? "moderation.vanish-on" : "moderation.vanish-off");
        ctx.msg(on ? "moderation.vanish-on-other" : "moderation.vanish-off-other", "player", target.getName());
        core.audit().record(ctx.sender(), "vanish", target.getName(), String.valueOf(on));
    }

    private void list(CommandCtx ctx) {
        List<Player> hidden = vanish.vanishedPlayers();
        if (hidden.isEmpty()) {
            ctx.msg("moderation.vanish-list-empty");
            return;
        }

        ctx.msg("moderation.vanish-list-header", "count", String.valueOf(hidden.size()));
        for (Player p : hidden) {
            ctx.raw("&8 - &f<name>", "name", p.getName());
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int argIndex, String partial) {
        // Only the first argument is completed; later positions get nothing.
        if (argIndex != 0) return List.of();

        List<String> out = new ArrayList<>();
        out.add("list");
        if (ctx.sender().hasPermission("shadowbasics.command.vanish.other")) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Vanished players are left out unless the sender can see them, so completion does
                // not reveal who is hidden.
                if (vanish.isVanished(p) && !ctx.sender().hasPermission("shadowbasics.vanish.see")) continue;
                out.add(p.getName());
            }
        }
        return out;
    }

    /**
     * Sends the vanish reminder to the action bar of every vanished player.
     * Kept here so every vanish message lives in one class.
     */
    static void reminder(ShadowCore core, VanishService vanish) {
        // Returns before any messages are rendered when reminders are disabled or the vanished set
        // is empty.
        if (!vanish.reminder() || vanish.none()) return;

        for (Player p : vanish.vanishedPlayers()) {
            p.sendActionBar(core.messages().render(p, "moderation.vanish-reminder"));
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
