// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setBillboard(Billboard billboard);
    void setViewRange(float range);
    void setTransformation(Transformation transformation);

    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }
}
