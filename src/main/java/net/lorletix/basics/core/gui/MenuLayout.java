package net.lorletix.basics.core.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.util.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * The look of one configurable menu, read from {@code menus/<name>.yml}: title, rows, the slots
 * that hold entries, the background filler and an optional icon for an empty list.
 *
 * <p>The file is looked up on every read, so {@code /sb reload} reaches menus built from a layout
 * handed out at start-up. A missing file or key falls back to the value the menu passes in, or to
 * the defaults written here.
 */
public final class MenuLayout {

    private final ShadowCore core;
    private final String fileId;

    private MenuLayout(ShadowCore core, String fileId) {
        this.core = core;
        this.fileId = fileId;
    }

    /** The layout of {@code menus/<name>.yml}; never null, even when the file does not exist. */
    public static MenuLayout load(ShadowCore core, String name) {
        return new MenuLayout(core, "menus/" + name + ".yml");
    }

    private ConfigFile file() {
        return core.configs().get(fileId);
    }

    /** The configured title, or {@code fallback}; both are MiniMessage (legacy codes allowed). */
    public Component title(String fallback) {
        ConfigFile file = file();
        return core.messages().parse(file == null ? fallback : file.getString("title", fallback));
    }

    /**
     * Rows between 2 and 6: the last row holds the page and close buttons, so at least one row
     * is left for entries.
     */
    public int rows(int fallback) {
        ConfigFile file = file();
        int rows = file == null ? fallback : file.getInt("rows", fallback, 2, 6);
        return Math.max(2, Math.min(6, rows));
    }

    /**
     * The slots that hold entries, in order. Configured slots outside the entry area (negative,
     * or in or past the control row) are dropped; when none remain, the inner area is used: the
     * rows between the top and the control row without the side columns, 28 slots at 6 rows.
     * Never empty, since the menus put their empty-list icon in the middle entry.
     */
    public int[] contentSlots(int rows) {
        int limit = Math.max(1, rows - 1) * 9;
        Set<Integer> slots = new LinkedHashSet<>();
        ConfigFile file = file();
        if (file != null && file.raw().isList("content-slots")) {
            for (Object value : file.raw().getList("content-slots")) {
                addSlots(slots, String.valueOf(value), limit);
            }
        }
        if (slots.isEmpty()) {
            for (int row = 1; row < rows - 1; row++) {
                for (int column = 1; column <= 7; column++) {
                    slots.add(row * 9 + column);
                }
            }
        }
        if (slots.isEmpty()) {
            // Two rows or fewer have no inner area: the first row is used whole.
            for (int slot = 0; slot < limit; slot++) slots.add(slot);
        }
        return slots.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Accepts a single slot ("10") or an inclusive range ("10-16"); anything else is skipped. */
    private static void addSlots(Set<Integer> slots, String value, int limit) {
        String[] parts = value.trim().split("\\s*-\\s*", 2);
        try {
            int from = Integer.parseInt(parts[0]);
            int to = parts.length == 2 ? Integer.parseInt(parts[1]) : from;
            for (int slot = from; slot <= to; slot++) {
                if (slot >= 0 && slot < limit) slots.add(slot);
            }
        } catch (NumberFormatException ignored) {
            // A malformed entry is left out; the remaining slots still work.
        }
    }

    /** The icon shown when the list is empty, or null when the file sets none (the menu's own then). */
    public ItemStack emptyIcon() {
        ConfigFile file = file();
        ConfigurationSection section = file == null ? null : file.section("empty-icon");
        if (section == null) return null;
        Material material = file.getMaterial("empty-icon.material", Material.BARRIER);
        List<Component> lore = new ArrayList<>();
        for (String line : section.getStringList("lore")) {
            lore.add(core.messages().parse(line));
        }
        return ItemBuilder.of(material)
                .name(core.messages().parse(section.getString("name", "")))
                .lore(lore)
                .hideAll()
                .build();
    }

    /** The background item for the slots that hold no entry, or null when set to AIR. */
    ItemStack filler() {
        ConfigFile file = file();
        Material material = file == null ? Material.GRAY_STAINED_GLASS_PANE
                : file.getMaterial("filler", Material.GRAY_STAINED_GLASS_PANE);
        if (material.isAir()) return null;
        return ItemBuilder.of(material).name(Component.empty()).hideAll().build();
    }
}
