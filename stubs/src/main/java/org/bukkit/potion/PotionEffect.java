// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.potion;

public class PotionEffect {

    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type) {
        this.type = type;
    }

    public PotionEffectType getType() { return type; }
}
