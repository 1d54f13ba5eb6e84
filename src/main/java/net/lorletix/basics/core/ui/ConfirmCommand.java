package net.lorletix.basics.core.ui;

import java.util.List;
import java.util.Locale;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;

import org.bukkit.entity.Player;

/** {@code /confirm} runs the pending confirmation, {@code /confirm cancel} drops it. */
public final class ConfirmCommand extends ShadowCommand {

    private final ConfirmService confirmations;

    public ConfirmCommand(ShadowCore core, ConfirmService confirmations) {
        super(core, "confirm");
        this.confirmations = confirmations;
        description("Confirm or cancel a pending action");
        // No permission of its own: it only answers a question that a command the player was
        // allowed to run has asked.
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        String answer = ctx.str(0, "").toLowerCase(Locale.ROOT);
        if (answer.equals("cancel") || answer.equals("deny") || answer.equals("no")) {
            confirmations.cancel(player);
        } else {
            confirmations.confirm(player);
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return index == 0 ? List.of("cancel") : List.of();
    }
}
