package net.lorletix.basics.module.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The particle effects from modules/particles.yml, who wears which, and the drawing of worn
 * effects and of effects anchored in the world.
 *
 * <p>Worn effects are kept in data/particles.yml, so they come back on the next join. Only
 * online players are held in memory.</p>
 *
 * <p>It is also the particle API for other plugins, over the anchors.</p>
 */
public final class ParticleService implements net.lorletix.basics.api.particle.ParticleService {

    /** What a player wears: an effect id and the colour it is drawn in (null for none). */
    public record Worn(String effect, Color colour) {}

    /** The data file worn effects are kept in. */
    private static final String DATA_FILE = "data/particles.yml";

    private final ShadowCore core;
    private final ParticleAnchors anchors = new ParticleAnchors();

    private boolean enabled = true;
    private Map<String, ParticleEffect> effects = new LinkedHashMap<>();
    private final Map<UUID, Worn> worn = new ConcurrentHashMap<>();
    /** Where each wearer was at the last draw, so a trail is drawn only while moving. */
    private final Map<UUID, Location> lastSeen = new HashMap<>();
    /** Effects whose particle refused the data we gave it, so the warning is logged once. */
    private final Set<String> broken = new HashSet<>();
    /** Counts draws; the turning shapes take their angle from it. */
    private long step;

    public ParticleService(ShadowCore core) {
        this.core = core;
    }

    /** Reads effects and anchors from the module file; with no file nothing is drawn. */
    void configure(ConfigFile config) {
        Map<String, ParticleEffect> read = new LinkedHashMap<>();
        broken.clear();
        if (config != null) {
            enabled = config.getBool("enabled", true);
            ConfigurationSection section = config.section("effects");
            if (section != null) {
                for (String id : section.getKeys(false)) {
                    ConfigurationSection entry = section.getConfigurationSection(id);
                    ParticleEffect effect = entry == null ? null : readEffect(id.toLowerCase(Locale.ROOT), entry);
                    if (effect != null) read.put(effect.id(), effect);
                }
            }
        }
        effects = read;
        loadAnchors(config);
    }

    private ParticleEffect readEffect(String id, ConfigurationSection entry) {
        Particle particle;
        ParticleEffect.Shape shape;
        try {
            particle = Particle.valueOf(entry.getString("particle", "").trim().toUpperCase(Locale.ROOT));
            shape = ParticleEffect.Shape.valueOf(entry.getString("shape", "AURA").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            core.logger().warning("particles.yml: the effect '" + id + "' has an unknown particle or shape; skipped.");
            return null;
        }
        Material icon = Material.matchMaterial(entry.getString("icon", "BLAZE_POWDER"));
        // An effect without a permission node gets its own, so wearing it is something to grant.
        return new ParticleEffect(id, shape, particle,
                parseColour(entry.getString("colour", null)),
                Math.max(1, entry.getInt("count", 4)),
                entry.getDouble("speed", 0.0),
                entry.getDouble("size", 1.0),
                entry.getString("permission", "shadowbasics.particles.effect." + id),
                entry.getString("group", "default"),
                entry.getString("name", id),
                entry.getStringList("lore"),
                icon == null ? Material.BLAZE_POWDER : icon);
    }

    public boolean enabled() {
        return enabled;
    }

    public Map<String, ParticleEffect> effects() {
        return effects;
    }

    public ParticleEffect byId(String id) {
        return id == null ? null : effects.get(id.toLowerCase(Locale.ROOT));
    }

    /** The effects this player may wear, in file order. */
    public List<ParticleEffect> availableTo(Player player) {
        List<ParticleEffect> out = new ArrayList<>();
        for (ParticleEffect effect : effects.values()) {
            if (may(player, effect)) out.add(effect);
        }
        return out;
    }

    /** A blank permission means anyone may wear it. */
    public boolean may(Player player, ParticleEffect effect) {
        return effect.permission() == null || effect.permission().isBlank()
                || player.hasPermission(effect.permission());
    }

    public void wear(Player player, ParticleEffect effect, Color colour) {
        worn.put(player.getUniqueId(), new Worn(effect.id(), colour));
        ConfigFile data = core.configs().get(DATA_FILE);
        if (data == null) return;
        String path = "worn." + player.getUniqueId();
        data.set(path + ".effect", effect.id());
        data.set(path + ".colour", colour == null ? null : hex(colour));
        data.save();
    }

    public void clear(Player player) {
        worn.remove(player.getUniqueId());
        lastSeen.remove(player.getUniqueId());
        ConfigFile data = core.configs().get(DATA_FILE);
        if (data == null || !data.contains("worn." + player.getUniqueId())) return;
        data.set("worn." + player.getUniqueId(), null);
        data.save();
    }

    /** What an online player wears, or null. */
    public Worn wornBy(UUID player) {
        return worn.get(player);
    }

    /** Puts a joining player's saved effect back on, if they still may wear it. */
    void join(Player player) {
        ConfigFile data = core.configs().get(DATA_FILE);
        if (data == null) return;
        String path = "worn." + player.getUniqueId();
        ParticleEffect effect = byId(data.getString(path + ".effect", null));
        // The saved choice stays in the file, so it returns if the effect or permission comes back.
        if (effect == null || !may(player, effect)) return;
        String colour = data.getString(path + ".colour", null);
        worn.put(player.getUniqueId(), new Worn(effect.id(), colour == null ? null : parseColour(colour)));
    }

    /** Lets go of a leaving player; their choice stays in the file. */
    void quit(Player player) {
        worn.remove(player.getUniqueId());
        lastSeen.remove(player.getUniqueId());
    }

    /** {@code #ff8800} or {@code ff8800}; null when it is not a colour. */
    public static Color parseColour(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.startsWith("#")) value = value.substring(1);
        if (!value.matches("[0-9a-fA-F]{6}")) return null;
        return Color.fromRGB(Integer.parseInt(value, 16));
    }

