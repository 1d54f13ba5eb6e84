package net.lorletix.basics.core.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.ShadowCore;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * An inventory menu shown to one player. Subclasses give the title, the rows and build() the
 * items; a click on a slot runs the action set with it, and {@link MenuManager} keeps items from
 * being taken out unless the subclass allows it.
 *
 * <p>Nothing is built in the constructor: subclasses assign their own fields after
 * {@code super(core, viewer)}, so title(), rows() and build() run only in {@link #open()}.
 */
public abstract class Menu implements InventoryHolder {

    protected final ShadowCore core;
    protected final Player viewer;

    private final Map<Integer, Consumer<InventoryClickEvent>> actions = new HashMap<>();
    private Inventory inventory;

    protected Menu(ShadowCore core, Player viewer) {
        this.core = core;
        this.viewer = viewer;
    }

    protected abstract Component title();

    protected abstract int rows();

    protected abstract void build();

    /**
     * Builds a fresh inventory and shows it. Calling it again on the same instance reopens the
     * menu with its state (its page, for example) kept.
     */
    public void open() {
        int rows = Math.max(1, Math.min(6, rows()));
        // The inventory exists before build(), which may read it (KitEditorMenu does).
        inventory = Bukkit.createInventory(this, rows * 9, title());
        actions.clear();
        build();
        viewer.openInventory(inventory);
    }

    /**
     * Rebuilds the items in the same inventory, without closing it: no close event fires, so
     * onClose() is not run by a page change.
     */
    protected void refresh() {
        if (inventory == null) {
            open();
            return;
        }
        inventory.clear();
        actions.clear();
        build();
    }

    /** Closes the viewer's inventory if it still shows this menu; onClose() follows. */
    protected void close() {
        if (inventory != null && viewer.getOpenInventory().getTopInventory().equals(inventory)) {
            viewer.closeInventory();
        }
    }

    protected void set(int slot, ItemStack item) {
        if (inventory == null || slot < 0 || slot >= inventory.getSize()) return;
        inventory.setItem(slot, item);
        actions.remove(slot);
    }

    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> onClick) {
        set(slot, item);
        if (inventory != null && slot >= 0 && slot < inventory.getSize() && onClick != null) {
            actions.put(slot, onClick);
        }
    }

    protected void playClick() {
        viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 0.5F, 1.0F);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Whether the player may move items in or out of this top slot. */
    public boolean allowsItemMovement(int rawSlot) {
        return false;
    }

    /** Whether items may come in from the player's own inventory (clicks there, shift-clicks). */
    public boolean allowsExternalInsert() {
        return false;
    }

    /** Runs when the menu's inventory closes, whoever closed it. */
    public void onClose() {
    }

    /** The action of a top slot, or null. */
    Consumer<InventoryClickEvent> actionAt(int rawSlot) {
        return actions.get(rawSlot);
    }
}
