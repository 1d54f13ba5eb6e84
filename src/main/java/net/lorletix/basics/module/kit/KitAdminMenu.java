/*
 * Lists every kit on pages of up to 45 icons for an administrator and sends each action to a
 * follow-up screen. build draws the page from KitService.ordered. A left click opens a
 * KitEditorMenu for that kit, a right click closes the inventory and asks for confirmation before
 * deleting the kit's file, and the bottom-row book asks in chat for a new id. Each path that comes
 * back here goes through reopen, which opens a fresh menu, so the page resets to the first one.
 */
package net.lorletix.basics.module.kit;

import java.io.File;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.gui.Menu;
import net.lorletix.basics.core.gui.MenuParts;
import net.lorletix.basics.core.util.ItemBuilder;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** GUI editor for kits. Left-click an icon to edit it; right-click asks to delete. */
public final class KitAdminMenu extends Menu {

    private static final int ROWS = 6;
    /**
     * Kit icons fill slots 0 to 44, the top five rows. The sixth row holds the previous, new-kit
     * and next buttons at 45, 49 and 53.
     */
    private static final int PAGE_SIZE = 45;

    private final KitService kits;
    private final KitWriter writer;
    /**
     * Zero-based page index; it lasts only as long as this menu object and is clamped again on
     * every build.
     */
    private int page;

    public KitAdminMenu(final ShadowCore core, final Player viewer, final KitService kits, final KitWriter writer) {
        super(core, viewer);
        this.kits = kits;
        this.writer = writer;
    }

    @Override
    protected Component title() {
        return this.core.messages().render(this.viewer, "kitadmin.title");
    }

    @Override
    protected int rows() {
        return ROWS;
    }

    @Override
    protected void build() {
        final List<Kit> all = this.kits.ordered();
        // Integer division gives the last page index: 45 kits give 44/45 = 0, one page, and 46
        // kits give 45/45 = 1, two pages. With no kits, -1/45 truncates to 0 and the max keeps it
        // there.
        final int maxPage = Math.max(0, (all.size() - 1) / PAGE_SIZE);
        // Keeps the index valid if the kit list has shrunk since the last build.
        this.page = Math.min(this.page, maxPage);

        if (all.isEmpty()) {
            // Slot 22 is the centre of the five-row icon area.
            this.set(22, ItemBuilder.of(Material.BARRIER)
                    .name(this.core.messages().render(this.viewer, "kitadmin.empty"))
                    .lore(this.core.messages().renderLines(this.viewer, "kitadmin.empty-lore"))
                    .hideAll()
                    .build()
            );
        }

        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            final int index = this.page * PAGE_SIZE + slot;
            // The last page is usually partial, so the loop stops at the end of the list.
            if (index >= all.size()) break;
            final Kit kit = all.get(index);
            // Each handler captures its own kit, so a click acts on the kit drawn in that slot at
            // build time.
            this.set(slot, this.icon(kit), click -> {
                if (click.getClick() == ClickType.RIGHT) {
                    this.askDelete(kit);
                    return;
                }
                this.playClick();
                this.core.scheduler().entity(this.viewer, () -> new KitEditorMenu(this.core, this.viewer, this.kits,
                        this.writer, kit.id()).open());
            });
        }

        if (this.page > 0) {
            this.set(45, MenuParts.previousPage(this.core, this.viewer, this.page + 1, maxPage + 1), click -> {
                this.page--;
                this.playClick();
                this.refresh();
            });
        }
        if (this.page < maxPage) {
            this.set(53, MenuParts.nextPage(this.core, this.viewer, this.page + 1, maxPage + 1), click -> {
                this.page++;
                this.playClick();
                this.refresh();
            });
        }

        this.set(49, MenuParts.button(this.core, this.viewer, Material.WRITABLE_BOOK, "kitadmin.new-kit",
                "kitadmin.new-kit-lore"), click -> {
            this.playClick();
            // createKit receives the typed text, and cancelling the prompt reopens this list.
            this.core.inputs().request(this.viewer, "kits.editor.ask-id", this::createKit, this::reopen);
        });
    }

    private void createKit(final String rawId) {
        // Normalises the typed id: "  Starter Pack " becomes "starter-pack", which must then be 1
        // to 32 lowercase letters, digits, underscores or hyphens. "Pack!" fails on the
        // exclamation mark.
        final String id = rawId.trim().toLowerCase(Locale.ROOT).replace(' ', '-');
        if (!id.matches("[a-z0-9_-]{1,32}")) {
            this.core.messages().send(this.viewer, "kits.editor.bad-id", "id", rawId);
            this.reopen();
            return;
        }
        // A taken id is reported here instead of being passed on to create.
        if (this.writer.exists(id)) {
            this.core.messages().send(this.viewer, "kits.editor.already-exists", "kit", id);
            this.reopen();
            return;
        }

        // The display name keeps the typed capitalisation and spaces, passed through
        // sanitizeUserText and prefixed with white formatting, while the id is the normalised
        // form.
        final String shown = this.core.messages().sanitizeUserText(rawId.trim());
        if (!this.writer.create(id, "<white>" + shown)) {
            this.core.messages().send(this.viewer, "kits.editor.save-failed", "kit", id);
            this.reopen();
            return;
        }
        // Reloading before the editor opens lets the editor find the new kit through KitService.
        this.kits.loadKits();
        this.core.messages().send(this.viewer, "kits.editor.created", "kit", id);
        this.core.audit().record(this.viewer, "kit-create", id, null);
        this.core.scheduler().entity(this.viewer, () -> new KitEditorMenu(this.core, this.viewer, this.kits,
                this.writer, id).open());
    }

    private void askDelete(final Kit kit) {
        // The inventory is closed before the confirmation prompt; both the confirm and the cancel
        // paths end in reopen.
        this.core.scheduler().entity(this.viewer, this.viewer::closeInventory);
        this.core.confirmations().ask(this.viewer, "kits.editor.delete-confirm", () -> {
            final File file = this.writer.fileOf(kit.id());
            // A kit is deleted by removing its file. The list is reloaded only when that succeeds,
            // and the menu reopens either way.
            if (file.delete()) {
                this.kits.loadKits();
                this.core.messages().send(this.viewer, "kits.editor.deleted", "kit", kit.id());
                this.core.audit().record(this.viewer, "kit-delete", kit.id(), null);
            } else {
                this.core.messages().send(this.viewer, "kits.editor.delete-failed", "kit", kit.id());
            }
            this.reopen();
        }, this::reopen, "kit", kit.id());
    }

    private void reopen() {
        this.core.scheduler().entity(this.viewer, () -> new KitAdminMenu(this.core, this.viewer, this.kits,
                this.writer).open());
    }

    private ItemStack icon(final Kit kit) {
        // Public kits show the localised public label as plain text; other kits show their
        // permission node.
        final String access = kit.open()
                ? this.core.messages().plain(this.core.messages().render(this.viewer, "kitadmin.access-public"))
                : String.valueOf(kit.permission());
        return ItemBuilder.of(kit.icon())
                .name(this.core.messages().parse(kit.displayName()))
                .lore(this.core.messages().renderLines(this.viewer, "kitadmin.entry-lore",
                        "id", kit.id(),
                        "items", String.valueOf(kit.items().size()),
                        "cooldown", TimeUtil.format(kit.cooldown()),
                        "mode", kit.cooldownMode().name(),
                        "access", access,
                        "cost", kit.cost().toPlainString(),
                        "levels", String.valueOf(kit.costLevels())))
                .hideAll()
                .build();
    }
}
