// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Slots of items. As in Paper, getItem hands out the stack the slot holds (changing it changes
 * the slot) and setItem stores a copy.
 */
class StandinInventory implements Inventory {

    final ItemStack[] items;
    private final InventoryHolder holder;
    final Component title;
    private final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    StandinInventory(InventoryHolder holder, int size, Component title) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    private static ItemStack slotValue(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** The slots addItem fills and firstEmpty looks at. */
    int storageSize() { return items.length; }

    @Override public int getSize() { return items.length; }

    @Override
    public synchronized ItemStack getItem(int index) {
        ItemStack item = items[index];
        if (item != null && (item.getType().isAir() || item.getAmount() <= 0)) items[index] = item = null;
        return item;
    }

    @Override public synchronized void setItem(int index, ItemStack item) { items[index] = slotValue(item); }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            // A null or air stack is skipped here. Bukkit's addItem instead rejects a null element
            // with IllegalArgumentException.
            if (item == null || item.getType().isAir()) continue;
            int amount = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                ItemStack here = getItem(slot);
                if (here == null || !here.isSimilar(item) || here.getAmount() >= max) continue;
                int moved = Math.min(amount, max - here.getAmount());
                here.setAmount(here.getAmount() + moved);
                amount -= moved;
            }
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                if (getItem(slot) != null) continue;
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(amount, max));
                items[slot] = placed;
                amount -= placed.getAmount();
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override public synchronized ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), storageSize()); }

    @Override
    public synchronized boolean contains(Material material) {
        for (ItemStack item : getContents()) if (item != null && item.getType() == material) return true;
        return false;
    }

    @Override public synchronized void clear() { Arrays.fill(items, null); }
    List<HumanEntity> viewerList() { return viewers; }
    @Override public InventoryHolder getHolder() { return holder; }
    /**
     * The iterator walks a copied array of the slots. A set or add through it does not write back
     * to the inventory, as Bukkit's iterator does through setItem. Changing a returned stack still
     * changes its slot, because getContents hands out the stacks the slots hold.
     */
    @Override public ListIterator<ItemStack> iterator() { return Arrays.asList(getContents()).listIterator(); }

    /** Slots 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand. */
    static final class Personal extends StandinInventory implements PlayerInventory {
        private final HumanEntity owner;
        private volatile int held;

        Personal(HumanEntity owner) {
            super(owner, 41, Component.text("Inventory"));
            this.owner = owner;
        }

        @Override int storageSize() { return 36; }

        @Override public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }

        @Override public ItemStack getHelmet() { return getItem(39); }
        @Override public void setHelmet(ItemStack helmet) { setItem(39, helmet); }

        // An empty hand reads as air, as in Paper.
        @Override
        public ItemStack getItemInMainHand() {
            ItemStack item = getItem(held);
            return item != null ? item : new ItemStack(Material.AIR, 0);
        }

        @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }

        @Override public HumanEntity getHolder() { return owner; }
    }

    /**
     * An open window: the top inventory, then the viewer's 36 storage slots (raw slots 27-35
     * after the top are the hotbar).
     */
    static final class View implements InventoryView {
        private final StandinInventory top;
        private final StandinPlayer player;

        View(StandinInventory top, StandinPlayer player) {
            this.top = top;
            this.player = player;
        }

        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return player.getInventory(); }
        @Override public Component title() { return top.title; }

        @Override
        public Inventory getInventory(int rawSlot) {
            if (rawSlot < 0 || rawSlot >= top.getSize() + 36) return null;
            return rawSlot < top.getSize() ? top : player.getInventory();
        }

        @Override
        public int convertSlot(int rawSlot) {
            if (rawSlot < top.getSize()) return rawSlot;
            int slot = rawSlot - top.getSize();
            return slot >= 27 ? slot - 27 : slot + 9;
        }
    }
}
