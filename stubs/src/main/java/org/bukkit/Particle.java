// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit;

public enum Particle {
    ANGRY_VILLAGER, BUBBLE, CHERRY_LEAVES, CLOUD, CRIT, DRAGON_BREATH, DRIPPING_WATER, DUST(DustOptions.class),
    ELECTRIC_SPARK, ENCHANT, END_ROD, ENTITY_EFFECT(Color.class), EXPLOSION, FIREWORK, FLAME, GLOW, HAPPY_VILLAGER,
    HEART, LAVA, NOTE, PORTAL, SMOKE, SNOWFLAKE, SOUL, SOUL_FIRE_FLAME, SPLASH, TOTEM_OF_UNDYING, WAX_ON, WITCH;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() { return dataType; }

    public static class DustOptions {

        private final Color color;
        private final float size;

        /**
         * This stub accepts a null color, which Bukkit rejects, and it keeps the size with no
         * getter for it.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }
    }
}
