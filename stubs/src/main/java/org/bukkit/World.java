// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {

    String getName();
    File getWorldFolder();
    Environment getEnvironment();
    long getSeed();
    int getMinHeight();
    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);
    Block getHighestBlockAt(int x, int z);
    Chunk getChunkAt(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);
    Chunk[] getLoadedChunks();
    boolean isChunkLoaded(int x, int z);

    Location getSpawnLocation();

    List<Entity> getEntities();
    List<Player> getPlayers();
    Entity spawnEntity(Location location, EntityType type);
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
    Item dropItemNaturally(Location location, ItemStack item);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                       double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                           double offsetZ, double extra, T data);

    long getTime();
    void setTime(long time);
    boolean hasStorm();
    void setStorm(boolean hasStorm);
    boolean isThundering();
    void setThundering(boolean thundering);
    int getWeatherDuration();
    void setWeatherDuration(int duration);
    void setThunderDuration(int duration);
    Difficulty getDifficulty();
    void setDifficulty(Difficulty difficulty);
    boolean getPVP();
    void setPVP(boolean pvp);
    boolean getAllowAnimals();
    boolean getAllowMonsters();
    void setSpawnFlags(boolean allowMonsters, boolean allowAnimals);
    <T> boolean setGameRule(GameRule<T> rule, T newValue);
    <T> T getGameRuleValue(GameRule<T> rule);

    /**
     * Bukkit's Environment constants also carry numeric ids, read through getId(); these carry
     * none.
     */
    enum Environment {
        NORMAL, NETHER, THE_END, CUSTOM
    }
}
