/*
 * Edits one kit: its items by drag-and-drop in the top 45 slots, and its settings through chat
 * prompts started by the bottom-row buttons. The contents list holds the draft for every page.
 * renderPage copies one page of it into the inventory and capturePage copies the slots back, so a
 * capture must run before anything that leaves or redraws the page. Every prompt answer or cancel
 * ends in reopen, which builds a new editor from a copy of the draft and the page; this is how
 * unsaved items survive. Settings are written through KitWriter as soon as a prompt gets a valid
 * answer, while items are written only by save.
 */
package net.lorletix.basics.module.kit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.gui.Menu;
import net.lorletix.basics.core.gui.MenuParts;
import net.lorletix.basics.core.util.ItemBuilder;
import net.lorletix.basics.core.util.NumberUtil;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * GUI editor for one kit's items and settings. The top 45 slots hold the kit's items and accept
 * drag-and-drop; unsaved items and the current page survive the chat prompts used for the settings.
 */
public final class KitEditorMenu extends Menu {

    private static final int PAGE_SIZE = 45;
    private static final int ROWS = 6;

    private final KitService kits;
    private final KitWriter writer;
    private final String kitId;
    /**
     * The whole draft in slot order across all pages, where index = page * 45 + slot. Empty slots
     * are kept as null so positions stay fixed between pages.
     */
    private final List<ItemStack> contents = new ArrayList<>();
    private int page;
    /**
     * Set before each deliberate exit (prompt, save, cancel). Once it is true, items can no longer
     * be moved or inserted and onClose sends no message.
     */
    private boolean leavingOnPurpose;

    /** Creates an editor loaded with the kit's saved items. */
    public KitEditorMenu(final ShadowCore core, final Player viewer, final KitService kits, final KitWriter writer,
                         final String kitId) {
        // A null draft tells the private constructor to load the saved items instead.
        this(core, viewer, kits, writer, kitId, null, 0);
    }

    private KitEditorMenu(final ShadowCore core, final Player viewer, final KitService kits, final KitWriter writer,
                          final String kitId, final List<ItemStack> draft, final int page) {
        super(core, viewer);
        this.kits = kits;
        this.writer = writer;
        // Lower-cased so every lookup and write in this editor uses the same form of the id.
        this.kitId = kitId.toLowerCase(Locale.ROOT);
        this.page = Math.max(0, page);
        if (draft != null) {
            for (ItemStack item : draft) {
                // Each item is cloned so this editor's draft shares no stacks with the list it was
                // copied from.
                this.contents.add(item == null ? null : item.clone());
            }
        } else {
            // If the kit is not loaded, the draft starts empty.
            kits.kit(this.kitId).ifPresent(kit -> {
                for (Kit.ItemSpec spec : kit.items()) {
                    this.contents.add(spec.stack().clone());
                }
            });
        }
    }

    @Override
    protected Component title() {
        return this.core.messages().render(this.viewer, "kiteditor.title", "kit", this.kitId);
    }

    @Override
    protected int rows() {
        return ROWS;
    }

    @Override
    public boolean allowsItemMovement(final int rawSlot) {
        // Raw slots 0 to 44 are the item area of the top inventory; the control row and the
        // player's own inventory are outside this range.
        return !this.leavingOnPurpose && rawSlot >= 0 && rawSlot < PAGE_SIZE;
    }

    @Override
    public boolean allowsExternalInsert() {
        return !this.leavingOnPurpose;
    }

    @Override
    protected void build() {
        this.renderPage();
        this.renderControls();
    }

