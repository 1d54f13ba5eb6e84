// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import net.kyori.adventure.text.Component;

/**
 * A flat world kept in memory: bedrock at the bottom, stone up to y=63, grass at y=64 and air
 * above. Changed blocks are kept in a map; entities, chunks, time, weather and rules live here.
 */
final class StandinWorld implements World {

    static final int MIN_HEIGHT = -64;
    static final int MAX_HEIGHT = 320;
    static final int GROUND = 64;

    /** A changed block: its type and what a sign or spawner keeps. */
    static final class Cell {
        final Material type;
        BlockFace facing = BlockFace.NORTH;
        final Component[] front = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};
        final Component[] back = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};
        EntityType spawnedType;
        final DataContainer data = new DataContainer();

        Cell(Material type) {
            this.type = type;
        }
    }

    record ChunkImpl(StandinWorld getWorld, int getX, int getZ) implements Chunk {
    }

    private final StandinServer server;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final long seed;
    private final Random weatherRandom;
    private final Map<Long, Cell> cells = new ConcurrentHashMap<>();
    private final Map<UUID, StandinEntity> entities = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();
    private final Map<GameRule<?>, Object> rules = new ConcurrentHashMap<>();
    private volatile Location spawn;
    private volatile long fullTime;
    private volatile boolean storm;
    private volatile boolean thundering;
    private volatile int weatherDuration;
    private volatile int thunderDuration;
    private volatile Difficulty difficulty = Difficulty.NORMAL;
    private volatile boolean pvp = true;
    private volatile boolean allowMonsters = true;
    private volatile boolean allowAnimals = true;

    StandinWorld(StandinServer server, String name, Environment environment, long seed) {
        this.server = server;
        this.name = name;
        // The UUID is derived from the name, so a world of the same name always gets the same
        // UUID; Paper reads a world's UUID from its uid.dat file instead.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.environment = environment;
        this.seed = seed;
        this.weatherRandom = new Random(seed);
        this.weatherDuration = 12000 + weatherRandom.nextInt(168000);
        this.thunderDuration = 12000 + weatherRandom.nextInt(168000);
        this.spawn = new Location(this, 0.5, GROUND + 1, 0.5);
        // Spawn chunks stay loaded, as on a real server.
        for (int cx = -2; cx <= 2; cx++) for (int cz = -2; cz <= 2; cz++) loadedChunks.add(chunkKey(cx, cz));
    }

    private static long pos(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    private static long chunkKey(int cx, int cz) { return (long) cx << 32 | (cz & 0xFFFFFFFFL); }

    private static Material terrain(int y) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return Material.VOID_AIR;
        if (y == MIN_HEIGHT) return Material.BEDROCK;
        if (y < GROUND - 3) return Material.STONE;
        if (y < GROUND) return Material.DIRT;
        if (y == GROUND) return Material.GRASS_BLOCK;
        return Material.AIR;
    }

    Material typeAt(int x, int y, int z) {
        Cell cell = cells.get(pos(x, y, z));
        return cell != null ? cell.type : terrain(y);
    }

    /** The stored state of a block, or a fresh one for untouched ground (not stored). */
    Cell peekCell(int x, int y, int z) {
        Cell cell = cells.get(pos(x, y, z));
        return cell != null ? cell : new Cell(terrain(y));
    }

    /** The stored state of a block, made on first use. */
    Cell cellAt(int x, int y, int z) {
        return cells.computeIfAbsent(pos(x, y, z), k -> new Cell(terrain(y)));
    }

    /** Sets a block and drops what the block kept before. */
    void setType(int x, int y, int z, Material type) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return;
        cells.put(pos(x, y, z), new Cell(type));
    }

    void setCell(int x, int y, int z, Cell cell) {
        if (y >= MIN_HEIGHT && y < MAX_HEIGHT) cells.put(pos(x, y, z), cell);
    }

    @Override public String getName() { return name; }
    UUID uid() { return uid; }
    @Override public File getWorldFolder() { return new File(server.getWorldContainer(), name); }
    @Override public Environment getEnvironment() { return environment; }
    @Override public long getSeed() { return seed; }
    /**
     * Every environment gets the same range from -64 to 320 here; on Paper the nether and the end
     * have their own heights.
     */
    @Override public int getMinHeight() { return MIN_HEIGHT; }
    @Override public int getMaxHeight() { return MAX_HEIGHT; }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }

    int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_HEIGHT - 1; y > MIN_HEIGHT; y--) if (!typeAt(x, y, z).isAir()) return y;
        return MIN_HEIGHT;
    }

    /**
     * Any non-air block counts as the top here, while Paper by default reads the MOTION_BLOCKING
     * heightmap, which passes over blocks such as flowers and torches.
     */
    @Override public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }

    @Override
    public Chunk getChunkAt(int x, int z) {
        loadedChunks.add(chunkKey(x, z));
        return new ChunkImpl(this, x, z);
    }

    // Flat chunks are made at once, so the future is already complete.
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        // The generate flag is ignored and a chunk is always returned; Paper completes with null
        // for a chunk that is not generated when generate is false.
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    @Override
    public Chunk[] getLoadedChunks() {
        List<Chunk> out = new ArrayList<>();
        for (long key : loadedChunks) out.add(new ChunkImpl(this, (int) (key >> 32), (int) key));
        return out.toArray(new Chunk[0]);
    }

    @Override public boolean isChunkLoaded(int x, int z) { return loadedChunks.contains(chunkKey(x, z)); }

    @Override public Location getSpawnLocation() { return spawn.clone(); }

    void addEntity(StandinEntity entity) {
        entities.put(entity.getUniqueId(), entity);
        loadedChunks.add(chunkKey((int) Math.floor(entity.x) >> 4, (int) Math.floor(entity.z) >> 4));
    }

    void removeEntity(StandinEntity entity) { entities.remove(entity.getUniqueId()); }

    StandinEntity entity(UUID id) { return entities.get(id); }

    @Override
    public List<Entity> getEntities() {
        synchronized (entities) { return new ArrayList<>(entities.values()); }
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        // No spawn event is fired, so nothing can cancel the spawn, unlike Paper, which fires
        // EntitySpawnEvent or CreatureSpawnEvent here.
        StandinEntity entity = StandinEntity.create(server, type, at(location));
        addEntity(entity);
        return entity;
    }

    /** The function sees the entity before it enters the world, as in Paper. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        T entity = clazz.cast(StandinEntity.create(server, StandinEntity.typeOf(clazz), at(location)));
        if (function != null) function.accept(entity);
        addEntity((StandinEntity) entity);
        return entity;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the given location with no ItemSpawnEvent; Paper scatters a
        // natural drop by a small random offset and fires that event.
        StandinEntity.ItemImpl drop = new StandinEntity.ItemImpl(server, at(location), item);
        addEntity(drop);
        return drop;
    }

    private Location at(Location location) {
        Location l = location.clone();
        l.setWorld(this);
        return l;
    }

    /** The last particles drawn here, oldest first, as "PARTICLE x y z [#rrggbb]": what a client nearby would see. */
    private final Deque<String> drawn = new ConcurrentLinkedDeque<>();

    List<String> drawn() { return new ArrayList<>(drawn); }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) {
        if (particle.getDataType() != Void.class && (data == null || !particle.getDataType().isInstance(data))) {
            throw new IllegalArgumentException("Particle " + particle + " needs data of " + particle.getDataType());
        }
        org.bukkit.Color colour = data instanceof Particle.DustOptions dust ? dust.getColor()
                : data instanceof org.bukkit.Color c ? c : null;
        // One line is recorded per call and nothing is sent to players; count, the offsets and
        // extra are ignored, where Paper spreads count particles across the offsets.
        drawn.addLast(String.format(Locale.ROOT, "%s %.2f %.2f %.2f", particle, location.getX(), location.getY(),
                location.getZ()) + (colour == null ? "" : String.format(Locale.ROOT, " #%06x", colour.asRGB())));
        if (drawn.size() > 10000) drawn.pollFirst();
    }

    @Override public long getTime() { return fullTime % 24000; }

    @Override
    public void setTime(long time) {
        long margin = (time - fullTime) % 24000;
        if (margin < 0) margin += 24000;
        // No TimeSkipEvent is fired here, as Paper does when the time is changed.
        fullTime += margin;
    }

    @Override public boolean hasStorm() { return storm; }
    @Override public void setStorm(boolean hasStorm) { storm = hasStorm; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean thundering) { this.thundering = thundering; }
    @Override public int getWeatherDuration() { return weatherDuration; }
    @Override public void setWeatherDuration(int duration) { weatherDuration = duration; }
    @Override public void setThunderDuration(int duration) { thunderDuration = duration; }
    @Override public Difficulty getDifficulty() { return difficulty; }
    @Override public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    @Override public boolean getPVP() { return pvp; }
    @Override public void setPVP(boolean pvp) { this.pvp = pvp; }
    @Override public boolean getAllowAnimals() { return allowAnimals; }
    @Override public boolean getAllowMonsters() { return allowMonsters; }

    @Override
    public void setSpawnFlags(boolean allowMonsters, boolean allowAnimals) {
        this.allowMonsters = allowMonsters;
        this.allowAnimals = allowAnimals;
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        // Paper throws IllegalArgumentException for a null rule or value; this stub returns false
        // instead.
        if (rule == null || newValue == null || !rule.getType().isInstance(newValue)) return false;
        // Only stored rules have a value, so getGameRuleValue gives null for any other rule, where
        // Paper gives the rule's default.
        rules.put(rule, newValue);
        return true;
    }

    /** The value set for the rule; null while nobody set it. */
    @Override
    public <T> T getGameRuleValue(GameRule<T> rule) { return rule.getType().cast(rules.get(rule)); }

    /** A boolean rule's value; rules nobody set read as the given vanilla default. */
    boolean rule(GameRule<Boolean> rule, boolean vanillaDefault) {
        Object v = rules.get(rule);
        return v instanceof Boolean b ? b : vanillaDefault;
    }

    /** One tick of time and weather. */
    void tick() {
        if (rule(GameRule.DO_DAYLIGHT_CYCLE, true)) fullTime++;
        if (!rule(GameRule.DO_WEATHER_CYCLE, true)) return;
        if (--weatherDuration <= 0) {
            storm = !storm;
            weatherDuration = storm ? 12000 + weatherRandom.nextInt(12000) : 12000 + weatherRandom.nextInt(168000);
        }
        if (--thunderDuration <= 0) {
            thundering = !thundering;
            thunderDuration = thundering ? 3600 + weatherRandom.nextInt(12000) : 12000 + weatherRandom.nextInt(168000);
        }
    }

    @Override
    public String toString() { return "StandinWorld{name=" + name + "}"; }
}
