// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Paper inherits the health methods from Damageable and getAttribute from Attributable. This stub
 * declares them itself.
 */
public interface LivingEntity extends Entity {
    double getHealth();
    void setHealth(double health);
    AttributeInstance getAttribute(Attribute attribute);
    Player getKiller();
    void setNoDamageTicks(int ticks);
    Collection<PotionEffect> getActivePotionEffects();
    void removePotionEffect(PotionEffectType type);
    void setCollidable(boolean collidable);
    void setCanPickupItems(boolean pickup);
    Location getEyeLocation();
    Block getTargetBlockExact(int maxDistance);
}
