/*
 * Shows the viewer's homes as a paged grid of icons. build paints the background, the current
 * page's slice of homes, previous and next buttons and a close button, and each page turn calls
 * refresh so build runs again with the changed page field. A plain click closes the menu and
 * passes the home to the select callback. A right click, when canDelete allows it, closes the menu
 * and asks for confirmation, and reopen is handed to that prompt both after the delete and as its
 * second callback.
 */
package net.lorletix.basics.module.home;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.gui.Menu;
import net.lorletix.basics.core.gui.MenuLayout;
import net.lorletix.basics.core.gui.MenuParts;
import net.lorletix.basics.core.util.ItemBuilder;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Paginated menu listing a player's homes.
 *
 * <p>A click hands the home to {@code onSelect}. Right-click instead deletes
 * the home, behind a confirmation, when the module allows deleting from the
 * menu and the viewer has the delete permission.
 */
public final class HomeMenu extends Menu {

    private final HomeService homes;
    private final MenuLayout layout;
    private final BiConsumer<Player, HomeService.Home> onSelect;
    /**
     * Zero-based page index kept on the menu object, so it survives refresh and reopen; build
     * clamps it when the list shrinks.
     */
    private int page;

    /**
     * @param onSelect what a click does when it does not delete
     */
    public HomeMenu(ShadowCore core, Player viewer, HomeService homes, MenuLayout layout,
                    BiConsumer<Player, HomeService.Home> onSelect) {
        super(core, viewer);
        this.homes = homes;
        this.layout = layout;
        this.onSelect = onSelect;
    }

    @Override
    protected Component title() {
        return layout.title("<gradient:#00BFFF:#8A2BE2>Homes</gradient>");
    }

    @Override
    protected int rows() {
        return layout.rows(6);
    }

    @Override
    protected void build() {
        int rows = rows();
        MenuParts.paintBackground(this, layout, rows, this::set);

        List<HomeService.Home> all = homes.homesOf(viewer.getUniqueId());
        int[] slots = layout.contentSlots(rows);
        int perPage = slots.length;
        // Integer division gives the last page, e.g. 30 homes with 28 slots: (30 - 1) / 28 = 1, so
        // pages 0 and 1; with no homes (-1) / 28 truncates to 0. Math.max(1, perPage) avoids
        // dividing by zero when the layout has no content slots.
        int maxPage = Math.max(0, (all.size() - 1) / Math.max(1, perPage));
        // Without this clamp, deleting the only home on the last page would leave page past the
        // end and show an empty page.
        page = Math.min(page, maxPage);

        // The placeholder goes in the middle content slot; a layout-supplied icon wins over the
        // built-in barrier.
        if (all.isEmpty()) {
            ItemStack empty = layout.emptyIcon();
            if (empty == null) {
                empty = ItemBuilder.of(Material.BARRIER)
                        .name(core.messages().render(viewer, "homes.menu-empty"))
                        .hideAll().build();
            }
            set(slots[slots.length / 2], empty);
        }

        for (int i = 0; i < perPage; i++) {
            // Global index of this slot, e.g. page 1, 28 per page, i = 0 gives home 28.
            int index = page * perPage + i;
            if (index >= all.size()) break;
            HomeService.Home home = all.get(index);
            set(slots[i], icon(home), event -> {
                // canDelete is asked at click time, so a permission or setting change applies even
                // to an already built icon.
                if (event.isRightClick() && canDelete()) {
                    confirmDelete(home);
                } else {
                    close();
                    onSelect.accept(viewer, home);
                }
            });
        }

        // Buttons sit on the bottom row: for 6 rows, previous at slot 45, close at 49, next at 53;
        // page numbers are shown 1-based.
        if (page > 0) {
            set(rows * 9 - 9, MenuParts.previousPage(core, viewer, page + 1, maxPage + 1), event -> {
                page--;
                playClick();
                refresh();
            });
        }
        if (page < maxPage) {
            set(rows * 9 - 1, MenuParts.nextPage(core, viewer, page + 1, maxPage + 1), event -> {
                page++;
                playClick();
                refresh();
            });
        }

        set(rows * 9 - 5, MenuParts.close(core, viewer), event -> close());
    }

    /**
     * Whether right-click deletes: needs the module setting and the
     * delhome permission, checked on every call.
     */
    private boolean canDelete() {
        return homes.deleteFromMenu() && viewer.hasPermission("shadowbasics.command.delhome");
    }

    private void confirmDelete(HomeService.Home home) {
        // The menu closes so the confirmation prompt can be answered.
        close();
        core.confirmations().ask(viewer, "homes.delete-confirm", () -> {
            if (homes.delete(viewer.getUniqueId(), home.name())) {
                core.messages().send(viewer, "homes.deleted", "home", home.name());
            } else {
                core.messages().send(viewer, "homes.unknown", "home", home.name());
            }
            // Reopening reruns build with the updated home list, and the page clamp handles a now
            // shorter list.
            reopen();
        }, this::reopen, "home", home.name());
    }

    private void reopen() {
        // A player who left meanwhile is not shown the menu; otherwise open runs through the core
        // scheduler's entity task for the viewer.
        if (!viewer.isOnline()) return;
        core.scheduler().entity(viewer, this::open);
    }

    private ItemStack icon(HomeService.Home home) {
        Location location = home.location();
        List<Component> lore = new ArrayList<>();
        lore.add(core.messages().render(viewer, "homes.menu-world",
                "world", location.getWorld() == null ? "?" : location.getWorld().getName()));
        lore.add(core.messages().render(viewer, "homes.menu-coords",
                "x", String.valueOf(location.getBlockX()),
                "y", String.valueOf(location.getBlockY()),
                "z", String.valueOf(location.getBlockZ())));
        lore.add(Component.empty());
        lore.add(core.messages().render(viewer, "homes.menu-click"));
        // The delete hint appears only when a right click would actually delete.
        if (canDelete()) lore.add(core.messages().render(viewer, "homes.menu-delete"));

        return ItemBuilder.of(homes.iconOf(home))
                .name(core.messages().render(viewer, "homes.menu-entry", "home", home.name()))
                .lore(lore)
                .hideAll()
                .build();
    }
}
