package net.lorletix.basics.module.core;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.basics.ShadowCore;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Loads a player's profile while they log in, makes it the online profile before any join
 * handler reads it, and stores it again when they leave.
 */
final class ProfileListener implements Listener {

    private final ShadowCore core;
    private final ProfileService profiles;
    /** Profiles loaded at pre-login, waiting for their player's join. */
    private final Map<UUID, PlayerProfile> loaded = new ConcurrentHashMap<>();

    ProfileListener(ShadowCore core, ProfileService profiles) {
        this.core = core;
        this.profiles = profiles;
    }

    /**
     * Pre-login runs off the main thread, so the storage read can be waited for here and the
     * profile is ready when the join fires. MONITOR sees the final verdict of the ban check.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        String ip = event.getAddress() == null ? null : event.getAddress().getHostAddress();
        try {
            loaded.put(event.getUniqueId(),
                    profiles.load(event.getUniqueId(), event.getName(), ip).join());
        } catch (Exception e) {
            // load() already falls back to a fresh profile; this only catches an interrupted wait.
            core.errors().report(e, "profile-prelogin");
        }
    }

    /**
     * LOWEST, so the profile is registered before VanishListener (MONITOR) and the delayed nick
     * apply read it; otherwise they would get an empty profile from ProfileService.of(Player).
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        PlayerProfile profile = loaded.remove(uuid);
        // No pre-login load (or it failed): take the recently cached one, else start empty.
        if (profile == null) {
            profile = profiles.of(uuid).orElseGet(() -> new PlayerProfile(uuid, player.getName()));
        }
        profiles.register(profile);
    }

    /** MONITOR, so other quit handlers still find the online profile. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        profiles.of(player.getUniqueId())
                .ifPresent(profile -> profile.lastLocation(player.getLocation().clone()));
        profiles.unregister(player.getUniqueId());
    }
}
