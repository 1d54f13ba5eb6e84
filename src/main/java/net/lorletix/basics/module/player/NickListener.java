/*
 * Restores a player's stored nickname as their display name on join, by scheduling
 * NickService.apply for that player two ticks later instead of during the event.
 */
package net.lorletix.basics.module.player;

import net.lorletix.basics.ShadowCore;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Re-applies a player's nick shortly after they join.
 */
final class NickListener implements Listener {

    private final ShadowCore core;
    private final NickService nicks;

    NickListener(ShadowCore core, NickService nicks) {
        this.core = core;
        this.nicks = nicks;
    }

    /**
     * MONITOR runs this handler after every other priority for the join event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        core.scheduler().entityLater(event.getPlayer(), () -> nicks.apply(event.getPlayer()), 2L);
    }
}
