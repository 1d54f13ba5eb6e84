/*
 * Turns one kit's config into a fixed definition: display data, claim requirements, cooldown and
 * claim limits, cost, rewards and feedback text. The constructor reads every scalar setting first
 * and then calls parseItems(). parseItems() turns each entry of the "items" list into an ItemSpec,
 * using short "MATERIAL amount" strings or maps with more detail. Entries that cannot be parsed
 * are dropped without a message. The accessors return the parsed values.
 */
package net.lorletix.basics.module.kit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.item.CustomItemRegistry;
import net.lorletix.basics.core.text.MessageService;
import net.lorletix.basics.core.util.ItemBuilder;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * A fully-parsed kit definition: requirements, limits, cost, items, and rewards.
 */
public final class Kit {

    /** How a kit's cooldown is interpreted. */
    public enum CooldownMode { DURATION, DAILY, WEEKLY, MONTHLY, ONCE }

    /** Behaviour when the inventory is too full for all kit items. */
    public enum FullInventory { DROP, QUEUE, CANCEL }

    /** A single kit item with its target slot and roll chance. */
    public record ItemSpec(ItemStack stack, int slot, double chance) {
    }

    private final String id;
    private final boolean enabled;
    private final String displayName;
    private final String description;
    private final String category;
    private final Material icon;
    private final int weight;
    private final boolean hideWhenLocked;

    /**
     * Requirement settings read from the "requirements" section, plus the permission and public
     * flag.
     */
    private final String permission;
    private final boolean open;
    /**
     * Defaults to Duration.ZERO when the config gives no playtime.
     */
    private final java.time.Duration playtimeRequired;
    private final int levelRequired;
    private final String vipTierRequired;
    private final List<String> worlds;
    private final boolean firstJoinOnly;

    /**
     * Claim rules: cooldown, claim count, cost and what to do with a full inventory.
     */
    private final java.time.Duration cooldown;
    private final CooldownMode cooldownMode;
    /**
     * Defaults to -1 when "max-claims" is absent.
     */
    private final int maxClaims;
    private final boolean respectVipMultiplier;
    private final BigDecimal cost;
    private final int costLevels;
    private final FullInventory fullInventory;

    /**
     * Filled only by parseItems(), in config order, after every other field is set.
     */
    private final List<ItemSpec> items = new ArrayList<>();
    /**
     * Currency name to amount, kept in the order the config section lists the keys.
     */
    private final Map<String, BigDecimal> money = new LinkedHashMap<>();
    private final int experience;
    private final List<String> commands;

    private final String feedbackMessage;
    private final String feedbackTitle;
    private final String feedbackSubtitle;
    private final String feedbackSound;
    private final String broadcast;

    /**
     * Builds a kit from its config section.
     *
     * @param id          the kit id
     * @param cfg          the kit configuration
     * @param messages     the message service for item naming
     * @param customItems  the custom item registry for custom item references (may be {@code null})
     */
    public Kit(String id, ConfigFile cfg, MessageService messages, CustomItemRegistry customItems) {
        this.id = id;
        this.enabled = cfg.getBool("enabled", true);
        this.displayName = cfg.getString("display-name", "<white>" + id);
        this.description = cfg.getString("description", "");
        this.category = cfg.getString("category", "base");
        this.icon = cfg.getMaterial("icon", Material.CHEST);
        this.weight = cfg.getInt("weight", 100);
        this.hideWhenLocked = cfg.getBool("hide-when-locked", false);

        // Without an explicit permission the node is derived from the id. For example, id
        // "starter" gives "shadowbasics.kit.starter".
        this.permission = cfg.getString("permission", "shadowbasics.kit." + id);
        this.open = cfg.getBool("public", false);
        this.playtimeRequired = cfg.getDuration("requirements.playtime", java.time.Duration.ZERO);
        this.levelRequired = cfg.getInt("requirements.level", 0);
        String tier = cfg.getString("requirements.vip-tier", null);
        // A missing tier, a blank tier or the literal text "null" in any case all become null,
        // which means no tier is needed.
        this.vipTierRequired = tier == null || tier.isBlank() || tier.equalsIgnoreCase("null") ? null : tier;
        this.worlds = cfg.getStringList("requirements.worlds");
        this.firstJoinOnly = cfg.getBool("requirements.first-join-only", false);

        String rawCd = cfg.getString("cooldown", "24h");
        // The value "once", in any case, forces mode ONCE and the PERMANENT duration, and
        // "cooldown-mode" is then ignored. Any other value takes its mode from "cooldown-mode" and
        // is parsed with 24 hours as the fallback. Example: "30m" with no mode gives DURATION.
        this.cooldownMode = rawCd.equalsIgnoreCase("once") ? CooldownMode.ONCE
                : cfg.getEnum("cooldown-mode", CooldownMode.class, CooldownMode.DURATION);
        this.cooldown = rawCd.equalsIgnoreCase("once") ? TimeUtil.PERMANENT
                : TimeUtil.parseOr(rawCd, java.time.Duration.ofHours(24));
        this.maxClaims = cfg.getInt("max-claims", -1);
        this.respectVipMultiplier = cfg.getBool("respect-vip-multiplier", true);
        this.cost = cfg.getDecimal("cost.amount", BigDecimal.ZERO);
        // Bounded to the range 0 to 10000 by the getInt bounds.
        this.costLevels = cfg.getInt("cost.experience-levels", 0, 0, 10_000);
        // Defaults to QUEUE when "full-inventory" is absent.
        this.fullInventory = cfg.getEnum("full-inventory", FullInventory.class, FullInventory.QUEUE);

        this.experience = cfg.getInt("rewards.experience", 0);
        this.commands = cfg.getStringList("rewards.commands");
        ConfigurationSection moneySec = cfg.section("rewards.money");
        if (moneySec != null) {
            for (String currency : moneySec.getKeys(false)) {
                // Only top-level keys are read. Each value is read as a double and wrapped with
                // BigDecimal.valueOf, so 12.5 becomes 12.5 and a non-numeric value becomes the
                // getDouble default of 0.
                money.put(currency, BigDecimal.valueOf(moneySec.getDouble(currency)));
            }
        }

        this.feedbackMessage = cfg.getString("feedback.message", null);
        this.feedbackTitle = cfg.getString("feedback.title", null);
        this.feedbackSubtitle = cfg.getString("feedback.subtitle", null);
        this.feedbackSound = cfg.getString("feedback.sound.name", null);
        String bc = cfg.getString("feedback.broadcast", null);
        // A blank broadcast becomes null; the other feedback strings are kept as given, even when
        // blank.
        this.broadcast = bc == null || bc.isBlank() ? null : bc;

        parseItems(cfg, messages, customItems);
    }

