package net.lorletix.basics.core.gui;

import java.util.function.BiConsumer;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.util.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The buttons and background that every menu shares, with their texts from the lang files. */
public final class MenuParts {

    private MenuParts() {
    }

    /**
     * Fills every slot that is not an entry slot with the layout's filler. It runs first in
     * build(), so entries and buttons set afterwards take their slots over. The setter is passed
     * in because {@link Menu#set} is protected.
     */
    public static void paintBackground(Menu menu, MenuLayout layout, int rows, BiConsumer<Integer, ItemStack> set) {
        ItemStack filler = layout.filler();
        if (filler == null) return;
        boolean[] content = new boolean[rows * 9];
        for (int slot : layout.contentSlots(rows)) {
            if (slot < content.length) content[slot] = true;
        }
        for (int slot = 0; slot < content.length; slot++) {
            if (!content[slot]) set.accept(slot, filler.clone());
        }
    }

    /** Pages are one-based here: the caller passes page + 1 and maxPage + 1. */
    public static ItemStack previousPage(ShadowCore core, Player viewer, int page, int pages) {
        return named(core, viewer, Material.ARROW, "gui.previous-page",
                "page", String.valueOf(page), "pages", String.valueOf(pages));
    }

    public static ItemStack nextPage(ShadowCore core, Player viewer, int page, int pages) {
        return named(core, viewer, Material.ARROW, "gui.next-page",
                "page", String.valueOf(page), "pages", String.valueOf(pages));
    }

    public static ItemStack close(ShadowCore core, Player viewer) {
        return named(core, viewer, Material.BARRIER, "gui.close");
    }

    public static ItemStack back(ShadowCore core, Player viewer) {
        return named(core, viewer, Material.ARROW, "gui.back");
    }

    /** A button whose name and lore are lang keys; the same args fill both. */
    public static ItemStack button(ShadowCore core, Player viewer, Material material, String nameKey,
                                   String loreKey, Object... args) {
        return ItemBuilder.of(material)
                .name(core.messages().render(viewer, nameKey, args))
                .lore(core.messages().renderLines(viewer, loreKey, args))
                .hideAll()
                .build();
    }

    private static ItemStack named(ShadowCore core, Player viewer, Material material, String key, Object... args) {
        return ItemBuilder.of(material)
                .name(core.messages().render(viewer, key, args))
                .hideAll()
                .build();
    }
}
