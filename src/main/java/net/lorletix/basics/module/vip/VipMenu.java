/*
 * Builds a chest menu showing VIP tiers in orderedTiers order, one icon per content slot, plus a
 * close button on the bottom row. Each icon's lore joins the tier's description, its perk lines,
 * and whether the viewer owns the tier, with its expiry or its store price. Clicking an icon
 * prints the header, the description and the same perk lines in chat. Perk text is looked up in
 * three steps: a description from VipService, then a language key, then a generic line.
 */
package net.lorletix.basics.module.vip;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.gui.Menu;
import net.lorletix.basics.core.gui.MenuLayout;
import net.lorletix.basics.core.gui.MenuParts;
import net.lorletix.basics.core.text.MessageService;
import net.lorletix.basics.core.util.ItemBuilder;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Showcase of all VIP tiers with their perks. */
public final class VipMenu extends Menu {

    private final VipService vip;
    private final MenuLayout layout;
    private final List<VipTier> tiers;

    public VipMenu(ShadowCore core, Player viewer, VipService vip, MenuLayout layout) {
        super(core, viewer);
        this.vip = vip;
        this.layout = layout;
        // Copies the tier order once, so this menu keeps the tiers it had when it was built.
        this.tiers = new ArrayList<>(vip.orderedTiers());
    }

    @Override
    protected Component title() {
        return layout.title("<gradient:#FFD700:#FFA500><bold>VIP</bold></gradient>");
    }

    @Override
    protected int rows() {
        return layout.rows(5);
    }

    @Override
    protected void build() {
        int rowCount = rows();
        MenuParts.paintBackground(this, layout, rowCount, this::set);

        int[] slots = layout.contentSlots(rowCount);
        // Tiers beyond the number of content slots get no icon.
        for (int i = 0; i < tiers.size() && i < slots.length; i++) {
            VipTier tier = tiers.get(i);
            set(slots[i], icon(tier), event -> {
                playClick();
                describe(tier);
            });
        }
        set(rowCount * 9 - 5, MenuParts.close(core, viewer), event -> close());
    }

    private ItemStack icon(VipTier tier) {
        boolean owned = vip.hasTier(viewer.getUniqueId(), tier.id());
        List<Component> lore = new ArrayList<>();
        for (String line : tier.description()) {
            lore.add(core.messages().parse(line));
        }
        // A blank separator is added only when the tier has description lines.
        if (!lore.isEmpty()) lore.add(Component.empty());
        lore.add(core.messages().render(viewer, "vip.menu-perks-header"));
        lore.addAll(perkLines(tier));
        lore.add(Component.empty());
        if (owned) {
            // Stays null unless a timed grant of this tier is found; the last matching timed grant
            // wins, and null is shown as permanent.
            String expiry = null;
            for (VipService.Grant g : vip.grantsOf(viewer.getUniqueId())) {
                if (g.tier().equalsIgnoreCase(tier.id()) && !g.permanent()) {
                    expiry = TimeUtil.format(g.remaining());
                }
            }
            if (expiry == null) {
                lore.add(core.messages().render(viewer, "vip.menu-active-permanent"));
            } else {
                lore.add(core.messages().render(viewer, "vip.menu-active-timed", "time", expiry));
            }
        } else {
            lore.add(core.messages().render(viewer, "vip.menu-not-owned"));
            if (tier.storePrice() != null) {
                lore.add(core.messages().render(viewer, "vip.menu-price", "price", tier.storePrice()));
            }
        }
        // Glow marks owned tiers; hideAll keeps only the name and custom lore visible.
        return ItemBuilder.of(tier.icon())
                .name(core.messages().parse(tier.displayName()))
                .lore(lore).glow(owned).hideAll().build();
    }

    /** Describes every granted perk so the lore is never blank. */
    private List<Component> perkLines(VipTier tier) {
        List<Component> lines = new ArrayList<>();
        // Plain values have no percentage, so "0" fills the percent placeholder.
        tier.values().forEach((k, v) ->
                lines.add(describePerk(k, String.valueOf(v), "0")));
        tier.multipliers().forEach((k, v) ->
                lines.add(describePerk(k, formatMultiplier(v), percentAbove(v))));
        tier.flags().forEach((k, v) -> {
            // Only flags set to true are listed; false or non-Boolean flags are left out.
            if (Boolean.TRUE.equals(v)) lines.add(describePerk(k, "on", "0"));
        });
        if (lines.isEmpty()) {
            lines.add(core.messages().render(viewer, "vip.menu-no-perks"));
        }
        return lines;
    }

