// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.attribute;

import org.bukkit.Keyed;

import standin.server.Registries;

public interface Attribute extends Keyed {
    Attribute MAX_HEALTH = Registries.attribute("max_health");
    Attribute MOVEMENT_SPEED = Registries.attribute("movement_speed");
}
