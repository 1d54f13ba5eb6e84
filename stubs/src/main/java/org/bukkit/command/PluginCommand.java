// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command that belongs to a plug-in. */
public final class PluginCommand {

    private final String name;
    private final Plugin owningPlugin;

    public PluginCommand(String name, Plugin owner) {
        this.name = name;
        this.owningPlugin = owner;
    }

    public String getName() { return name; }

    public Plugin getPlugin() { return owningPlugin; }
}
