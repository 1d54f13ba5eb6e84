/*
 * Handles /spawner in two forms: a mob name with an optional amount gives that many spawner items
 * built by SpawnerService, and "set" changes the mob of the spawner block the player is looking
 * at. Both forms pass the mob name through parse, which throws the command failure from ctx.fail
 * for blank, unknown or non-living names. That exception ends the command, so no later step runs.
 * Tab completion offers the same mob list that parse accepts.
 */
package net.lorletix.basics.module.spawner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** {@code /spawner <mob> [amount]} gives a configured spawner; {@code /spawner set <mob>} retypes one. */
public final class SpawnerCommand extends ShadowCommand {

    private final SpawnerService spawners;

    SpawnerCommand(ShadowCore core, SpawnerService spawners) {
        super(core, "spawner");
        this.spawners = spawners;
        aliases("spawnermob");
        description("Give a spawner, or set the mob of the one you look at");
        permission("shadowbasics.command.spawner");
        playerOnly();
        audited();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        // The first argument is lowercased, so "SET" also picks the retype branch.
        String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
        if (sub.equals("set")) {
            set(ctx);
            return;
        }
        if (sub.isEmpty()) throw ctx.fail("spawner.usage");

        EntityType type = parse(ctx, sub);
        // An amount outside 1 to 64 falls back to 1 rather than being clamped; for example 100
        // gives 1 item, not 64.
        int amount = ctx.intOr(1, 1);
        if (amount < 1 || amount > 64) amount = 1;

        ItemStack item = spawners.itemFor(type, player);
        item.setAmount(amount);
        // addItem returns the stacks that did not fit, and each leftover is dropped at the
        // player's feet so nothing is lost.
        player.getInventory().addItem(item)
                .forEach((slot, left) -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        ctx.msg("spawner.given", "mob", SpawnerService.pretty(type), "amount", String.valueOf(amount));
    }

    private void set(CommandCtx ctx) {
        Player player = ctx.player();
        // The block the player is looking at, within 6 blocks.
        Block block = player.getTargetBlockExact(6);
        if (block == null || block.getType() != Material.SPAWNER) {
            throw ctx.fail("spawner.look-at-one");
        }
        // Retyping checks only the place-world rule from SpawnerService; pickup rules play no part
        // here.
        if (!spawners.canPlaceIn(block.getWorld())) {
            throw ctx.fail("spawner.place-not-allowed", "world", block.getWorld().getName());
        }
        EntityType type = parse(ctx, ctx.str(1, ""));
        // The state is forced and applied without physics updates; a block that is no longer a
        // creature spawner is left alone, yet the reply still follows.
        if (block.getState() instanceof CreatureSpawner cs) {
            cs.setSpawnedType(type);
            cs.update(true, false);
        }
        ctx.msg("spawner.set", "mob", SpawnerService.pretty(type));
    }

    private EntityType parse(CommandCtx ctx, String raw) {
        if (raw.isBlank()) throw ctx.fail("spawner.usage");
        EntityType type;
        try {
            // Input is matched against the enum constant names after uppercasing, so "zombie"
            // becomes ZOMBIE.
            type = EntityType.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw ctx.fail("spawner.unknown-mob", "mob", raw);
        }
        // Types that are not living, or that cannot be spawned, are rejected, so only mobs reach a
        // spawner.
        if (!type.isAlive() || !type.isSpawnable()) {
            throw ctx.fail("spawner.not-a-mob", "mob", raw);
        }
        return type;
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            List<String> out = new ArrayList<>(mobNames());
            out.add("set");
            return out;
        }
        // After "set", the second argument is a mob; otherwise it is an amount, for which a few
        // common stack sizes are suggested.
        if (index == 1 && ctx.str(0, "").equalsIgnoreCase("set")) return mobNames();
        if (index == 1) return List.of("1", "8", "16", "64");
        return List.of();
    }

    private static List<String> mobNames() {
        List<String> out = new ArrayList<>();
        for (EntityType type : EntityType.values()) {
            if (type.isAlive() && type.isSpawnable()) out.add(type.name().toLowerCase(Locale.ROOT));
        }
        return out;
    }
}
