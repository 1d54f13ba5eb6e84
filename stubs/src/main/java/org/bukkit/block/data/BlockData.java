// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.block.data;

public interface BlockData extends Cloneable {
}
