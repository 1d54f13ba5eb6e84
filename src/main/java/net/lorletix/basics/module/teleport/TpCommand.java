/*
 * Handles three forms of /tp: moving the sender to coordinates, moving the sender to a player, and
 * moving one player to another. All three use instant options, so warm-up, cooldown and cost are
 * skipped while the safety search and the /back record still run. A success message means only
 * that the move started, because the actual teleport finishes asynchronously.
 */
package net.lorletix.basics.module.teleport;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class TpCommand extends ShadowCommand {

    private final TeleportService teleport;

    public TpCommand(ShadowCore core, TeleportService teleport) {
        super(core, "tp");
        this.teleport = teleport;
        aliases("teleport");
        description("Teleport to a player or to coordinates");
        permission("shadowbasics.command.tp");
    }

    @Override
    protected void run(CommandCtx ctx) {
        if (!ctx.has(0)) {
            ctx.raw("<red>Usage: /tp <player> [target] or /tp <x> <y> <z> [world]");
            return;
        }

        // /tp <x> <y> <z> [world]
        if (ctx.has(2) && isNumber(ctx.str(0)) && isNumber(ctx.str(1)) && isNumber(ctx.str(2))) {
            Player player = ctx.player();
            World world = ctx.has(3) ? Bukkit.getWorld(ctx.str(3)) : player.getWorld();
            // When no world argument is given, the sender's own world is used, so only a named
            // world that does not exist reaches this failure.
            if (world == null) throw ctx.fail("world.unknown", "world", ctx.str(3));
            Location target = new Location(world,
                    Double.parseDouble(ctx.str(0)),
                    Double.parseDouble(ctx.str(1)),
                    Double.parseDouble(ctx.str(2)),
                    player.getLocation().getYaw(), player.getLocation().getPitch());
            // Instant options: no warm-up, cooldown or cost, but the safety check still runs and
            // /back is recorded.
            // A refused teleport (unsafe spot, blocker) has already said why.
            if (!teleport.teleport(player, target, instant())) return;
            // The message repeats the numbers as typed. The safety search may have shifted the
            // real destination to a nearby spot.
            ctx.msg("teleport.done-coords", "x", ctx.str(0), "y", ctx.str(1),
                    "z", ctx.str(2), "world", world.getName());
            return;
        }

        Player first = ctx.onlinePlayer(0);
        if (ctx.has(1)) {
            Player second = ctx.onlinePlayer(1);
            // The service sends its denial to the player being moved, not the command sender, so
            // the sender gets their own refusal message here.
            if (!teleport.teleport(first, second.getLocation(), instant())) {
                throw ctx.fail("teleport.refused-other", "player", first.getName());
            }
            ctx.msg("teleport.moved-other", "player", first.getName(), "target", second.getName());
        } else {
            Player self = ctx.player();
            // Here the moved player is the sender, who has already been told why the move was
            // refused.
            if (!teleport.teleport(self, first.getLocation(), instant())) return;
            ctx.msg("teleport.done", "player", first.getName());
        }
    }

    private TeleportService.Options instant() {
        return TeleportService.Options.instant();
    }

    private static boolean isNumber(String value) {
        if (value == null) return false;
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Player names are offered for both the first and the second argument positions.
        if (index > 1) return List.of();
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        return names;
    }
}
