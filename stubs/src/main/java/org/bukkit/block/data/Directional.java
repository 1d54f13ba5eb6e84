// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    BlockFace getFacing();
}
