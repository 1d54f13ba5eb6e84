package net.lorletix.basics.core.item;

import java.util.Locale;
import java.util.Optional;
import java.util.logging.Logger;

import io.th0rgal.oraxen.api.OraxenItems;
import io.th0rgal.oraxen.items.ItemBuilder;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * Items that an item plug-in (Oraxen) owns, named in kit files as {@code oraxen:<item>}: the kit
 * writer asks which id an item has, and kits turn the id back into a fresh item. Without the
 * plug-in no item is custom and such ids give nothing.
 */
public final class CustomItemRegistry {

    private static final String ORAXEN = "oraxen";

    private final Logger logger;
    private volatile boolean oraxen;

    public CustomItemRegistry(Logger logger) {
        this.logger = logger;
    }

    public void detect() {
        oraxen = Bukkit.getPluginManager().isPluginEnabled("Oraxen");
        if (oraxen) logger.info("Custom items: Oraxen.");
    }

    /** The item's "oraxen:<item>" id, empty for anything the plug-in does not own. */
    public Optional<String> identify(ItemStack item) {
        if (!oraxen || item == null || item.getType().isAir()) return Optional.empty();
        String id = Oraxen.idOf(item);
        return id == null ? Optional.empty() : Optional.of(ORAXEN + ":" + id);
    }

    /** True for "oraxen:<item>"; vanilla names, "minecraft:" ones included, are not custom. */
    public boolean isCustomReference(String name) {
        if (name == null) return false;
        int colon = name.indexOf(':');
        return colon > 0 && colon < name.length() - 1
                && name.substring(0, colon).toLowerCase(Locale.ROOT).equals(ORAXEN);
    }

    /** A new stack of the referenced item; empty when the plug-in or the item is not there. */
    public Optional<ItemStack> resolve(String reference) {
        if (!isCustomReference(reference)) return Optional.empty();
        ItemStack stack = oraxen ? Oraxen.build(reference.substring(reference.indexOf(':') + 1)) : null;
        if (stack == null) {
            // Kits drop an item they cannot make without a word, so say why here.
            logger.warning("Custom item " + reference + " is not available"
                    + (oraxen ? "." : ": Oraxen is not installed."));
            return Optional.empty();
        }
        return Optional.of(stack);
    }

    /** The calls into Oraxen, in their own class so it loads only when Oraxen is there. */
    private static final class Oraxen {

        static String idOf(ItemStack item) {
            return OraxenItems.getIdByItem(item);
        }

        static ItemStack build(String id) {
            ItemBuilder builder = OraxenItems.getItemById(id);
            return builder == null ? null : builder.build();
        }
    }
}
