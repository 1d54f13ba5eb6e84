/*
 * Checks mail through commands and storage. A message to an offline player is stored unread,
 * announced on the next join, marked read by /mail read and deleted by /mail clear after /confirm.
 * The second test covers the refusals (length, unknown player, missing sendall permission, a full
 * mailbox after a config reload) and sendall.
 */
package net.lorletix.basics.module.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.testing.ServerTest;

import org.junit.jupiter.api.Test;

import standin.server.Clients;

/** /mail send, sendall, read and clear, and the unread notice on join. */
final class MailModuleTest extends ServerTest {

    /**
     * Grants the mail command permission and clears the join messages, so later received() checks
     * see only mail output.
     */
    private static void join(String name) {
        server.join(name);
        server.perm(name, "shadowbasics.command.mail");
        server.settle();
        server.clear(name);
    }

    private static List<Records.MailRecord> inbox(String name) {
        UUID id = Clients.offlineId(name);
        // Looks the inbox up by the offline UUID of the name and waits on the storage future.
        return server.core().storage().mail().inbox(id).join();
    }

    @Test
    void mailWaitsForAnOfflinePlayerWhoIsToldOnJoin() {
        join("Amy");
        join("Bo");
        server.server().clients().quit("Bo");
        assertEquals(List.of("Mail sent to Bo."), server.run("Amy", "/mail send Bo see you later"));
        assertEquals("Amy", inbox("Bo").get(0).senderName());
        assertTrue(inbox("Bo").get(0).unread());
        server.join("Bo");
        server.settle();
        // The unread notice is looked for only after 40 ticks have run past the settled join.
        server.ticks(40);
        assertTrue(server.received("Bo").contains("You have 1 unread mail. Read it with /mail read."));
        List<String> read = server.run("Bo", "/mail read");
        // Expects three lines: the Mail (1) header, the message line (whose text before the sender
        // name is not pinned) and one further line.
        assertEquals(3, read.size(), read.toString());
        assertEquals("Mail (1)", read.get(0));
        assertTrue(read.get(1).endsWith(" Amy: see you later"), read.toString());
        assertFalse(inbox("Bo").get(0).unread());
        assertEquals(List.of("Delete all your mail?", "[Accept] [Deny]"), server.run("Bo", "/mail clear"));
        assertEquals(List.of("Your mailbox is empty now."), server.run("Bo", "/confirm"));
        assertEquals(List.of(), inbox("Bo"));
        assertEquals(List.of("You have no mail."), server.run("Bo", "/mail"));
    }

    @Test
    void mailRefusesAndSendsToAll() {
        join("Cy");
        join("Di");
        // 257 characters is one over the 256 limit that the reply names.
        assertEquals(List.of("Mail may be at most 256 characters long."), server.run("Cy", "/mail send Di " + "x".repeat(257)));
        assertEquals(List.of("No player called Nobody was found."), server.run("Cy", "/mail send Nobody hi"));
        assertEquals(List.of("You do not have permission to do that. (shadowbasics.mail.sendall)"),
                server.run("Cy", "/mail sendall hi"));
        server.run("Cy", "/mail send Di first");
        assertEquals(List.of("New mail from Cy. Read it with /mail read."), server.received("Di"));
        ConfigFile config = server.core().configs().module("mail");
        // Di already holds the mail "first", so a limit of 1 makes the next send fail once the
        // module is reloaded.
        config.set("limits.max-messages", 1);
        config.save();
        server.console("sb reload mail");
        assertEquals(List.of("The mailbox of Di is full."), server.run("Cy", "/mail send Di second"));
        server.perm("Cy", "shadowbasics.mail.sendall");
        // The expected count comes from the live player list, because the class shares one server
        // that may hold other players. The mail showing up in Cy's own inbox shows that the sender
        // is among the recipients.
        int online = server.server().getOnlinePlayers().size();
        assertEquals(List.of("Mail sent to " + online + " player(s)."), server.run("Cy", "/mail sendall news"));
        assertEquals("news", inbox("Cy").get(0).message());
    }
}
