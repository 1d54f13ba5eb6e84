/*
 * Loads holograms from the module config, shows them as entities and publishes a HologramService,
 * unless an enabled rival hologram plugin makes the module stand down. onEnable builds the store,
 * renderer and service in that order. When standing down it registers only the service and the
 * command. Otherwise it moves database holograms into the file, runs a delayed cleanup and spawn
 * pass, starts two timers and registers the listener. The store, renderer and standDown flag are
 * shared by the listener, refresh, onReload and the command, which reads them through the package
 * accessors.
 */
package net.lorletix.basics.module.hologram;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.api.hologram.HologramService;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.storage.model.Records;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.ServicePriority;

/**
 * Floating text holograms.
 *
 * <p>If DecentHolograms or another hologram plugin is on the server, this module
 * stands down rather than fight them, unless conflict.auto-disable is turned off.</p>
 */
public final class HologramModule implements net.lorletix.basics.core.module.Module {

    /** Plugins showing holograms, and that we defer to. CMI joins only on request. */
    private static final List<String> RIVALS = List.of(
            "DecentHolograms", "HolographicDisplays", "FancyHolograms", "Holograms", "GHolo", "CMI"
    );

    /**
     * Set first in onEnable. onDisable reaches it only after service is non-null, and service is
     * created after core.
     */
    private ShadowCore core;
    private HologramStore store;
    private HologramRenderer renderer;
    private HologramServiceImpl service;
    /**
     * Computed once in onEnable. onReload does not call detectRival again, so changes to the
     * conflict keys apply only at the next enable.
     */
    private boolean standDown;
    /**
     * Name of the plugin that caused the stand-down, or null.
     */
    private String rival;

    @Override
    public String id() {
        return "hologram";
    }

