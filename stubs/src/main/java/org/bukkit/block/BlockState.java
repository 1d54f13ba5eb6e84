// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A snapshot of a block; changes reach the world only through update. */
public interface BlockState {
    Block getBlock();
    World getWorld();
    Location getLocation();
    Material getType();
    BlockData getBlockData();
    boolean update();
    boolean update(boolean force);
    boolean update(boolean force, boolean applyPhysics);
}
