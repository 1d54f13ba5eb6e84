// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.server.ItemMetas;

public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    /**
     * A null type is stored as given here, unlike Bukkit, whose constructor rejects it with an
     * exception; in this stub the failure only comes later, from calls such as isEmpty.
     */
    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(ItemStack stack) {
        this.type = stack.type;
        this.amount = stack.amount;
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    /** A copy; changes reach the item through setItemMeta. Null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? ItemMetas.create(type) : meta.clone();
    }

    public boolean hasItemMeta() { return meta != null && !ItemMetas.isEmpty(meta); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) return false;
        meta = ItemMetas.convert(itemMeta, type);
        return true;
    }

    public boolean containsEnchantment(Enchantment ench) { return meta != null && meta.hasEnchant(ench); }

    public byte[] serializeAsBytes() { return ItemMetas.serialize(this); }

    public static ItemStack deserializeBytes(byte[] bytes) { return ItemMetas.deserialize(bytes); }

    /** Same type and meta; the amount may differ. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        return type == stack.type && hasItemMeta() == stack.hasItemMeta()
                && (!hasItemMeta() || Objects.equals(meta, stack.meta));
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && amount == s.amount && isSimilar(s);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
