// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.ListIterator;

import org.bukkit.Material;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    ItemStack[] getContents();
    ItemStack[] getStorageContents();
    boolean contains(Material material);
    void clear();
    InventoryHolder getHolder();
    @Override
    ListIterator<ItemStack> iterator();
}
