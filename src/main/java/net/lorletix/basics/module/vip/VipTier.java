package net.lorletix.basics.module.vip;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.basics.core.config.ConfigFile;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * One VIP tier, read from {@code vips/<id>.yml}.
 *
 * @param defaultDuration how long a grant without a duration lasts; null means permanent
 */
public record VipTier(String id, String displayName, int weight, Material icon,
                      List<String> description, String storePrice, Duration defaultDuration,
                      Map<String, Boolean> flags, Map<String, Integer> values,
                      Map<String, Double> multipliers) {

    /** Reads a tier file; the id is the file name without {@code .yml}. */
    static VipTier from(String id, ConfigFile cfg) {
        String price = cfg.getString("store-price", null);
        Duration duration = cfg.getDuration("default-duration", null);
        Map<String, Boolean> flags = new LinkedHashMap<>();
        Map<String, Integer> values = new LinkedHashMap<>();
        Map<String, Double> multipliers = new LinkedHashMap<>();
        // Perk ids contain dots ("homes.limit"), which YAML nests, so the leaf paths are the ids.
        ConfigurationSection section = cfg.section("perks.flags");
        if (section != null) {
            for (String perk : leaves(section)) flags.put(perk, section.getBoolean(perk));
        }
        section = cfg.section("perks.values");
        if (section != null) {
            for (String perk : leaves(section)) values.put(perk, section.getInt(perk));
        }
        section = cfg.section("perks.multipliers");
        if (section != null) {
            for (String perk : leaves(section)) multipliers.put(perk, section.getDouble(perk));
        }
        return new VipTier(id,
                cfg.getString("display-name", "<white>" + id),
                cfg.getInt("weight", 0),
                cfg.getMaterial("icon", Material.PAPER),
                List.copyOf(cfg.getStringList("description")),
                price == null || price.isBlank() ? null : price,
                duration,
                Collections.unmodifiableMap(flags),
                Collections.unmodifiableMap(values),
                Collections.unmodifiableMap(multipliers));
    }

    private static List<String> leaves(ConfigurationSection section) {
        return section.getKeys(true).stream()
                .filter(key -> !section.isConfigurationSection(key))
                .toList();
    }
}