    // ------------------------------------------------------------------
    // Items
    // ------------------------------------------------------------------

    private void parseItems(ConfigFile cfg, MessageService messages, CustomItemRegistry customItems) {
        // A missing "items" list leaves the kit with no items.
        List<?> raw = cfg.raw().getList("items");
        if (raw == null) return;
        for (Object entry : raw) {
            // Each entry is tried on its own, so one malformed entry does not stop the rest.
            // Entries that are neither strings nor maps are skipped.
            try {
                if (entry instanceof String s) {
                    ItemSpec spec = parseShort(s, customItems);
                    if (spec != null) items.add(spec);
                } else if (entry instanceof Map<?, ?> map) {
                    ItemSpec spec = parseLong(map, messages, customItems);
                    if (spec != null) items.add(spec);
                }
            } catch (Exception ignored) {
                // malformed item entry
            }
        }
    }

    /** Parses a short-notation item string: {@code MATERIAL amount} or a custom item reference with optional amount. */
    private static ItemSpec parseShort(String entry, CustomItemRegistry customItems) {
        String trimmed = entry.trim();
        // The last space-separated token is taken as the amount only if it parses as an integer.
        // "DIAMOND 3" gives 3 diamonds, and "STONE 0" gives 1 because of Math.max. "STONE abc"
        // keeps the whole text as the material and is then rejected.
        int space = trimmed.lastIndexOf(' ');
        int amount = 1;
        String materialPart = trimmed;
        if (space > 0) {
            String maybe = trimmed.substring(space + 1);
            try {
                amount = Math.max(1, Integer.parseInt(maybe));
                materialPart = trimmed.substring(0, space).trim();
            } catch (NumberFormatException ignored) {
                // no amount suffix
            }
        }
        // Custom references are checked before vanilla materials. An unresolved reference drops
        // the entry. Short entries always get slot -1 and chance 1.0.
        if (customItems != null && customItems.isCustomReference(materialPart)) {
            ItemStack custom = customItems.resolve(materialPart).orElse(null);
            if (custom == null) return null;
            custom.setAmount(amount);
            return new ItemSpec(custom, -1, 1.0);
        }
        // The name is uppercased before matching. Materials with no item form are rejected, just
        // like unknown names.
        Material material = Material.matchMaterial(materialPart.toUpperCase(Locale.ROOT));
        if (material == null || !material.isItem()) return null;
        return new ItemSpec(new ItemStack(material, amount), -1, 1.0);
    }

