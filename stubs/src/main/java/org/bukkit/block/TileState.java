// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.block;

public interface TileState extends BlockState, org.bukkit.persistence.PersistentDataHolder {
}
