// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** Slots 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand. */
public interface PlayerInventory extends Inventory {
    ItemStack[] getArmorContents();
    ItemStack getHelmet();
    void setHelmet(ItemStack helmet);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    @Override
    HumanEntity getHolder();
}
