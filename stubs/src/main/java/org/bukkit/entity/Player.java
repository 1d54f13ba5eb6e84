// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Paper's Player also extends Conversable and PluginMessageRecipient, which this stub leaves out.
 */
public interface Player extends HumanEntity, OfflinePlayer {
    Component displayName();
    void displayName(Component displayName);
    void playerListName(Component name);

    Component playerListName();
    InetSocketAddress getAddress();
    int getPing();
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    void setFlySpeed(float value);
    void setWalkSpeed(float value);
    float getWalkSpeed();
    float getExp();
    void setExp(float exp);
    int getLevel();
    void setLevel(int level);
    void giveExp(int amount);
    boolean isSneaking();
    void hideEntity(Plugin plugin, Entity entity);
    void showEntity(Plugin plugin, Entity entity);
    boolean canSee(Entity entity);
    void kick(Component message);
    boolean performCommand(String command);
    void setScoreboard(Scoreboard scoreboard);

    Scoreboard getScoreboard();
    void playSound(Location location, Sound sound, float volume, float pitch);
}
