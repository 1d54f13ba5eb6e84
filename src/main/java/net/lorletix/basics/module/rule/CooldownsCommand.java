/*
 * Shows which rules a player is still waiting on, either for the sender or, with an extra
 * permission, for a named online player. Senders with the reset permission can also clear those
 * waits. Rows are gathered before anything is sent so the header can carry the count. A rule is
 * skipped when the target holds its bypass permission or has no wait left on it. Tab completion
 * suggests entries by argument position.
 */
package net.lorletix.basics.module.rule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class CooldownsCommand extends ShadowCommand {

    private final CommandRuleService rules;

    CooldownsCommand(ShadowCore core, CommandRuleService rules) {
        super(core, "cooldowns");
        this.rules = rules;
        aliases("cd");
        description("Show the command waits you are on");
        permission("shadowbasics.command.cooldowns");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // "reset" is checked before player names, so a first argument of "reset" is always read as
        // the subcommand.
        if (ctx.has(0) && ctx.str(0).equalsIgnoreCase("reset")) {
            reset(ctx);
            return;
        }

        Player target = ctx.playerOrNull();
        if (ctx.has(0)) {
            if (!ctx.sender().hasPermission("shadowbasics.command.cooldowns.other")) {
                throw ctx.fail("command.no-permission", "perm", "shadowbasics.command.cooldowns.other");
            }
            target = ctx.onlinePlayer(0);
        }
        // This is reached with a null target only when no name was given and the sender is not a
        // player.
        if (target == null) throw ctx.fail("command.players-only");

        // Each row is {rule id, formatted time left}; the time is null for once-only rules.
        List<String[]> waiting = new ArrayList<>();
        for (CommandRule rule : rules.rules()) {
            if (target.hasPermission(rule.bypassPermission())) continue;
            Duration left = rules.remaining(target, rule);
            // remaining is zero when the target has no record for the rule or the wait has run
            // out.
            if (left.isZero()) continue;
            // A once-only rule reports a capped span of about ten years rather than a real wait,
            // so it gets no time text and is shown with its own message.
            waiting.add(new String[]{rule.id(), rule.mode() == CommandRule.Mode.ONCE
                    ? null : TimeUtil.format(left)});
        }

        if (waiting.isEmpty()) {
            ctx.msg("rules.none", "player", target.getName());
            return;
        }

        ctx.msg("rules.header", "player", target.getName(), "count", String.valueOf(waiting.size()));
        for (String[] row : waiting) {
            if (row[1] == null) {
                ctx.msg("rules.entry-once", "rule", row[0]);
            } else {
                ctx.msg("rules.entry", "rule", row[0], "time", row[1]);
            }
        }
    }

    private void reset(CommandCtx ctx) {
        if (!ctx.sender().hasPermission("shadowbasics.command.cooldowns.reset")) {
            throw ctx.fail("command.no-permission", "perm", "shadowbasics.command.cooldowns.reset");
        }
        if (!ctx.has(1)) throw ctx.fail("rules.reset-usage");
        Player target = ctx.onlinePlayer(1);
        // The rule id is lower-cased to match the stored rule ids. When no id is given it stays
        // null, and the service then clears every rule for that player, both in memory and in
        // storage.
        String rule = ctx.has(2) ? ctx.str(2).toLowerCase(Locale.ROOT) : null;
        rules.reset(target.getUniqueId(), rule);
        // "*" is shown in place of a rule id when every rule was cleared.
        ctx.msg("rules.reset", "player", target.getName(), "rule", rule == null ? "*" : rule);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // The first argument suggests "reset" and online player names, each only if the sender
        // holds the permission that the matching branch of run checks.
        if (index == 0) {
            List<String> out = new ArrayList<>();
            if (ctx.sender().hasPermission("shadowbasics.command.cooldowns.reset")) out.add("reset");
            if (ctx.sender().hasPermission("shadowbasics.command.cooldowns.other")) {
                for (Player online : Bukkit.getOnlinePlayers()) out.add(online.getName());
            }
            return out;
        }
        // The "" default keeps the comparison off null when the first argument is missing.
        if (index == 1 && ctx.str(0, "").equalsIgnoreCase("reset")) {
            List<String> names = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
            return names;
        }
        // Rule ids are suggested as they are stored, already lower-case, and are the same ids
        // reset accepts.
        if (index == 2 && ctx.str(0, "").equalsIgnoreCase("reset")) {
            List<String> ids = new ArrayList<>();
            for (CommandRule rule : rules.rules()) ids.add(rule.id());
            return ids;
        }
        return List.of();
    }
}
