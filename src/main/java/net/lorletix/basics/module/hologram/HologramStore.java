package net.lorletix.basics.module.hologram;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;

/**
 * The in-memory cache of holograms and animations, plus the round trip
 * between config and live values. Each hologram keeps the raw values of its
 * config section next to its parsed state.
 */
final class HologramStore {

    /** A parsed animation: frames cycled at a fixed interval. */
    record Animation(long intervalMillis, List<String> frames) {
    }

    private final ShadowCore core;

    private ConfigFile config;
    private Hologram.Style defaults;
    private final Map<String, Hologram> holograms = new LinkedHashMap<>();
    private final Map<String, Animation> animations = new LinkedHashMap<>();

    HologramStore(ShadowCore core) {
        this.core = core;
    }

    /** Reads the config; with a null config only the built-in style is set. */
    void load(ConfigFile config) {
        this.config = config;
        // Config holograms are about to be re-read; drop them first so a
        // reload never duplicates a file-backed one. Owned holograms
        // survive, but an id claimed by one yields to config.
        holograms.entrySet().removeIf(entry -> !entry.getValue().owned());
        animations.clear();

        if (config == null) {
            defaults = fallbackStyle();
            return;
        }
        // Defaults must be read before the holograms below, because read() layers each hologram's
        // style over the current defaults field.
        defaults = readStyle(config.section("defaults"), fallbackStyle());
        readAnimations(config.section("animations"));

        ConfigurationSection section = config.section("holograms");
        if (section == null) return;
        for (String id : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(id);
            if (entry == null) continue;
            // Ids are lowercased, so two keys that differ only in case collapse into one and the
            // later key wins. A config id also replaces an owned hologram that holds the same id.
            Hologram hologram = read(id.toLowerCase(Locale.ROOT), entry);
            if (hologram != null) holograms.put(hologram.id(), hologram);
        }
    }

    private void readAnimations(ConfigurationSection section) {
        if (section == null) return;
        for (String name : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(name);
            if (entry == null) continue;
            List<String> frames = entry.getStringList("frames");
            // An animation with no frames is dropped rather than stored empty.
            if (frames.isEmpty()) continue;
            Duration interval = parseDuration(entry.getString("interval"), Duration.ofMillis(500));
            // The interval defaults to 500 ms and never goes below 50 ms, so "10ms" becomes 50.
            animations.put(name.toLowerCase(Locale.ROOT),
                    new Animation(Math.max(50, interval.toMillis()), frames));
        }
    }

    /** Parses one hologram section; returns {@code null} when unusable. */
    private Hologram read(String id, ConfigurationSection section) {
        String world = section.getString("world");
        if (world == null || world.isBlank()) {
            core.logger().warning("Hologram " + id + " has no world; skipped.");
            return null;
        }
        List<String> lines = section.getStringList("lines");
        if (lines.isEmpty()) {
            core.logger().warning("Hologram " + id + " has no lines; skipped.");
            return null;
        }

        // Raw keeps every top-level key of the section so save() can write the whole document
        // back. The lines are copied so that raw and the parsed state do not share one list.
        Map<String, Object> raw = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            raw.put(key, key.equals("lines") ? new ArrayList<>(lines) : section.get(key));
        }

        Hologram hologram = new Hologram(id, raw);
        // Missing coordinates read as 0.0.
        hologram.position(world, section.getDouble("x"), section.getDouble("y"), section.getDouble("z"));
        hologram.lines(lines);
        hologram.style(readStyle(section, defaults));
        hologram.showIf(section.getString("show-if"));

        hologram.clickActions(section.getStringList("click.actions"));
        hologram.clickRadius(section.getDouble("click.radius", 1.0));

