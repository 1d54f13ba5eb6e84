package net.lorletix.basics.module.kit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.lorletix.basics.core.item.CustomItemRegistry;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Writes kit files the way a human would have written them. One file per kit in
 * the {@code kits} folder, with every option named. Items that another plugin
 * recognizes (an Oraxen ruby sword, say) are saved by their id; ordinary items are
 * saved as material + name + lore + enchantments; only exotic items fall back to a
 * Base64 blob, labelled as such.
 */
public final class KitWriter {

    private final File kitsFolder;
    private final CustomItemRegistry customItems;
    private final Logger logger;

    public KitWriter(File pluginFolder, CustomItemRegistry customItems, Logger logger) {
        this.kitsFolder = new File(pluginFolder, "kits");
        this.customItems = customItems;
        this.logger = logger;
    }

    public File fileOf(String kitId) {
        // Lowercased with Locale.ROOT so "Starter" and "starter" share one file, kits/starter.yml,
        // whatever the server's default locale.
        return new File(kitsFolder, kitId.toLowerCase(Locale.ROOT) + ".yml");
    }

    public boolean exists(String kitId) {
        return fileOf(kitId).isFile();
    }

    /** Creates a fresh kit file with every option present and set to its default. */
    public boolean create(String kitId, String displayName) {
        // Never overwrites an existing kit; returns false instead.
        if (exists(kitId)) return false;
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("config-version", 1);
        yaml.set("enabled", true);
        // Without a display name the id is used as given, e.g. "Starter" gives "<white>Starter".
        yaml.set("display-name", displayName == null ? "<white>" + kitId : displayName);
        yaml.set("description", "");
        yaml.set("category", "base");
        yaml.set("icon", "CHEST");
        yaml.set("weight", 100);
        yaml.set("hide-when-locked", false);
        // Uses the lowercased id, e.g. shadowbasics.kit.starter.
        yaml.set("permission", "shadowbasics.kit." + kitId.toLowerCase(Locale.ROOT));
        yaml.set("public", false);
        yaml.set("requirements.playtime", "0m");
        yaml.set("requirements.level", 0);
        // Setting null removes the key, so vip-tier is absent from the written file.
        yaml.set("requirements.vip-tier", null);
        yaml.set("requirements.worlds", new ArrayList<>());
        yaml.set("cooldown", "24h");
        yaml.set("cooldown-mode", "DURATION");
        yaml.set("max-claims", -1);
        yaml.set("respect-vip-multiplier", true);
        yaml.set("cost.amount", 0);
        yaml.set("full-inventory", "QUEUE");
        yaml.set("items", new ArrayList<>());
        yaml.set("rewards.experience", 0);
        yaml.set("rewards.commands", new ArrayList<>());
        return write(kitId, yaml);
    }

    /** Replaces the {@code items:} section with the given stacks. */
    public boolean saveItems(String kitId, List<ItemStack> items) {
        YamlConfiguration yaml = load(kitId);
        // Only existing kits are updated; a missing file is not created here.
        if (yaml == null) return false;
        List<Object> serialized = new ArrayList<>(items.size());
        for (ItemStack item : items) {
            // Null and air slots are skipped, so empty inventory slots produce no entries.
            if (item == null || item.getType().isAir()) continue;
            serialized.add(serialize(item));
        }
        yaml.set("items", serialized);
        return write(kitId, yaml);
    }

    /** Sets any value by dotted path, e.g. {@code cooldown} or {@code requirements.level}. */
    public boolean setValue(String kitId, String path, Object value) {
        YamlConfiguration yaml = load(kitId);
        if (yaml == null) return false;
        yaml.set(path, value);
        return write(kitId, yaml);
    }

    private YamlConfiguration load(String kitId) {
        File file = fileOf(kitId);
        if (!file.isFile()) return null;
        return YamlConfiguration.loadConfiguration(file);
    }

