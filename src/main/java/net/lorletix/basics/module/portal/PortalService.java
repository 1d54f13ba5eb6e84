/*
 * Keeps an in-memory copy of the portals read from the module config, with a chunk index for
 * finding which portal contains a location, and records each player's two wand-clicked corners.
 * load fills both maps from the config. create, delete and edit write the config, save it and call
 * load again on success, so the maps match the file. Selections sit in a concurrent map keyed by
 * player UUID, filled by the wand listener and cleared by it on quit. Until load has run, every
 * lookup returns null.
 */
package net.lorletix.basics.module.portal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Orchestrates the portal wand and the portal store.
 *
 * <p>Portals are read from the module config (see {@link PortalModule#read}). Creating one means
 * selecting two blocks with the wand (left click, right click) and naming it, which writes the
 * entry back to the file and reloads it. Selections are in-memory and per-player, and are dropped
 * when the player quits.</p>
 */
public final class PortalService {

    private final ShadowCore core;
    private ConfigFile config;
    /**
     * delete and edit look up the lowercased id, so they only find entries stored under lowercase
     * keys.
     */
    private final Map<String, PortalModule.Portal> portals = new LinkedHashMap<>();
    /**
     * Maps a chunk key to every portal that chunk key list contains, so a portal spanning several
     * chunks appears in several lists; rebuilt from scratch on every load.
     */
    private final Map<Long, List<PortalModule.Portal>> byChunk = new HashMap<>();

    /**
     * Index 0 holds the left-click corner and index 1 the right-click corner; either stays null
     * until clicked.
     */
    private final Map<UUID, Location[]> selections = new ConcurrentHashMap<>();
    private NamespacedKey wandKey;

    public PortalService(ShadowCore core) {
        this.core = core;
        // isWand looks for this key in the item's persistent data, so a plain blaze rod without
        // the tag is not treated as the wand.
        this.wandKey = new NamespacedKey(core.plugin(), "portal-wand");
    }

    // ── Config ───────────────────────────────────────────────────────────────

    void load(ConfigFile config) {
        this.config = config;
        // Clearing both maps before refilling is what makes a deleted portal vanish from at() as
        // well as from all().
        portals.clear();
        byChunk.clear();
        portals.putAll(PortalModule.read(core, config));
        for (PortalModule.Portal p : portals.values()) {
            // Registering the portal under each of its chunk keys lets at() inspect a single
            // chunk's list.
            for (long key : PortalModule.chunkKeys(p)) {
                byChunk.computeIfAbsent(key, k -> new ArrayList<>()).add(p);
            }
        }
    }

    public boolean isEmpty() {
        return portals.isEmpty();
    }

    public int count() {
        return portals.size();
    }

    /**
     * Returns the backing map itself, so it reflects every later load.
     */
    public Map<String, PortalModule.Portal> all() {
        return portals;
    }

    /**
     * The portal containing a location, or {@code null}. A per-chunk index keeps the lookup
     * cheap.
     */
    public PortalModule.Portal at(Location point) {
        if (point == null || point.getWorld() == null) {
            return null;
        }
        // When several portals in the chunk contain the point, the first in list order wins; the
        // world name is compared again, ignoring case, before the containment test.
        List<PortalModule.Portal> candidates = byChunk.get(PortalModule.chunkKey(point));
        if (candidates == null) {
            return null;
        }
        String world = point.getWorld().getName();
        for (PortalModule.Portal portal : candidates) {
            if (portal.world().equalsIgnoreCase(world) && portal.contains(point)) {
                return portal;
            }
        }
        return null;
    }

    // ── Wand ─────────────────────────────────────────────────────────────────

    ItemStack wand() {
        ItemStack stack = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(core.messages().parse("<light_purple>Portal wand"));
        meta.lore(core.messages().parseLines(
                "<gray>Left click a corner<newline><gray>Right click the other one"));
        // Only the presence of the tag is checked, never its value.
        meta.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE, (byte) 1);
        stack.setItemMeta(meta);
        return stack;
    }

    private boolean isWand(ItemStack stack) {
        if (stack == null || stack.getType() != Material.BLAZE_ROD) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(wandKey, PersistentDataType.BYTE);
    }

    Location[] selectionOf(Player player) {
        return selections.get(player.getUniqueId());
    }

    Listener wandListener() {
        return new WandListener();
    }

    private final class WandListener implements Listener {

        @EventHandler(priority = EventPriority.NORMAL)
        public void onInteract(PlayerInteractEvent event) {
            // Clicks in the air carry no block and never change a selection.
            if (event.getClickedBlock() == null) {
                return;
            }
            if (!isWand(event.getItem())) {
                return;
            }
            Player player = event.getPlayer();
            // Without the permission the click is left alone and not cancelled.
            if (!player.hasPermission("shadowbasics.command.portal")) {
                return;
            }
            // The array is created on the first click and reused after, and selectionOf returns
            // this same array, so a caller sees both corners as they are updated.
            Location[] corners = selections.computeIfAbsent(player.getUniqueId(), u -> new Location[2]);
            Location block = event.getClickedBlock().getLocation();
            // Other actions, such as physical presses, leave the corners untouched even though the
            // array may just have been created.
            if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
                corners[0] = block;
                event.setCancelled(true);
                core.messages().send(player, "portal.corner-set",
                        "corner", "1", "position", pretty(block));
            } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                corners[1] = block;
                event.setCancelled(true);
                core.messages().send(player, "portal.corner-set",
                        "corner", "2", "position", pretty(block));
            }
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            selections.remove(event.getPlayer().getUniqueId());
        }
    }

    /**
     * A block at x 10, y 64, z -3 gives "10, 64, -3".
     */
    static String pretty(Location location) {
        return location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
    }

    // ── Store ────────────────────────────────────────────────────────────────

    /** False when there is no config or a corner is missing. */
    boolean create(String id, Location corner1, Location corner2, String action) {
        // A null corner covers a player who clicked only one side.
        if (config == null || corner1 == null || corner2 == null) {
            return false;
        }
        // An id of "Spawn" is written under portals.spawn.
        String key = id.toLowerCase(Locale.ROOT);
        String path = "portals." + key;
        // The world name comes from corner1 alone.
        config.set(path + ".world", corner1.getWorld().getName());
        config.set(path + ".corner1.x", corner1.getBlockX());
        config.set(path + ".corner1.y", corner1.getBlockY());
        config.set(path + ".corner1.z", corner1.getBlockZ());
        config.set(path + ".corner2.x", corner2.getBlockX());
        config.set(path + ".corner2.y", corner2.getBlockY());
        config.set(path + ".corner2.z", corner2.getBlockZ());
        config.set(path + ".actions", List.of(action));
        config.save();
        // Reloading makes the new portal visible to at() and all() at once.
        load(config);
        return true;
    }

    boolean delete(String id) {
        if (config == null) {
            return false;
        }
        String key = id.toLowerCase(Locale.ROOT);
        if (!portals.containsKey(key)) {
            return false;
        }
        // Setting the path to null removes the whole portal section.
        config.set("portals." + key, null);
        config.save();
        load(config);
        return true;
    }

    /**
     * Edits one field, written to the YAML so the change survives a reload.
     */
    boolean edit(String id, String field, String value) {
        if (config == null) {
            return false;
        }
        String key = id.toLowerCase(Locale.ROOT);
        if (!portals.containsKey(key)) {
            return false;
        }
        // Maps the user-facing field name to a subpath; an empty string marks an unknown field,
        // which returns false, and null marks the action list.
        String path = switch (field.toLowerCase(Locale.ROOT)) {
            case "permission" -> "permission";
            case "cooldown" -> "cooldown";
            case "cost" -> "cost.amount";
            case "vip" -> "requirements.vip-tier";
            case "playtime" -> "requirements.playtime";
            case "title" -> "effects.title";
            case "denied-message" -> "denied-message";
            case "trigger-block" -> "trigger-block";
            case "action" -> null; // handled below: replaces the whole list
            default -> "";
        };
        if (path != null && path.isEmpty()) {
            return false;
        }
        if (path == null) {
            config.set("portals." + key + ".actions", List.of(value));
        } else {
            // The literal "null" in any case removes the key; anything else is stored as a string,
            // so edit("spawn", "cost", "50") writes "50" at portals.spawn.cost.amount.
            config.set("portals." + key + "." + path, value.equalsIgnoreCase("null") ? null : value);
        }
        config.save();
        load(config);
        return true;
    }
}
