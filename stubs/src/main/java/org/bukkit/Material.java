// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit;

import java.util.Locale;

/**
 * The materials ShadowBasics names, plus the blocks and items a kit, menu or config file
 * plausibly uses; not the full list.
 */
public enum Material implements Keyed {
    AIR(Kind.AIR, 64),
    CAVE_AIR(Kind.TECHNICAL_AIR, 64),
    VOID_AIR(Kind.TECHNICAL_AIR, 64),
    STONE(Kind.SOLID, 64),
    DEEPSLATE(Kind.SOLID, 64),
    GRASS_BLOCK(Kind.SOLID, 64),
    DIRT(Kind.SOLID, 64),
    COBBLESTONE(Kind.SOLID, 64),
    OAK_PLANKS(Kind.SOLID, 64),
    SPRUCE_PLANKS(Kind.SOLID, 64),
    BEDROCK(Kind.SOLID, 64),
    SAND(Kind.SOLID, 64),
    GRAVEL(Kind.SOLID, 64),
    OAK_LOG(Kind.SOLID, 64),
    OAK_LEAVES(Kind.SOLID, 64),
    GLASS(Kind.SOLID, 64),
    SANDSTONE(Kind.SOLID, 64),
    OBSIDIAN(Kind.SOLID, 64),
    NETHERRACK(Kind.SOLID, 64),
    END_STONE(Kind.SOLID, 64),
    GLOWSTONE(Kind.SOLID, 64),
    MAGMA_BLOCK(Kind.SOLID, 64),
    ICE(Kind.SOLID, 64),
    SNOW_BLOCK(Kind.SOLID, 64),
    STONE_BRICKS(Kind.SOLID, 64),
    DIAMOND_ORE(Kind.SOLID, 64),
    IRON_BLOCK(Kind.SOLID, 64),
    GOLD_BLOCK(Kind.SOLID, 64),
    DIAMOND_BLOCK(Kind.SOLID, 64),
    EMERALD_BLOCK(Kind.SOLID, 64),
    NETHERITE_BLOCK(Kind.SOLID, 64),
    WHITE_WOOL(Kind.SOLID, 64),
    LIME_CONCRETE(Kind.SOLID, 64),
    RED_CONCRETE(Kind.SOLID, 64),
    CHEST(Kind.SOLID, 64),
    ENDER_CHEST(Kind.SOLID, 64),
    CRAFTING_TABLE(Kind.SOLID, 64),
    FURNACE(Kind.SOLID, 64),
    ANVIL(Kind.SOLID, 64),
    ENCHANTING_TABLE(Kind.SOLID, 64),
    BOOKSHELF(Kind.SOLID, 64),
    BEACON(Kind.SOLID, 64),
    TNT(Kind.SOLID, 64),
    SPAWNER(Kind.SOLID, 64),
    HOPPER(Kind.SOLID, 64),
    CACTUS(Kind.SOLID, 64),
    BARRIER(Kind.SOLID, 64),
    OAK_FENCE(Kind.SOLID, 64),
    OAK_DOOR(Kind.SOLID, 64),
    BLACK_STAINED_GLASS_PANE(Kind.SOLID, 64),
    GRAY_STAINED_GLASS_PANE(Kind.SOLID, 64),
    WHITE_STAINED_GLASS_PANE(Kind.SOLID, 64),
    LIME_STAINED_GLASS_PANE(Kind.SOLID, 64),
    RED_STAINED_GLASS_PANE(Kind.SOLID, 64),
    POINTED_DRIPSTONE(Kind.SOLID, 64),
    CAMPFIRE(Kind.SOLID, 64),
    SOUL_CAMPFIRE(Kind.SOLID, 64),
    LANTERN(Kind.SOLID, 64),
    RED_BED(Kind.SOLID, 1),
    OAK_SIGN(Kind.SOLID, 16),
    SHORT_GRASS(Kind.PLANT, 64),
    OAK_SAPLING(Kind.PLANT, 64),
    DANDELION(Kind.PLANT, 64),
    POPPY(Kind.PLANT, 64),
    WITHER_ROSE(Kind.PLANT, 64),
    /**
     * The kind PLANT makes isItem true for the berry bush here, while in Bukkit this material is a
     * block with no item, so isItem gives false.
     */
    SWEET_BERRY_BUSH(Kind.PLANT, 64),
    COBWEB(Kind.PLANT, 64),
    TORCH(Kind.PLANT, 64),
    SNOW(Kind.PLANT, 64),
    WATER(Kind.TECHNICAL, 64),
    LAVA(Kind.TECHNICAL, 64),
    FIRE(Kind.TECHNICAL, 64),
    SOUL_FIRE(Kind.TECHNICAL, 64),
    NETHER_PORTAL(Kind.TECHNICAL, 64),
    END_PORTAL(Kind.TECHNICAL, 64),
    OAK_WALL_SIGN(Kind.TECHNICAL, 64),
    POWDER_SNOW(Kind.TECHNICAL, 64),
    WOODEN_SWORD(Kind.ITEM, 1),
    STONE_SWORD(Kind.ITEM, 1),
    IRON_SWORD(Kind.ITEM, 1),
    DIAMOND_SWORD(Kind.ITEM, 1),
    NETHERITE_SWORD(Kind.ITEM, 1),
    WOODEN_PICKAXE(Kind.ITEM, 1),
    STONE_PICKAXE(Kind.ITEM, 1),
    IRON_PICKAXE(Kind.ITEM, 1),
    DIAMOND_PICKAXE(Kind.ITEM, 1),
    NETHERITE_PICKAXE(Kind.ITEM, 1),
    STONE_AXE(Kind.ITEM, 1),
    STONE_SHOVEL(Kind.ITEM, 1),
    IRON_AXE(Kind.ITEM, 1),
    WOODEN_AXE(Kind.ITEM, 1),
    WOODEN_SHOVEL(Kind.ITEM, 1),
    FEATHER(Kind.ITEM, 64),
    ARMOR_STAND(Kind.ITEM, 16),
    END_ROD(Kind.PLANT, 64),
    DIAMOND_AXE(Kind.ITEM, 1),
    NETHERITE_AXE(Kind.ITEM, 1),
    IRON_SHOVEL(Kind.ITEM, 1),
    DIAMOND_SHOVEL(Kind.ITEM, 1),
    BOW(Kind.ITEM, 1),
    CROSSBOW(Kind.ITEM, 1),
    TRIDENT(Kind.ITEM, 1),
    MACE(Kind.ITEM, 1),
    SHIELD(Kind.ITEM, 1),
    FISHING_ROD(Kind.ITEM, 1),
    SHEARS(Kind.ITEM, 1),
    FLINT_AND_STEEL(Kind.ITEM, 1),
    LEATHER_HELMET(Kind.ITEM, 1),
    LEATHER_CHESTPLATE(Kind.ITEM, 1),
    LEATHER_LEGGINGS(Kind.ITEM, 1),
    LEATHER_BOOTS(Kind.ITEM, 1),
    IRON_HELMET(Kind.ITEM, 1),
    IRON_CHESTPLATE(Kind.ITEM, 1),
    IRON_LEGGINGS(Kind.ITEM, 1),
    IRON_BOOTS(Kind.ITEM, 1),
    DIAMOND_HELMET(Kind.ITEM, 1),
    DIAMOND_CHESTPLATE(Kind.ITEM, 1),
    DIAMOND_LEGGINGS(Kind.ITEM, 1),
    DIAMOND_BOOTS(Kind.ITEM, 1),
    NETHERITE_HELMET(Kind.ITEM, 1),
    NETHERITE_CHESTPLATE(Kind.ITEM, 1),
    NETHERITE_LEGGINGS(Kind.ITEM, 1),
    NETHERITE_BOOTS(Kind.ITEM, 1),
    ELYTRA(Kind.ITEM, 1),
    WATER_BUCKET(Kind.ITEM, 1),
    LAVA_BUCKET(Kind.ITEM, 1),
    POTION(Kind.ITEM, 1),
    WRITABLE_BOOK(Kind.ITEM, 1),
    /**
     * The max stack is 1 here, while vanilla and Bukkit let written books stack to 16.
     */
    WRITTEN_BOOK(Kind.ITEM, 1),
    ENCHANTED_BOOK(Kind.ITEM, 1),
    TOTEM_OF_UNDYING(Kind.ITEM, 1),
    ENDER_PEARL(Kind.ITEM, 16),
    BUCKET(Kind.ITEM, 16),
    /**
     * The max stack is 16 here, while vanilla and Bukkit give splash potions a max stack of 1.
     */
    SPLASH_POTION(Kind.ITEM, 16),
    APPLE(Kind.ITEM, 64),
    GOLDEN_APPLE(Kind.ITEM, 64),
    ENCHANTED_GOLDEN_APPLE(Kind.ITEM, 64),
    BREAD(Kind.ITEM, 64),
    COOKED_BEEF(Kind.ITEM, 64),
    COOKED_PORKCHOP(Kind.ITEM, 64),
    CARROT(Kind.ITEM, 64),
    GOLDEN_CARROT(Kind.ITEM, 64),
    COOKIE(Kind.ITEM, 64),
    COAL(Kind.ITEM, 64),
    COPPER_INGOT(Kind.ITEM, 64),
    IRON_INGOT(Kind.ITEM, 64),
    GOLD_INGOT(Kind.ITEM, 64),
    NETHERITE_INGOT(Kind.ITEM, 64),
    DIAMOND(Kind.ITEM, 64),
    EMERALD(Kind.ITEM, 64),
    LAPIS_LAZULI(Kind.ITEM, 64),
    REDSTONE(Kind.ITEM, 64),
    STICK(Kind.ITEM, 64),
    BLAZE_ROD(Kind.ITEM, 64),
    BLAZE_POWDER(Kind.ITEM, 64),
    ENDER_EYE(Kind.ITEM, 64),
    NETHER_STAR(Kind.ITEM, 64),
    EXPERIENCE_BOTTLE(Kind.ITEM, 64),
    GLASS_BOTTLE(Kind.ITEM, 64),
    ARROW(Kind.ITEM, 64),
    FIREWORK_ROCKET(Kind.ITEM, 64),
    BOOK(Kind.ITEM, 64),
    PAPER(Kind.ITEM, 64),
    NAME_TAG(Kind.ITEM, 64),
    CLOCK(Kind.ITEM, 64),
    COMPASS(Kind.ITEM, 64),
    RECOVERY_COMPASS(Kind.ITEM, 64),
    PLAYER_HEAD(Kind.ITEM, 64),
    WHITE_DYE(Kind.ITEM, 64),
    GRAY_DYE(Kind.ITEM, 64),
    BLACK_DYE(Kind.ITEM, 64),
    RED_DYE(Kind.ITEM, 64),
    LIME_DYE(Kind.ITEM, 64),
    YELLOW_DYE(Kind.ITEM, 64),
    ZOMBIE_SPAWN_EGG(Kind.ITEM, 64);

