/*
 * One class serves both /tpaccept and /tpdeny. The accept flag, fixed at construction, picks the
 * name, alias, description and permission, and is passed to the request service to say which
 * answer was given. Tab completion offers the names of players who have a pending request to the
 * sender.
 */
package net.lorletix.basics.module.teleport;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Shared impl for tpaccept / tpdeny. */
public final class TpAnswerCommand extends ShadowCommand {

    private final TpaService requests;
    private final boolean accept;

    public TpAnswerCommand(ShadowCore core, TpaService requests, boolean accept) {
        super(core, accept ? "tpaccept" : "tpdeny");
        this.requests = requests;
        this.accept = accept;
        aliases(accept ? "tpyes" : "tpno");
        description(accept ? "Accept a teleport request" : "Deny a teleport request");
        permission(accept ? "shadowbasics.command.tpaccept" : "shadowbasics.command.tpdeny");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        // The first argument is passed on as given. Working out which request it names, or what
        // happens when it is absent, is left to the request service.
        requests.answer(player, ctx.str(0), accept);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index != 0) return List.of();
        List<String> names = new ArrayList<>();
        Player player = ctx.playerOrNull();
        // Without a player sender there are no pending requests to list, so the console gets an
        // empty list.
        if (player == null) return names;
        for (TpaService.Request request : requests.pendingFor(player.getUniqueId())) {
            Player from = Bukkit.getPlayer(request.from());
            // Requesters who have gone offline resolve to null and are skipped, so only online
            // names are offered.
            if (from != null) names.add(from.getName());
        }
        return names;
    }
}