    /** Parses a long-notation item map. */
    private static ItemSpec parseLong(Map<?, ?> map, MessageService messages, CustomItemRegistry customItems) {
        // Slot and chance must be numbers, or they fall back to -1 and 1.0.
        int slot = map.get("slot") instanceof Number n ? n.intValue() : -1;
        double chance = map.get("chance") instanceof Number n ? n.doubleValue() : 1.0;

        // A "raw" key takes precedence over all other keys. Its text is Base64-decoded and
        // deserialized, and a decode failure or an air result drops the entry. An "amount" here is
        // applied as given, with no minimum.
        Object rawBase64 = map.get("raw");
        if (rawBase64 != null) {
            try {
                ItemStack stack = ItemStack.deserializeBytes(Base64.getDecoder().decode(String.valueOf(rawBase64)));
                if (stack == null || stack.getType().isAir()) return null;
                if (map.get("amount") instanceof Number na) stack.setAmount(na.intValue());
                return new ItemSpec(stack, slot, chance);
            } catch (Exception ex) {
                return null;
            }
        }

        Object matObj = map.get("material");
        if (matObj == null) return null;
        String matName = String.valueOf(matObj);
        // A non-numeric or missing amount means 1. Only the custom-item path raises it to at least
        // 1.
        int amount = map.get("amount") instanceof Number n ? n.intValue() : 1;

        if (customItems != null && customItems.isCustomReference(matName)) {
            ItemStack custom = customItems.resolve(matName).orElse(null);
            if (custom == null) return null;
            custom.setAmount(Math.max(1, amount));
            return new ItemSpec(custom, slot, chance);
        }

        Material material = Material.matchMaterial(matName.toUpperCase(Locale.ROOT));
        if (material == null || !material.isItem()) return null;
        ItemBuilder builder = ItemBuilder.of(material, amount);
        if (map.get("name") != null) {
            // Name and lore text go through messages.parse, so they use the message service's
            // markup.
            builder.name(messages.parse(String.valueOf(map.get("name"))));
        }
        if (map.get("lore") instanceof List<?> loreList) {
            List<Component> lore = new ArrayList<>();
            for (Object o : loreList) lore.add(messages.parse(String.valueOf(o)));
            builder.lore(lore);
        }
        if (map.get("enchantments") instanceof Map<?, ?> enchMap) {
            for (Map.Entry<?, ?> e : enchMap.entrySet()) {
                Enchantment enchantment = enchantmentOf(String.valueOf(e.getKey()));
                // Unknown enchantment names are skipped, and a level that is not a number means 1.
                int level = e.getValue() instanceof Number n ? n.intValue() : 1;
                if (enchantment != null) builder.enchant(enchantment, level);
            }
        }
        if (map.get("color") != null) {
            try {
                // A hex color with an optional "#" is read in base 16. For example, "#FF8800"
                // gives 16746496. Bad hex, or a value Color.fromRGB rejects, leaves the item
                // uncolored.
                builder.color(org.bukkit.Color.fromRGB(
                        Integer.parseInt(String.valueOf(map.get("color")).replace("#", ""), 16)));
            } catch (Exception ignored) {
                // invalid color
            }
        }
        // Only a real Boolean true turns these on, so the string "true" does not count.
        if (Boolean.TRUE.equals(map.get("unbreakable"))) builder.unbreakable(true);
        if (Boolean.TRUE.equals(map.get("glow"))) builder.glow(true);
        if (map.get("custom-model-data") instanceof Number n) builder.customModelData(n.intValue());
        return new ItemSpec(builder.build(), slot, chance);
    }

    private static Enchantment enchantmentOf(String key) {
        // Spaces become underscores and a missing namespace means "minecraft". For example, "Fire
        // Aspect" becomes "minecraft:fire_aspect", while "custom:bolt" is kept. An invalid key or
        // a registry error gives null.
        String normalized = key.toLowerCase(Locale.ROOT).replace(' ', '_');
        NamespacedKey nk = NamespacedKey.fromString(normalized.contains(":") ? normalized : "minecraft:" + normalized);
        if (nk == null) return null;
        try {
            return Registry.ENCHANTMENT.get(nk);
        } catch (Exception ex) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------

    public String id() { return id; }
    public boolean enabled() { return enabled; }
    public String displayName() { return displayName; }
    public String description() { return description; }
    public String category() { return category; }
    public Material icon() { return icon; }
    public int weight() { return weight; }
    public boolean hideWhenLocked() { return hideWhenLocked; }

    public String permission() { return permission; }
    public boolean open() { return open; }
    public java.time.Duration playtimeRequired() { return playtimeRequired; }
    public int levelRequired() { return levelRequired; }
    public String vipTierRequired() { return vipTierRequired; }
    public List<String> worlds() { return worlds; }
    public boolean firstJoinOnly() { return firstJoinOnly; }

    public java.time.Duration cooldown() { return cooldown; }
    public CooldownMode cooldownMode() { return cooldownMode; }
    public int maxClaims() { return maxClaims; }
    public boolean respectVipMultiplier() { return respectVipMultiplier; }
    public BigDecimal cost() { return cost; }
    public int costLevels() { return costLevels; }
    public FullInventory fullInventory() { return fullInventory; }

    /**
     * These return the kit's own list and map, not copies.
     */
    public List<ItemSpec> items() { return items; }
    public Map<String, BigDecimal> money() { return money; }
    public int experience() { return experience; }
    public List<String> commands() { return commands; }

    public String feedbackMessage() { return feedbackMessage; }
    public String feedbackTitle() { return feedbackTitle; }
    public String feedbackSubtitle() { return feedbackSubtitle; }
    public String feedbackSound() { return feedbackSound; }
    public String broadcast() { return broadcast; }
}
