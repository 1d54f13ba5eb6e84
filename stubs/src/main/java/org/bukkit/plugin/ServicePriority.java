// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
