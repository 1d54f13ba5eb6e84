// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.entity;

/** The entity types ShadowBasics names, plus common mobs for spawners and /killall; not the full list. */
public enum EntityType {
    // living
    BAT(true, true), BEE(true, true), BLAZE(true, true), CAT(true, true), CAVE_SPIDER(true, true),
    CHICKEN(true, true), COW(true, true), CREEPER(true, true), DROWNED(true, true), ENDERMAN(true, true),
    FOX(true, true), GHAST(true, true), HORSE(true, true), HUSK(true, true), IRON_GOLEM(true, true),
    MAGMA_CUBE(true, true), PARROT(true, true), PIG(true, true), PILLAGER(true, true), RABBIT(true, true),
    SHEEP(true, true), SILVERFISH(true, true), SKELETON(true, true), SLIME(true, true), SPIDER(true, true),
    SQUID(true, true), STRAY(true, true), VILLAGER(true, true), WITCH(true, true), WITHER_SKELETON(true, true),
    WOLF(true, true), ZOMBIE(true, true), ZOMBIE_VILLAGER(true, true), ZOMBIFIED_PIGLIN(true, true),
    MANNEQUIN(true, true),
    // not living
    ARMOR_STAND(true, true), ARROW(false, true), EXPERIENCE_ORB(false, true), FALLING_BLOCK(false, true),
    INTERACTION(false, true), ITEM(false, true), ITEM_DISPLAY(false, true), ITEM_FRAME(false, true),
    LIGHTNING_BOLT(false, true), MINECART(false, true), TEXT_DISPLAY(false, true), TNT(false, true),
    PLAYER(true, false), UNKNOWN(false, false);

    private final boolean alive;
    private final boolean spawnable;

    EntityType(boolean alive, boolean spawnable) {
        this.alive = alive;
        this.spawnable = spawnable;
    }

    public boolean isAlive() { return alive; }

    public boolean isSpawnable() { return spawnable; }
}
