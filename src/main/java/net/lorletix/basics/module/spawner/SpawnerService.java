package net.lorletix.basics.module.spawner;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The spawner rules from modules/spawner.yml, and the spawner item that carries its mob.
 *
 * <p>The mob rides on the item as a persistent data tag, so a picked-up spawner places back
 * as the same mob.</p>
 */
public final class SpawnerService {

    /** Written in a world list, it stands for every world. */
    private static final String EVERY_WORLD = "*";

    private final ShadowCore core;
    /** The item tag holding the mob type name. */
    private final NamespacedKey mobKey;

    private Set<String> pickupWorlds = Set.of();
    private boolean pickupEverywhere = true;
    private Set<String> placeWorlds = Set.of();
    private boolean placeEverywhere = true;
    private boolean creativeAlwaysDrops = true;
    private boolean requireSilkTouch = true;
    private double dropChance = 1.0;
    private boolean explosionsDrop = false;

    public SpawnerService(ShadowCore core) {
        this.core = core;
        this.mobKey = new NamespacedKey(core.plugin(), "spawner_mob");
    }

    /** Reads modules/spawner.yml; with no file the current rules stay. */
    void configure(ConfigFile config) {
        if (config == null) return;
        // A missing list means everywhere, "*" in it means everywhere, and an empty list means
        // nowhere.
        pickupEverywhere = !config.contains("pickup.worlds");
        pickupWorlds = SpawnerModule.worldList(config, "pickup.worlds");
        if (pickupWorlds.remove(EVERY_WORLD)) pickupEverywhere = true;
        placeEverywhere = !config.contains("place.worlds");
        placeWorlds = SpawnerModule.worldList(config, "place.worlds");
        if (placeWorlds.remove(EVERY_WORLD)) placeEverywhere = true;

        creativeAlwaysDrops = config.getBool("pickup.creative-always-drops", true);
        requireSilkTouch = config.getBool("pickup.require-silk-touch", true);
        // Kept within 0..1: the listener treats 1 and more as "always".
        dropChance = Math.max(0.0, Math.min(1.0, config.getDouble("pickup.drop-chance", 1.0)));
        explosionsDrop = config.getBool("explosions-drop", false);
    }

    public Set<String> pickupWorlds() {
        return pickupWorlds;
    }

    public boolean pickupEverywhere() {
        return pickupEverywhere;
    }

    public Set<String> placeWorlds() {
        return placeWorlds;
    }

    public boolean placeEverywhere() {
        return placeEverywhere;
    }

    public boolean canPickupIn(World world) {
        return pickupEverywhere || pickupWorlds.contains(world.getName().toLowerCase(Locale.ROOT));
    }

    public boolean canPlaceIn(World world) {
        return placeEverywhere || placeWorlds.contains(world.getName().toLowerCase(Locale.ROOT));
    }

    /** A spawner item for this mob, named in the player's language. */
    public ItemStack itemFor(EntityType type, Player player) {
        ItemStack item = new ItemStack(Material.SPAWNER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(core.messages().render(player, "spawner.item-name", "mob", pretty(type)));
        meta.lore(List.of(core.messages().render(player, "spawner.item-lore", "mob", pretty(type))));
        meta.getPersistentDataContainer().set(mobKey, PersistentDataType.STRING, type.name());
        item.setItemMeta(meta);
        return item;
    }

    /** The mob a spawner item carries, or null for a plain spawner or any other item. */
    public EntityType mobOf(ItemStack item) {
        if (item == null || item.getType() != Material.SPAWNER || !item.hasItemMeta()) return null;
        String name = item.getItemMeta().getPersistentDataContainer().get(mobKey, PersistentDataType.STRING);
        if (name == null) return null;
        try {
            return EntityType.valueOf(name);
        } catch (IllegalArgumentException gone) {
            // A mob this server version no longer knows: treat it as a plain spawner.
            return null;
        }
    }

    /** ZOMBIE_VILLAGER reads "Zombie Villager". */
    public static String pretty(EntityType type) {
        StringBuilder out = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** The node to pick up spawners of this mob; {@code shadowbasics.spawner.mob.*} covers all. */
    public static String permissionFor(EntityType type) {
        return "shadowbasics.spawner.mob." + type.name().toLowerCase(Locale.ROOT);
    }

    public boolean creativeAlwaysDrops() {
        return creativeAlwaysDrops;
    }

    /** Silk touch when the config asks for it; any tool otherwise. */
    public boolean toolAllows(ItemStack tool) {
        if (!requireSilkTouch) return true;
        return tool != null && tool.containsEnchantment(Enchantment.SILK_TOUCH);
    }

    public double dropChance() {
        return dropChance;
    }

    public boolean explosionsDrop() {
        return explosionsDrop;
    }
}
