// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.enchantments;

import org.bukkit.Keyed;

import standin.server.Registries;

/**
 * Only these 23 enchantments have constants. Vanilla keys such as loyalty, riptide or sweeping
 * edge have no field here.
 */
public abstract class Enchantment implements Keyed {
    public static final Enchantment AQUA_AFFINITY = Registries.enchantment("aqua_affinity", 1);
    public static final Enchantment BLAST_PROTECTION = Registries.enchantment("blast_protection", 4);
    public static final Enchantment EFFICIENCY = Registries.enchantment("efficiency", 5);
    public static final Enchantment FEATHER_FALLING = Registries.enchantment("feather_falling", 4);
    public static final Enchantment FIRE_ASPECT = Registries.enchantment("fire_aspect", 2);
    public static final Enchantment FIRE_PROTECTION = Registries.enchantment("fire_protection", 4);
    public static final Enchantment FLAME = Registries.enchantment("flame", 1);
    public static final Enchantment FORTUNE = Registries.enchantment("fortune", 3);
    public static final Enchantment INFINITY = Registries.enchantment("infinity", 1);
    public static final Enchantment KNOCKBACK = Registries.enchantment("knockback", 2);
    public static final Enchantment LOOTING = Registries.enchantment("looting", 3);
    public static final Enchantment LURE = Registries.enchantment("lure", 3);
    public static final Enchantment MENDING = Registries.enchantment("mending", 1);
    public static final Enchantment POWER = Registries.enchantment("power", 5);
    public static final Enchantment PROJECTILE_PROTECTION = Registries.enchantment("projectile_protection", 4);
    public static final Enchantment PROTECTION = Registries.enchantment("protection", 4);
    public static final Enchantment PUNCH = Registries.enchantment("punch", 2);
    public static final Enchantment RESPIRATION = Registries.enchantment("respiration", 3);
    public static final Enchantment SHARPNESS = Registries.enchantment("sharpness", 5);
    public static final Enchantment SILK_TOUCH = Registries.enchantment("silk_touch", 1);
    public static final Enchantment SMITE = Registries.enchantment("smite", 5);
    public static final Enchantment THORNS = Registries.enchantment("thorns", 3);
    public static final Enchantment UNBREAKING = Registries.enchantment("unbreaking", 3);

    public abstract int getMaxLevel();
}