    private static String hex(Color colour) {
        return String.format("#%06x", colour.asRGB());
    }

    /** Drops the anchors from the file and reads {@code blocks} again; runtime anchors stay. */
    public void loadAnchors(ConfigFile config) {
        anchors.clearConfigOnes();
        if (config == null) return;
        ConfigurationSection section = config.section("blocks");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) continue;
            World world = Bukkit.getWorld(entry.getString("world", ""));
            ParticleEffect effect = byId(entry.getString("effect", null));
            if (world == null || effect == null) {
                core.logger().warning("particles.yml: the block effect '" + key
                        + "' names a world that is not loaded or an unknown effect; skipped.");
                continue;
            }
            Location where = new Location(world, entry.getDouble("x"), entry.getDouble("y"), entry.getDouble("z"));
            Color colour = parseColour(entry.getString("colour", null));
            anchors.put(new ParticleAnchors.Anchor(key, where, effect.id(),
                    colour == null ? effect.colour() : colour, true));
        }
    }

    public ParticleAnchors anchors() {
        return anchors;
    }

    // ----- Drawing -----

    /** One drawing pass: every online wearer, then every anchor whose chunk is loaded. */
    void draw() {
        if (!enabled) return;
        step++;
        for (Player player : Bukkit.getOnlinePlayers()) {
            Worn wearing = worn.get(player.getUniqueId());
            if (wearing == null) continue;
            ParticleEffect effect = byId(wearing.effect());
            Location at = player.getLocation();
            Location before = lastSeen.put(player.getUniqueId(), at);
            if (effect == null) continue;
            // A trail only shows behind a player who has moved since the last draw.
            if (effect.shape() == ParticleEffect.Shape.TRAIL
                    && (before == null || before.getWorld() != at.getWorld() || before.distanceSquared(at) < 0.0025)) {
                continue;
            }
            drawShape(effect, at, wearing.colour());
        }
        for (ParticleAnchors.Anchor anchor : anchors.all()) {
            Location where = anchor.where();
            if (where.getWorld() == null
                    || !where.getWorld().isChunkLoaded(where.getBlockX() >> 4, where.getBlockZ() >> 4)) {
                continue;
            }
            ParticleEffect effect = byId(anchor.effectId());
            if (effect != null) drawShape(effect, where, anchor.colour());
        }
    }

    /**
     * Lays the effect out around {@code at}, a player's feet or an anchor point.
     * Angles turn with every draw, so the rotating shapes move.
     */
    private void drawShape(ParticleEffect effect, Location at, Color colour) {
        double turn = step * 0.25;
        switch (effect.shape()) {
            case HALO -> {
                for (int i = 0; i < 10; i++) {
                    double angle = Math.PI * 2 * i / 10;
                    emit(effect, colour, at.clone().add(Math.cos(angle) * 0.35, 2.1, Math.sin(angle) * 0.35), 1, 0, 0, 0);
                }
            }
            case AURA -> emit(effect, colour, at.clone().add(0, 1, 0), effect.count(), 0.4, 0.6, 0.4);
            case TRAIL, FEET -> emit(effect, colour, at.clone().add(0, 0.1, 0), effect.count(), 0.2, 0.02, 0.2);
            case WINGS -> {
                // Two arcs behind the back, turned with the body.
                double yaw = Math.toRadians(at.getYaw());
                double backX = Math.sin(yaw) * 0.3;
                double backZ = -Math.cos(yaw) * 0.3;
                for (int side = -1; side <= 1; side += 2) {
                    for (int i = 1; i <= 6; i++) {
                        double out = i * 0.15;
                        double up = 1.3 + Math.sin(i / 6.0 * Math.PI) * 0.5;
                        double sideX = Math.cos(yaw) * out * side;
                        double sideZ = Math.sin(yaw) * out * side;
                        emit(effect, colour, at.clone().add(backX + sideX, up, backZ + sideZ), 1, 0, 0, 0);
                    }
                }
            }
            case ORBIT -> {
                for (int i = 0; i < 3; i++) {
                    double angle = turn + Math.PI * 2 * i / 3;
                    emit(effect, colour, at.clone().add(Math.cos(angle) * 0.8, 1, Math.sin(angle) * 0.8), 1, 0, 0, 0);
                }
            }
            case BEAM -> {
                for (double up = 0; up <= 2.5; up += 0.25) {
                    emit(effect, colour, at.clone().add(0, up, 0), 1, 0, 0, 0);
                }
            }
            case RAIN -> emit(effect, colour, at.clone().add(0, 2.6, 0), effect.count(), 0.4, 0.05, 0.4);
            case HELIX -> {
                for (int i = 0; i < 2; i++) {
                    double angle = turn + Math.PI * i;
                    double up = (step % 20) * 0.11;
                    emit(effect, colour, at.clone().add(Math.cos(angle) * 0.5, up, Math.sin(angle) * 0.5), 1, 0, 0, 0);
                }
            }
        }
    }

    private void emit(ParticleEffect effect, Color colour, Location where, int count,
                      double offsetX, double offsetY, double offsetZ) {
        Color tint = colour == null ? (effect.colour() == null ? Color.WHITE : effect.colour()) : colour;
        // Dust takes a colour and a size, entity effect a colour; every other particle takes none.
        Object data = switch (effect.particle()) {
            case DUST -> new Particle.DustOptions(tint, (float) effect.size());
            case ENTITY_EFFECT -> tint;
            default -> null;
        };
        try {
            where.getWorld().spawnParticle(effect.particle(), where, count, offsetX, offsetY, offsetZ,
                    effect.speed(), data);
        } catch (IllegalArgumentException needsOtherData) {
            // A particle that needs a block or an item cannot be drawn from this file's settings.
            if (broken.add(effect.id())) {
                core.logger().warning("particles.yml: the particle of effect '" + effect.id()
                        + "' needs data this plugin cannot give it; pick another particle.");
            }
        }
    }

    // ----- The particle API, over the anchors -----

    @Override
    public boolean isAvailable() {
        return enabled;
    }

    @Override
    public boolean attach(String id, Location loc, String effectId) {
        return attach(id, loc, effectId, null);
    }

    /** {@code variant} is a colour such as {@code #ff0000}; anything else keeps the effect's own. */
    @Override
    public boolean attach(String id, Location loc, String effectId, String variant) {
        ParticleEffect effect = byId(effectId);
        if (id == null || id.isBlank() || loc == null || loc.getWorld() == null || effect == null) return false;
        Color colour = parseColour(variant);
        anchors.put(new ParticleAnchors.Anchor(id, loc.clone(), effect.id(),
                colour == null ? effect.colour() : colour, false));
        return true;
    }

    @Override
    public boolean detach(String id) {
        return id != null && anchors.remove(id);
    }

    @Override
    public int detachAll(String prefix) {
        return anchors.removePrefix(prefix == null ? "" : prefix);
    }

    @Override
    public boolean isAttached(String id) {
        return id != null && anchors.has(id);
    }

    @Override
    public boolean burst(Location loc, String effectId) {
        return burst(loc, effectId, null);
    }

    @Override
    public boolean burst(Location loc, String effectId, String variant) {
        ParticleEffect effect = byId(effectId);
        if (loc == null || loc.getWorld() == null || effect == null) return false;
        drawShape(effect, loc, parseColour(variant));
        return true;
    }

    @Override
    public Set<String> effectIds() {
        return new LinkedHashSet<>(effects.keySet());
    }
}
