package net.lorletix.basics.module.tablist;

import java.util.UUID;

/**
 * The tab list's view of an island (skyblock) plug-in. That plug-in is in no package registry
 * and this code names no API of it, so there is nothing to ask: the bridge always answers
 * "no island" (no island world, no player has an island), and the island lines and placeholders
 * of the tab list and sidebar stay empty.
 */
final class IslandBridge {

    /** Nothing is cached, so there is nothing to drop. */
    void forget() {
    }

    /** The island world's name; "" as none is known. */
    String worldName() {
        return "";
    }

    /** The player's island id; null as the player has none. */
    String islandOf(UUID player) {
        return null;
    }

    boolean hasIsland(UUID player) {
        return false;
    }

    // Only asked with an id from islandOf, which is always null, so these are never reached.

    int level(String island) {
        return 0;
    }

    int members(String island) {
        return 0;
    }

    /** Negative means unknown (shown as "?"). */
    int maxMembers(String island) {
        return -1;
    }

    double bank(String island) {
        return 0;
    }

    String role(UUID player, String island) {
        return "";
    }

    String ownerName(String island) {
        return "";
    }

    int radius(String island) {
        return 0;
    }
}
