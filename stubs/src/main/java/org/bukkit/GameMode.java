// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
