/*
 * Tests command rules, which put a price, a cooldown or a once-only limit on commands, together
 * with /cooldowns. boot adds two rules to the running server and reloads the module. The ping rule
 * costs 2.0 money with a 10 minute cooldown, and the seen rule, matched by "seen *", costs 3
 * levels and may be used once. Because charging completes later than the command is sent, the
 * tests wait with until for the expected number of replies or for the stored cooldown. They then
 * check the replies, the economy balance and the cooldown store.
 */
package net.lorletix.basics.module.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.lorletix.basics.testing.ServerTest;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Command rules (cost, cooldown, once, levels, bypass) and /cooldowns [player] | reset. */
final class CommandRuleModuleTest extends ServerTest {

    @BeforeAll
    @Override
    protected void boot() throws Exception {
        super.boot();
        // The rules are written after the server has started, and the reload below applies them.
        server.set("modules/command-rules.yml",
                "rules.ping", Map.of("commands", List.of("ping"), "cooldown", "10m", "cost", Map.of("money", 2.0)),
                "rules.seen", Map.of("commands", List.of("seen *"), "cooldown", "once", "cost", Map.of("xp-levels", 3)));
        server.console("sb reload command-rules");
    }

    @Test
    void aPricedRuleChargesThenWaitsAndCooldownsListsAndResetsIt() {
        Player p = server.joinWith("Rule1", "shadowbasics.command.ping", "shadowbasics.command.cooldowns");
        server.command("Rule1", "/ping");
        // A player with no money is refused before the command runs.
        server.until(() -> server.received("Rule1").size() == 1);
        server.console("eco set Rule1 5");
        server.command("Rule1", "/ping");
        // Sent again before the charge completes: neither charged nor run.
        server.command("Rule1", "/ping");
        // The second reply is the ping itself, which ran once after a single charge.
        server.until(() -> server.received("Rule1").size() == 2);
        // Inside the cooldown the command is refused with the time left.
        server.command("Rule1", "/ping");
        server.command("Rule1", "/cooldowns");
        List<String> said = server.received("Rule1");
        assertEquals(List.of("You need 2.0 to do that.", "Ping of Rule1: 0 ms"), said.subList(0, 2));
        // The remaining time may read 10m or just under it, depending on how many seconds have
        // passed.
        assertTrue(said.get(2).matches("Please wait (10m|9m 5\\ds) before using /ping again\\."), said.toString());
        assertEquals("Cooldowns of Rule1 (1):", said.get(3));
        assertTrue(said.get(4).matches(" - ping: (10m|9m 5\\ds) left"), said.toString());
        // 5 minus one charge of 2 leaves 3, so the repeated send was not charged.
        assertEquals(List.of("[server] Rule1 has 3.00 coins"), server.console("eco show Rule1"));
        // The cooldown is saved to storage later than the reply, so the check waits until it
        // appears.
        assertTrue(server.until(() -> server.core().storage().cooldowns().load(p.getUniqueId()).join().containsKey("ping")));

        // The reset clears the cooldown, so the next ping is charged again, from 3 to 1, and its
        // use count starts over at 1.
        server.console("cooldowns reset Rule1 ping");
        server.clear("Rule1");
        server.command("Rule1", "/ping");
        server.until(() -> server.received("Rule1").size() == 1);
        assertEquals(List.of("Ping of Rule1: 0 ms"), server.received("Rule1"));
        assertTrue(server.until(() -> server.core().storage().cooldowns().load(p.getUniqueId()).join().get("ping").uses() == 1));
        // The bypass permission skips the cost, so the balance stays at 1.00.
        server.perm("Rule1", "shadowbasics.bypass.rule.ping");
        server.command("Rule1", "/ping");
        assertEquals(List.of("[server] Rule1 has 1.00 coins"), server.console("eco show Rule1"));
    }

    @Test
    void aOnceRuleTakesLevelsOnceOnly() {
        Player p = server.joinWith("Rule2", "shadowbasics.command.seen", "shadowbasics.command.cooldowns");
        // At level 0 the first /seen is refused for lacking 3 levels.
        server.command("Rule2", "/seen Rule2");
        // The level is set on the server thread.
        server.server().callOnMain(() -> { p.setLevel(5); return null; });
        server.command("Rule2", "/seen Rule2");
        server.command("Rule2", "/seen Rule2");
        // /cd lists the rule as used once only.
        server.command("Rule2", "/cd");
        // One paid use took 3 of the 5 levels, and the third /seen was refused as once-only.
        assertEquals(2, p.getLevel());
        List<String> said = server.received("Rule2");
        assertEquals(List.of("You need 3 levels to use that command.", "Rule2 is online now."), said.subList(0, 2));
        assertEquals(List.of("You can use that command only once.", "Cooldowns of Rule2 (1):", " - seen: used (once only)"),
                said.subList(said.size() - 3, said.size()));
    }
}
