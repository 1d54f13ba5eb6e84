/*
 * Compares each bundled YAML file in the plugin's data folder with the copy shipped in the jar,
 * and can rewrite the disk copy to match. check builds a Report listing the leaf keys missing from
 * disk, the disk keys the jar lacks, and both config-version values. repair applies renames,
 * copies missing keys with their comments, adopts defaults whose "\<" escapes were lost, removes
 * obsolete keys and pins config-version, then backs up the file before saving. pendingCount counts
 * most of those edits, so topUpAll repairs only files that need them. The static tables RENAMED,
 * OBSOLETE and FREEFORM_IN shape every pass, and both files are re-read on each call.
 */
package net.lorletix.basics.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigDoctor {

    private final ConfigService configs;

    public ConfigDoctor(ConfigService configs) {
        this.configs = configs;
    }

    /**
     * Builds one report per name in ConfigService's bundled list, in that order, so extra files
     * found in kits, vips and similar folders are never checked.
     */
    public List<Report> checkAll() {
        List<Report> reports = new ArrayList<>();
        for (String name : ConfigService.bundledNames()) {
            reports.add(check(name));
        }
        return reports;
    }

    /**
     * Builds a report for one file through a few early exits. If the jar has no such resource, the
     * report has parses true, both versions 0 and one problem line, so healthy() is false. If the
     * disk file is absent, present is false and outdated() stays false.
     */
    public Report check(String name) {
        File file = new File(configs.dataFolder(), name);
        YamlConfiguration defaults = loadBundled(name);
        if (defaults == null) {
            return new Report(name, file.exists(), true, List.of(), List.of(), 0, 0, List.of("not shipped with this build"));
        }
        if (!file.exists()) {
            return new Report(name, false, true, List.of(), List.of(), 0, defaults.getInt("config-version", 1),
                    List.of("missing from the plugin folder"));
        }

        YamlConfiguration disk = new YamlConfiguration();
        List<String> problems = new ArrayList<>();
        boolean parses = true;
        // If parsing fails, parses becomes false and disk stays empty, so missing and unknown stay
        // empty and diskVersion reads 0.
        try {
            disk.load(file);
        } catch (Exception e) {
            parses = false;
            problems.add("cannot be parsed: " + e.getMessage());
        }

        List<String> missing = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        if (parses) {
            // Only leaf paths are compared, so a section present on both sides but with a
            // different child shows up as a single path, for example "messages.prefix" in missing.
            Set<String> defaultKeys = leafKeys(defaults);
            Set<String> diskKeys = leafKeys(disk);
            for (String key : defaultKeys) {
                // Keys under free-form sections are skipped both ways, since their entry names are
                // chosen per server and won't match the bundled sample. Obsolete keys are never
                // missing: repair removes them and never adds them back.
                if (!diskKeys.contains(key) && !underFreeformSection(name, key)
                        && !OBSOLETE.getOrDefault(name, List.of()).contains(key)) {
                    missing.add(key);
                }
            }
            // A disk leaf is unknown when the bundle lacks it and it is outside every free-form
            // section.
            for (String key : diskKeys) {
                if (!defaultKeys.contains(key) && !underFreeformSection(name, key)) {
                    unknown.add(key);
                }
            }
        }
        // Each side has its own fallback: a disk file without config-version reads 0, a bundle
        // without it reads 1. With neither key set, the versions are 0 and 1, so the report is not
        // healthy and is outdated.
        return new Report(name, true, parses, missing, unknown,
                disk.getInt("config-version", 0), defaults.getInt("config-version", 1), problems);
    }

    /**
     * Returns false only when the bundle or the disk file is absent, the disk file cannot be
     * parsed, or the backup or save throws. It returns true both when nothing needed changing and
     * when the file was saved.
     */
    public boolean repair(String name) {
        File file = new File(configs.dataFolder(), name);
        YamlConfiguration defaults = loadBundled(name);
        if (defaults == null || !file.exists()) {
            return false;
        }
        YamlConfiguration disk = new YamlConfiguration();
        try {
            disk.load(file);
        } catch (Exception e) {
            return false;
        }

        boolean changed = false;
        // Renames run before the missing-key pass, so a new key filled here counts as present and
        // the bundled default does not overwrite it. The old value is stringified and trimmed, so
        // " * " becomes "*" and a number becomes text. It moves only when it is non-empty and the
        // new key is unset, and the old key is removed in every case.
        for (Map.Entry<String, String> rename : RENAMED.getOrDefault(name, Map.of()).entrySet()) {
            if (!disk.contains(rename.getKey())) {
                continue;
            }
            Object raw = disk.get(rename.getKey());
            String value = raw == null ? "" : String.valueOf(raw).trim();
            if (!value.isEmpty() && !disk.contains(rename.getValue())) {
                disk.set(rename.getValue(), value);
            }
            disk.set(rename.getKey(), null);
            changed = true;
        }
        for (String key : leafKeys(defaults)) {
            if (underFreeformSection(name, key)) {
                continue;
            }
            // Missing keys are copied from the bundled file; present ones may still adopt a fixed default.
            if (!disk.contains(key)) {
                if (OBSOLETE.getOrDefault(name, List.of()).contains(key)) {
                    continue; // obsolete: never add it back
                }
                // The bundled comments are copied with the value, so an added key appears with its
                // documentation in the saved file.
                disk.set(key, defaults.get(key));
                disk.setComments(key, defaults.getComments(key));
                disk.setInlineComments(key, defaults.getInlineComments(key));
                changed = true;
            } else if (adoptFixedDefault(disk, defaults, key)) {
                changed = true;
            }
        }
        // Remove obsolete keys that are still on disk.
        for (String key : OBSOLETE.getOrDefault(name, List.of())) {
            if (!disk.contains(key)) {
                continue;
            }
            disk.set(key, null);
            changed = true;
        }
        // config-version is forced to the bundled value whenever it differs, in either direction;
        // for example, a disk value of 5 against a bundled 3 becomes 3.
        int pinned = defaults.getInt("config-version", 1);
        if (disk.getInt("config-version", 0) != pinned) {
            disk.set("config-version", pinned);
            changed = true;
        }
        // With no change, nothing is written and no backup is made.
        if (!changed) {
            return true;
        }
        try {
            // The backup "<name>.backup" sits beside the file and replaces any earlier backup. If
            // the copy throws, the save is skipped and the file is left untouched.
            Files.copy(file.toPath(), new File(file.getParentFile(), file.getName() + ".backup").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            disk.save(file);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns entries such as "config.yml (3)" for each file that was repaired. Absent files,
     * files with nothing pending and files whose repair returned false are left out.
     */
    public List<String> topUpAll() {
        List<String> changed = new ArrayList<>();
        for (String name : ConfigService.bundledNames()) {
            File file = new File(configs.dataFolder(), name);
            if (!file.exists()) {
                continue;
            }
            // The count is taken before repairing. pendingCount does not look at config-version,
            // so a file whose only difference is its version is skipped here.
            int needed = pendingCount(name);
            if (needed <= 0) {
                continue;
            }
            if (repair(name)) {
                changed.add(name + " (" + needed + ")");
            }
        }
        return changed;
    }

    /**
     * Counts the edits repair would make: each missing default leaf that is neither free-form nor
     * obsolete, each lost-escape adoption, each obsolete key still on disk, and each rename whose
     * old and new keys are both present. Example: two missing keys plus a leftover "gui.filler" in
     * a language file gives 3. A missing or unparseable file yields 0, the same as a file with
     * nothing to do.
     */
    public int pendingCount(String name) {
        File file = new File(configs.dataFolder(), name);
        YamlConfiguration defaults = loadBundled(name);
        if (defaults == null || !file.exists()) {
            return 0;
        }
        YamlConfiguration disk = new YamlConfiguration();
        try {
            disk.load(file);
        } catch (Exception e) {
            return 0;
        }
        int pending = 0;
        for (String key : leafKeys(defaults)) {
            if (underFreeformSection(name, key) || OBSOLETE.getOrDefault(name, List.of()).contains(key)) {
                continue;
            }
            if (!disk.contains(key) || wouldAdopt(disk, defaults, key)) {
                pending++;
            }
        }
        for (String key : OBSOLETE.getOrDefault(name, List.of())) {
            if (disk.contains(key)) {
                pending++;
            }
        }
        for (Map.Entry<String, String> rename : RENAMED.getOrDefault(name, Map.of()).entrySet()) {
            if (disk.contains(rename.getKey()) && disk.contains(rename.getValue())) {
                pending++;
            }
        }
        return pending;
    }

    /**
     * Counts only keys absent from disk; free-form sections and obsolete keys are ignored.
     */
    public int missingCount(String name) {
        File file = new File(configs.dataFolder(), name);
        YamlConfiguration defaults = loadBundled(name);
        if (defaults == null || !file.exists()) {
            return 0;
        }
        // A file that cannot be parsed also reports 0, the same as a complete file.
        YamlConfiguration disk = new YamlConfiguration();
        try {
            disk.load(file);
        } catch (Exception e) {
            return 0;
        }
        int missing = 0;
        for (String key : leafKeys(defaults)) {
            if (underFreeformSection(name, key) || OBSOLETE.getOrDefault(name, List.of()).contains(key)) {
                continue;
            }
            if (!disk.contains(key)) {
                missing++;
            }
        }
        return missing;
    }

    /**
     * Maps a file name to old path and new path; repair moves the value from the old path to the
     * new one.
     */
    private static final Map<String, Map<String, String>> RENAMED = Map.of(
            "config.yml", Map.of("messages.obfuscated-character", "messages.obfuscated"));

    /** Keys that are removed from the file on disk and never added back. */
    private static final Map<String, List<String>> OBSOLETE = Map.of(
            "lang/it_IT.yml", List.of("gui.filler"),
            "lang/en_US.yml", List.of("gui.filler"));

    /** Replaces the disk value with the bundled default when {@link #wouldAdopt} allows it. */
    private static boolean adoptFixedDefault(YamlConfiguration disk, YamlConfiguration defaults, String key) {
        // Only the value is replaced; the comments already on disk stay as they are.
        if (!wouldAdopt(disk, defaults, key)) {
            return false;
        }
        disk.set(key, defaults.get(key));
        return true;
    }

    /**
     * Accepts only when both values are strings, they differ, and the bundled one with each "\<"
     * turned into "<" equals the disk value. Example: bundled "\<red>hi" against disk "<red>hi" is
     * adopted, while disk "<blue>hi" is kept.
     */
    private static boolean wouldAdopt(YamlConfiguration disk, YamlConfiguration defaults, String key) {
        Object bundled = defaults.get(key);
        Object current = disk.get(key);
        if (!(bundled instanceof String fixed) || !(current instanceof String onDisk)) {
            return false;
        }
        if (fixed.equals(onDisk)) {
            return false;
        }
        // Only adopt when the disk value is the bundled one with its "\<" escapes lost,
        // not a value edited on purpose.
        if (fixed.indexOf('\\') < 0) {
            return false;
        }
        return fixed.replace("\\<", "<").equals(onDisk);
    }

    /**
     * Returns null when the jar has no such resource or reading it throws IOException. The stream
     * is read as UTF-8 and closed by the try block.
     */
    public YamlConfiguration loadBundled(String name) {
        try (InputStream in = configs.bundled(name)) {
            if (in == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Sections whose entries each server chooses, free-form in their own file only: the language
     * files have "rules" and "daily" message sections that stay checked.
     */
    private static final Map<String, String> FREEFORM_IN = Map.of(
            "rules.yml", "rules.", "modules/command-rules.yml", "rules.", "modules/particles.yml", "effects.",
            "modules/reward.yml", "daily.days.", "npcs.yml", "npcs.", "teams.yml", "teams.", "data/particles.yml", "worn.");

    /**
     * Because && binds tighter than ||, the per-file prefix from FREEFORM_IN applies only to its
     * own file, while every other prefix applies to all files. Example: "commands.heal.actions" is
     * free-form, but "commands.heal.permission" is not.
     */
    private static boolean underFreeformSection(String name, String key) {
        return FREEFORM_IN.containsKey(name) && key.startsWith(FREEFORM_IN.get(name))
                || key.startsWith("portals.")
                || key.startsWith("commands.") && key.contains(".actions")
                || key.startsWith("worlds.") || key.startsWith("types.") || key.startsWith("boards.")
                || key.startsWith("channels.") || key.startsWith("templates.") || key.startsWith("jail.cells.")
                || key.startsWith("tiers.") || key.startsWith("scoreboard.boards.") || key.startsWith("holograms.")
                || key.startsWith("rewards.") || key.startsWith("filters.words");
    }

    /**
     * getKeys(true) yields every nested path, and section nodes are dropped, so only value paths
     * remain, lists included. The LinkedHashSet keeps file order, so reports list keys in that
     * order.
     */
    private static Set<String> leafKeys(ConfigurationSection section) {
        Set<String> keys = new LinkedHashSet<>();
        for (String key : section.getKeys(true)) {
            if (section.isConfigurationSection(key)) {
                continue;
            }
            keys.add(key);
        }
        return keys;
    }

    /**
     * present means the file exists on disk; jarVersion is the bundled config-version and
     * diskVersion is the one read from disk.
     */
    public record Report(String name, boolean present, boolean parses,
                         List<String> missing, List<String> unknown,
                         int diskVersion, int jarVersion, List<String> problems) {

        /**
         * True only when every check passes, including equal versions and an empty problems list.
         */
        public boolean healthy() {
            return present && parses && missing.isEmpty() && unknown.isEmpty()
                    && diskVersion == jarVersion && problems.isEmpty();
        }

        /**
         * Only a bundle newer than the disk copy counts; a disk version above the jar's is not
         * outdated, though it is still not healthy.
         */
        public boolean outdated() {
            return present && jarVersion > diskVersion;
        }
    }
}
