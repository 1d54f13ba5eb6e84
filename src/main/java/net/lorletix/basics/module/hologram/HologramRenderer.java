package net.lorletix.basics.module.hologram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.action.Conditions;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Puts holograms into the world: one text display per line, plus an interaction entity
 * over them when the hologram has click actions.
 *
 * <p>What is spawned is tracked by hologram id, never by Hologram object, because every
 * store load or save replaces the objects. Every entity is hidden by default and shown per
 * viewer, which is how {@code show-if}, the permission and per-player copies work.</p>
 */
final class HologramRenderer {

    /** A token in a line replaced by the current frame of the named animation. */
    private static final Pattern ANIMATION = Pattern.compile("\\{animation:([A-Za-z0-9_-]+)}");
    /** Display view range is a multiplier of this many blocks, while the config speaks in blocks. */
    private static final float VIEW_RANGE_UNIT = 64f;
    /** A fully transparent background, for "none": null would mean the client's default grey. */
    private static final Color NO_BACKGROUND = Color.fromARGB(0);

    /** The entities of one spawned hologram. */
    private static final class Live {
        /** One display per line, top line first; empty for a per-player hologram. */
        final List<UUID> shared = new ArrayList<>();
        /** A per-player hologram's copies, by viewer. */
        final Map<UUID, List<UUID>> copies = new HashMap<>();
        /** The text last set on each display, so an unchanged line is not sent again. */
        final Map<UUID, String> shown = new HashMap<>();
        UUID click;
        long lastRender;
    }

    private final ShadowCore core;
    private final HologramStore store;
    /** Tags every entity we spawn with its hologram id, so leftovers can be found after a crash. */
    private final NamespacedKey key;

    private final Map<String, Live> live = new HashMap<>();
    /** Every entity we spawned, back to its hologram id. */
    private final Map<UUID, String> owners = new HashMap<>();

    HologramRenderer(ShadowCore core, HologramStore store) {
        this.core = core;
        this.store = store;
        this.key = new NamespacedKey(core.plugin(), "hologram_id");
    }

