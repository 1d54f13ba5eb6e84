/*
 * One class serves /tpa (go to them) and /tpahere (they come to me). The here flag, fixed at
 * construction, picks the name, description and permission, and is passed to the request service
 * with the sender and the target. Only /tpa gets the extra aliases.
 */
package net.lorletix.basics.module.teleport;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Shared impl for /tpa (go to them) and /tpahere (they come to me). */
public final class TpaCommand extends ShadowCommand {

    private final TpaService requests;
    private final boolean here;

    public TpaCommand(ShadowCore core, TpaService requests, boolean here) {
        super(core, here ? "tpahere" : "tpa");
        this.requests = requests;
        this.here = here;
        if (!here) aliases("call", "tpask");
        description(here ? "Ask a player to come to you" : "Ask to teleport to a player");
        permission(here ? "shadowbasics.command.tpahere" : "shadowbasics.command.tpa");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player target = ctx.onlinePlayer(0);
        // Whether the request is allowed, stored or delivered is left to the request service.
        requests.send(ctx.player(), target, here);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index != 0) return List.of();
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Completion leaves out the sender's own name. With no player sender, the comparison
            // is against null, so every online name is listed.
            if (!player.equals(ctx.playerOrNull())) names.add(player.getName());
        }
        return names;
    }
}
