/*
 * Boots the plug-in with core.audit-log set to false and has a player run /setwarp. It then checks
 * that the warp was stored and that the audit store's ten most recent entries are empty. settle
 * and flush come before the reads so the command's writes have reached storage.
 */
package net.lorletix.basics.core.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorletix.basics.testing.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With core.audit-log off, an audited command still runs and leaves no entry. */
final class AuditLogTest {

    @Test
    void auditLogOffRecordsNothing(@TempDir Path dir) throws IOException {
        Path folder = dir.resolve("plugins/ShadowBasics");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("config.yml"), "core:\n  audit-log: false\n");
        TestServer s = TestServer.boot(dir);
        try {
            s.join("Aud");
            s.perm("Aud", "shadowbasics.command.setwarp");
            s.command("Aud", "/setwarp plaza");
            s.settle();
            s.core().storage().flush();
            // The warp check proves the command ran, so an empty audit list reflects the setting
            // rather than a failed command.
            assertTrue(s.core().storage().warps().loadAll().join().stream().anyMatch(w -> w.name().equals("plaza")));
            assertEquals(List.of(), s.core().storage().audit().recent(10).join());
        } finally {
            s.close();
        }
    }
}
