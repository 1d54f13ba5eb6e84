// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.potion;

import org.bukkit.Keyed;

public abstract class PotionEffectType implements Keyed {
}