    private enum Kind { AIR, TECHNICAL_AIR, SOLID, PLANT, TECHNICAL, ITEM }

    private final Kind kind;
    private final int maxStack;
    private final short durability;

    Material(Kind kind, int maxStack) {
        this.kind = kind;
        this.maxStack = maxStack;
        this.durability = durabilityOf(name());
    }

    // Vanilla durabilities of the tools and armour listed above; 0 for everything else.
    private static short durabilityOf(String name) {
        switch (name) {
            case "BOW": return 384;
            case "CROSSBOW": return 465;
            case "TRIDENT": return 250;
            case "MACE": return 500;
            case "SHIELD": return 336;
            case "FISHING_ROD": case "FLINT_AND_STEEL": return 64;
            case "SHEARS": return 238;
            case "ELYTRA": return 432;
            default: break;
        }
        int dash = name.indexOf('_');
        if (dash < 0) return 0;
        String tier = name.substring(0, dash);
        String piece = name.substring(dash + 1);
        int armour = switch (piece) {
            case "HELMET" -> 11;
            case "CHESTPLATE" -> 16;
            case "LEGGINGS" -> 15;
            case "BOOTS" -> 13;
            default -> 0;
        };
        if (armour > 0) {
            int factor = switch (tier) {
                case "LEATHER" -> 5;
                case "IRON", "CHAINMAIL" -> 15;
                case "GOLDEN" -> 7;
                case "DIAMOND" -> 33;
                case "NETHERITE" -> 37;
                default -> 0;
            };
            return (short) (armour * factor);
        }
        if (!(piece.equals("SWORD") || piece.equals("PICKAXE") || piece.equals("AXE") || piece.equals("SHOVEL")
                || piece.equals("HOE"))) return 0;
        return switch (tier) {
            case "WOODEN" -> 59;
            case "STONE" -> 131;
            case "IRON" -> 250;
            case "GOLDEN" -> 32;
            case "DIAMOND" -> 1561;
            case "NETHERITE" -> 2031;
            default -> 0;
        };
    }

    public boolean isAir() { return kind == Kind.AIR || kind == Kind.TECHNICAL_AIR; }

    public boolean isSolid() { return kind == Kind.SOLID; }

    public boolean isItem() { return kind != Kind.TECHNICAL && kind != Kind.TECHNICAL_AIR; }

    public int getMaxStackSize() { return maxStack; }

    public short getMaxDurability() { return durability; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** Accepts {@code stone}, {@code STONE} and {@code minecraft:stone}; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, unlike Bukkit, which rejects null with an
        // IllegalArgumentException.
        if (name == null) return null;
        // This stub trims the name, strips an upper-case MINECRAFT: prefix and turns '-' into '_'.
        // Bukkit strips only a lower-case minecraft: prefix, turns whitespace into '_' and drops
        // other non-word characters, so "oak-log" matches OAK_LOG here but not in Bukkit.
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        n = n.replace(' ', '_').replace('-', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