    private void renderPage() {
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            final int index = this.page * PAGE_SIZE + slot;
            final ItemStack item = index < this.contents.size() ? this.contents.get(index) : null;
            // Clones go into the inventory, so changes in the live slots reach contents only
            // through capturePage.
            this.getInventory().setItem(slot, item == null ? null : item.clone());
        }
    }

    private void capturePage() {
        final int base = this.page * PAGE_SIZE;
        // Pads with nulls so set works for every slot of the current page: on page 1 with 10
        // stored entries, the list grows to 90.
        while (this.contents.size() < base + PAGE_SIZE) {
            this.contents.add(null);
        }
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            final ItemStack item = this.getInventory().getItem(slot);
            // Air counts as empty, so contents holds only null or real items.
            this.contents.set(base + slot, item == null || item.getType().isAir() ? null : item.clone());
        }
    }

    private int totalPages() {
        int used = 0;
        for (int i = 0; i < this.contents.size(); i++) {
            // used ends as one past the last non-null index, so trailing null padding adds no
            // pages.
            if (this.contents.get(i) != null) used = i + 1;
        }
        // Rounds up to whole pages: a last item at index 50 gives used 51 and (51 + 44) / 45 = 2
        // pages. An empty draft still counts as one page.
        return Math.max(1, (used + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private void renderControls() {
        final Kit kit = this.kits.kit(this.kitId).orElse(null);
        final int base = PAGE_SIZE;
        // The viewed page can lie past the last filled page because next has no upper limit, so
        // the label counts at least up to the current page.
        final int total = Math.max(this.totalPages(), this.page + 1);

        this.set(base, MenuParts.previousPage(this.core, this.viewer, this.page + 1, total), click -> {
            // Every navigation captures first, because refresh redraws from contents and would
            // overwrite slot changes that were not captured.
            this.capturePage();
            // On page 0 the click still captures and refreshes, but the page stays at 0.
            if (this.page > 0) this.page--;
            this.playClick();
            this.refresh();
        });
        this.set(base + 1, MenuParts.nextPage(this.core, this.viewer, this.page + 1, total), click -> {
            this.capturePage();
            this.page++;
            this.playClick();
            this.refresh();
        });

        // Each setting button shows the loaded value, or a dash or 0 when the kit is not loaded.
        this.set(base + 2, MenuParts.button(this.core, this.viewer, Material.NAME_TAG, "kiteditor.name",
                "kiteditor.name-lore", "value", kit == null ? "-" : this.plain(kit.displayName())), click ->
                this.askValue("kits.editor.ask-name", value -> {
                    this.writer.setValue(this.kitId, "display-name", value);
                    this.finishEdit();
                }));

        this.set(base + 3, MenuParts.button(this.core, this.viewer, Material.CLOCK, "kiteditor.cooldown",
                "kiteditor.cooldown-lore", "value", kit == null ? "-" : TimeUtil.format(kit.cooldown()),
                "mode", kit == null ? "-" : kit.cooldownMode().name()), click ->
                this.askValue("kits.editor.ask-cooldown", value -> {
                    // The word once is accepted as it stands, and so is anything TimeUtil.parse
                    // understands. Other input is rejected and the editor reopens with the draft
                    // intact.
                    if (!value.equalsIgnoreCase("once") && TimeUtil.parse(value) == null) {
                        this.core.messages().send(this.viewer, "kits.editor.bad-duration", "value", value);
                        this.reopen();
                        return;
                    }
                    this.writer.setValue(this.kitId, "cooldown", value);
                    this.finishEdit();
                }));

        this.set(base + 4, MenuParts.button(this.core, this.viewer, Material.SHIELD, "kiteditor.permission",
                "kiteditor.permission-lore", "value", this.accessOf(kit)), click ->
                this.askValue("kits.editor.ask-permission", value -> {
                    // Typing public makes the kit open. Any other text turns public off and stores
                    // that text as the permission node.
                    if (value.equalsIgnoreCase("public")) {
                        this.writer.setValue(this.kitId, "public", true);
                    } else {
                        this.writer.setValue(this.kitId, "public", false);
                        this.writer.setValue(this.kitId, "permission", value);
                    }
                    this.finishEdit();
                }));

        this.set(base + 5, MenuParts.button(this.core, this.viewer, Material.GOLD_INGOT, "kiteditor.money",
                "kiteditor.money-lore", "value", kit == null ? "0" : kit.cost().toPlainString()), click ->
                this.askValue("kits.editor.ask-money", value -> {
                    final BigDecimal amount = NumberUtil.parseAmount(value);
                    // Rejects unparseable and negative amounts; zero is allowed, and the amount is
                    // stored as a double.
                    if (amount == null || amount.signum() < 0) {
                        this.core.messages().send(this.viewer, "kits.editor.bad-number", "value", value);
                        this.reopen();
                        return;
                    }
                    this.writer.setValue(this.kitId, "cost.amount", amount.doubleValue());
                    this.finishEdit();
                }));

        this.set(base + 6, MenuParts.button(this.core, this.viewer, Material.EXPERIENCE_BOTTLE, "kiteditor.levels",
                "kiteditor.levels-lore", "value", kit == null ? "0" : String.valueOf(kit.costLevels())), click ->
                this.askValue("kits.editor.ask-levels", value -> {
                    final int levels;
                    try {
                        levels = Integer.parseInt(value.trim());
                    } catch (final NumberFormatException ex) {
                        this.core.messages().send(this.viewer, "kits.editor.bad-number", "value", value);
                        this.reopen();
                        return;
                    }
                    // Negative levels are stored as 0, so "-3" saves 0 instead of being rejected.
                    this.writer.setValue(this.kitId, "cost.experience-levels", Math.max(0, levels));
                    this.finishEdit();
                }));

        this.set(base + 7, MenuParts.button(this.core, this.viewer, Material.LIME_CONCRETE, "kiteditor.save",
                "kiteditor.save-lore", "kit", this.kitId), click -> this.save());

        this.set(base + 8, MenuParts.button(this.core, this.viewer, Material.RED_CONCRETE, "kiteditor.cancel",
                "kiteditor.cancel-lore"), click -> {
            // The flag is set before close so onClose does not send the discard message a second
            // time.
            this.leavingOnPurpose = true;
            this.core.messages().send(this.viewer, "kits.editor.discarded");
            this.close();
        });
    }

    private String accessOf(final Kit kit) {
        if (kit == null) return "-";
        return kit.open()
                ? this.core.messages().plain(this.core.messages().render(this.viewer, "kitadmin.access-public"))
                : String.valueOf(kit.permission());
    }

    /**
     * Parses MiniMessage text to a Component and flattens it back to plain text, dropping
     * formatting for the lore value.
     */
    private String plain(final String miniMessage) {
        return this.core.messages().plain(this.core.messages().parse(miniMessage));
    }

    private void askValue(final String promptKey, final Consumer<String> onValue) {
        // Captured before the prompt takes over; otherwise items placed on this page would be
        // missing from the draft that reopen copies.
        this.capturePage();
        this.leavingOnPurpose = true;
        this.playClick();
        // Cancelling the prompt also goes to reopen, so the draft is restored whether or not a
        // value is given.
        this.core.inputs().request(this.viewer, promptKey, onValue, this::reopen, "kit", this.kitId);
    }

    private void finishEdit() {
        // Reloading makes the reopened editor's buttons show the value just written.
        this.kits.loadKits();
        this.core.messages().send(this.viewer, "kits.editor.updated", "kit", this.kitId);
        this.reopen();
    }

    private void reopen() {
        // The list and page are copied now, before the scheduled task runs; the new editor clones
        // each item again in its constructor.
        final List<ItemStack> draft = new ArrayList<>(this.contents);
        final int current = this.page;
        this.core.scheduler().entity(this.viewer, () -> new KitEditorMenu(this.core, this.viewer, this.kits,
                this.writer, this.kitId, draft, current).open());
    }

    private void save() {
        this.capturePage();
        this.leavingOnPurpose = true;
        // Null and air entries are dropped, so gaps collapse: items at positions 0 and 50 are
        // saved as a two-item list.
        final List<ItemStack> clean = new ArrayList<>();
        for (ItemStack item : this.contents) {
            if (item != null && !item.getType().isAir()) {
                clean.add(item);
            }
        }
        // On success, kits are reloaded, a sound plays, the item count is reported and an audit
        // entry is written. On failure, only the error is reported. The menu closes either way.
        if (this.writer.saveItems(this.kitId, clean)) {
            this.kits.loadKits();
            this.viewer.playSound(this.viewer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7F, 1.4F);
            this.core.messages().send(this.viewer, "kits.editor.saved", "kit", this.kitId,
                    "count", String.valueOf(clean.size()));
            this.core.audit().record(this.viewer, "kit-edit", this.kitId, clean.size() + " items");
        } else {
            this.core.messages().send(this.viewer, "kits.editor.save-failed", "kit", this.kitId);
        }
        this.close();
    }

    @Override
    public void onClose() {
        // Runs on any close not marked deliberate, such as pressing Escape, to say the item draft
        // was dropped. Settings already answered through prompts were written at that time and
        // stay.
        if (!this.leavingOnPurpose) {
            this.core.messages().send(this.viewer, "kits.editor.discarded");
        }
    }

    private ItemStack legacyButton(final Material material, final String name) {
        return ItemBuilder.of(material).name(this.core.messages().parse(name)).hideAll().build();
    }
}
