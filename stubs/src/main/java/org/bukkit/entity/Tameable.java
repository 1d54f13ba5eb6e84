// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.entity;

public interface Tameable extends LivingEntity {
    boolean isTamed();
}