    /** Resolves a perk line from the configured perk description, then {@code vip.perk.*} lang, then a generic fallback. */
    private Component describePerk(String perk, String value, String percent) {
        String inline = vip.perkDescription(perk);
        if (inline != null) {
            return core.messages().parse(inline,
                    "value", value, "percent", percent,
                    "percent-above", percent, "perk", perk);
        }
        // The mapped key is used when listed; otherwise dots become dashes, so "homes.limit" gives
        // "vip.perk.homes-limit", while "teleport.warmup-multiplier" maps to
        // "vip.perk.teleport-warmup".
        String key = "vip.perk." + LANG_KEYS.getOrDefault(perk, perk.replace('.', '-'));
        if (core.messages().has(key)) {
            return core.messages().render(viewer, key,
                    "value", value, "percent", percent, "perk", perk);
        }
        return core.messages().render(viewer, "vip.menu-perk-generic",
                "perk", humanize(perk), "value", value);
    }

    /** Maps a perk id to its lang-file key under {@code vip.perk.*}. */
    private static final Map<String, String> LANG_KEYS = Map.ofEntries(
            Map.entry("homes.limit", "homes-limit"),
            Map.entry("back.history", "back-history"),
            Map.entry("warps.player-limit", "warps-player-limit"),
            Map.entry("chat.colors", "chat-colors"),
            Map.entry("nick.enabled", "nick-enabled"),
            Map.entry("fly.enabled", "fly-enabled"),
            Map.entry("fly.keep-on-logout", "fly-keep-on-logout"),
            Map.entry("teleport.instant", "teleport-instant"),
            Map.entry("kits.preview-locked", "kits-preview-locked"),
            Map.entry("teleport.warmup-multiplier", "teleport-warmup"),
            Map.entry("teleport.cooldown-multiplier", "teleport-cooldown"),
            Map.entry("kits.cooldown-multiplier", "kits-cooldown"),
            Map.entry("economy.cost-multiplier", "economy-cost"),
            Map.entry("economy.gain-multiplier", "economy-gain"),
            Map.entry("shop.price-multiplier", "shop-price"),
            Map.entry("crate.luck-multiplier", "crate-luck"),
            Map.entry("minion.speed-multiplier", "minion-speed"),
            Map.entry("skyblock.island-size-multiplier", "skyblock-island")
    );

    /** 1.3 -> "1.30x", 2.0 -> "2x". */
    private static String formatMultiplier(double multiplier) {
        // Whole numbers lose their decimals (2.0 gives "2x"); others keep two, with a dot decimal
        // because of Locale.US.
        if (multiplier == Math.rint(multiplier)) {
            return (long) multiplier + "x";
        }
        return String.format(Locale.US, "%.2fx", multiplier);
    }

    /** 1.2 (boost) -> "20%", 0.9 (reduction) -> "10%". */
    private static String percentAbove(double multiplier) {
        // Measures the distance from 1.0 in either direction, so 0.75 and 1.25 both give "25%",
        // and 1.0 gives "0%".
        double delta = multiplier >= 1.0 ? multiplier - 1.0 : 1.0 - multiplier;
        return Math.round(delta * 100) + "%";
    }

    private void describe(VipTier tier) {
        core.messages().send(viewer, "vip.menu-detail-header", "tier",
                MessageService.formatted(tier.displayName()));
        for (String line : tier.description()) {
            // Description lines are sent through sendRaw, while the perk lines below are already
            // built Components.
            core.messages().sendRaw(viewer, line);
        }
        for (Component line : perkLines(tier)) {
            viewer.sendMessage(line);
        }
    }

    /** {@code shop.price-multiplier} -> "Shop price multiplier". */
    private static String humanize(String key) {
        // Dots and dashes become spaces and only the first letter is capitalized; an empty key is
        // returned unchanged.
        String spaced = key.replace('.', ' ').replace('-', ' ');
        return spaced.isEmpty() ? spaced
                : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }
}
