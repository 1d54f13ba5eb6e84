package net.lorletix.basics.core.util;

import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/** Safe-spot checks, surface lookups and the text form of locations. */
public final class LocationUtil {

    /** What hurts to stand in or on when the caller gives no list of its own. */
    private static final Set<Material> DEFAULT_UNSAFE = Set.of(
            Material.LAVA, Material.FIRE, Material.SOUL_FIRE, Material.CACTUS, Material.MAGMA_BLOCK,
            Material.CAMPFIRE, Material.SOUL_CAMPFIRE, Material.SWEET_BERRY_BUSH, Material.WITHER_ROSE,
            Material.POWDER_SNOW);

    private LocationUtil() {
    }

    /**
     * The target itself when it is safe, otherwise the nearest safe spot within {@code radius}
     * blocks (nearest ring first, same height first), or null when there is none.
     */
    public static Location findSafe(Location target, int radius, Set<Material> unsafe, int airAbove,
                                    boolean requireGround) {
        if (isSafe(target, unsafe, airAbove, requireGround)) return target;
        int bx = target.getBlockX();
        int by = target.getBlockY();
        int bz = target.getBlockZ();
        for (int r = 0; r <= radius; r++) {
            for (int dy = 0; dy <= radius; dy = dy <= 0 ? 1 - dy : -dy) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Only the ring at distance r; inner columns were tried with smaller r.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        Location spot = new Location(target.getWorld(), bx + dx + 0.5, by + dy, bz + dz + 0.5,
                                target.getYaw(), target.getPitch());
                        if (isSafe(spot, unsafe, airAbove, requireGround)) return spot;
                    }
                }
                if (dy == -radius) break;
            }
        }
        return null;
    }

    /**
     * The feet position on top of the highest block of the column, centred on the block, or null
     * when the column holds nothing to stand on.
     */
    public static Location highestAt(World world, double x, double z, float yaw, float pitch) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        Block top = world.getHighestBlockAt(bx, bz);
        if (top == null || top.getType().isAir()) return null;
        return new Location(world, bx + 0.5, top.getY() + 1, bz + 0.5, yaw, pitch);
    }

    /**
     * True when the feet block and the {@code airAbove - 1} blocks over it leave room to stand,
     * nothing there or underneath is unsafe, and (if asked) the block below is solid.
     */
    public static boolean isSafe(Location feet, Set<Material> unsafe, int airAbove, boolean requireGround) {
        World world = feet.getWorld();
        if (world == null) return false;
        Set<Material> bad = unsafe == null || unsafe.isEmpty() ? DEFAULT_UNSAFE : unsafe;
        int x = feet.getBlockX();
        int y = feet.getBlockY();
        int z = feet.getBlockZ();
        if (y <= world.getMinHeight() || y + Math.max(1, airAbove) > world.getMaxHeight()) return false;
        for (int i = 0; i < Math.max(1, airAbove); i++) {
            Material type = world.getBlockAt(x, y + i, z).getType();
            if (type.isSolid() || bad.contains(type)) return false;
        }
        Material below = world.getBlockAt(x, y - 1, z).getType();
        if (bad.contains(below)) return false;
        return !requireGround || below.isSolid();
    }

    /** "world 12, 64, -30" for people. */
    public static String pretty(Location location) {
        if (location == null) return "-";
        String world = location.getWorld() == null ? "?" : location.getWorld().getName();
        return world + " " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
    }

    /** "world;x;y;z;yaw;pitch", short enough for the 160-character profile column. */
    public static String serialize(Location location) {
        return location.getWorld().getName() + ";" + num(location.getX()) + ";" + num(location.getY()) + ";"
                + num(location.getZ()) + ";" + num(location.getYaw()) + ";" + num(location.getPitch());
    }

    /** The location, or null for null or broken text and for a world that is not loaded. */
    public static Location deserialize(String text) {
        if (text == null || text.isBlank()) return null;
        String[] parts = text.split(";");
        if (parts.length < 4) return null;
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) return null;
        try {
            return new Location(world, Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]),
                    parts.length > 4 ? Float.parseFloat(parts[4]) : 0f,
                    parts.length > 5 ? Float.parseFloat(parts[5]) : 0f);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String num(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
