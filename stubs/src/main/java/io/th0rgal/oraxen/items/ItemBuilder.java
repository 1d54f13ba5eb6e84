// Stand-in for Oraxen's item builder: only the members ShadowBasics calls.
package io.th0rgal.oraxen.items;

import org.bukkit.inventory.ItemStack;

/** Makes copies of one Oraxen item. */
public class ItemBuilder {

    private final ItemStack template;

    public ItemBuilder(ItemStack itemStack) {
        this.template = itemStack.clone();
    }

    /** A new stack each time, so callers may change it. */
    public ItemStack build() {
        return template.clone();
    }
}
