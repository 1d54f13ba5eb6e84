// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * Paper's HumanEntity also extends AnimalTamer, which this stub leaves out.
 */
public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();
    Inventory getEnderChest();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    InventoryView openWorkbench(Location location, boolean force);
    void closeInventory();
    int getFoodLevel();
    void setFoodLevel(int value);
    void setSaturation(float value);
    void setSleepingIgnored(boolean isSleeping);
}
