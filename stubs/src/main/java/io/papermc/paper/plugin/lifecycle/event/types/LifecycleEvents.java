// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

import org.bukkit.plugin.Plugin;

public final class LifecycleEvents {

    public static final LifecycleEventType<Plugin, ReloadableRegistrarEvent<Commands>, ?> COMMANDS = () -> "commands";

    private LifecycleEvents() {}
}
