package net.lorletix.basics.module.particle;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;

/**
 * One particle effect you can put on yourself.
 *
 * @param id          the effect's id
 * @param shape       how the cloud of particles is laid out around the player
 * @param particle    which Bukkit particle to throw
 * @param colour      the default dust or spell colour
 * @param count       how many particles are thrown
 * @param speed       the speed of the particles
 * @param size        dust size
 * @param permission  the node needed to wear it
 * @param group       the group it belongs to in the menu
 * @param displayName the menu name
 * @param lore        the description lines shown in the menu
 * @param icon        the menu item material
 */
public record ParticleEffect(
        String id,
        Shape shape,
        Particle particle,
        Color colour,
        int count,
        double speed,
        double size,
        String permission,
        String group,
        String displayName,
        List<String> lore,
        org.bukkit.Material icon
) {

    /** How an effect is laid out around the player. */
    public enum Shape {
        HALO,
        AURA,
        TRAIL,
        FEET,
        WINGS,
        ORBIT,
        BEAM,
        RAIN,
        HELIX
    }

    /** True for the particles that {@code /pp color} can recolour. */
    public boolean colourable() {
        // Only DUST and ENTITY_EFFECT take a colour. Every other particle ignores one, so /pp
        // color refuses them.
        return particle == Particle.DUST || particle == Particle.ENTITY_EFFECT;
    }
}
