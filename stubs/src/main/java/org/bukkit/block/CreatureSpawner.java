// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends TileState {
    EntityType getSpawnedType();
    void setSpawnedType(EntityType type);
}
