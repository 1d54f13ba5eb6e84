// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/**
 * Holds the raw slot and the click type; Paper's getSlot, getCurrentItem and getClickedInventory
 * are absent.
 */
public class InventoryClickEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public ClickType getClick() { return click; }
    public boolean isRightClick() { return click.isRightClick(); }
    public int getRawSlot() { return rawSlot; }

}
