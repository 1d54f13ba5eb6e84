// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    BELOW_NAME, PLAYER_LIST, SIDEBAR
}
