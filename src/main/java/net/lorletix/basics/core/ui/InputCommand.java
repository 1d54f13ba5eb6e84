package net.lorletix.basics.core.ui;

import java.util.List;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;

import org.bukkit.entity.Player;

/** {@code /input <text>} answers the pending chat prompt, {@code /input cancel} gives it up. */
public final class InputCommand extends ShadowCommand {

    private final InputService inputs;

    public InputCommand(ShadowCore core, InputService inputs) {
        super(core, "input");
        this.inputs = inputs;
        description("Answer or cancel a pending chat prompt");
        // No permission of its own: it only answers a prompt that a menu the player was allowed
        // to use has opened.
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        String text = ctx.rest(0);
        if (text.isBlank()) {
            // No answer given: repeat how to answer.
            ctx.msg("input.hint");
            return;
        }
        boolean handled = text.equalsIgnoreCase("cancel") ? inputs.cancel(player) : inputs.answer(player, text);
        if (!handled) ctx.msg("input.nothing-pending");
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return index == 0 ? List.of("cancel") : List.of();
    }
}
