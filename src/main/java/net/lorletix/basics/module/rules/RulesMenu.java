/*
 * Builds the rules inventory for one viewer from a RulesService. rows() sizes the grid from the
 * rule count, and build() paints every slot with the filler before laying rules left to right in
 * the seven inner columns of the rows between the borders. It then puts the close button in the
 * middle of the bottom row, the only slot with a click handler.
 */
package net.lorletix.basics.module.rules;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.gui.Menu;
import net.lorletix.basics.core.gui.MenuParts;
import net.lorletix.basics.core.util.ItemBuilder;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The rules GUI: one icon per rule, in the order of the configuration.
 *
 * <p>The rule icons are decorative; only the close button reacts to clicks.
 */
public final class RulesMenu extends Menu {

    private final RulesService rules;

    public RulesMenu(ShadowCore core, Player viewer, RulesService rules) {
        super(core, viewer);
        this.rules = rules;
    }

    @Override protected Component title() { return core.messages().parse(rules.guiTitle()); }

    @Override
    protected int rows() {
        // One row per seven rules, plus the top and bottom border rows.
        int needed = 3 + (rules.rules().size() - 1) / 7;
        // Example: 10 rules give needed = 3 + 9 / 7 = 4 rows. The result is kept between 3 and
        // guiRows, so an empty list, where (0 - 1) / 7 truncates to 0, still gets 3 rows.
        return Math.min(rules.guiRows(), Math.max(3, needed));
    }

    @Override
    protected void build() {
        int rows = rows();
        ItemStack filler = ItemBuilder.of(rules.filler()).name(Component.empty()).hideAll().build();
        for (int slot = 0; slot < rows * 9; slot++) {
            set(slot, filler);
        }

        List<RulesService.Rule> all = rules.rules();
        int index = 0;
        // At most seven rules fit per inner row; rules beyond the last inner row are not placed.
        for (int row = 1; row < rows - 1 && index < all.size(); row++) {
            for (int column = 1; column <= 7 && index < all.size(); column++) {
                RulesService.Rule rule = all.get(index++);
                set(row * 9 + column, icon(rule, index));
            }
        }

        set(rows * 9 - 5, MenuParts.close(core, viewer), e -> close());
    }

    private ItemStack icon(RulesService.Rule rule, int number) {
        List<Component> lore = new ArrayList<>();
        for (String line : rule.lines()) lore.add(core.messages().parse(line));
        // A rule without lines still gets one lore line, rendered for this viewer.
        if (lore.isEmpty()) lore.add(core.messages().render(viewer, "rules-book.no-text"));

        return ItemBuilder.of(rule.icon())
                .name(core.messages().parse(rule.title()))
                .lore(lore)
                .hideAll()
                .build();
    }
}
