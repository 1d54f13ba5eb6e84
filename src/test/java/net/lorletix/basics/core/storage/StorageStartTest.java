/*
 * Boots the plug-in through boot, which can write a config.yml and, in the broken case, places a
 * plain file where the data folder goes so that file storage cannot start. The four tests cover: a
 * MARIADB setting that must reach the database, a MYSQL setting without a host that falls back to
 * YAML, the default settings entering safe mode, and fail-safe false disabling the plug-in. Each
 * test closes its server in finally. Two tests then scan the complete log, shutdown included, for
 * exception text.
 */
package net.lorletix.basics.core.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.lorletix.basics.core.module.ModuleManager;
import net.lorletix.basics.core.module.ModuleState;
import net.lorletix.basics.testing.TestServer;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The storage storage.type picks, and storage that cannot start (data/ is a file)
 * with and without storage.fail-safe.
 */
final class StorageStartTest {

    private static TestServer boot(Path dir, String config, boolean broken) throws IOException {
        Path folder = dir.resolve("plugins/ShadowBasics");
        Files.createDirectories(folder);
        // A plain file named data occupies the storage folder's path before boot runs.
        if (broken) Files.writeString(folder.resolve("data"), "not a folder");
        // With a null config no config.yml is written, so the plug-in starts from its own
        // defaults.
        if (config != null) Files.writeString(folder.resolve("config.yml"), config);
        return TestServer.boot(dir);
    }

    @Test
    void storageTypeMariaDbKeepsDataInTheDatabase(@TempDir Path dir) throws IOException {
        TestServer s = boot(dir, "storage:\n  type: MARIADB\n  mysql:\n    host: 127.0.0.1\n"
                + "    database: shadowbasics_test\n    username: shadow\n    password: shadow\n"
                + "    table-prefix: sbboot_\n", false);
        try {
            // Readiness is checked before anything else: outside CI an unreachable database skips
            // the test, under CI it fails it.
            if (!s.core().storage().isReady()) {
                // Under CI the database is part of the run, so not reaching it is a failure.
                assertFalse("true".equalsIgnoreCase(System.getenv("CI")), "MariaDB not reachable");
                Assumptions.abort("No MariaDB reachable");
            }
            // The config sets no port, yet the ready line shows 3306, so this also checks the
            // default port.
            assertTrue(s.log().contains("[INFO] [ShadowBasics] Storage ready: MySQL 127.0.0.1:3306/shadowbasics_test"));
            // A name of this run only: the database outlives the run.
            String name = "Dee" + System.nanoTime() % 1_000_000;
            UUID id = s.join(name).getUniqueId();
            s.perm(name, "shadowbasics.command.sethome");
            s.command(name, "/sethome vault");
            // settle lets the /sethome write finish before the stores are read back.
            s.settle();
            assertEquals(StorageService.Mode.MYSQL, s.core().storage().mode());
            assertEquals("vault", s.core().storage().homes().load(id).join().get(0).name());
            assertEquals(name, s.core().storage().players().load(id).join().name());
        } finally {
            s.close();
        }
    }

    @Test
    void mysqlWithoutAHostFallsBackToYaml(@TempDir Path dir) throws IOException {
        TestServer s = boot(dir, "storage:\n  type: MYSQL\n", false);
        try {
            assertTrue(s.log().contains("[WARNING] [ShadowBasics] storage.type is MYSQL but no host is set: falling back"
                    + " to YAML files."));
            assertTrue(s.core().storage().isReady());
            assertEquals(StorageService.Mode.YAML, s.core().storage().mode());
        } finally {
            s.close();
        }
    }

    @Test
    void failSafeKeepsTheModulesThatNeedNoStorage(@TempDir Path dir) throws IOException {
        // No config and a broken data path: default settings must lead to safe mode rather than a
        // disabled plug-in.
        TestServer s = boot(dir, null, true);
        try {
            List<String> log = s.log();
            assertTrue(log.contains("[WARNING] [ShadowBasics] Entering safe mode: modules that need storage stay off."));
            assertTrue(log.stream().anyMatch(l -> l.startsWith("[INFO] [ShadowBasics] |  Storage   ")
                    && l.endsWith(" (SAFE MODE)")), () -> String.join("\n", log));
            ModuleManager modules = s.core().modules();
            // homes needs storage and stays off with the safe-mode reason, while teleport stays
            // on.
            assertEquals(ModuleState.DISABLED, modules.states().get("homes"));
            assertEquals("storage unavailable (safe mode)", modules.reason("homes"));
            assertEquals(ModuleState.ENABLED, modules.states().get("teleport"));
            assertTrue(s.console("sb storage").contains("[console]  ready: false"));
            assertEquals(List.of("[console] Storage is not ready, nothing to migrate."), s.console("sb storage migrate"));

            s.joinWith("Sam", "shadowbasics.command.lang", "shadowbasics.command.sethome");
            s.command("Sam", "/sethome a");
            s.command("Sam", "/lang it_IT");
            // /sethome is not registered, so the server's unknown-command text and the echoed
            // input arrive. /lang still works and answers in Italian right after the switch.
            assertEquals(List.of("Unknown or incomplete command, see below for error", "sethome a<--[HERE]",
                    "La tua lingua ora è Italiano."), s.received("Sam"));
        } finally {
            s.close();
        }
        // Read after close so that the shutdown lines are in the log.
        assertTrue(s.log().contains("[INFO] [ShadowBasics] ShadowBasics stopped cleanly."));
        assertFalse(s.log().stream().anyMatch(l -> l.contains("Exception")), () -> String.join("\n", s.log()));
    }

    @Test
    void withoutFailSafeThePluginDisablesItself(@TempDir Path dir) throws IOException {
        TestServer s = boot(dir, "storage:\n  fail-safe: false\n", true);
        try {
            assertFalse(s.plugin().isEnabled());
            assertTrue(s.log().contains("[SEVERE] [ShadowBasics] storage.fail-safe is false, disabling the plugin."));
            // The plug-in disabled itself during enable, so its sb command is gone and the console
            // gets the unknown-command reply.
            assertEquals("[console] Unknown or incomplete command, see below for error", s.console("sb status").get(0));
        } finally {
            s.close();
        }
        assertFalse(s.log().stream().anyMatch(l -> l.contains("Exception")), () -> String.join("\n", s.log()));
    }
}
