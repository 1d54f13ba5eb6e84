/*
 * Tests spawner items and blocks through player commands, block placing and breaking. mobAt reads
 * the mob type back from a placed block's state. The first test gives spawners and places one. It
 * then breaks spawners with and without a silk-touch pickaxe and inspects the dropped items. The
 * second test retypes a placed spawner by command, then limits placing to another world by
 * reloading the module config. Each test compares the player's whole message list at the end, so
 * every refused or accepted step must send exactly the listed reply, in order.
 */
package net.lorletix.basics.module.spawner;

import static net.lorletix.basics.testing.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lorletix.basics.testing.ServerTest;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.server.Clients;

/** /spawner gives and retypes spawners; silk-touch pickup keeps the mob, placing restores it; world rules. */
final class SpawnerModuleTest extends ServerTest {

    static EntityType mobAt(int x, int y, int z) {
        // Reads the spawned type from the block state in the world named world. The cast throws
        // ClassCastException if the block there is not a spawner.
        return ((CreatureSpawner) Bukkit.getWorld("world").getBlockAt(x, y, z).getState()).getSpawnedType();
    }

    @Test
    void aGivenSpawnerPlacesAsItsMobAndIsPickedUpWithSilkTouch() {
        Clients clients = server.server().clients();
        Player p = server.joinWith("Spawn1", "shadowbasics.command.spawner");
        // An unknown mob name and an entity type that is not a mob are both refused before the
        // valid request, giving the first two messages.
        server.command("Spawn1", "/spawner dragonx");
        server.command("Spawn1", "/spawner arrow");
        // The 2 is the stack size. The stack ends up in the main hand with the mob's name as its
        // display name.
        server.command("Spawn1", "/spawner zombie 2");
        ItemStack given = p.getInventory().getItemInMainHand();
        assertEquals(2, given.getAmount());
        assertEquals("Zombie Spawner", plain(given.getItemMeta().displayName()));
        // Placing fails without shadowbasics.spawner.place and sends the permission message that
        // names that node.
        assertFalse(clients.place("Spawn1", Material.SPAWNER, 3, 65, -12));
        server.perm("Spawn1", "shadowbasics.spawner.place");
        assertTrue(clients.place("Spawn1", Material.SPAWNER, 3, 65, -12));
        // The block's mob is read one tick after placing and must be the zombie from the item.
        server.ticks(1);
        assertEquals(EntityType.ZOMBIE, mobAt(3, 65, -12));

        server.perm("Spawn1", "shadowbasics.spawner.pickup", "shadowbasics.spawner.mob.zombie");
        // The hand still holds the rest of the spawner stack, not silk touch, so this break drops
        // a plain spawner and sends the Silk Touch message. The last spawner is then placed at the
        // same spot.
        clients.breakBlock("Spawn1", 3, 65, -12);
        clients.place("Spawn1", Material.SPAWNER, 3, 65, -12);
        // callOnMain takes a task that returns a value, so the pickaxe setup returns null.
        server.server().callOnMain(() -> {
            ItemStack pick = new ItemStack(Material.DIAMOND_PICKAXE);
            ItemMeta meta = pick.getItemMeta();
            meta.addEnchant(Enchantment.SILK_TOUCH, 1, true);
            pick.setItemMeta(meta);
            p.getInventory().setItemInMainHand(pick);
            return null;
        });
        server.ticks(1);
        assertTrue(clients.breakBlock("Spawn1", 3, 65, -12));
        // The checks below expect exactly two dropped spawner items in the world, the plain one
        // first and the silk-touch one second.
        List<ItemStack> dropped = Bukkit.getWorld("world").getEntities().stream()
                .filter(e -> e instanceof Item).map(e -> ((Item) e).getItemStack()).toList();
        assertEquals(List.of(Material.SPAWNER, Material.SPAWNER), dropped.stream().map(ItemStack::getType).toList());
        assertEquals("Zombie Spawner", plain(dropped.get(1).getItemMeta().displayName()));
        assertEquals("", plain(dropped.get(0).getItemMeta().displayName()), "no silk touch: a plain spawner");
        assertEquals(List.of("There is no mob called dragonx.", "arrow is not a mob.", "Gave 2 Zombie spawner(s).",
                "You do not have permission to do that. (shadowbasics.spawner.place)", "You need Silk Touch to pick up a spawner.",
                "Picked up a Zombie spawner."), server.received("Spawn1"));
    }

    @Test
    void setRetypesTheSpawnerLookedAtWhereWorldRulesAllow() {
        server.join("Spawn2");
        server.perm("Spawn2", "shadowbasics.command.spawner", "shadowbasics.spawner.place");
        Clients clients = server.server().clients();
        // /spawner set acts on the spawner placed at -21, 66, 13 near where the player stands.
        clients.move("Spawn2", -20.5, 65, 10.5, null);
        clients.place("Spawn2", Material.SPAWNER, -21, 66, 13);
        // Clearing after the place leaves only the replies to the later steps in the final list.
        server.clear("Spawn2");
        server.command("Spawn2", "/spawner set skeleton");
        assertEquals(EntityType.SKELETON, mobAt(-21, 66, 13));
        // Limiting placing to the arena world and reloading makes both a new place and /spawner
        // set refused in world with the same message, so the skeleton stays.
        server.set("modules/spawner.yml", "place.worlds", List.of("arena"));
        server.console("sb reload spawner");
        assertFalse(clients.place("Spawn2", Material.SPAWNER, -21, 66, 14));
        server.command("Spawn2", "/spawner set zombie");
        assertEquals(EntityType.SKELETON, mobAt(-21, 66, 13));
        assertEquals(List.of("The spawner now spawns Skeleton.", "Spawners cannot be placed in world.",
                "Spawners cannot be placed in world."), server.received("Spawn2"));
    }
}
