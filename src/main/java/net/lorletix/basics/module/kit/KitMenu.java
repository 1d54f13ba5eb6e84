/*
 * Shows players the kits they may see, on pages whose slots, row count, background, title and
 * empty icon come from a MenuLayout. build asks KitService for each kit's availability and draws
 * icons whose material, colour and lore reflect it. A right click opens the nested read-only
 * KitPreviewMenu. Any other click either closes the menu and claims the kit, or plays a sound and
 * explains the lock through explain. The preview keeps a reference to this menu, so its back
 * button returns to the same instance and page.
 */
package net.lorletix.basics.module.kit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.gui.Menu;
import net.lorletix.basics.core.gui.MenuLayout;
import net.lorletix.basics.core.gui.MenuParts;
import net.lorletix.basics.core.text.MessageService;
import net.lorletix.basics.core.util.ItemBuilder;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** Paged kit picker honoring the configured menu layout. */
public final class KitMenu extends Menu {

    private final KitService kits;
    private final MenuLayout layout;
    /**
     * Zero-based page index, kept while this instance lives, including trips to the preview and
     * back.
     */
    private int page;

    public KitMenu(final ShadowCore core, final Player viewer, final KitService kits, final MenuLayout layout) {
        super(core, viewer);
        this.kits = kits;
        this.layout = layout;
    }

    @Override
    protected Component title() {
        // The gradient text is passed to the layout, which returns the final title.
        return this.layout.title("<gradient:#8A2BE2:#00BFFF>Kits</gradient>");
    }

    @Override
    protected int rows() {
        return this.layout.rows(6);
    }

    @Override
    protected void build() {
        final int rows = this.rows();
        // The background goes first so icons and buttons set afterwards overwrite it in the same
        // slots.
        MenuParts.paintBackground(this, this.layout, rows, (slot, item) -> this.set(slot, item));

        final List<Kit> available = this.visibleKits();
        final int[] contentSlots = this.layout.contentSlots(rows);
        final int perPage = contentSlots.length;
        // The page size is the number of content slots in the layout, and the inner max avoids
        // dividing by zero. With 28 slots and 30 kits, 29/28 = 1 gives two pages.
        final int maxPage = Math.max(0, (available.size() - 1) / Math.max(1, perPage));
        this.page = Math.min(this.page, maxPage);

        if (available.isEmpty()) {
            final ItemStack empty = this.layout.emptyIcon();
            // The empty icon goes in the middle content slot (index 14 of 28, for example). The
            // layout's icon is used if it has one, otherwise a barrier with localised text.
            this.set(contentSlots[contentSlots.length / 2], empty != null ? empty
                    : ItemBuilder.of(Material.BARRIER)
                            .name(this.core.messages().render(this.viewer, "kits.menu-empty")).hideAll().build());
        }

        for (int i = 0; i < perPage; i++) {
            final int index = this.page * perPage + i;
            if (index >= available.size()) break;
            final Kit kit = available.get(index);
            // Availability is computed once per kit at build time and captured by the click
            // handler, so a click acts on the state the icon shows until the menu is rebuilt.
            final KitService.Availability availability = this.kits.availability(this.viewer, kit);
            this.set(contentSlots[i], this.icon(kit, availability), click -> {
                if (click.getClick() == ClickType.RIGHT) {
                    // Passing this menu as the parent lets the preview's back button reopen this
                    // same instance with its page.
                    new KitPreviewMenu(this.core, this.viewer, kit, this).open();
                    return;
                }
                if (availability instanceof KitService.Availability.Available) {
                    this.close();
                    this.kits.claim(this.viewer, kit, false);
                } else {
                    this.viewer.playSound(this.viewer.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6F, 0.8F);
                    explain(this.core, this.viewer, availability);
                }
            });
        }

        if (this.page > 0) {
            // Navigation sits in the last row: previous in its first slot, next in its last and
            // close in its middle. With six rows these are 45, 53 and 49.
            this.set(rows * 9 - 9, MenuParts.previousPage(this.core, this.viewer,
                    this.page + 1, maxPage + 1), click -> { this.page--; this.playClick(); this.refresh(); });
        }
        if (this.page < maxPage) {
            this.set(rows * 9 - 1, MenuParts.nextPage(this.core, this.viewer,
                    this.page + 1, maxPage + 1), click -> { this.page++; this.playClick(); this.refresh(); });
        }
        this.set(rows * 9 - 5, MenuParts.close(this.core, this.viewer), click -> this.close());
    }

