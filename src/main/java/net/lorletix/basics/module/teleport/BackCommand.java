/*
 * Handles /back by asking TeleportService for an earlier position a given number of steps back and
 * teleporting the player there with the service's default options. If there is no such position,
 * the command ends with the teleport.no-back message.
 */
package net.lorletix.basics.module.teleport;

import java.util.List;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * {@code /back [steps]} — return to an earlier position, one step or several.
 */
public final class BackCommand extends ShadowCommand {

    private final TeleportService teleport;

    public BackCommand(ShadowCore core, TeleportService teleport) {
        super(core, "back");
        this.teleport = teleport;
        description("Return to your previous position");
        permission("shadowbasics.command.back");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        // The step count goes to peekBack as read, with no range check here, so peekBack alone
        // decides what a large or odd count yields.
        int steps = ctx.intOr(0, 1);
        Location target = teleport.peekBack(player, steps);
        // Null only when the player has no back point yet.
        if (target == null) {
            throw ctx.fail("teleport.no-back");
        }
        teleport.teleport(player, target, teleport.defaults());
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int idx, String partial) {
        // Tab completion offers the same three step counts for the first argument whatever has
        // been typed, and nothing for later arguments.
        return idx == 0 ? List.of("1", "2", "3") : List.of();
    }
}
