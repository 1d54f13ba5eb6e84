// Stand-in for Oraxen's item API (io.th0rgal.oraxen.api): only the members ShadowBasics calls.
package io.th0rgal.oraxen.api;

import io.th0rgal.oraxen.OraxenPlugin;
import io.th0rgal.oraxen.items.ItemBuilder;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Looks Oraxen items up by id, and tells which Oraxen item a stack is. */
public final class OraxenItems {

    private OraxenItems() {
    }

    /** The Oraxen id the stack carries, or null for any other item. */
    public static String getIdByItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(OraxenPlugin.ID_KEY, PersistentDataType.STRING);
    }

    /** A builder for the item with that id, or null when there is none. */
    public static ItemBuilder getItemById(String id) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(OraxenPlugin.NAME);
        if (!(plugin instanceof OraxenPlugin oraxen) || !plugin.isEnabled() || id == null) return null;
        ItemStack template = oraxen.item(id);
        return template == null ? null : new ItemBuilder(template);
    }
}