    @Override
    public java.util.List<String> dependsOn() {
        return java.util.List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        core = context.core();

        var config = context.config();
        // The store is loaded before the renderer is built, because the renderer is handed this
        // store.
        store = new HologramStore(core);
        store.load(config);
        renderer = new HologramRenderer(core, store);
        service = new HologramServiceImpl(core, this);
        context.publish(HologramService.class, service);
        // The service is registered both in the module context and in the Bukkit services manager,
        // and onDisable undoes both.
        Bukkit.getServicesManager().register(HologramService.class, service, core.plugin(), ServicePriority.Normal);

        // Detection runs after the service is published, so the service stays available even while
        // the module stands down.
        rival = detectRival(config);
        standDown = rival != null;
        if (standDown) {
            core.logger().warning("Holograms: " + rival + " is installed, so this module is standing down."
                    + " Set conflict.auto-disable to false in modules/hologram.yml to run both anyway.");
            // No listener, timers, import or spawning happen in this branch. The command still
            // gets this module and can read standDown() and rival().
            context.command("hologram", new HologramCommand(core, this));
            return;
        }

        // The import finishes asynchronously and may spawn holograms on its own, independent of
        // the delayed pass below.
        importFromStorage();
        core.scheduler().globalLater(() -> {
            // Leftover entities are cleaned up before spawnAll, so entities from an earlier run
            // are not kept alongside new ones.
            int stale = renderer.cleanupOrphans();
            if (stale > 0) {
                core.logger().info("Removed " + stale + " leftover hologram entities.");
            }
            renderer.spawnAll();
            if (!store.all().isEmpty()) {
                core.logger().info("Holograms loaded: " + store.all().size());
            }
            for (Player player : Bukkit.getOnlinePlayers()) {
                renderer.applyVisibility(player);
            }
        }, 40L);

        context.timer(renderer::tick, 60, 10);
        // Re-apply visibility for every online player now and then.
        context.timer(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                renderer.applyVisibility(player);
            }
        }, 100, 100);

        context.listener(new HologramListener());
        context.command("hologram", new HologramCommand(core, this));
    }

    /**
     * renderer and service may be null if onEnable did not finish. Setting service to null makes a
     * second onDisable skip unregistering.
     */
    @Override
    public void onDisable() {
        if (renderer != null) {
            renderer.despawnAll();
        }
        if (service != null) {
            Bukkit.getServicesManager().unregister(HologramService.class, service);
            core.unpublish(HologramService.class);
            service = null;
        }
    }

    @Override
    public void onReload(ModuleContext context) {
        // Take them all down and bring them back from the reloaded config.
        if (renderer != null) {
            // Entities are taken down before the store reloads, so holograms that were removed
            // from the config do not stay spawned.
            renderer.despawnAll();
        }
        // The store is reloaded even while standing down, but nothing is spawned in that case.
        store.load(context.config());
        if (standDown) {
            return;
        }
        renderer.spawnAll();
        for (Player player : Bukkit.getOnlinePlayers()) {
            renderer.applyVisibility(player);
        }
    }

    /**
     * Moves holograms kept in the database into the hologram file, skipping ids
     * the file already has, and deletes the moved database records.
     */
    private void importFromStorage() {
        // If storage is not ready, nothing is moved during this enable.
        if (!core.storage().isReady()) {
            return;
        }
        core.storage().holograms().loadAll().thenAccept(loaded -> {
            if (loaded.isEmpty()) {
                return;
            }
            // Store changes and spawning are moved onto the global scheduler instead of running in
            // the loadAll callback.
            core.scheduler().global(() -> {
                int moved = 0;
                for (Records.HologramRecord record : loaded) {
                    // An id the file already has wins, and its database record is left in place
                    // because delete is skipped.
                    if (store.get(record.id()) != null) {
                        continue;
                    }
                    // The raw map uses the file's layout. Coordinates are rounded, and a single
                    // click action becomes a one-item actions list with a 1.0 radius.
                    Map<String, Object> raw = new LinkedHashMap<>();
                    raw.put("world", record.world());
                    raw.put("x", HologramStore.round(record.x()));
                    raw.put("y", HologramStore.round(record.y()));
                    raw.put("z", HologramStore.round(record.z()));
                    raw.put("lines", new ArrayList<>(record.lines()));
                    if (record.showIf() != null) {
                        raw.put("show-if", record.showIf());
                    }
                    if (record.clickAction() != null) {
                        Map<String, Object> click = new LinkedHashMap<>();
                        click.put("actions", List.of(record.clickAction()));
                        click.put("radius", 1.0);
                        raw.put("click", click);
                    }

                    var hologram = new net.lorletix.basics.module.hologram.Hologram(record.id(), raw);
                    // The position is set from the unrounded record values after construction, and
                    // the style comes from the store defaults.
                    hologram.position(record.world(), record.x(), record.y(), record.z());
                    hologram.lines(new ArrayList<>(record.lines()));
                    hologram.style(store.defaults());
                    store.save(hologram);
                    // The record is deleted only after the file copy is saved. The delete result
                    // is not awaited.
                    core.storage().holograms().delete(record.id());
                    moved++;
                }
                if (moved > 0) {
                    core.logger().info("Moved " + moved + " hologram(s) from the database into modules/hologram.yml.");
                    renderer.spawnAll();
                }
            });
        }).exceptionally(err -> {
            // Failures from loadAll or the callback are reported under "hologram-import".
            // Returning null ends the chain.
            core.errors().report(err, "hologram-import");
            return null;
        });
    }

    /** Our name for a plugin already doing this, or null to proceed. */
    private String detectRival(net.lorletix.basics.core.config.ConfigFile config) {
        // A null config skips this check, so auto-disable acts as on. The CMI test below also
        // needs a non-null config, so with a null config CMI counts as a rival.
        if (config != null && !config.getBool("conflict.auto-disable", true)) {
            return null;
        }
        // List order decides the result. For example, if DecentHolograms and CMI are both enabled,
        // DecentHolograms is returned.
        for (String candidate : RIVALS) {
            var plugin = Bukkit.getPluginManager().getPlugin(candidate);
            // Plugins that are installed but disabled are ignored.
            if (plugin == null || !plugin.isEnabled()) {
                continue;
            }
            // CMI only counts when conflict.include-cmi is set.
            if (candidate.equals("CMI") && config != null && !config.getBool("conflict.include-cmi", false)) {
                core.logger().info("Holograms: CMI is installed. If you use its holograms, "
                        + "set conflict.include-cmi to true in modules/hologram.yml.");
                continue;
            }
            return candidate;
        }
        return null;
    }

    HologramStore store() {
        return store;
    }

    HologramRenderer renderer() {
        return renderer;
    }

    boolean standDown() {
        return standDown;
    }

    String rival() {
        return rival;
    }

    /** Despawns a hologram and, if it still exists, lets the renderer bring it back. */
    void refresh(String id) {
        // Does nothing while standing down, so no entities appear.
        if (standDown) {
            return;
        }
        // Despawns the hologram first. A deleted hologram stays despawned, because the store
        // lookup then returns null.
        renderer.despawn(id);
        var hologram = store.get(id);
        if (hologram == null) {
            return;
        }
        core.scheduler().global(() -> {
            // The renderer tick brings the hologram back. Visibility is then reapplied for every
            // online player.
            renderer.tick();
            for (Player player : Bukkit.getOnlinePlayers()) {
                renderer.applyVisibility(player);
            }
        });
    }

    /**
     * Registered only when the module is not standing down.
     */
    private final class HologramListener implements Listener {

        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            Player player = event.getPlayer();
            // Give the joining player a moment, then hide private holograms and apply visibility.
            core.scheduler().entityLater(player, () -> {
                renderer.hidePrivateFrom(player);
                renderer.applyVisibility(player);
            }, 20);
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            // Drops the renderer's per-player data for the leaving player.
            renderer.forget(event.getPlayer());
        }

        /**
         * When another plugin is disabled, removes the holograms it owns.
         */
        @EventHandler
        public void onPluginDisable(PluginDisableEvent event) {
            String leaving = event.getPlugin().getName();
            // Our own disable is skipped here, because onDisable handles it.
            if (leaving.equals(core.plugin().getName())) {
                return;
            }
            int removed = 0;
            for (var hologram : store.owned()) {
                // Matches the owner by the exact plugin name. Each match is despawned and then
                // deleted from the store.
                if (leaving.equals(hologram.owner())) {
                    renderer.despawn(hologram.id());
                    store.delete(hologram.id());
                    removed++;
                }
            }
            if (removed > 0) {
                core.logger().info("Removed " + removed + " hologram(s) left behind by " + leaving + ".");
            }
        }

        @EventHandler
        public void onChangedWorld(PlayerChangedWorldEvent event) {
            renderer.applyVisibility(event.getPlayer());
        }

        /**
         * Maps the clicked entity back to a hologram, cancels the interaction and
         * runs its click actions if the player can see it.
         */
        @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
        public void onClick(PlayerInteractEntityEvent event) {
            // A null result means the entity is not a hologram, and the event is left untouched.
            var hologram = renderer.hologramOf(event.getRightClicked());
            if (hologram == null) {
                return;
            }
            // The event is cancelled before the visibility check, so clicks on a hologram the
            // player cannot see are still swallowed but run no actions.
            event.setCancelled(true);
            Player player = event.getPlayer();
            if (!renderer.visibleTo(hologram, player)) {
                return;
            }
            core.actions().run(player, hologram.clickActions());
        }
    }
}
