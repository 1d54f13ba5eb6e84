// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Set;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

/** Only the BasicCommand overload: ShadowBasics uses no brigadier types. */
public interface Commands extends Registrar {
    /** Returns the labels that were registered: {@code plugin:label}, and the label and aliases that were free. */
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand basicCommand);
}
