// Stand-in for the Oraxen plug-in: custom items read from a small items.yml in its data folder.
package io.th0rgal.oraxen;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in named "Oraxen". Its items come from {@code items.yml} (id: material, name, lore),
 * written with two examples when absent; each item carries its id in the stack's data under
 * {@code oraxen:id}, which is how an item is recognised again.
 */
public final class OraxenPlugin extends JavaPlugin {

    public static final String NAME = "Oraxen";
    public static final NamespacedKey ID_KEY = new NamespacedKey("oraxen", "id");

    private static final String DEFAULT_ITEMS = """
            # Oraxen stand-in items: <id>: material, name and lore (MiniMessage).
            ruby_sword:
              material: DIAMOND_SWORD
              name: '<red>Ruby Sword'
              lore:
                - '<gray>Forged from rubies.'
            lucky_coin:
              material: EMERALD
              name: '<green>Lucky Coin'
            """;

    private final Map<String, ItemStack> items = new TreeMap<>();

    @Override
    public void onEnable() {
        // Only material, name and lore are read for each item here, where the real Oraxen plug-in
        // takes many more item settings.
        File file = new File(getDataFolder(), "items.yml");
        try {
            if (!file.exists()) {
                Files.createDirectories(getDataFolder().toPath());
                Files.writeString(file.toPath(), DEFAULT_ITEMS, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            getLogger().warning("Could not write " + file + ": " + e.getMessage());
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String id : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(id);
            Material material = section == null ? null : Material.matchMaterial(section.getString("material", ""));
            if (material == null || !material.isItem()) {
                getLogger().warning("Item " + id + " in items.yml has no valid material; skipped.");
                continue;
            }
            items.put(id.toLowerCase(Locale.ROOT), make(id.toLowerCase(Locale.ROOT), material, section));
        }
        getLogger().info("Loaded " + items.size() + " items: " + String.join(", ", items.keySet()));
    }

    @Override
    public void onDisable() {
        items.clear();
    }

    /** The item with that id (the template itself; callers copy it), or null. */
    public ItemStack item(String id) {
        return items.get(id.toLowerCase(Locale.ROOT));
    }

    private static ItemStack make(String id, Material material, ConfigurationSection section) {
        MiniMessage mini = MiniMessage.miniMessage();
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        String name = section.getString("name");
        if (name != null) meta.displayName(mini.deserialize(name));
        List<Component> lore = new ArrayList<>();
        for (String line : section.getStringList("lore")) lore.add(mini.deserialize(line));
        if (!lore.isEmpty()) meta.lore(lore);
        meta.getPersistentDataContainer().set(ID_KEY, PersistentDataType.STRING, id);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * The console line {@code oraxen list} or {@code oraxen give <player> <item> [amount]};
     * {@code args} are the words after "oraxen". Returns the text to print.
     */
    public static String console(String[] args) {
        String usage = "Usage: oraxen list | oraxen give <player> <item> [amount]";
        Plugin plugin = Bukkit.getPluginManager().getPlugin(NAME);
        if (!(plugin instanceof OraxenPlugin self) || !plugin.isEnabled()) return NAME + " is not enabled";
        if (args.length >= 1 && args[0].equalsIgnoreCase("list")) {
            return "Oraxen items: " + String.join(", ", self.items.keySet());
        }
        if (args.length < 3 || !args[0].equalsIgnoreCase("give")) return usage;
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) return "Player " + args[1] + " is not online";
        ItemStack template = self.item(args[2]);
        if (template == null) return "No Oraxen item " + args[2];
        ItemStack stack = template.clone();
        if (args.length >= 4) {
            try {
                stack.setAmount(Math.max(1, Integer.parseInt(args[3])));
            } catch (NumberFormatException e) {
                return "Not an amount: " + args[3];
            }
        }
        player.getInventory().addItem(stack);
        return "Gave " + stack.getAmount() + " " + args[2].toLowerCase(Locale.ROOT) + " to " + player.getName();
    }
}
