// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.block.sign;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface SignSide {
    List<Component> lines();
}
