/*
 * Brings a named online player to the sender's current location. It uses instant options, so there
 * is no warm-up, cooldown or cost, but the safety search may still shift the spot.
 */
package net.lorletix.basics.module.teleport;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class TpHereCommand extends ShadowCommand {

    private final TeleportService teleport;

    public TpHereCommand(ShadowCore core, TeleportService teleport) {
        super(core, "tphere");
        this.teleport = teleport;
        aliases("s");
        description("Bring a player to your position");
        permission("shadowbasics.command.tphere");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player target = ctx.onlinePlayer(0);
        Player sender = ctx.player();
        // The destination is where the sender stands when the command runs. A refusal message from
        // the service goes to the player being moved, so the sender is told separately through
        // refused-other.
        if (!teleport.teleport(target, sender.getLocation(), TeleportService.Options.instant())) {
            throw ctx.fail("teleport.refused-other", "player", target.getName());
        }
        ctx.msg("teleport.brought", "player", target.getName());
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Only the first argument, the player to bring, gets name completion.
        if (index != 0) return List.of();
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        return names;
    }
}
