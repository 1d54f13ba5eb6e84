// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
    void setOp(boolean value);
}
