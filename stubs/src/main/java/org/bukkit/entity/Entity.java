// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * Paper's Entity also extends Nameable and Metadatable, which this stub leaves out.
 */
public interface Entity extends CommandSender, PersistentDataHolder {
    int getEntityId();
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    CompletableFuture<Boolean> teleportAsync(Location location);
    CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);
    void setPose(Pose pose, boolean fixed);
    void setRotation(float yaw, float pitch);
    List<Entity> getNearbyEntities(double x, double y, double z);
    boolean isValid();
    boolean isDead();
    void remove();
    Component customName();
    void customName(Component customName);
    void setCustomNameVisible(boolean flag);
    boolean isInvulnerable();
    void setInvulnerable(boolean flag);
    void setSilent(boolean flag);
    void setPersistent(boolean persistent);
    void setFireTicks(int ticks);
    void setVisibleByDefault(boolean visible);
}
