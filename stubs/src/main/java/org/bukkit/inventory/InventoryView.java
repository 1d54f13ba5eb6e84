// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/** Raw slots count the top inventory first, then the player's 36 storage slots. */
public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    Component title();
    Inventory getInventory(int rawSlot);
    int convertSlot(int rawSlot);
}
