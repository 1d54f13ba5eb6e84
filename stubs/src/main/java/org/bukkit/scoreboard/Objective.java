// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Objective {
    Component displayName();
    void displayName(Component displayName);
    DisplaySlot getDisplaySlot();
    void setDisplaySlot(DisplaySlot slot);
    Score getScore(String entry);
}
