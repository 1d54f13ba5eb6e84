/*
 * Wraps one YAML file from the data folder and offers typed getters that return the given default
 * when a value is absent. When a value is present but invalid, they also record a readable problem
 * line. reload swaps in a freshly parsed YamlConfiguration and clears the recorded problems, so
 * those reflect only reads made since the last load and can repeat when a path is read several
 * times. set and save write changes back to the same file.
 */
package net.lorletix.basics.core.config;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigFile {

    /**
     * The relative path that ConfigService uses as this file's key, also put at the front of every
     * problem line.
     */
    private final String id;
    private final File file;
    /**
     * Replaced on each reload, so an object obtained from raw() earlier keeps the old contents.
     */
    private YamlConfiguration yaml;

    private final List<String> problems = new ArrayList<>();

    ConfigFile(String id, File file) {
        this.id = id;
        this.file = file;
        reload();
    }

    public void reload() {
        // Problems are cleared first, so later reads record against the new contents only.
        problems.clear();
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    public String id() {
        return id;
    }

    public File file() {
        return file;
    }

    public YamlConfiguration raw() {
        return yaml;
    }

    public List<String> problems() {
        return Collections.unmodifiableList(problems);
    }

    public boolean hasProblems() {
        return !problems.isEmpty();
    }

    /**
     * Produces lines such as "config.yml -> chat.delay = 99  (expected: integer between 0 and
     * 10)".
     */
    private void problem(String path, Object found, String expected) {
        problems.add(id + " -> " + path + " = " + found + "  (expected: " + expected + ")");
    }

    public boolean getBool(String path, boolean def) {
        return yaml.getBoolean(path, def);
    }

    public int getInt(String path, int def) {
        return yaml.getInt(path, def);
    }

    /**
     * Bounds are inclusive, and a value out of range yields def, not a clamped value. Example:
     * with min 1 and max 10, a stored 0 returns def. A missing path reads as def, which is
     * range-checked as well.
     */
    public int getInt(String path, int def, int min, int max) {
        int value = yaml.getInt(path, def);
        if (value < min || value > max) {
            problem(path, value, "integer between " + min + " and " + max);
            return def;
        }
        return value;
    }

    public double getDouble(String path, double def) {
        return yaml.getDouble(path, def);
    }

    public String getString(String path, String def) {
        String value = yaml.getString(path);
        return value == null ? def : value;
    }

    public List<String> getStringList(String path) {
        return yaml.getStringList(path);
    }

    public BigDecimal getDecimal(String path, BigDecimal def) {
        // Parsed from the text rather than via getDouble so decimal values stay exact.
        Object value = yaml.get(path);
        if (value == null) {
            return def;
        }
        try {
            return new BigDecimal(String.valueOf(value));
        } catch (NumberFormatException e) {
            problem(path, value, "a number");
            return def;
        }
    }

    public Duration getDuration(String path, Duration def) {
        Object raw = yaml.get(path);
        if (raw == null) {
            return def;
        }
        // A null from TimeUtil.parse is taken as invalid input; it is reported and def is
        // returned.
        Duration parsed = TimeUtil.parse(String.valueOf(raw));
        if (parsed == null) {
            problem(path, raw, "a duration such as 30s, 5m, 2h30m, 7d, perm");
            return def;
        }
        return parsed;
    }

    public Material getMaterial(String path, Material def) {
        String raw = yaml.getString(path);
        // A blank or missing value returns def without recording a problem; only a name that
        // matchMaterial rejects is reported.
        if (raw == null || raw.isBlank()) {
            return def;
        }
        Material material = Material.matchMaterial(raw.trim().toUpperCase(Locale.ROOT));
        if (material == null) {
            problem(path, raw, "a valid material name");
            return def;
        }
        return material;
    }

    public Sound getSound(String path, Sound def) {
        String raw = yaml.getString(path);
        if (raw == null || raw.isBlank()) {
            return def;
        }
        try {
            // A bare name gets the "minecraft:" namespace, and a name with a colon keeps its own;
            // both are lowercased. Example: "BLOCK.NOTE_BLOCK.PLING" looks up
            // "minecraft:block.note_block.pling".
            NamespacedKey key = NamespacedKey.fromString(raw.contains(":") ? raw.toLowerCase(Locale.ROOT)
                    : "minecraft:" + raw.toLowerCase(Locale.ROOT));
            if (key != null) {
                Sound sound = Registry.SOUNDS.get(key);
                if (sound != null) {
                    return sound;
                }
            }
        } catch (Exception ignored) {
        }
        problem(path, raw, "a valid sound name");
        return def;
    }

    public <E extends Enum<E>> E getEnum(String path, Class<E> type, E def) {
        String raw = yaml.getString(path);
        if (raw == null || raw.isBlank()) {
            return def;
        }
        try {
            // Trimmed, uppercased and hyphens turned into underscores, so "fast-mode" matches
            // FAST_MODE.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            // The expected text lists every constant of the enum, comma-separated, so the problem
            // line shows all accepted values.
            StringBuilder expected = new StringBuilder("one of ");
            E[] values = type.getEnumConstants();
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    expected.append(", ");
                }
                expected.append(values[i].name());
            }
            problem(path, raw, expected.toString());
            return def;
        }
    }

    public ConfigurationSection section(String path) {
        return yaml.getConfigurationSection(path);
    }

    public ConfigurationSection sectionOrEmpty(String path) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        // The created section goes into the in-memory YAML, so a later save writes it as an empty
        // section.
        return section == null ? yaml.createSection(path) : section;
    }

    public boolean contains(String path) {
        return yaml.contains(path);
    }

    public void set(String path, Object value) {
        yaml.set(path, value);
    }

    public void save() {
        try {
            File parent = file.getParentFile();
            // Missing parent folders are created before writing, and the result of mkdirs is not
            // checked.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            yaml.save(file);
        } catch (IOException e) {
            // Save failures are recorded as problems rather than thrown, so callers learn of them
            // only through problems().
            problems.add(id + " -> could not be saved: " + e.getMessage());
        }
    }
}
