// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.CachedServerIcon;

public interface Server {
    Logger getLogger();
    String getVersion();
    String getMinecraftVersion();
    int getMaxPlayers();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    PluginCommand getPluginCommand(String name);
    Entity getEntity(UUID uuid);
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    double[] getTPS();
    double getAverageTickTime();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    BukkitScheduler getScheduler();
    ScoreboardManager getScoreboardManager();
    World getWorld(String name);
    World getWorld(UUID uid);
    List<World> getWorlds();
    File getWorldContainer();
    World createWorld(WorldCreator creator);
    boolean unloadWorld(World world, boolean save);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    CachedServerIcon loadServerIcon(File file) throws Exception;
    CachedServerIcon loadServerIcon(BufferedImage image) throws Exception;
    PlayerProfile createProfile(String name);
}
