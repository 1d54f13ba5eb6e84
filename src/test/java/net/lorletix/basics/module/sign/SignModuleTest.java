/*
 * Checks one configured action sign type from creation to removal. boot writes a heal type into
 * the sign module config and reloads that module. The single test then takes one player through
 * writing, using, paying for and breaking that sign. All steps add to the same list of received
 * messages, and the final checks read that list by position. Each action is therefore tried once
 * without its permission before the permission is granted, so the refusal lands in the right slot.
 */
package net.lorletix.basics.module.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.lorletix.basics.testing.ServerTest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.Clients;

/** Action signs made by writing their tag, used by right-click (permission, cost, cooldown), kept from breaking. */
final class SignModuleTest extends ServerTest {

    @BeforeAll
    @Override
    protected void boot() throws Exception {
        // The heal type is written through the running server and only takes effect after the
        // reload of the sign module below.
        super.boot();
        // Creating needs sign.make.heal and using needs sign.use.heal. Each use costs 5 coins,
        // runs a message action that shows the sign's second line, and starts a one-minute
        // cooldown; the test relies on that cooldown to get a refusal on the third use.
        server.set("modules/sign.yml", "types.heal", Map.of("create-permission", "sign.make.heal", "use-permission", "sign.use.heal",
                "format", List.of("<red>[heal]", "<line2>"), "actions", List.of("message:<green>Healed <line2>"),
                "cost", Map.of("amount", 5), "cooldown", "1m"));
        server.console("sb reload sign");
    }

    @Test
    void aTaggedSignIsWrittenUsedForAFeeWithACooldownAndProtected() {
        Clients clients = server.server().clients();
        server.join("Sign1");
        // Writing the tag without the create permission fails and adds the first checked message.
        assertFalse(clients.sign("Sign1", 5, 65, -5, new String[]{"[heal]", "Bob", "", ""}));
        server.perm("Sign1", "sign.make.heal");
        assertTrue(clients.sign("Sign1", 5, 65, -5, new String[]{"[heal]", "Bob", "", ""}));
        // The console block query shows the lines kept as typed: the red format renders as plain
        // [heal], followed by Bob and two empty lines.
        assertEquals(List.of("[server] world 5 65 -5: OAK_SIGN | [heal] | Bob |  | "), server.console("block world 5 65 -5"));

        // Right-clicking without the use permission returns false, which also shows that no sign
        // editor opened.
        assertFalse(clients.interact("Sign1", 5, 65, -5), "no sign editor opens");
        server.perm("Sign1", "sign.use.heal");
        clients.interact("Sign1", 5, 65, -5);
        // Five messages means the first paid use has been answered with the refusal for lacking 5
        // coins.
        server.until(() -> server.received("Sign1").size() == 5);
        // With 12 coins the second use pays 5 and heals Bob. The third use falls inside the
        // one-minute cooldown and is not charged, so the balance ends at 12 - 5 = 7.
        server.console("eco set Sign1 12");
        clients.interact("Sign1", 5, 65, -5);
        server.until(() -> server.received("Sign1").size() == 6);
        clients.interact("Sign1", 5, 65, -5);
        assertEquals(List.of("[server] Sign1 has 7.00 coins"), server.console("eco show Sign1"));

        // Breaking the sign is refused, and so is breaking the block at y 64 beneath it, because
        // the protected sign is attached to that block.
        assertFalse(clients.breakBlock("Sign1", 5, 65, -5));
        assertFalse(clients.breakBlock("Sign1", 5, 64, -5));
        List<String> said = server.received("Sign1");
        // Entry 0 is skipped. Entries 1 to 5 are the create refusal, the create notice, the use
        // refusal, the fee refusal and the action message.
        assertEquals(List.of("You may not create heal signs.", "heal sign created.", "You may not use heal signs.",
                "You need 5.00 coins to do that.", "Healed Bob"), said.subList(1, 6));
        // Only the start of the cooldown message is checked, since the remaining time it shows
        // depends on timing.
        assertTrue(said.get(6).startsWith("Please wait "), said.toString());
        assertEquals(List.of("This sign is protected.", "A protected sign is attached to this block."), said.subList(7, 9));
        // With the break permission, the same player can now remove the sign.
        server.perm("Sign1", "shadowbasics.sign.break");
        assertTrue(clients.breakBlock("Sign1", 5, 65, -5));
    }
}
