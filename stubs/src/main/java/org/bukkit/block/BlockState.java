// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.block;

/** A snapshot of a block; changes reach the world only through update. */
public interface BlockState {
    boolean update(boolean force, boolean applyPhysics);
}
