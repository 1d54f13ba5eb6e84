// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
