package net.lorletix.basics.module.moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Keeps the hiding alive across relogs, world changes and respawns - the
 * service only records intent, the reapplication has to happen here - and
 * enforces the smaller behaviours a vanished staff member expects (no item
 * pickup, no mob aggro, nothing stepping on pressure plates) plus silent
 * join/quit.
 */
final class VanishListener implements Listener {

    private final ShadowCore core;
    private final VanishService vanish;

    /** @param vanish the service */
    VanishListener(ShadowCore core, VanishService vanish) {
        this.core = core;
        this.vanish = vanish;
    }

    /**
     * Suppressing the join message at MONITOR means no later handler puts it back.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Visibility is restored two ticks later so it lands after other join
        // handling has run.
        core.scheduler().entityLater(player, () -> {
            // restore shows or hides this player to everyone else. applyAllTo then hides already
            // vanished players from the newcomer.
            vanish.restore(player);
            vanish.applyAllTo(player);

            // Tell a relogged staff member that they are still hidden.
            if (vanish.isVanished(player)) {
                core.messages().send(player, "moderation.vanish-still-on");
            }
        }, 2L);

        // The runtime set is empty at this point because quit clears it and restore has not run
        // yet. The stored profile flag is the only source, so without a ProfileService the join is
        // never silent.
        if (!vanish.silentJoinQuit() || !wasVanished(player)) return;

        // Only suppressed when the player actually was vanished - a normal join
        // broadcasts as usual.
        event.joinMessage(null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Checked before forget, which clears the state this test reads.
        if (vanish.silentJoinQuit() && vanish.isVanished(event.getPlayer())) {
            event.quitMessage(null);
        }
        vanish.forget(event.getPlayer());
    }

    private boolean wasVanished(Player player) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        return profiles != null && profiles.of(player).flag(PlayerProfile.Flag.VANISH);
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        // Visibility is reapplied two ticks after the world change.
        core.scheduler().entityLater(player, () -> {
            vanish.applyAllTo(player);
            vanish.applyTo(player);
        }, 2L);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        core.scheduler().entityLater(player, () -> {
            vanish.applyAllTo(player);
            vanish.applyTo(player);
        }, 2L);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        // none() skips all work on the common case where nobody is vanished.
        if (vanish.none() || !vanish.blockPickup()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (vanish.isVanished(player)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent event) {
        if (vanish.none() || !vanish.blockTargeting()) return;
        if (!(event.getTarget() instanceof Player player)) return;
        if (vanish.isVanished(player)) {
            // The target is cleared as well as the event cancelled, so the mob is left with no
            // target.
            event.setTarget(null);
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPhysical(PlayerInteractEvent event) {
        if (vanish.none() || !vanish.blockPressurePlates()) return;
        // PHYSICAL is the step-on interaction, such as pressure plates. Clicks pass through.
        if (event.getAction() != Action.PHYSICAL) return;
        if (vanish.isVanished(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (vanish.none() || !vanish.invulnerable()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (vanish.isVanished(player)) event.setCancelled(true);
    }

    /**
     * Replaces {@code /list} for players without {@code shadowbasics.vanish.see}
     * with a listing that leaves out vanished players. Only active when
     * hiding from the list is enabled.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onListCommand(PlayerCommandPreprocessEvent event) {
        // With hiding enabled, /list is replaced for such senders even when nobody is vanished.
        if (!vanish.hideFromList()) return;

        // Lowercased and trimmed, so "/LIST " matches. "/listall" does not, because arguments must
        // follow a space.
        String message = event.getMessage().toLowerCase(Locale.ROOT).trim();
        if (!message.equals("/list") && !message.equals("/minecraft:list")
            && !message.startsWith("/list ") && !message.startsWith("/minecraft:list ")) return;

        Player sender = event.getPlayer();
        if (sender.hasPermission("shadowbasics.vanish.see")) return;

        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!vanish.isVanished(p)) names.add(p.getName());
        }

        event.setCancelled(true);
        // count excludes vanished players while max is the server limit. With 10 online and 2
        // vanished, this shows 8.
        core.messages().send(sender, "moderation.vanish-list-command",
            "count", String.valueOf(names.size()),
            "max", String.valueOf(Bukkit.getMaxPlayers()),
            "players", String.join(", ", names));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent event) {
        if (vanish.none() || !vanish.freezeHunger()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (vanish.isVanished(player)) event.setCancelled(true);
    }
}
