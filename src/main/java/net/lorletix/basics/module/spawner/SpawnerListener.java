/*
 * Guards spawners through Bukkit events: breaking one may drop a spawner item for its mob, placing
 * one is checked and given the item's mob, and explosions can be kept from destroying them. Every
 * rule comes from the shared SpawnerService, so a reload of its settings applies to the next
 * event. The handlers run at HIGH priority and skip events that are already cancelled. A refused
 * pickup leaves the break itself alone, so the block is removed with its normal drops.
 */
package net.lorletix.basics.module.spawner;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.lorletix.basics.ShadowCore;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Gates spawner pickup behind the allowed tool plus the mob permission, guards placement,
 * and keeps explosions from destroying spawners unless configured.
 */
final class SpawnerListener implements Listener {

    private final ShadowCore core;
    private final SpawnerService spawners;

    SpawnerListener(ShadowCore core, SpawnerService spawners) {
        this.core = core;
        this.spawners = spawners;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (block.getType() != Material.SPAWNER) return;
        if (!(block.getState() instanceof CreatureSpawner cs)) return;
        Player player = event.getPlayer();
        EntityType type = cs.getSpawnedType();
        // A spawner with no mob set is left to break normally, without any message.
        if (type == null) return;

        // In a disallowed world the player is told, but the event is not cancelled, so the block
        // still breaks.
        if (!spawners.canPickupIn(block.getWorld())) {
            core.messages().send(player, "spawner.world-not-allowed", "world", block.getWorld().getName());
            return;
        }
        // Without the pickup permission the break goes ahead silently, with its normal drops.
        if (!player.hasPermission("shadowbasics.spawner.pickup")) return;
        if (!player.hasPermission(SpawnerService.permissionFor(type))
                && !player.hasPermission("shadowbasics.spawner.mob.*")) {
            core.messages().send(player, "spawner.mob-not-allowed", "mob", SpawnerService.pretty(type));
            return;
        }

        // With creativeAlwaysDrops enabled, creative players skip both the tool check and the drop
        // chance.
        boolean creativeFree = spawners.creativeAlwaysDrops() && player.getGameMode() == GameMode.CREATIVE;
        if (!creativeFree) {
            ItemStack tool = player.getInventory().getItemInMainHand();
            if (!spawners.toolAllows(tool)) {
                core.messages().send(player, "spawner.need-silk-touch");
                return;
            }
            // Example: with a chance of 0.75, nextDouble falls in 0 to 1 and any roll above 0.75
            // loses the item, about one break in four. At 1.0 or more no roll is made.
            if (spawners.dropChance() < 1.0
                    && ThreadLocalRandom.current().nextDouble() > spawners.dropChance()) {
                core.messages().send(player, "spawner.broke-apart");
                return; // the block still breaks, but no spawner item is dropped
            }
        }

        // Replace the normal drops with the spawner item for this mob.
        event.setDropItems(false);
        // Reached only on a successful pickup; the vanilla drops and experience are removed, so
        // the spawner item is the only reward.
        event.setExpToDrop(0);
        // The half-block offset drops the item from the centre of the broken block.
        block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5),
                spawners.itemFor(type, player));
        core.messages().send(player, "spawner.picked-up", "mob", SpawnerService.pretty(type));
        core.audit().record(player, "spawner-pickup", type.name(), null);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (event.getBlock().getType() != Material.SPAWNER) return;
        Player player = event.getPlayer();

        // The world rule is checked before the permission, and either failure cancels the
        // placement outright.
        if (!spawners.canPlaceIn(event.getBlock().getWorld())) {
            event.setCancelled(true);
            core.messages().send(player, "spawner.place-not-allowed",
                    "world", event.getBlock().getWorld().getName());
            return;
        }
        if (!player.hasPermission("shadowbasics.spawner.place")) {
            event.setCancelled(true);
            core.messages().send(player, "command.no-permission", "perm", "shadowbasics.spawner.place");
            return;
        }
        // An item that carries no mob is placed as a plain spawner, with no retype and no audit
        // entry.
        EntityType type = spawners.mobOf(event.getItemInHand());
        if (type == null) return;

        // Apply the item's mob to the placed spawner on the block's region thread.
        core.scheduler().region(event.getBlock().getLocation(), () -> {
            BlockState state = event.getBlock().getState();
            if (state instanceof CreatureSpawner cs) {
                cs.setSpawnedType(type);
                cs.update(true, false);
            }
        });
        core.audit().record(player, "spawner-place", type.name(), null);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        stripSpawners(event.blockList());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        stripSpawners(event.blockList());
    }

    private void stripSpawners(List<Block> blocks) {
        // When explosions are set to drop, spawners are left in the list and break as usual;
        // otherwise they are removed, so the blast leaves them standing.
        if (spawners.explosionsDrop()) return;
        blocks.removeIf(block -> block.getType() == Material.SPAWNER);
    }
}
