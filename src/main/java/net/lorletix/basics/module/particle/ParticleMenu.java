/*
 * Builds a six-row menu of the effects the viewer may wear, optionally narrowed to one group, laid
 * out 36 to a page between a top rim of panes and a bottom control row. Clicking an effect wears
 * it in its default colour, the bottom centre button takes the worn effect off, and the corner
 * arrows change page. Each click handler changes state and then calls refresh, so build runs again
 * and shows the new page and the new worn effect. The page field is the only state kept between
 * rebuilds.
 */
package net.lorletix.basics.module.particle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.gui.Menu;
import net.lorletix.basics.core.gui.MenuParts;
import net.lorletix.basics.core.text.MessageService;
import net.lorletix.basics.core.util.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The particle picker.
 *
 * <p>{@code group} narrows the menu to the effects of one group. When it is null, every
 * effect available to the viewer is listed.</p>
 */
public final class ParticleMenu extends Menu {

    private final ParticleService particles;
    private final String group;
    /**
     * Zero-based; it is passed one-based to the page buttons.
     */
    private int page;

    public ParticleMenu(ShadowCore core, Player viewer, ParticleService particles, String group) {
        super(core, viewer);
        this.particles = particles;
        this.group = group;
    }

    @Override
    protected Component title() {
        return core.messages().render(viewer,
                group == null ? "particles.menu-title" : "particles.menu-title-group",
                "group", group);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        ItemStack pane = ItemBuilder.of(Material.GRAY_STAINED_GLASS_PANE).name(Component.empty()).hideAll().build();
        // In the 54-slot inventory slots 0 to 8 are the top row and 45 to 53 the bottom row,
        // leaving slots 9 to 44 for effects.
        for (int slot = 0; slot < 9; slot++) set(slot, pane);
        for (int slot = 45; slot < 54; slot++) set(slot, pane);

        List<ParticleEffect> available = new ArrayList<>();
        for (ParticleEffect effect : particles.availableTo(viewer)) {
            // The group match ignores case, so a group of "Fire" also matches effects in "fire".
            if (group != null && !effect.group().equalsIgnoreCase(group)) continue;
            available.add(effect);
        }

        // The rows under the top rim and above the control row, four rows of nine.
        final int perPage = 36;
        // Worked values: 36 effects give (35)/36 = 0, one page; 37 give 36/36 = 1, two pages; none
        // give 0.
        final int maxPage = Math.max(0, (available.size() - 1) / perPage);
        // If the list shrank since the last build, for example after a permission was lost, the
        // page is pulled back to the last page that still has entries.
        page = Math.min(page, maxPage);

        if (available.isEmpty()) {
            set(22, ItemBuilder.of(Material.BARRIER)
                    .name(core.messages().render(viewer, "particles.menu-empty"))
                    .hideAll().build());
        }

        for (int i = 0; i < perPage; i++) {
            // The list index is the page offset plus the slot offset: on page 1, slot 9 shows the
            // effect at index 36.
            int index = page * perPage + i;
            if (index >= available.size()) break;
            ParticleEffect effect = available.get(index);
            set(9 + i, icon(effect), event -> {
                particles.wear(viewer, effect, effect.colour());
                core.messages().send(viewer, "particles.now-wearing", "effect",
                        MessageService.formatted(effect.displayName()));
                playClick();
                refresh();
            });
        }

        // The worn effect changes only the button's look and label; the click handler is the same,
        // so clicking with nothing worn still clears and sends the taken-off message.
        ParticleService.Worn worn = particles.wornBy(viewer.getUniqueId());
        set(49, ItemBuilder.of(worn == null ? Material.GLASS_BOTTLE : Material.BARRIER)
                .name(core.messages().render(viewer,
                        worn == null ? "particles.menu-none-worn" : "particles.menu-take-off"))
                .hideAll().build(), event -> {
            particles.clear(viewer);
            core.messages().send(viewer, "particles.taken-off");
            playClick();
            refresh();
        });

        if (page > 0) {
            set(45, MenuParts.previousPage(core, viewer, page + 1, maxPage + 1), event -> {
                page--;
                playClick();
                refresh();
            });
        }
        if (page < maxPage) {
            set(53, MenuParts.nextPage(core, viewer, page + 1, maxPage + 1), event -> {
                page++;
                playClick();
                refresh();
            });
        }
    }

    private ItemStack icon(ParticleEffect effect) {
        ParticleService.Worn worn = particles.wornBy(viewer.getUniqueId());
        // The effect being worn is matched by id, whatever colour it is worn in.
        boolean wearing = worn != null && worn.effect().equals(effect.id());

        List<Component> lore = new ArrayList<>();
        for (String line : effect.lore()) lore.add(core.messages().parse(line));
        lore.add(Component.empty());
        lore.add(core.messages().render(viewer, "particles.menu-shape",
                "shape", effect.shape().name().toLowerCase(Locale.ROOT)));
        lore.add(core.messages().render(viewer, "particles.menu-particle",
                "particle", effect.particle().name().toLowerCase(Locale.ROOT)));
        if (effect.colourable()) lore.add(core.messages().render(viewer, "particles.menu-colourable"));
        lore.add(Component.empty());
        lore.add(core.messages().render(viewer, wearing ? "particles.menu-wearing" : "particles.menu-click"));

        ItemBuilder item = ItemBuilder.of(effect.icon())
                .name(core.messages().parse(effect.displayName()))
                .lore(lore)
                .hideAll();
        // The worn effect's icon glows, so it stands out in the grid.
        if (wearing) item.glow(true);
        return item.build();
    }
}
