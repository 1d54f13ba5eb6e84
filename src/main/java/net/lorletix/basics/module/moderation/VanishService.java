package net.lorletix.basics.module.moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;

/**
 * Which players are vanished, and making that real.
 *
 * <p>Besides hiding the player, the module blocks side effects that would
 * reveal them: item pickup, player counts, the {@code /list} output, mob
 * targeting, pressure plates, damage and hunger.
 *
 * <p>Visibility is applied through {@code hideEntity}/{@code showEntity} pairwise.
 * The intent is stored in {@link PlayerProfile.Flag#VANISH}, and
 * {@link VanishListener} reapplies visibility on join, world change and respawn.
 */
public final class VanishService {

    private final ShadowCore core;
    /**
     * Concurrent set, so listeners and the reminder can read it while it changes. It only holds
     * players vanished this session; quit removes them.
     */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    /**
     * These defaults match the config fallbacks, so an unconfigured service behaves like an empty
     * config.
     */
    private boolean silentJoinQuit = true;
    private boolean blockPickup = true;
    private boolean blockTargeting = true;
    private boolean blockPressurePlates = true;
    private boolean invulnerable = true;
    private boolean freezeHunger = true;
    private boolean reminder = true;
    private boolean hideFromCounts = true;
    private boolean hideFromList = true;
    private boolean autoOnJoin;

    /** @param core the core */
    public VanishService(ShadowCore core) {
        this.core = core;
    }

    void configure(ConfigFile config) {
        // A null config keeps the current values.
        if (config == null) return;

        silentJoinQuit = config.getBool("vanish.silent-join-quit", true);
        blockPickup = config.getBool("vanish.block-pickup", true);
        blockTargeting = config.getBool("vanish.block-mob-targeting", true);
        blockPressurePlates = config.getBool("vanish.block-pressure-plates", true);
        invulnerable = config.getBool("vanish.invulnerable", true);
        freezeHunger = config.getBool("vanish.freeze-hunger", true);
        reminder = config.getBool("vanish.reminder", true);
        hideFromCounts = config.getBool("vanish.hide-from-player-count", true);
        hideFromList = config.getBool("vanish.hide-from-list", true);
        autoOnJoin = config.getBool("vanish.auto-on-join", false);
    }

    /** Whether a player is vanished. */
    public boolean isVanished(Player player) {
        // Null is treated as not vanished.
        return player != null && vanished.contains(player.getUniqueId());
    }

    /** Whether a player is vanished. */
    public boolean isVanished(UUID player) {
        return player != null && vanished.contains(player);
    }

    /** Whether nobody is vanished - the cheap early-out for listeners. */
    public boolean none() {
        return vanished.isEmpty();
    }

