/*
 * Owns the plugin's data folder and the map of ConfigFile instances keyed by relative path. load
 * extracts missing bundled files from the jar, then loads each bundled file on disk and every .yml
 * directly inside kits, vips, lang and menus. It reuses earlier instances, so references held
 * elsewhere survive a reload. refresh re-syncs one folder, while reloadAll only re-reads the files
 * already known. problems() merges load errors with each file's own, and the service also hands
 * out a lazily created ConfigDoctor and the jar resources it compares against.
 */
package net.lorletix.basics.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.plugin.Plugin;

public final class ConfigService {

    /**
     * Files extracted from the jar when missing, and the list of files the
     * config doctor checks.
     */
    private static final String[] BUNDLED = {
            "config.yml",
            "blocked-words.yml",
            "modules/teleport.yml",
            "modules/homes.yml",
            "modules/warps.yml",
            "modules/spawn.yml",
            "modules/kits.yml",
            "modules/vip.yml",
            "modules/player.yml",
            "modules/moderation.yml",
            "modules/chat.yml",
            "modules/afk.yml",
            "modules/mail.yml",
            "modules/reward.yml",
            "modules/voucher.yml",
            "modules/leaderboard.yml",
            "modules/tablist.yml",
            "modules/hologram.yml",
            "modules/world.yml",
            "modules/custom-command.yml",
            "modules/sign.yml",
            "modules/portal.yml",
            "modules/motd.yml",
            "modules/command-rules.yml",
            "modules/teams.yml",
            "modules/spawner.yml",
            "modules/particles.yml",
            "modules/npc.yml",
            "npcs.yml",
            "data/particles.yml",
            "teams.yml",
            "rules.yml",
            "lang/it_IT.yml",
            "lang/en_US.yml",
            "menus/kits.yml",
            "menus/vip.yml",
            "menus/homes.yml",
            "menus/warps.yml",
            "kits/starter.yml",
            "kits/daily.yml",
            "kits/vip-gold-daily.yml",
            "vips/bronze.yml",
            "vips/silver.yml",
            "vips/gold.yml"
    };

    private final Plugin plugin;
    private final File dataFolder;

    /**
     * Insertion order follows BUNDLED, then the folder scans, and allIn and problems() return
     * results in this order.
     */
    private final Map<String, ConfigFile> files = new LinkedHashMap<>();
    /**
     * Created on first use and kept across loads; it reads the folder and resources from this
     * service on every call.
     */
    private ConfigDoctor doctor;
    private final List<String> problems = new ArrayList<>();

    public ConfigService(Plugin plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
    }

    public void load() {
        problems.clear();
        // The old map is copied before clearing, so adopt can still find the earlier instances. If
        // the folder cannot be created, the map stays empty and those instances are dropped.
        Map<String, ConfigFile> previous = new LinkedHashMap<>(files);
        files.clear();
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            problems.add("Could not create the plugin data folder: " + dataFolder);
            return;
        }

        // Every file is extracted before any is loaded. A file whose extraction failed is not
        // loaded, so get returns null for it.
        for (String name : BUNDLED) {
            extractIfMissing(name);
        }
        for (String name : BUNDLED) {
            File file = new File(dataFolder, name);
            if (file.exists()) {
                files.put(name, adopt(previous, name, file));
            }
        }

