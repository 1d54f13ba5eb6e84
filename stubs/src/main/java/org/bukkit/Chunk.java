// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit;

public interface Chunk {
    int getX();
    int getZ();
}
