package net.lorletix.basics.module.particle;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.Location;

/**
 * The block bound particle effects: particles left hanging in the world, separate from
 * anything any player wears.
 *
 * <p>An anchor is a fixed point and a fixed effect, stored under a case insensitive key.</p>
 */
final class ParticleAnchors {

    /**
     * One fixed point and the effect drawn at it.
     *
     * @param fromConfig true when this anchor came from the particles config, false when it
     *                   was placed at runtime
     */
    record Anchor(String key, Location where, String effectId, Color colour, boolean fromConfig) {}

    /**
     * Keys are stored lower-cased and every lookup lowers its argument, so "Spawn" and "SPAWN" are
     * one anchor. Anchor.key() keeps the case it was given.
     */
    private final Map<String, Anchor> anchors = new ConcurrentHashMap<>();

    void put(Anchor anchor) {
        anchors.put(anchor.key().toLowerCase(Locale.ROOT), anchor);
    }

    boolean remove(String key) {
        return anchors.remove(key.toLowerCase(Locale.ROOT)) != null;
    }

    boolean has(String key) {
        return anchors.containsKey(key.toLowerCase(Locale.ROOT));
    }

    /**
     * Remove every anchor whose key starts with the given prefix and report how many went.
     */
    int removePrefix(String prefix) {
        String wanted = prefix.toLowerCase(Locale.ROOT);
        int before = anchors.size();
        // Stored keys are lower-case, so the prefix is lowered too before matching.
        anchors.keySet().removeIf(key -> key.startsWith(wanted));
        return before - anchors.size();
    }

    /**
     * Drop the anchors that came from the config. Anchors placed at runtime survive.
     */
    void clearConfigOnes() {
        // Removing through the values view removes the whole entry.
        anchors.values().removeIf(Anchor::fromConfig);
    }

    Collection<Anchor> all() {
        return anchors.values();
    }

    int size() {
        return anchors.size();
    }

    boolean isEmpty() {
        return anchors.isEmpty();
    }
}
