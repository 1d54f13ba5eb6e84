// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.entity;

public interface Interaction extends Entity {
    void setInteractionWidth(float width);
    void setInteractionHeight(float height);
    void setResponsive(boolean response);
}
