// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    Component text();
    void text(Component text);
    void setLineWidth(int width);
    void setBackgroundColor(Color color);
    void setDefaultBackground(boolean defaultBackground);
    void setShadowed(boolean shadow);
    void setSeeThrough(boolean seeThrough);
    void setAlignment(TextAlignment alignment);

    enum TextAlignment {
        CENTER, LEFT, RIGHT
    }
}
