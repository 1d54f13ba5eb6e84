/*
 * Connects the VIP feature to the plugin. On enable it builds VipService, loads tiers, applies
 * config, publishes the service, and then loads grants on join and unloads them on quit. It also
 * starts a repeating expiry check and registers /vip with its menu layout. Reload reapplies tiers
 * and config and then invalidates cached data; disable only invalidates.
 */
package net.lorletix.basics.module.vip;

import java.time.Duration;
import java.util.List;

import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** <b>vip</b> — tiered perks with expiry. */
public final class VipModule implements net.lorletix.basics.core.module.Module {

    private VipService service;

    @Override
    public String id() {
        return "vip";
    }

    @Override
    public boolean requiresStorage() {
        return true;
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        service = new VipService(context.core());
        service.loadTiers();
        service.configure(context.config());
        // Publishing under VipService.class lets other code fetch this instance from the module
        // context.
        context.publish(VipService.class, service);

        context.listener(new Listener() {
            @EventHandler
            public void onJoin(PlayerJoinEvent event) {
                service.loadGrants(event.getPlayer().getUniqueId());
            }

            @EventHandler
            public void onQuit(PlayerQuitEvent event) {
                service.unload(event.getPlayer().getUniqueId());
            }
        });

        Duration checkInterval = context.config() == null
                ? Duration.ofMinutes(1)
                : context.config().getDuration("check-interval", Duration.ofMinutes(1));
        // The interval is at least 20 ticks; a value below that is raised to 20.
        long ticks = Math.max(20, TimeUtil.toTicks(checkInterval));
        // The same tick count is used for the first delay and for the repeat period.
        context.core().scheduler().globalTimer(service::checkExpiries, ticks, ticks);

        context.command("vip", new VipCommand(context.core(), service, context.menu("vip")));
    }

    @Override
    public void onDisable() {
        if (service != null) service.invalidateAll();
    }

    @Override
    public void onReload(ModuleContext context) {
        // A reload before enable, or after a failed enable, does nothing.
        if (service == null) return;
        service.loadTiers();
        service.configure(context.config());
        // Cached data is invalidated after the new tiers and config are in place.
        service.invalidateAll();
    }
}