        // Per-player is set only when the key exists, so the Hologram's own default applies
        // otherwise.
        if (section.contains("per-player")) hologram.perPlayer(section.getBoolean("per-player"));
        return hologram;
    }

    /** Reads a style section, layering it over {@code fallback}. */
    private Hologram.Style readStyle(ConfigurationSection section, Hologram.Style fallback) {
        // With no section, the fallback style is returned unchanged.
        if (section == null) return fallback;
        return new Hologram.Style(
                enumOf(Display.Billboard.class, section.getString("billboard"), fallback.billboard()),
                (float) section.getDouble("scale", fallback.scale()),
                (float) section.getDouble("view-range", fallback.viewRange()),
                colorOf(section.getString("background"), fallback.background()),
                section.getBoolean("default-background", fallback.defaultBackground()),
                section.getBoolean("text-shadow", fallback.textShadow()),
                section.getBoolean("see-through", fallback.seeThrough()),
                enumOf(TextDisplay.TextAlignment.class, section.getString("alignment"), fallback.alignment()),
                section.getDouble("line-spacing", fallback.lineSpacing()),
                parseDuration(section.getString("update-interval"), fallback.updateInterval()),
                section.getInt("line-width", fallback.lineWidth()));
    }

    /** The built-in look, used when no defaults are configured. */
    private static Hologram.Style fallbackStyle() {
        // A null background here means no colour is set, the same result as "transparent" or
        // "none".
        return new Hologram.Style(Display.Billboard.CENTER, 1f, 40f, null, false,
                false, false, TextDisplay.TextAlignment.CENTER, 0.28,
                Duration.ofSeconds(1), 200);
    }

    /** Every loaded hologram, keyed by id. */
    Map<String, Hologram> all() {
        // This is the live cache, not a copy, so changes made through it alter the store.
        return holograms;
    }

    Hologram get(String id) {
        // Lookups are case-insensitive, matching the lowercased keys. A null id gives null.
        return id == null ? null : holograms.get(id.toLowerCase(Locale.ROOT));
    }

    Hologram.Style defaults() {
        return defaults;
    }

    /** An animation by name, or null when absent. */
    Animation animation(String name) {
        return name == null ? null : animations.get(name.toLowerCase(Locale.ROOT));
    }

    /** Writes a hologram to config and the cache, and saves the file. */
    void save(Hologram hologram) {
        // Without a config file nothing is written, and the cache is left as it is.
        if (config == null) return;

        if (hologram.owned()) {
            core.logger().warning("Refusing to save hologram " + hologram.id()
                    + ": it belongs to " + hologram.owner() + ".");
            return;
        }
        String base = "holograms." + hologram.id();

        // Drop keys we no longer track so deleted options don't linger. The
        // raw map is the whole document for this id, so anything in config
        // but not in the map is stale.
        ConfigurationSection existing = config.section(base);
        if (existing != null) {
            // The keys are copied first because config.set(..., null) removes entries from the
            // section being iterated.
            for (String key : new ArrayList<>(existing.getKeys(false))) {
                if (!hologram.raw().containsKey(key)) config.set(base + "." + key, null);
            }
        }
        for (Map.Entry<String, Object> entry : hologram.raw().entrySet()) {
            config.set(base + "." + entry.getKey(), entry.getValue());
        }
        config.save();

        // Re-read so every value matches what a fresh load would produce.
        load(config);
    }

    void delete(String id) {
        // Without a config file nothing is removed, owned holograms included.
        if (config == null) return;

        String key = id.toLowerCase(Locale.ROOT);
        Hologram existing = holograms.get(key);
        if (existing != null && existing.owned()) {
            holograms.remove(key); // owned holograms live only in memory
            return;
        }
        // The file's key may be written in another case than the lowercased id: load read it
        // under this id, so every such key goes, else the next load brings the hologram back.
        ConfigurationSection section = config.section("holograms");
        for (String written : section == null ? List.<String>of() : new ArrayList<>(section.getKeys(false))) {
            if (written.toLowerCase(Locale.ROOT).equals(key)) config.set("holograms." + written, null);
        }
        config.save();
        load(config);
    }

    /** Builds a hologram owned by {@code owner}, placed at {@code at}. */
    Hologram createOwned(String id, org.bukkit.Location at, List<String> lines, String owner) {
        // The coordinates are rounded the same way in raw and in the parsed position, so both
        // agree. The result is not cached until put() is called.
        Map<String, Object> raw = new LinkedHashMap<>();
        raw.put("world", at.getWorld().getName());
        raw.put("x", round(at.getX()));
        raw.put("y", round(at.getY()));
        raw.put("z", round(at.getZ()));
        raw.put("lines", new ArrayList<>(lines));

        Hologram hologram = new Hologram(id.toLowerCase(Locale.ROOT), raw);
        hologram.position(at.getWorld().getName(), round(at.getX()), round(at.getY()), round(at.getZ()));
        hologram.lines(new ArrayList<>(lines));
        hologram.style(defaults);
        hologram.clickRadius(1.0);
        hologram.own(owner);
        return hologram;
    }

    /** Caches a hologram without writing it to config. */
    void put(Hologram hologram) {
        // The hologram is keyed by its id as given. create() and createOwned() already lowercase
        // it, which keeps get() working.
        holograms.put(hologram.id(), hologram);
    }

    /** All owned holograms. */
    List<Hologram> owned() {
        List<Hologram> found = new ArrayList<>();
        for (Hologram hologram : holograms.values()) {
            if (hologram.owned()) found.add(hologram);
        }
        return found;
    }

    /** Builds a new hologram just above {@code at}. */
    Hologram create(String id, org.bukkit.Location at, String firstLine) {
        Map<String, Object> raw = new LinkedHashMap<>();
        raw.put("world", at.getWorld().getName());
        raw.put("x", round(at.getX()));
        raw.put("y", round(at.getY() + 1.8)); // roughly eye height
        raw.put("z", round(at.getZ()));
        raw.put("lines", new ArrayList<>(List.of(firstLine)));

        Hologram hologram = new Hologram(id.toLowerCase(Locale.ROOT), raw);
        hologram.position(at.getWorld().getName(), round(at.getX()), round(at.getY() + 1.8), round(at.getZ()));
        hologram.lines(new ArrayList<>(List.of(firstLine)));
        hologram.style(defaults);
        hologram.clickRadius(1.0);
        return hologram;
    }

    /** Rounds to three places so configs don't fill with float noise. */
    static double round(double value) {
        // For example, 12.34567 becomes 12346 / 1000.0 = 12.346.
        return Math.round(value * 1000.0) / 1000.0;
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String raw, E fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            // Names are matched case-insensitively, so "center" resolves to CENTER. An unknown
            // name falls back rather than failing.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    /**
     * Parses a background colour. Accepts {@code #AARRGGBB},
     * {@code #RRGGBB} (opaque) and {@code transparent}/{@code none}.
     */
    private static Color colorOf(String raw, Color fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        String value = raw.trim();
        // These words clear the colour to null, while a blank value keeps the fallback colour.
        if (value.equalsIgnoreCase("transparent") || value.equalsIgnoreCase("none")) return null;
        if (value.startsWith("#")) value = value.substring(1);
        try {
            long argb = Long.parseLong(value, 16);
            // "#80FF0000" keeps its alpha of 0x80, and "FF0000" becomes 0xFFFF0000. A short value
            // is not expanded: "F00" becomes 0xFF000F00.
            if (value.length() <= 6) argb |= 0xFF000000L; // no alpha given; assume opaque
            return Color.fromARGB((int) argb);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static Duration parseDuration(String raw, Duration fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        Duration parsed = TimeUtil.parse(raw);
        // A value that TimeUtil cannot parse keeps the fallback instead of failing the load.
        return parsed == null ? fallback : parsed;
    }
}