        // Bundled files in these folders are already mapped and computeIfAbsent keeps them, so
        // only extra files are added here.
        loadFolder(previous, "kits");
        loadFolder(previous, "vips");
        loadFolder(previous, "lang");
        loadFolder(previous, "menus");
    }

    /**
     * Reuses the instance already loaded for this id, re-reading it in place, so
     * existing references to it stay valid across a reload.
     */
    private ConfigFile adopt(Map<String, ConfigFile> previous, String id, File file) {
        ConfigFile existing = previous.get(id);
        if (existing == null) {
            return new ConfigFile(id, file);
        }
        existing.reload();
        return existing;
    }

    public ConfigDoctor doctor() {
        if (doctor == null) {
            doctor = new ConfigDoctor(this);
        }
        return doctor;
    }

    /**
     * Does not rescan folders, so new files are not picked up and deleted ones stay mapped; load
     * or refresh does that.
     */
    public void reloadAll() {
        for (ConfigFile file : files.values()) {
            file.reload();
        }
    }

    /**
     * Re-reads the .yml files of one folder and drops entries whose file is gone.
     */
    public void refresh(String folder) {
        // "kits" and "kits/" both give prefix "kits/" and name "kits".
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        // Folder name without the trailing slash.
        String name = prefix.substring(0, prefix.length() - 1);
        File dir = new File(dataFolder, name);
        // Only direct children whose names end in ".yml" in any letter case are read.
        File[] children = dir.listFiles((parent, fileName) -> fileName.toLowerCase().endsWith(".yml"));
        Set<String> present = new HashSet<>();
        if (children != null) {
            for (File child : children) {
                String id = name + "/" + child.getName();
                present.add(id);
                ConfigFile existing = files.get(id);
                // New files get a fresh instance, while known ones are reloaded in place, like
                // adopt does during load.
                if (existing == null) {
                    files.put(id, new ConfigFile(id, child));
                } else {
                    existing.reload();
                }
            }
        }
        // Ids under this prefix whose file was not listed are dropped. If the directory is
        // missing, listFiles gives null and every id under the prefix is removed.
        files.keySet().removeIf(id -> id.startsWith(prefix) && !present.contains(id));
    }

    private void loadFolder(Map<String, ConfigFile> previous, String folder) {
        File dir = new File(dataFolder, folder);
        File[] children = dir.listFiles((parent, fileName) -> fileName.toLowerCase().endsWith(".yml"));
        if (children == null) {
            return;
        }
        for (File child : children) {
            String id = folder + "/" + child.getName();
            // Files not in the bundled list are managed as well.
            files.computeIfAbsent(id, key -> adopt(previous, key, child));
        }
    }

    /**
     * Never overwrites an existing file. Each failure is recorded as a problem and the other files
     * are still processed.
     */
    private void extractIfMissing(String name) {
        File target = new File(dataFolder, name);
        if (target.exists()) {
            return;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            problems.add("Could not create folder " + parent);
            return;
        }
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                problems.add("Bundled resource missing from the jar: " + name);
                return;
            }
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            problems.add("Could not write " + name + ": " + e.getMessage());
        }
    }

    /**
     * Returns an immutable list in array order, which checkAll and topUpAll follow.
     */
    public static List<String> bundledNames() {
        return List.of(BUNDLED);
    }

    /**
     * Returns null when the jar lacks the resource; the caller must close the stream, as
     * loadBundled does.
     */
    public InputStream bundled(String name) {
        return plugin.getResource(name);
    }

    public ConfigFile main() {
        return get("config.yml");
    }

    /**
     * "chat" maps to "modules/chat.yml"; the result is null when that file was not loaded.
     */
    public ConfigFile module(String moduleId) {
        return get("modules/" + moduleId + ".yml");
    }

    public ConfigFile get(String id) {
        return files.get(id);
    }

    /**
     * Matches plain string prefixes, so "kits/" restricts results to that folder, whereas "kits"
     * would also match any other id that begins with those letters.
     */
    public List<ConfigFile> allIn(String prefix) {
        List<ConfigFile> result = new ArrayList<>();
        for (Map.Entry<String, ConfigFile> entry : files.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    /**
     * The problems of the last load, then those each file has recorded since its reload (the
     * modules' setting reads included), each once: a setting may be read more than once.
     */
    public List<String> problems() {
        // The LinkedHashSet keeps the first occurrence of each line in order, and a new list is
        // returned each call.
        Set<String> all = new LinkedHashSet<>(problems);
        for (ConfigFile file : files.values()) {
            all.addAll(file.problems());
        }
        return new ArrayList<>(all);
    }

    public File dataFolder() {
        return dataFolder;
    }

    public File folder(String name) {
        // The folder is created when absent, and the result of mkdirs is not checked.
        File dir = new File(dataFolder, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
