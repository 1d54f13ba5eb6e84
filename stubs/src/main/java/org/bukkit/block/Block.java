// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();
    int getY();
    Location getLocation();
    Material getType();
    void setType(Material type);
    BlockData getBlockData();
    BlockState getState();
    Block getRelative(BlockFace face);
}
