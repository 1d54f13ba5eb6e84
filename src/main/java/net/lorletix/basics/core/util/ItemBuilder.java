package net.lorletix.basics.core.util;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;

/**
 * Fluent item builder for menus and kits. Every setter changes this builder and returns it, so
 * calls may be chained or made one by one.
 */
public final class ItemBuilder {

    private final ItemStack item;
    private final ItemMeta meta;

    private ItemBuilder(Material material, int amount) {
        this.item = new ItemStack(material, Math.max(1, amount));
        this.meta = item.getItemMeta();
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(material, 1);
    }

    public static ItemBuilder of(Material material, int amount) {
        return new ItemBuilder(material, amount);
    }

    /** Item names render italic unless told otherwise; the text decides its own style. */
    public ItemBuilder name(Component name) {
        if (meta != null) meta.displayName(plain(name));
        return this;
    }

    public ItemBuilder lore(List<Component> lines) {
        if (meta != null) {
            List<Component> lore = new ArrayList<>(lines.size());
            for (Component line : lines) lore.add(plain(line));
            meta.lore(lore);
        }
        return this;
    }

    /** The enchantment glint without a real enchantment. */
    public ItemBuilder glow(boolean glow) {
        if (meta != null) meta.setEnchantmentGlintOverride(glow ? Boolean.TRUE : null);
        return this;
    }

    public ItemBuilder hideAll() {
        if (meta != null) meta.addItemFlags(ItemFlag.values());
        return this;
    }

    public ItemBuilder enchant(Enchantment enchantment, int level) {
        if (meta != null) meta.addEnchant(enchantment, level, true);
        return this;
    }

    /** Leather and potion colours; other items ignore it. */
    public ItemBuilder color(Color color) {
        if (meta instanceof LeatherArmorMeta leather) {
            leather.setColor(color);
        } else if (meta instanceof PotionMeta potion) {
            potion.setColor(color);
        }
        return this;
    }

    public ItemBuilder unbreakable(boolean unbreakable) {
        if (meta != null) meta.setUnbreakable(unbreakable);
        return this;
    }

    @SuppressWarnings("deprecation")
    public ItemBuilder customModelData(int data) {
        // The int form is what kit files store and what KitWriter reads back.
        if (meta != null) meta.setCustomModelData(data);
        return this;
    }

    public ItemStack build() {
        ItemStack out = item.clone();
        if (meta != null) out.setItemMeta(meta);
        return out;
    }

    private static Component plain(Component text) {
        return text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