    private List<Kit> visibleKits() {
        final List<Kit> list = new ArrayList<>();
        for (Kit kit : this.kits.ordered()) {
            final KitService.Availability availability = this.kits.availability(this.viewer, kit);
            // Only kits locked by a missing permission and flagged hideWhenLocked are hidden; kits
            // locked for any other reason are still listed.
            if (kit.hideWhenLocked() && availability instanceof KitService.Availability.NoPermission) continue;
            list.add(kit);
        }
        // Claimable kits come first, then higher weight before lower. Ties keep the order from
        // ordered() because the sort is stable.
        list.sort(Comparator
                .comparingInt((Kit kit) -> this.kits.availability(this.viewer, kit) instanceof KitService.Availability.Available ? 0 : 1)
                .thenComparing(Comparator.comparingInt(Kit::weight).reversed()));
        return list;
    }

    /** What a player is told when a kit is not available to them; KitService.claim says the same. */
    static void explain(final ShadowCore core, final Player viewer, final KitService.Availability availability) {
        // Pattern-matching switch on the availability type. Each listed lock reason sends its own
        // message with its time, level or tier, and any other type gets a generic unavailable
        // message.
        switch (availability) {
            case KitService.Availability.Cooldown cooldown -> core.messages().send(viewer,
                    "kits.cooldown", "time", TimeUtil.format(cooldown.left()));
            case KitService.Availability.NoPermission ignored ->
                    core.messages().send(viewer, "kits.no-permission");
            case KitService.Availability.NeedPlaytime need -> core.messages().send(viewer,
                    "kits.need-playtime", "time", TimeUtil.format(need.required()));
            case KitService.Availability.NeedLevel need -> core.messages().send(viewer,
                    "kits.need-level", "level", String.valueOf(need.required()));
            case KitService.Availability.NeedTier need -> core.messages().send(viewer,
                    "kits.need-tier", "tier", need.tier());
            case KitService.Availability.WrongWorld ignored ->
                    core.messages().send(viewer, "kits.wrong-world");
            case KitService.Availability.MaxClaims ignored ->
                    core.messages().send(viewer, "kits.max-claims");
            default -> core.messages().send(viewer, "kits.unavailable");
        }
    }

