// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface WallSign extends Directional {
}
