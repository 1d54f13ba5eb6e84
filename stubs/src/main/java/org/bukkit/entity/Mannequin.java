// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import net.kyori.adventure.text.Component;

public interface Mannequin extends LivingEntity {
    void setProfile(ResolvableProfile profile);
    void setDescription(Component description);
    void setImmovable(boolean immovable);
}
