/*
 * Writes a custom command definition into the module file before the server boots, then drives it
 * as a player and from the console. The test checks that the command refuses a player without its
 * permission and fills <arg1> and <args> into a message. It also checks that a level action is
 * applied, that a reloaded action list is used under the alias, and that the console is turned
 * away.
 */
package net.lorletix.basics.module.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.lorletix.basics.testing.ServerTest;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Commands defined in modules/custom-command.yml run their actions with the typed words. */
final class CustomCommandModuleTest extends ServerTest {

    @BeforeAll
    @Override
    protected void boot() throws Exception {
        // The file has to exist before super.boot() runs so that the module reads it on startup.
        write("modules/custom-command.yml", """
                commands:
                  thanks:
                    aliases: [thx]
                    actions: ["message:<green>Thanks, <arg1>! (<args>)", "level:2"]
                """);
        super.boot();
    }

    @Test
    void aCustomCommandRunsItsActionsUnderItsNameAndAlias() {
        Player p = server.join("Custom1");
        server.clear("Custom1");
        // This first run has no permission yet, so it only produces the refusal message that heads
        // the expected list.
        server.command("Custom1", "/thanks Alex");
        server.perm("Custom1", "shadowbasics.command.thanks");
        // <arg1> becomes the first typed word, Alex, and <args> becomes every typed word, "Alex
        // for all", as the second expected message shows.
        server.command("Custom1", "/thanks Alex for all");
        // One tick passes before the level is read, so the level:2 action is seen as applied.
        server.ticks(1);
        assertEquals(2, p.getLevel());
        // The message action is replaced by one without a level action, so the level stays at 2.
        server.set("modules/custom-command.yml", "commands.thanks.actions", List.of("message:Cheers <arg1>"));
        // The reload makes the module read the new action list, which /thx then runs as an alias
        // of thanks.
        server.console("sb reload custom-command");
        server.command("Custom1", "/thx Sam");
        assertEquals(List.of("You do not have permission to do that. (shadowbasics.command.thanks)",
                "Thanks, Alex! (Alex for all)", "Cheers Sam"), server.received("Custom1"));
        assertEquals(List.of("[console] Only players can use this command."), server.console("thanks"));
    }
}