    /** Every vanished player online, for {@code /vanish list}. */
    public List<Player> vanishedPlayers() {
        if (vanished.isEmpty()) return List.of();

        List<Player> out = new ArrayList<>();
        for (UUID uuid : vanished) {
            // Entries whose player is offline are skipped.
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) out.add(p);
        }
        return out;
    }

    /**
     * The number of online players to display, leaving out vanished players
     * when hiding from player counts is enabled.
     *
     * @return the number of players shown as online
     */
    public int visibleCount() {
        // Example: 10 online with 2 vanished gives 8. With hiding off or nobody vanished, all 10
        // are counted.
        if (!hideFromCounts || vanished.isEmpty()) return Bukkit.getOnlinePlayers().size();

        int count = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!isVanished(p)) count++;
        }
        return count;
    }

    boolean silentJoinQuit() { return silentJoinQuit; }

    boolean blockPickup() { return blockPickup; }

    boolean blockTargeting() { return blockTargeting; }

    boolean blockPressurePlates() { return blockPressurePlates; }

    boolean invulnerable() { return invulnerable; }

    boolean freezeHunger() { return freezeHunger; }

    boolean reminder() { return reminder; }

    boolean hideFromList() { return hideFromList; }

    boolean autoOnJoin() { return autoOnJoin; }

    /**
     * Sets vanish for a player and applies visibility, the profile flag and the
     * behaviour hooks in one go.
     *
     * @param player the player
     * @param on     the state
     * @return the state
     */
    public boolean set(Player player, boolean on) {
        // Membership must change first: applyTo reads isVanished to decide hide or show.
        if (on) vanished.add(player.getUniqueId());
        else vanished.remove(player.getUniqueId());

        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        // Without a ProfileService the state is not stored and will not survive a relog.
        if (profiles != null) {
            profiles.of(player).flag(PlayerProfile.Flag.VANISH, on);
        }

        applyTo(player);
        applyBehaviour(player, on);
        return on;
    }

    /**
     * Toggles vanish.
     *
     * @param player the player
     * @return the new state
     */
    public boolean toggle(Player player) {
        return set(player, !isVanished(player));
    }

    /**
     * Restores a player's stored vanish state on join, vanishing them
     * automatically when auto-on-join is enabled and they hold
     * {@code shadowbasics.vanish.auto}.
     *
     * @param player the player
     */
    public void restore(Player player) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        // A stored flag takes precedence. Auto-vanish only applies when no flag is set.
        boolean wanted = profiles != null && profiles.of(player).flag(PlayerProfile.Flag.VANISH);

        if (!wanted && autoOnJoin && player.hasPermission("shadowbasics.vanish.auto")) {
            wanted = true;
        }

        // The else branch clears membership and shows the player again to viewers that still hide
        // them from before the relog.
        if (wanted) {
            set(player, true);
        } else {
            vanished.remove(player.getUniqueId());
            applyTo(player);
        }
    }

    /**
     * Drops runtime state for a quitting player.
     *
     * @param player the player
     */
    void forget(Player player) {
        vanished.remove(player.getUniqueId());
    }

    /**
     * Applies visibility of {@code player} to every other online player.
     *
     * @param player the player whose visibility changed
     */
    public void applyTo(Player player) {
        boolean hidden = isVanished(player);
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.equals(player)) continue;
            update(viewer, player, hidden);
        }
    }

    /**
     * Applies the visibility of every other online player to {@code viewer}.
     *
     * @param viewer the viewing player
     */
    public void applyAllTo(Player viewer) {
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(viewer)) continue;
            update(viewer, other, isVanished(other));
        }
    }

    private void update(Player viewer, Player target, boolean hidden) {
        // Viewers holding the see permission are always shown the target, even a vanished one.
        if (hidden && !viewer.hasPermission("shadowbasics.vanish.see")) {
            // Hiding is keyed by this plugin.
            viewer.hideEntity(core.plugin(), target);
        } else {
            viewer.showEntity(core.plugin(), target);
        }
    }

    /**
     * The parts that are not about seeing the player: sleeping, collision,
     * item pickup, sounds, invulnerability and mob targets.
     */
    private void applyBehaviour(Player player, boolean on) {
        // Vanished players are not counted for skipping the night.
        player.setSleepingIgnored(on);

        // A vanished player does not push or get pushed by others.
        player.setCollidable(!on);

        // A vanished player cannot pick up items while pickup blocking is enabled.
        player.setCanPickupItems(!on || !blockPickup);

        // Vanished players make no sounds.
        player.setSilent(on);

        // When invulnerability is disabled, the flag is left as it is on both vanish and unvanish.
        if (invulnerable) {
            player.setInvulnerable(on);
        }

        // Mobs already targeting the player lose their target on vanish.
        if (on) {
            for (Entity nearby : player.getNearbyEntities(32, 32, 32)) {
                if (nearby instanceof Mob mob && player.equals(mob.getTarget())) {
                    mob.setTarget(null);
                }
            }
        }
    }

    /**
     * Shows every vanished player to everyone.
     *
     * <p>The vanish <em>flag</em> in profiles is left untouched; only the
     * visibility is lifted.
     */
    void unhideAll() {
        // Iterates over a copy of the set. The set itself is not cleared, so isVanished and the
        // listener blocks stay in effect.
        for (UUID uuid : new ArrayList<>(vanished)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) continue;

            for (Player viewer : Bukkit.getOnlinePlayers()) {
                if (viewer.equals(player)) continue;
                viewer.showEntity(core.plugin(), player);
            }
        }
    }
}
