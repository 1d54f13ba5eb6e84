package net.lorletix.basics.module.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;

import org.bukkit.entity.Player;

/**
 * {@code /rules} — shows the server rules for {@code shadowbasics.command.rules}.
 *
 * <pre>{@code
 * /rules            # reads the format chosen with default-view: GUI or CHAT
 * /rules gui        # opens the GUI
 * /rules chat       # always sends the rules in chat (also: /rules list)
 * /rules reload     # re-reads the rules (shadowbasics.command.rules.reload)
 * }</pre>
 *
 * <h3>Safety</h3>
 *
 * A rule with a malformed {@code icon} does not break the others: anything that is not a real
 * material is logged and replaced by the default icon.
 */
public final class RulesCommand extends ShadowCommand {

    private final RulesService rules;

    RulesCommand(ShadowCore core, RulesService rules) {
        super(core, "rules");
        this.rules = rules;
        description("Read the server rules");
        permission("shadowbasics.command.rules");
    }

    @Override
    protected void run(CommandCtx ctx) {
        String arg = ctx.str(0, "").toLowerCase(Locale.ROOT);
        // Reload comes first: from the console too, and to bring back a file that had no rules.
        if (arg.equals("reload")) {
            if (!ctx.sender().hasPermission("shadowbasics.command.rules.reload"))
                throw ctx.fail("command.no-permission", "perm", "shadowbasics.command.rules.reload");
            // Re-read from disk, so edits to rules.yml are seen.
            if (core.configs().get("rules.yml") != null) core.configs().get("rules.yml").reload();
            rules.load();
            ctx.msg("rules-book.reloaded", "count", String.valueOf(rules.rules().size()));
            return;
        }
        if (!rules.enabled()) throw ctx.fail("rules-book.empty");

        Player player = ctx.playerOrNull();

        // A console does not open a GUI: it falls back to chat.
        boolean inChat = arg.equals("chat") || arg.equals("list") || player == null
                || (arg.isEmpty() && rules.defaultView() == RulesService.View.CHAT);

        if (inChat) {
            inChat(ctx);
            return;
        }

        new RulesMenu(core, player, rules).open();
    }

    /**
     * {@code shortLine} is what the player wants to read at a glance; {@code lines} is the fine
     * print.
     */
    private void inChat(CommandCtx ctx) {
        if (!rules.chatHeader().isBlank()) ctx.raw(rules.chatHeader());
        int number = 0;
        for (RulesService.Rule rule : rules.rules()) {
            number++;
            String prefix = rules.numbered() ? "&8" + number + ". &r" : "";
            ctx.raw(prefix + rule.chatLine());

            // The fine print, indented under the rule.
            for (String line : rule.lines()) ctx.raw("  " + line);
        }
        if (!rules.chatFooter().isBlank()) ctx.raw(rules.chatFooter());
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index != 0) return List.of();
        List<String> out = new ArrayList<>(List.of("chat", "gui"));
        if (ctx.sender().hasPermission("shadowbasics.command.rules.reload")) out.add("reload");
        return out;
    }
}
