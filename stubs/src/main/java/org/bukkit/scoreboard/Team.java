// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;

public interface Team {
    String getName();
    Component prefix();
    void prefix(Component prefix);
    Component suffix();
    void suffix(Component suffix);
    Set<String> getEntries();
    void addEntry(String entry);
    boolean hasEntry(String entry);
    void unregister();
}
