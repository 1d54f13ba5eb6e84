/*
 * Wires up teleporting when the module is enabled. It builds and configures one TeleportService,
 * then publishes it for other modules together with a TpaService built on it. It registers the
 * listeners and binds each teleport command to these shared services. The listeners feed game
 * events into the services, so damage, movement, death and quitting cancel pending teleports,
 * record back points or clear requests.
 */
package net.lorletix.basics.module.teleport;

import java.util.List;

import net.lorletix.basics.core.module.ModuleContext;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Teleportation: direct TP, TPHere, TPA/TPA-Here with accept/deny, delay with move-cancel,
 * back, RTP, top — and the central {@link TeleportService}, which is published for other
 * modules.
 */
public final class TeleportModule implements net.lorletix.basics.core.module.Module {

    private TeleportService service;
    private TpaService requests;

    @Override
    public String id() {
        return "teleport";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        service = new TeleportService(context.core());
        // Configured before publishing, so TpaService, the listeners and the commands all receive
        // a service that already carries the module config.
        service.configure(context.config());
        context.publish(TeleportService.class, service);

        requests = new TpaService(context.core(), service, context.config());
        context.publish(TpaService.class, requests);

        context.listener(new TeleportListener(service, requests));
        // needsMoveListener is asked only here, so a reload neither adds nor removes MoveWatcher.
        if (service.needsMoveListener()) {
            context.listener(new MoveWatcher(service));
        }

        context.command("tp", new TpCommand(context.core(), service));
        context.command("tphere", new TpHereCommand(context.core(), service));
        // tpa and tpahere share one command class, as do tpaccept and tpdeny; the boolean picks
        // the variant.
        context.command("tpa", new TpaCommand(context.core(), requests, false));
        context.command("tpahere", new TpaCommand(context.core(), requests, true));
        context.command("tpaccept", new TpAnswerCommand(context.core(), requests, true));
        context.command("tpdeny", new TpAnswerCommand(context.core(), requests, false));
        context.command("back", new BackCommand(context.core(), service));
        // RtpCommand reads its rtp settings from this config only in its constructor.
        context.command("rtp", new RtpCommand(context.core(), service, context.config()));
        context.command("top", new TopCommand(context.core(), service));
    }

    @Override
    public void onReload(ModuleContext context) {
        // Reload passes the new config to TeleportService alone, and does nothing if onEnable
        // never ran.
        if (service != null) {
            service.configure(context.config());
        }
    }

    // --- listeners ---------------------------------------------------------------------------

    /** Cancels pending teleports on movement — registered only if the delay requires it. */
    private record MoveWatcher(TeleportService service) implements Listener {

        /**
         * MONITOR with ignoreCancelled means the check runs after other handlers and only for
         * moves that still happen.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onMove(PlayerMoveEvent event) {
            Location from = event.getFrom();
            Location to = event.getTo();
            // Compares block coordinates, so moving from x 10.2 to 10.8 inside one block, or only
            // turning the head, keeps a pending teleport.
            if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                    && from.getBlockZ() == to.getBlockZ()) {
                return; // Head turn, not a step.
            }
            // hasPending is checked first so onMove is reached only for players with something
            // pending.
            if (!service.hasPending(event.getPlayer().getUniqueId())) {
                return; // Nothing pending — skip the rest of the work.
            }
            service.onMove(event.getPlayer(), to);
        }
    }

    /** Cross-cutting: cancels TP on damage, records a back point on death if enabled, and tidies up on quit. */
    private record TeleportListener(TeleportService service, TpaService requests) implements Listener {

        /**
         * ignoreCancelled keeps damage that was already cancelled from cancelling a teleport.
         */
        @EventHandler(ignoreCancelled = true)
        public void onDamage(EntityDamageEvent event) {
            if (event.getEntity() instanceof Player player) {
                service.onDamage(player);
            }
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onDeath(PlayerDeathEvent event) {
            // Records the death location as a back point at MONITOR priority, and only while
            // backOnDeath is on.
            if (service.backOnDeath()) {
                service.pushBack(event.getEntity(), event.getEntity().getLocation());
            }
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            // Drops both the player's pending teleport and their TPA requests, so nothing waits on
            // a player who has left.
            service.cancel(event.getPlayer().getUniqueId(), null);
            requests.clear(event.getPlayer().getUniqueId());
        }
    }
}