    private ItemStack icon(final Kit kit, final KitService.Availability availability) {
        final List<Component> lore = new ArrayList<>();
        // A description, when present, is followed by a blank separator line.
        if (!kit.description().isBlank()) {
            lore.add(this.core.messages().parse(kit.description()));
            lore.add(Component.empty());
        }
        int shown = 0;
        for (Kit.ItemSpec spec : kit.items()) {
            // Lists at most five items; at the sixth, the remaining count is added and the loop
            // stops. So 8 items give five lines plus a more line with 3, while exactly 5 items
            // give no more line.
            if (shown++ >= 5) {
                lore.add(this.core.messages().render(this.viewer, "kits.menu-more",
                        "count", String.valueOf(kit.items().size() - 5)));
                break;
            }
            lore.add(this.core.messages().parse("<dark_gray> - <gray><amount>x <item>",
                    "amount", String.valueOf(spec.stack().getAmount()),
                    "item", pretty(spec.stack().getType())));
        }
        lore.add(Component.empty());

        Material material = kit.icon();
        String nameFormat = "<green><name>";
        boolean glow = false;
        // Availability picks the icon, name colour and status line. Claimable kits keep their own
        // icon in green with a glow, cooldowns become a yellow clock, and locked states become a
        // dark gray dye.
        switch (availability) {
            case KitService.Availability.Available ignored -> {
                lore.add(this.core.messages().render(this.viewer, "kits.menu-click"));
                glow = true;
            }
            case KitService.Availability.Cooldown cooldown -> {
                material = Material.CLOCK;
                nameFormat = "<yellow><name>";
                lore.add(this.core.messages().render(this.viewer, "kits.menu-cooldown",
                        "time", TimeUtil.format(cooldown.left())));
            }
            case KitService.Availability.NeedTier need -> {
                material = Material.GRAY_DYE;
                nameFormat = "<dark_gray><name>";
                lore.add(this.core.messages().render(this.viewer, "kits.menu-need-tier", "tier", need.tier()));
            }
            case KitService.Availability.NeedPlaytime need -> {
                material = Material.GRAY_DYE;
                nameFormat = "<dark_gray><name>";
                lore.add(this.core.messages().render(this.viewer, "kits.menu-need-playtime",
                        "time", TimeUtil.format(need.required())));
            }
            case KitService.Availability.NeedLevel need -> {
                material = Material.GRAY_DYE;
                nameFormat = "<dark_gray><name>";
                lore.add(this.core.messages().render(this.viewer, "kits.menu-need-level",
                        "level", String.valueOf(need.required())));
            }
            // Covers remaining types, such as no permission, wrong world or max claims, with a
            // generic locked line.
            default -> {
                material = Material.GRAY_DYE;
                nameFormat = "<dark_gray><name>";
                lore.add(this.core.messages().render(this.viewer, "kits.menu-locked"));
            }
        }
        lore.add(this.core.messages().render(this.viewer, "kits.menu-preview"));

        return ItemBuilder.of(material)
                .name(this.core.messages().parse(nameFormat, "name",
                        this.core.messages().plain(this.core.messages().parse(kit.displayName()))))
                .lore(lore)
                .glow(glow)
                .hideAll()
                .build();
    }

    /** Nicer material names for lore ("IRON_SWORD" -> "Iron sword"). */
    static String pretty(final Material material) {
        final String name = material.name().toLowerCase().replace('_', ' ');
        // Only the first letter of the whole name is capitalised; later words stay lower case.
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** Read-only preview of everything a kit grants. */
    static final class KitPreviewMenu extends Menu {

        private final Kit kit;
        /**
         * The back button reopens this object itself, so its state, such as its page, survives.
         */
        private final Menu parent;

        KitPreviewMenu(final ShadowCore core, final Player viewer, final Kit kit, final Menu parent) {
            super(core, viewer);
            this.kit = kit;
            this.parent = parent;
        }

        @Override
        protected Component title() {
            return this.core.messages().render(this.viewer, "kits.preview-title",
                    "kit", MessageService.formatted(this.kit.displayName()));
        }

        @Override
        protected int rows() {
            // One row per nine items, plus one more row, plus a row for the back button, held
            // between 3 and 6. For example, 20 items give 20/9 + 2 = 4 rows, while 50 items would
            // give 7 and are capped at 6.
            return Math.max(3, Math.min(6, this.kit.items().size() / 9 + 2));
        }

        @Override
        protected void build() {
            int index = 0;
            for (Kit.ItemSpec spec : this.kit.items()) {
                // Items stop before the last row, which is kept for the back button, so a six-row
                // preview shows at most 45 items.
                if (index >= this.rows() * 9 - 9) break;
                this.set(index++, spec.stack().clone());
            }
            // Back reopens the parent instead of creating a new picker.
            this.set(this.rows() * 9 - 5, MenuParts.back(this.core, this.viewer), click -> this.parent.open());
        }
    }
}
