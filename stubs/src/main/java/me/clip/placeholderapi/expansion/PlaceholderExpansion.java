// Stand-in for PlaceholderAPI's expansion base class: only the members ShadowBasics uses.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/** A set of placeholders under one identifier, {@code %<identifier>_<params>%}. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    /** The value for {@code params}; null leaves the placeholder as written. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers with the PlaceholderAPI plug-in; false when it is not there or the identifier is taken. */
    public boolean register() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(PlaceholderAPIPlugin.NAME);
        return plugin instanceof PlaceholderAPIPlugin papi && plugin.isEnabled() && papi.register(this);
    }
}
