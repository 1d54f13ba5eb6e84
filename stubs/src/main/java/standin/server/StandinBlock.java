// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;

/** A block position in a stand-in world; reads and writes go to the world. */
final class StandinBlock implements Block {

    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    static boolean isSign(Material type) { return type.name().endsWith("_SIGN"); }

    static boolean isWallSign(Material type) { return type.name().endsWith("_WALL_SIGN"); }

    @Override public World getWorld() { return world; }
    @Override public int getY() { return y; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return world.typeAt(x, y, z); }
    @Override public void setType(Material type) { world.setType(x, y, z, type); }

    @Override
    public BlockData getBlockData() {
        Material type = getType();
        // Only wall signs carry data here, namely their facing. Every other block gets a bare
        // anonymous BlockData, whereas Paper returns data for the block's material and its
        // properties.
        return isWallSign(type) ? new WallSignData(world.peekCell(x, y, z).facing) : new BlockData() { };
    }

    @Override
    public BlockState getState() {
        Material type = getType();
        // Only signs and spawners get typed states here, whereas Paper returns its other
        // BlockState subtypes, such as containers, for their blocks.
        if (isSign(type)) return new SignState(this);
        if (type == Material.SPAWNER) return new SpawnerState(this);
        return new State(this);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return new StandinBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return ((x * 31 + y) * 31 + z) * 31 + world.hashCode(); }

    @Override
    public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}"; }

    record WallSignData(BlockFace getFacing) implements WallSign {
    }

    /** A snapshot of a block; update writes it back. */
    static class State implements BlockState {
        final StandinBlock block;
        final Material type;
        final StandinWorld.Cell cell;

        State(StandinBlock block) {
            this.block = block;
            this.type = block.getType();
            StandinWorld.Cell live = block.world.peekCell(block.x, block.y, block.z);
            this.cell = new StandinWorld.Cell(type);
            cell.facing = live.facing;
            System.arraycopy(live.front, 0, cell.front, 0, 4);
            System.arraycopy(live.back, 0, cell.back, 0, 4);
            cell.spawnedType = live.spawnedType;
            cell.data.values.putAll(live.data.values);
        }

        /** Without force, fails when the block has changed type since the snapshot. */
        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            // applyPhysics is ignored here, whereas Bukkit updates neighbouring blocks when it is
            // true.
            if (!force && block.getType() != type) return false;
            StandinWorld.Cell out = new StandinWorld.Cell(type);
            out.facing = cell.facing;
            System.arraycopy(cell.front, 0, out.front, 0, 4);
            System.arraycopy(cell.back, 0, out.back, 0, 4);
            out.spawnedType = cell.spawnedType;
            out.data.values.putAll(cell.data.values);
            block.world.setCell(block.x, block.y, block.z, out);
            return true;
        }

        public PersistentDataContainer getPersistentDataContainer() { return cell.data; }
    }

    static final class SignState extends State implements Sign {
        SignState(StandinBlock block) {
            super(block);
        }

        @Override
        public SignSide getSide(Side side) {
            Component[] lines = side == Side.FRONT ? cell.front : cell.back;
            return new SignSide() {
                @Override public List<Component> lines() { return new ArrayList<>(Arrays.asList(lines)); }
            };
        }
    }

    static final class SpawnerState extends State implements CreatureSpawner {
        SpawnerState(StandinBlock block) {
            super(block);
        }

        @Override public EntityType getSpawnedType() { return cell.spawnedType; }
        @Override public void setSpawnedType(EntityType type) { cell.spawnedType = type; }
    }
}
