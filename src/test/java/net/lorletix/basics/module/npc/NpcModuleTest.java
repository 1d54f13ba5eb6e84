/*
 * Creates an NPC through /npc and checks its entity in the world named "world". It also checks the
 * click action and permission written to npcs.yml, that the NPC turns toward a player, that a
 * removed entity is spawned again and that /npc remove drops both the entity and its entry. An NPC
 * for an unloaded world is written before boot and must still be in the file at the end.
 */
package net.lorletix.basics.module.npc;

import static net.lorletix.basics.testing.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import net.lorletix.basics.testing.ServerTest;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /npc, NPCs kept at their place, turning to players, and their click actions. */
final class NpcModuleTest extends ServerTest {

    @BeforeAll
    @Override
    protected void boot() throws Exception {
        // An NPC in a world that is not loaded yet (another plug-in loads it later).
        write("npcs.yml", "npcs:\n  lobbyguard:\n    world: lobby\n    x: 1.0\n    y: 65.0\n    z: 1.0\n");
        // Boot comes after the file is written, so the lobby entry is present when the module
        // loads, while the lobby world is absent.
        super.boot();
    }

    static Optional<Entity> mannequin() {
        // Returns the first mannequin entity in "world", or an empty Optional when there is none.
        return Bukkit.getWorld("world").getEntities().stream().filter(e -> e.getType() == EntityType.MANNEQUIN).findFirst();
    }

    @Test
    void anNpcIsMadeKeptTurnsToPlayersAndRunsItsActions() {
        server.join("Npc1");
        server.join("Npc2");
        server.perm("Npc1", "shadowbasics.command.npc");
        // Npc1 stands at 10.5, 65, 10.5, where the NPC will be created, and Npc2 stands 4 blocks
        // further along +z.
        server.server().clients().move("Npc1", 10.5, 65, 10.5, null);
        server.server().clients().move("Npc2", 10.5, 65, 14.5, null);
        server.clear("Npc1");
        server.clear("Npc2");
        server.command("Npc1", "/npc create guide <gold>Guide");
        // The <player> tag in the action is filled with the clicker's name, giving "Hello Npc1"
        // below.
        server.command("Npc1", "/npc click guide right add message:<green>Hello <player>");
        server.command("Npc1", "/npc permission guide npc.talk");
        Entity npc = mannequin().get();
        assertEquals("Guide", plain(npc.customName()));
        assertEquals(10.5, npc.getLocation().getX());
        assertEquals(List.of("message:<green>Hello <player>"), server.core().configs().get("npcs.yml").getStringList("npcs.guide.right-click"));

        server.perm("Npc1", "npc.talk");
        assertFalse(server.server().clients().interactEntity("Npc1", String.valueOf(npc.getEntityId())));
        server.server().clients().interactEntity("Npc2", String.valueOf(npc.getEntityId()));
        assertEquals(List.of("NPC guide created where you stand.",
                "NPC guide: added to the right-click actions: message:<green>Hello <player>",
                "NPC guide: permission set to npc.talk.", "Hello Npc1"), server.received("Npc1"));
        // Npc2 lacks npc.talk, so its click gets the denial and no action.
        assertEquals(List.of("You do not have permission to do that. (npc.talk)"), server.received("Npc2"));

        server.server().clients().move("Npc1", 20, 65, 20, null);
        // With Npc1 moved about 13 blocks away, the NPC ends up facing Npc2, which is 4 blocks
        // straight along +z; yaw 0 points along +z.
        server.ticks(25);
        npc = mannequin().get();
        assertEquals(0f, npc.getLocation().getYaw(), 1f, "faces the player at +z");
        npc.remove();
        // Five ticks are enough for the removed NPC to be spawned again with a new entity id.
        server.ticks(5);
        assertNotEquals(npc.getEntityId(), mannequin().get().getEntityId(), "spawned again");

        server.command("Npc1", "/npc remove guide");
        assertTrue(mannequin().isEmpty());
        assertFalse(server.core().configs().get("npcs.yml").contains("npcs.guide"));
        assertTrue(server.core().configs().get("npcs.yml").contains("npcs.lobbyguard"), "an NPC of an unloaded world is kept");
    }
}
