/*
 * Sends the player up to the highest block at their own x and z, keeping their yaw and pitch. The
 * move goes through the teleport service with its configured defaults, so cooldown, safety search,
 * blockers, warm-up and cost all apply.
 */
package net.lorletix.basics.module.teleport;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.util.LocationUtil;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class TopCommand extends ShadowCommand {

    private final TeleportService teleport;

    public TopCommand(ShadowCore core, TeleportService teleport) {
        super(core, "top");
        this.teleport = teleport;
        description("Teleport to the highest block above you");
        permission("shadowbasics.command.top");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        Location here = player.getLocation();
        Location top = LocationUtil.highestAt(player.getWorld(), here.getX(), here.getZ(),
                here.getYaw(), here.getPitch());
        // A null result, or a spot no higher than the world's minimum height, means there is
        // nothing to stand on, so the command fails before any cooldown, warm-up or payment
        // starts.
        if (top == null || top.getBlockY() <= player.getWorld().getMinHeight()) {
            throw ctx.fail("teleport.no-top");
        }
        // The result is ignored because every refusal path in the service has already messaged the
        // player.
        teleport.teleport(player, top, teleport.defaults());
    }
}