    private boolean write(String kitId, YamlConfiguration yaml) {
        // The header is rebuilt on every save so it always names the current kit id.
        yaml.options().setHeader(List.of(
                "ShadowBasics - kit \"" + kitId + "\".",
                "Written by the in game editor (/kit edit " + kitId + "), and perfectly",
                "readable and editable by hand. Run /sb reload kits after editing.",
                "",
                "Item forms accepted here:",
                "  \"DIAMOND 4\"                     plain vanilla item",
                "  \"oraxen:ruby_sword 1\"           item from another plugin",
                "  { material: X, name: ..., ... }  vanilla item with details",
                "  { raw: <base64>, ... }           exact copy of an item (lossless)"));

        File file = fileOf(kitId);
        File parent = file.getParentFile();
        // The kits folder is created on the first write; if it can't be, nothing is written and
        // false is returned.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            logger.warning("Could not create " + parent);
            return false;
        }
        try {
            // The text is written in full to a sibling "<id>.yml.tmp" first, and the old kit file
            // is replaced only after that succeeds, so a failed write leaves the previous file in
            // place.
            Path temp = file.toPath().resolveSibling(file.getName() + ".tmp");
            Files.writeString(temp, yaml.saveToString(), StandardCharsets.UTF_8);
            Files.move(temp, file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            logger.warning("Could not write kit " + kitId + ": " + e.getMessage());
            return false;
        }
    }

    /** Turns an item into the most readable config form that represents it faithfully. */
    private Object serialize(ItemStack item) {
        // 1. A custom item some other plugin owns: store the id, keep the amount.
        String custom = customItems.identify(item).orElse(null);
        if (custom != null) {
            // The amount is appended only above one, e.g. a stack of 3 becomes the id followed by
            // " 3".
            return item.getAmount() > 1 ? custom + " " + item.getAmount() : custom;
        }

        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        // Plain only when nothing sets it apart from a fresh stack: colour, potion data and the
        // like would otherwise be lost.
        boolean plain = meta == null || item.isSimilar(new ItemStack(item.getType()));

        // 2. A totally ordinary stack: one line.
        if (plain) {
            // A single diamond becomes "DIAMOND" and four become "DIAMOND 4".
            return item.getAmount() > 1 ? item.getType().name() + " " + item.getAmount() : item.getType().name();
        }

        // 3. Describable: material plus readable metadata. We only take this road when
        //    the item holds nothing (like PDC data) that an honest description would lose.
        if (isDescribable(meta) && item.isSimilar(described(item, meta))) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("material", item.getType().name());
            if (item.getAmount() > 1) map.put("amount", item.getAmount());
            if (meta.hasDisplayName()) {
                // Serialized as MiniMessage so colours and formatting survive as tags.
                map.put("name", MiniMessage.miniMessage()
                        .serialize(meta.displayName()));
            }
            if (meta.hasLore() && meta.lore() != null) {
                List<String> lore = new ArrayList<>();
                for (Component line : meta.lore()) {
                    lore.add(MiniMessage.miniMessage().serialize(line));
                }
                map.put("lore", lore);
            }
            if (!meta.getEnchants().isEmpty()) {
                Map<String, Object> enchants = new LinkedHashMap<>();
                for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
                    // Only the key's value without its namespace is stored, e.g. "sharpness".
                    enchants.put(entry.getKey().getKey().getKey(), entry.getValue());
                }
                map.put("enchantments", enchants);
            }
            if (meta.isUnbreakable()) map.put("unbreakable", true);
            if (meta.hasCustomModelData()) map.put("custom-model-data", meta.getCustomModelData());
            return map;
        }

        // 4. Exotic: keep it faithfully, but name it honestly.
        Map<String, Object> map = new LinkedHashMap<>();
        // Full serialized bytes keep everything the readable forms would drop; amount is always
        // written here, and material-hint is only for people reading the file.
        map.put("raw", Base64.getEncoder().encodeToString(item.serializeAsBytes()));
        map.put("amount", item.getAmount());
        map.put("material-hint", item.getType().name());
        return map;
    }

    /** The item rebuilt from only what the describable form stores. */
    private static ItemStack described(ItemStack item, ItemMeta meta) {
        ItemStack rebuilt = new ItemStack(item.getType(), item.getAmount());
        ItemMeta copy = rebuilt.getItemMeta();
        copy.displayName(meta.displayName());
        copy.lore(meta.lore());
        meta.getEnchants().forEach((enchantment, level) -> copy.addEnchant(enchantment, level, true));
        copy.setUnbreakable(meta.isUnbreakable());
        if (meta.hasCustomModelData()) copy.setCustomModelData(meta.getCustomModelData());
        rebuilt.setItemMeta(copy);
        return rebuilt;
    }

    /** True when a plain description reproduces the item without losing anything. */
    private boolean isDescribable(ItemMeta meta) {
        // Returns true for null meta, though serialize only gets here with non-null meta.
        if (meta == null) return true;
        // PDC data or attribute modifiers have no readable form here, so such items go to the raw
        // form.
        if (!meta.getPersistentDataContainer().isEmpty()) return false;
        if (meta.hasAttributeModifiers()) return false;
        return true;
    }
}