    /** Removes tagged hologram entities that nothing tracks, and returns how many went. */
    int cleanupOrphans() {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (owners.containsKey(entity.getUniqueId())) continue;
                if (entity.getPersistentDataContainer().get(key, PersistentDataType.STRING) == null) continue;
                entity.remove();
                removed++;
            }
        }
        return removed;
    }

    /** Spawns every hologram not already up; calling it twice spawns nothing twice. */
    void spawnAll() {
        for (Hologram hologram : new ArrayList<>(store.all().values())) {
            if (!live.containsKey(hologram.id())) spawn(hologram);
        }
    }

    /**
     * Brings back holograms whose entities are gone (a chunk unloaded, a refresh), takes down
     * those that left the store, and renders lines again when their interval or animation is due.
     */
    void tick() {
        long now = System.currentTimeMillis();
        for (String id : new ArrayList<>(live.keySet())) {
            if (store.get(id) == null) despawn(id);
        }
        for (Hologram hologram : new ArrayList<>(store.all().values())) {
            Live entry = live.get(hologram.id());
            if (entry == null || !intact(entry)) {
                if (entry != null) despawn(hologram.id());
                spawn(hologram);
                continue;
            }
            if (now - entry.lastRender >= intervalOf(hologram)) render(hologram, entry, now);
        }
    }

    /** Shows or hides every hologram for this player, by world, permission and show-if. */
    void applyVisibility(Player player) {
        for (Hologram hologram : new ArrayList<>(store.all().values())) {
            Live entry = live.get(hologram.id());
            if (entry != null) applyTo(hologram, entry, player, System.currentTimeMillis());
        }
    }

    /** Hides other viewers' per-player copies from this player. */
    void hidePrivateFrom(Player player) {
        for (Live entry : live.values()) {
            for (Map.Entry<UUID, List<UUID>> copies : entry.copies.entrySet()) {
                if (copies.getKey().equals(player.getUniqueId())) continue;
                for (UUID id : copies.getValue()) show(player, id, false);
            }
        }
    }

    /** Drops a leaving player's per-player copies. */
    void forget(Player player) {
        for (Live entry : live.values()) {
            List<UUID> copies = entry.copies.remove(player.getUniqueId());
            if (copies != null) removeAll(entry, copies);
        }
    }

    /** Takes one hologram out of the world; the next tick respawns it if the store still has it. */
    void despawn(String id) {
        Live entry = live.remove(id.toLowerCase(Locale.ROOT));
        if (entry == null) return;
        removeAll(entry, entry.shared);
        for (List<UUID> copies : entry.copies.values()) removeAll(entry, copies);
        if (entry.click != null) removeAll(entry, List.of(entry.click));
    }

    void despawnAll() {
        for (String id : new ArrayList<>(live.keySet())) despawn(id);
    }

    /** The hologram this entity belongs to, or null when it is not one of ours. */
    Hologram hologramOf(Entity entity) {
        String id = owners.get(entity.getUniqueId());
        return id == null ? null : store.get(id);
    }

    /** Same world, the hologram's permission if it has one, and its show-if condition. */
    boolean visibleTo(Hologram hologram, Player player) {
        if (!player.getWorld().getName().equalsIgnoreCase(hologram.world())) return false;
        Object permission = hologram.raw().get("permission");
        if (permission != null && !String.valueOf(permission).isBlank()
                && !player.hasPermission(String.valueOf(permission))) {
            return false;
        }
        return Conditions.test(core, player, hologram.showIf());
    }

    // ----- Spawning -----

    private void spawn(Hologram hologram) {
        World world = Bukkit.getWorld(hologram.world());
        if (world == null) return;
        // Never load a chunk for a hologram: the next tick tries again once it is loaded.
        if (!world.isChunkLoaded((int) Math.floor(hologram.x()) >> 4, (int) Math.floor(hologram.z()) >> 4)) return;

        Live entry = new Live();
        live.put(hologram.id(), entry);
        if (!hologram.perPlayer()) entry.shared.addAll(spawnLines(hologram, world));
        if (!hologram.clickActions().isEmpty()) entry.click = spawnClick(hologram, world);

        long now = System.currentTimeMillis();
        render(hologram, entry, now);
        // Everything spawns hidden, so each online player is shown what they may see.
        for (Player player : Bukkit.getOnlinePlayers()) applyTo(hologram, entry, player, now);
    }

    private List<UUID> spawnLines(Hologram hologram, World world) {
        Hologram.Style style = styleOf(hologram);
        double step = style.lineSpacing() * style.scale();
        List<UUID> ids = new ArrayList<>();
        for (int index = 0; index < hologram.lines().size(); index++) {
            // The first line sits at the hologram's position and each further line below it.
            Location at = new Location(world, hologram.x(), hologram.y() - index * step, hologram.z());
            TextDisplay display = world.spawn(at, TextDisplay.class, spawned -> {
                prepare(spawned, hologram);
                spawned.setBillboard(style.billboard());
                spawned.setViewRange(style.viewRange() / VIEW_RANGE_UNIT);
                spawned.setTransformation(new Transformation(new Vector3f(), new Quaternionf(),
                        new Vector3f(style.scale(), style.scale(), style.scale()), new Quaternionf()));
                spawned.setLineWidth(style.lineWidth());
                spawned.setDefaultBackground(style.defaultBackground());
                spawned.setBackgroundColor(style.background() == null ? NO_BACKGROUND : style.background());
                spawned.setShadowed(style.textShadow());
                spawned.setSeeThrough(style.seeThrough());
                spawned.setAlignment(style.alignment());
            });
            owners.put(display.getUniqueId(), hologram.id());
            ids.add(display.getUniqueId());
        }
        return ids;
    }

    /** A box over all the lines, as wide as the click radius reaches, since a text display has no hitbox. */
    private UUID spawnClick(Hologram hologram, World world) {
        Hologram.Style style = styleOf(hologram);
        double step = style.lineSpacing() * style.scale();
        int count = Math.max(1, hologram.lines().size());
        // A line is drawn upwards from its display, so the box starts at the lowest line.
        Location bottom = new Location(world, hologram.x(), hologram.y() - (count - 1) * step, hologram.z());
        Interaction interaction = world.spawn(bottom, Interaction.class, spawned -> {
            prepare(spawned, hologram);
            spawned.setInteractionWidth((float) (hologram.clickRadius() * 2));
            spawned.setInteractionHeight((float) (count * step));
            spawned.setResponsive(true);
        });
        owners.put(interaction.getUniqueId(), hologram.id());
        return interaction.getUniqueId();
    }

    /** Settings every hologram entity shares, applied before it enters the world. */
    private void prepare(Entity entity, Hologram hologram) {
        // Not saved with the chunk: the tick respawns it, so no saved copy can sit beside a fresh one.
        entity.setPersistent(false);
        entity.setVisibleByDefault(false);
        entity.getPersistentDataContainer().set(key, PersistentDataType.STRING, hologram.id());
    }

    // ----- Rendering and visibility -----

    private void render(Hologram hologram, Live entry, long now) {
        entry.lastRender = now;
        if (!hologram.perPlayer()) {
            setLines(hologram, entry, entry.shared, null, now);
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Creates or drops the player's copy as visibility changed, then renders it for them.
            applyTo(hologram, entry, player, now);
            List<UUID> copies = entry.copies.get(player.getUniqueId());
            if (copies != null) setLines(hologram, entry, copies, player, now);
        }
    }

    private void applyTo(Hologram hologram, Live entry, Player player, long now) {
        boolean visible = visibleTo(hologram, player);
        if (hologram.perPlayer()) {
            List<UUID> copies = entry.copies.get(player.getUniqueId());
            if (copies != null && (!visible || !allValid(copies))) {
                removeAll(entry, copies);
                entry.copies.remove(player.getUniqueId());
                copies = null;
            }
            World world = Bukkit.getWorld(hologram.world());
            if (visible && copies == null && world != null) {
                copies = spawnLines(hologram, world);
                entry.copies.put(player.getUniqueId(), copies);
                setLines(hologram, entry, copies, player, now);
                for (UUID id : copies) show(player, id, true);
            }
        } else {
            for (UUID id : entry.shared) show(player, id, visible);
        }
        if (entry.click != null) show(player, entry.click, visible);
    }

    private void setLines(Hologram hologram, Live entry, List<UUID> displays, Player viewer, long now) {
        List<String> lines = hologram.lines();
        for (int index = 0; index < displays.size() && index < lines.size(); index++) {
            UUID id = displays.get(index);
            String text = textOf(lines.get(index), viewer, now);
            if (text.equals(entry.shown.get(id))) continue;
            if (Bukkit.getEntity(id) instanceof TextDisplay display) {
                display.text(core.messages().parse(text));
                entry.shown.put(id, text);
            }
        }
    }

    /** The line with animations at their current frame and placeholders filled for the viewer. */
    private String textOf(String line, Player viewer, long now) {
        Matcher matcher = ANIMATION.matcher(line);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            HologramStore.Animation animation = store.animation(matcher.group(1));
            String frame = animation == null ? matcher.group()
                    : animation.frames().get((int) ((now / animation.intervalMillis()) % animation.frames().size()));
            matcher.appendReplacement(out, Matcher.quoteReplacement(frame));
        }
        matcher.appendTail(out);
        String text = out.toString();
        if (viewer != null) text = text.replace("<player>", viewer.getName());
        return core.placeholders().apply(viewer, text);
    }

    /** The shortest of the update interval and the intervals of the animations the lines use. */
    private long intervalOf(Hologram hologram) {
        long interval = styleOf(hologram).updateInterval().toMillis();
        for (String line : hologram.lines()) {
            Matcher matcher = ANIMATION.matcher(line);
            while (matcher.find()) {
                HologramStore.Animation animation = store.animation(matcher.group(1));
                if (animation != null) interval = Math.min(interval, animation.intervalMillis());
            }
        }
        // A zero or negative interval would render on every tick; 50 ms is one tick.
        return Math.max(50, interval);
    }

    private Hologram.Style styleOf(Hologram hologram) {
        return hologram.style() == null ? store.defaults() : hologram.style();
    }

    private void show(Player player, UUID id, boolean visible) {
        Entity entity = Bukkit.getEntity(id);
        if (entity == null) return;
        if (visible) {
            player.showEntity(core.plugin(), entity);
        } else {
            player.hideEntity(core.plugin(), entity);
        }
    }

    private boolean intact(Live entry) {
        return allValid(entry.shared) && (entry.click == null || allValid(List.of(entry.click)));
    }

    private static boolean allValid(List<UUID> ids) {
        for (UUID id : ids) {
            Entity entity = Bukkit.getEntity(id);
            if (entity == null || !entity.isValid()) return false;
        }
        return true;
    }

    private void removeAll(Live entry, List<UUID> ids) {
        for (UUID id : ids) {
            owners.remove(id);
            entry.shown.remove(id);
            Entity entity = Bukkit.getEntity(id);
            if (entity != null) entity.remove();
        }
    }
}
