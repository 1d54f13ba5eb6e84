/*
 * Runs /sb subcommands on a server of its own, booted once from a temporary folder whose
 * config.yml is the older text in OLD_CONFIG, so start-up has to add settings, rename a key and
 * warn about the port. Console output is captured by noting the console message count before a
 * command and taking what follows. sbUntil also waits for a line prefix because some subcommands
 * finish on other threads. All tests share this server and its files, and those that edit shipped
 * files restore them in finally blocks and reload. Migration to SQL needs a reachable database and
 * is skipped outside CI when none answers.
 */
package net.lorletix.basics.module.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.config.ConfigService;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.storage.sql.SqlBackend;
import net.lorletix.basics.testing.TestServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /sb as the console and admins use it, on a server that starts from an
 * older config.yml holding only storage settings (YAML forced, MariaDB named for the migration)
 * and a web API port out of range.
 */
final class ShadowBasicsCommandTest {

    /**
     * Storage is forced to YAML while the SQL connection details serve only as the migration
     * target. The messages key uses its older name, and port 0 lies outside the accepted 1-65535
     * range.
     */
    private static final String OLD_CONFIG = """
            storage:
              type: YAML
              mysql:
                host: 127.0.0.1
                port: 3306
                database: shadowbasics_test
                username: shadow
                password: shadow
                table-prefix: sbmig_
            messages:
              obfuscated-character: keep
            web:
              api:
                port: 0
            """;

    /**
     * Being static, the directory is created once and kept for every test in the class.
     */
    @TempDir
    static Path dir;
    static Path folder;
    static TestServer s;

    @BeforeAll
    static void boot() throws IOException {
        // The config is placed where the plugin looks for it before boot, so start-up finds an
        // existing file to top up.
        folder = dir.resolve("plugins/ShadowBasics");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("config.yml"), OLD_CONFIG);
        // boot takes the server root, not the plugin folder.
        s = TestServer.boot(dir);
    }

    @AfterAll
    static void stop() {
        // Closing shuts the server down after all tests.
        s.close();
    }

    /** What the console received from here on. */
    private static List<String> since(int mark) {
        // A copy first: storage threads may answer the console while the sub-list is read.
        List<String> all = new ArrayList<>(s.server().consoleMessages());
        // mark is the console message count taken before the command, so the sub-list holds only
        // that command's output.
        return all.subList(mark, all.size());
    }

    private static List<String> sb(String args) {
        // The count is read before the command runs, so lines that arrive during the command fall
        // after the mark.
        int mark = s.server().consoleMessages().size();
        s.console("sb " + args);
        return since(mark);
    }

    /** Runs /sb from the console and waits for the line that ends its async work. */
    private static List<String> sbUntil(String args, String last) {
        int mark = s.server().consoleMessages().size();
        s.console("sb " + args);
        // On timeout, the failure message lists everything captured so far.
        assertTrue(s.until(() -> since(mark).stream().anyMatch(l -> l.startsWith(last))), () -> since(mark).toString());
        return since(mark);
    }

    private static List<Records.AuditEntry> audit() {
        // Flushing first makes audit entries still waiting to be written readable. Only the 50
        // most recent are loaded.
        s.core().storage().flush();
        return s.core().storage().audit().recent(50).join();
    }

    @Test
    void startTopsUpAnOlderConfigAndKeepsTheOldOneAsBackup() throws IOException {
        // The log line names the topped-up files and says where the previous versions are kept.
        assertTrue(s.log().stream().anyMatch(l -> l.startsWith("[INFO] [ShadowBasics] Added the settings and messages"
                + " this version introduced to: config.yml (") && l.endsWith(". The previous files are next to them as .backup.")),
                () -> String.join("\n", s.log()));
        String config = Files.readString(folder.resolve("config.yml"));
        // A new default (audit-log) was added while the custom table prefix was kept.
        assertTrue(config.contains("audit-log: true") && config.contains("table-prefix: sbmig_"), config);
        // The key an older release used is moved to its new name.
        assertTrue(config.contains("obfuscated: keep") && !config.contains("obfuscated-character"), config);
        // The backup keeps the old text byte for byte.
        assertEquals(OLD_CONFIG, Files.readString(folder.resolve("config.yml.backup")));
    }

    @Test
    void helpVersionStatusAndSuite() {
        assertEquals("ShadowBasics v" + s.core().version(), sb("").get(0));
        // An unknown argument prints the same help as a bare /sb.
        assertEquals(sb(""), sb("nonsense"));
        assertTrue(sb("version").contains("Storage: " + s.core().storage().describe()));
        List<String> status = sb("status");
        int total = s.core().modules().totalCount();
        // The header counts every module and every one enabled. One line per module follows, so
        // index total + 1 is the command count, whose pattern needs at least two digits (10 or
        // more).
        assertEquals("Modules (" + total + "/" + total + " enabled)", status.get(0));
        assertTrue(status.contains(" - homes : ENABLED") && status.contains(" - npc : ENABLED"), status.toString());
        assertTrue(status.get(total + 1).matches("Commands registered: [1-9]\\d+"), status.get(total + 1));
        List<String> suite = sb("suite");
        assertTrue(suite.contains(" - ShadowEconomy : installed"), suite.toString());
        // The last suite line names the provider kind in use.
        assertEquals("Economy provider: SUITE", suite.get(suite.size() - 1));

        s.joinWith("Nosy");
        s.command("Nosy", "/sb status");
        // The refusal names the permission that was missing.
        assertEquals(List.of("You do not have permission to do that. (shadowbasics.command.shadowbasics)"), s.received("Nosy"));
    }

    @Test
    void subCommandsCheckTheirOwnPermission() {
        s.joinWith("Helper", "shadowbasics.command.shadowbasics");
        // Each pair is a subcommand and its permission suffix. Holding only the base command, the
        // player is refused each one with shadowbasics.admin.<suffix> named.
        for (String[] c : new String[][]{{"reload", "reload"}, {"profile", "profile"}, {"import essentials", "migrate"},
                {"storage migrate", "storage"}}) {
            s.clear("Helper");
            s.command("Helper", "/sb " + c[0]);
            assertEquals(List.of("You do not have permission to do that. (shadowbasics.admin." + c[1] + ")"),
                    s.received("Helper"));
        }
    }

    @Test
    void reloadRereadsLanguagesModulesAndTheWebApi() throws IOException {
        Path en = folder.resolve("lang/en_US.yml");
        String shipped = Files.readString(en);
        s.joinWith("Reader");
        try {
            // Changes one shipped English message. After reload lang the player sees the new
            // wording, which proves the file was re-read.
            Files.writeString(en, shipped.replace("Nothing is waiting for your input.", "Nothing awaits you."));
            assertEquals(List.of("Messages reloaded: " + s.core().messages().languages().size() + " language(s)."),
                    sb("reload lang"));
            s.command("Reader", "/input hello");
            assertEquals(List.of("Nothing awaits you."), s.received("Reader"));
        } finally {
            Files.writeString(en, shipped);
        }
        Path homes = folder.resolve("modules/homes.yml");
        String homesShipped = Files.readString(homes);
        s.joinWith("Hana", "shadowbasics.command.sethome");
        try {
            // Raising the default home limit from 1 to 3 and reloading just homes shows up as
            // "(1/3)".
            Files.writeString(homes, homesShipped.replace("  default: 1\n", "  default: 3\n"));
            assertEquals(List.of("Module homes reloaded."), sb("reload homes"));
            s.command("Hana", "/sethome a");
            assertEquals(List.of("Home a set. (1/3)"), s.received("Hana"));
        } finally {
            Files.writeString(homes, homesShipped);
            // After the file is put back, the module is reloaded so later tests see the shipped
            // limit.
            sb("reload homes");
        }
        assertEquals(List.of("Could not reload the module nosuch. Check the name with /sb status."), sb("reload nosuch"));

        ConfigFile main = s.core().configs().main();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The settings are changed through the loaded config object and saved. The webhook only
        // has to count as enabled, so nothing needs to answer at its address.
        main.set("web.api.enabled", true);
        main.set("web.api.port", port);
        main.set("web.webhooks.enabled", true);
        main.set("web.webhooks.channels.punishments", "http://127.0.0.1:9/hook");
        main.save();
        assertTrue(sb("reload").get(0).matches("ShadowBasics reloaded in \\d+ ms\\."));
        assertTrue(s.core().webApi().isRunning(), "web API started by the reload");
        assertTrue(s.core().webhooks().isEnabled(), "webhooks re-read by the reload");
        main.set("web.api.enabled", false);
        main.set("web.webhooks.enabled", false);
        main.save();
        // reload all re-reads the same settings, so both services are stopped again.
        sb("reload all");
        assertFalse(s.core().webApi().isRunning(), "web API stopped by the reload");
        assertFalse(s.core().webhooks().isEnabled());
    }

    @Test
    void badValuesAreReportedAtStartAndAfterReload() throws IOException {
        // The port 0 from OLD_CONFIG is reported once at start with its allowed range.
        assertTrue(s.log().contains("[WARNING] [ShadowBasics]   config.yml -> web.api.port = 0  (expected: integer between 1"
                + " and 65535)"), () -> String.join("\n", s.log()));
        Path homes = folder.resolve("modules/homes.yml");
        String shipped = Files.readString(homes);
        try {
            // 5000 is outside the allowed 0 to 1000, so a full reload lists the value among its
            // warnings.
            Files.writeString(homes, shipped.replace("  default: 1\n", "  default: 5000\n"));
            assertTrue(sb("reload").contains(" - modules/homes.yml -> limits.default = 5000  (expected: integer between 0"
                    + " and 1000)"));
        } finally {
            Files.writeString(homes, shipped);
            sb("reload");
        }
    }

    @Test
    void reloadNamesTheCommandSettingsThatWaitForARestart() throws IOException {
        Path afk = folder.resolve("modules/afk.yml");
        String shipped = Files.readString(afk);
        try {
            // Command names are read only at start. The reload leaves /afk as it is and ends its
            // output with three lines naming the change.
            Files.writeString(afk, shipped + "commands:\n  afk:\n    name: away\n");
            List<String> out = sb("reload");
            assertEquals(List.of("Read only at start-up, so these are still the old ones:",
                    " - /afk (modules/afk.yml, commands.afk): name afk -> away", "Restart the server to apply them."),
                    out.subList(out.size() - 3, out.size()));
        } finally {
            Files.writeString(afk, shipped);
            sb("reload");
        }
    }

    @Test
    void langExportListCheckStatsAndReload() throws IOException {
        // The locale argument "FR_fr" is normalized to fr_FR. The exported file carries a header
        // pointing to the check command, the locale, and the console as author.
        assertEquals(List.of("Exported fr_FR to lang/fr_FR.yml. Translate it, then run /sb lang reload."), sb("lang export FR_fr"));
        Path fr = folder.resolve("lang/fr_FR.yml");
        String text = Files.readString(fr);
        assertTrue(text.startsWith("# ====") && text.contains("/sb lang check fr_FR") && text.contains("locale: \"fr_FR\"")
                && text.contains("#  ShadowBasics - lang/fr_FR.yml") && text.contains("authors: [ \"CONSOLE\" ]"), text);
        // Exporting writes an audit entry whose target is the locale.
        assertTrue(audit().stream().anyMatch(a -> a.action().equals("lang-export") && "fr_FR".equals(a.target())));
        assertTrue(sb("lang list").contains(" - fr_FR (fr_FR (untranslated)) 100%"));
        // A second export leaves the existing file untouched.
        assertEquals(List.of("lang/fr_FR.yml already exists (lang/fr_FR.yml); it was left untouched."), sb("lang export fr_FR"));
        // "french" is not in locale form, so usage is shown.
        assertEquals(List.of("Usage: /sb lang export <locale>  (for instance fr_FR)"), sb("lang export french"));

        // Removing one message line leaves the French file one key short. The check names that
        // key, and stats show 99%.
        Files.writeString(fr, text.replaceFirst("\n  nothing-pending: '<red>You have nothing to confirm[^\n]*", ""));
        assertEquals(List.of("Messages reloaded: " + s.core().messages().languages().size() + " language(s)."),
                sb("lang reload"));
        assertEquals(List.of("fr_FR is missing 1 keys:", " - confirm.nothing-pending"), sb("lang check fr_FR"));
        // With no locale given, the check covers en_US.
        assertEquals(List.of("en_US is complete."), sb("lang check"));
        assertTrue(sb("lang stats").stream().anyMatch(l -> l.matches("fr_FR \\(fr_FR \\(untranslated\\)\\) \\d+ keys, 99% complete")));
    }

    @Test
    void configCheckDiffAndFix() throws IOException {
        Path mail = folder.resolve("modules/mail.yml");
        String shipped = Files.readString(mail);
        // Swapping max-length for an unknown key gives one missing and one unknown setting. In the
        // diff, missing keys are marked "+" and unknown ones "?".
        Files.writeString(mail, shipped.replaceFirst("\n  max-length: 256", "\n  shoe-size: 44"));

        List<String> check = sb("config check");
        assertEquals("Config check - your files against this build", check.get(0));
        assertTrue(check.contains("  modules/mail.yml - 1 new setting(s)  1 unknown key(s)"), check.toString());
        assertTrue(check.get(check.size() - 1).startsWith("See the details with /sb config diff <file>"));
        assertEquals(List.of("Config diff - modules/mail.yml", "  + limits.max-length",
                "  ? limits.shoe-size (this build does not know it)"), sb("config diff mail"));

        // The subcommand adds the missing setting back and keeps the unknown one. It saves the
        // earlier text, unknown key included, as .backup.
        assertEquals(List.of("  fixed modules/mail.yml (backup: modules/mail.yml.backup)",
                "Fixed 1 file(s). The old versions are kept next to them as .backup."), sb("config fix mail.yml"));
        String fixed = Files.readString(mail);
        assertTrue(fixed.contains("max-length: 256") && fixed.contains("shoe-size: 44"), fixed);
        assertTrue(Files.readString(folder.resolve("modules/mail.yml.backup")).contains("shoe-size: 44"));
        // The audit detail records how many files were changed.
        assertTrue(audit().stream().anyMatch(a -> a.action().equals("config-fix") && "1 file(s)".equals(a.detail())));
        // What is left is a key this build does not know, which fix never removes.
        assertEquals(List.of("Nothing to fix: every file has the settings this build knows."), sb("config fix mail"));

        // A bundled file at the root is named as it is, not taken for one under modules/.
        Path words = folder.resolve("blocked-words.yml");
        // Removing nickname: true from a root-level bundled file must be reported under its own
        // name, not under modules/.
        Files.writeString(words, Files.readString(words).replace("  nickname: true\n", ""));
        assertEquals(List.of("Config diff - blocked-words.yml", "  + surfaces.nickname"), sb("config diff blocked-words.yml"));
        assertEquals("  fixed blocked-words.yml (backup: blocked-words.yml.backup)", sb("config fix blocked-words.yml").get(0));
        assertTrue(Files.readString(words).contains("nickname: true"));
    }

    @Test
    void entriesEachServerChoosesAreNeitherAddedBackNorUnknown() {
        // Deleted, they stay deleted at the next start's top-up; the language files' own rules
        // section stays checked.
        s.set("rules.yml", "rules.griefing", null);
        s.set("modules/particles.yml", "effects.halo", null);
        s.set("modules/reward.yml", "daily.days.7", null);
        s.set("lang/en_US.yml", "rules.header", null);
        // Only the language file gets its deleted entry back, reported as "lang/en_US.yml (1)".
        // The other deleted entries stay gone.
        assertEquals(List.of("lang/en_US.yml (1)"), s.core().configs().doctor().topUpAll());

        s.join("Maker");
        // As operator, the player creates an NPC, a team and a worn particle. The files these
        // write must show no unknown keys.
        s.console("op Maker");
        assertEquals(List.of("NPC bob created where you stand.", "Team red created. Invite players with /team invite"
                + " <player>.", "You are now wearing Hearts."), List.of(s.run("Maker", "/npc create bob").get(0),
                s.run("Maker", "/team create red").get(0), s.run("Maker", "/particles set hearts").get(0)));
        for (String file : List.of("npcs.yml", "teams.yml", "data/particles.yml")) {
            assertEquals(List.of(), s.core().configs().doctor().check(file).unknown(), file);
        }
    }

    @Test
    void everyBundledModuleFileHoldsItsSwitch() {
        // The module manager reads "enabled" there, so an owner's "enabled: false" is no unknown key.
        for (String name : ConfigService.bundledNames()) {
            if (name.startsWith("modules/")) {
                // Each module file in the bundle ships with enabled set to true.
                assertTrue(s.core().configs().doctor().loadBundled(name).getBoolean("enabled"), name);
            }
        }
    }

    @Test
    void storageStatusAndFlush() throws IOException {
        UUID id = s.joinWith("Flo", "shadowbasics.command.sethome").getUniqueId();
        s.command("Flo", "/sethome cellar");
        // No tick passes before the flush, so the periodic flush cannot be the one that writes.
        Path file = folder.resolve("data/players/" + id + ".yml");
        // The home exists in memory, but the player's file has not been written yet.
        assertFalse(Files.exists(file), "written before the flush");
        assertEquals(List.of("Storage flushed to disk."), sb("storage flush"));
        assertTrue(Files.readString(file).contains("cellar"));

        // The status lists the backend and whether it is ready.
        List<String> status = sb("storage");
        assertEquals("Storage", status.get(0));
        assertTrue(status.contains(" backend: yaml") && status.contains(" ready: true"), status.toString());
    }

    @Test
    void storageMigrateZipsTheDataAndCopiesItToSql() throws Exception {
        ConfigFile main = s.core().configs().main();
        // A separate backend built from the same config probes the database. It is shut down
        // whether or not the connection succeeds.
        SqlBackend probe = new SqlBackend(main, Logger.getLogger("test"));
        try {
            probe.initialize();
        } catch (Exception e) {
            // Under CI the database is part of the run, so not reaching it is a failure.
            if ("true".equalsIgnoreCase(System.getenv("CI"))) throw e;
            Assumptions.abort("No MariaDB reachable: " + e.getMessage());
        } finally {
            probe.shutdown();
        }
        // A name of this run only: the database outlives the run.
        String name = "Mig" + System.nanoTime() % 1_000_000;
        UUID id = s.joinWith(name, "shadowbasics.command.sethome").getUniqueId();
        s.command(name, "/sethome attic");
        s.settle();

        // The migration runs off the main thread, so the test waits for its closing instruction
        // line.
        List<String> out = sbUntil("storage migrate", "Now set storage.type");
        assertEquals("Migrating YAML -> MYSQL...", out.get(0));
        assertTrue(out.contains("Now set storage.type: MYSQL in config.yml and restart."), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.startsWith("  errors")), out.toString());
        String backup = out.stream().filter(l -> l.startsWith("Backup written to ")).findFirst().orElseThrow();
        // "Backup written to " is 18 characters. Cutting it off and dropping the final period
        // leaves the zip's path relative to the plugin folder.
        try (ZipFile zip = new ZipFile(folder.resolve(backup.substring(18, backup.length() - 1)).toFile())) {
            assertNotNull(zip.getEntry("config.yml"));
            assertNotNull(zip.getEntry("modules/homes.yml"));
        }
        // A new backend reads the copied player and home back from SQL.
        SqlBackend sql = new SqlBackend(main, Logger.getLogger("test"));
        sql.initialize();
        try {
            assertEquals(name, sql.players().load(id).join().name());
            assertEquals("attic", sql.homes().load(id).join().get(0).name());
        } finally {
            sql.shutdown();
        }
    }

    @Test
    void aFailedMigrationIsListedUnderErrors() throws IOException {
        ConfigFile main = s.core().configs().main();
        int port;
        // The socket is closed at once, so nothing listens on that port and the migration's
        // connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        main.set("storage.mysql.port", port);
        List<String> out;
        try {
            out = sbUntil("storage migrate", "Migration failed: ");
        } finally {
            // The port is put back in memory even if waiting for the failure line times out.
            main.set("storage.mysql.port", 3306);
        }
        String failed = out.get(out.size() - 1);
        // "(error " is 7 characters, so the id runs from there to just before the closing
        // parenthesis.
        String id = failed.substring(failed.lastIndexOf("(error ") + 7, failed.length() - 1);
        // "errors 1" lists only the newest error, which must carry the same id and a count of one.
        List<String> errors = sb("errors 1");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("[" + id + "] storage-migrate x1 "), errors.toString());
    }

    @Test
    void profileShowsCommandCostsAndResets() {
        assertEquals(List.of("Profiler reset."), sb("profile reset"));
        sb("version");
        // After the reset only later /sb calls are recorded, and the core row shows 2 calls.
        List<String> out = sb("profile core");
        assertTrue(out.get(2).matches(" shadowbasics\\s+\\| core\\s+\\| 2\\s+\\| .*"), out.toString());
        assertTrue(out.get(3).startsWith("Total: 2 calls, "), out.toString());
        // Nothing ran under homes since the reset, so its table is empty.
        assertEquals("Nothing recorded yet: run a few commands first.", sb("profile homes").get(1));
    }

    @Test
    void importEssentialsDryRunThenForRealAfterConfirming() throws IOException {
        UUID id = UUID.randomUUID();
        Path ess = dir.resolve("plugins/Essentials");
        Files.createDirectories(ess.resolve("userdata"));
        Files.createDirectories(ess.resolve("warps"));
        // The import reads per-player files named by UUID, each with a name and one home, a warp
        // file, and the server's ban list JSON.
        Files.writeString(ess.resolve("userdata/" + id + ".yml"), "last-account-name: Essie\n"
                + "homes:\n  base: {world: world, x: 1.5, y: 65, z: 2.5, yaw: 90}\n");
        Files.writeString(ess.resolve("warps/market.yml"), "name: market\nworld: world\nx: 5\ny: 65\nz: 5\n");
        UUID banned = UUID.randomUUID();
        Files.writeString(dir.resolve("banned-players.json"), "[{\"uuid\": \"" + banned + "\", \"name\": \"Griefer\","
                + " \"created\": \"2024-01-01 10:00:00 +0000\", \"source\": \"Server\", \"expires\": \"forever\","
                + " \"reason\": \"griefing\"}]");

        // A dry run reports one of each kind but stores nothing, so the player's record is still
        // missing.
        List<String> dry = sbUntil("import essentials --dry-run", "  bans ");
        assertTrue(dry.stream().anyMatch(l -> l.matches("Import finished in \\d+ ms \\(dry run, nothing was written\\)")));
        assertTrue(dry.containsAll(List.of("  players 1", "  homes 1", "  warps 1", "  bans 1")), dry.toString());
        assertNull(s.core().storage().players().load(id).join());

        // The bypass permissions skip teleport warmup and cooldown, so /warp and /home answer at
        // once.
        UUID porter = s.joinWith("Porter", "shadowbasics.command.shadowbasics", "shadowbasics.admin.migrate",
                "shadowbasics.command.warp", "shadowbasics.warp.market", "shadowbasics.command.home",
                "shadowbasics.bypass.tp-warmup", "shadowbasics.bypass.tp-cooldown").getUniqueId();
        // A second user file belongs to the online importer, so the real run finds two homes.
        Files.writeString(ess.resolve("userdata/" + porter + ".yml"), "last-account-name: Porter\n"
                + "homes:\n  den: {world: world, x: 7.5, y: 65, z: 7.5}\n");
        s.command("Porter", "/sb import essentials");
        assertEquals("Import data from essentials? What is already stored is kept: only players, homes, warps and bans"
                + " not stored yet are added.",
                s.received("Porter").get(0));
        s.command("Porter", "/confirm");
        // The real import runs only after /confirm and ends with the bans count line.
        assertTrue(s.until(() -> s.received("Porter").contains("  bans 1")), () -> s.received("Porter").toString());
        assertTrue(s.received("Porter").containsAll(List.of("  players 1", "  homes 2", "  warps 1")));
        // The running warps and the online importer's homes show what was stored, at once.
        s.command("Porter", "/warp market");
        s.command("Porter", "/home den");
        assertTrue(s.received("Porter").containsAll(List.of("Teleported to market.", "Teleported to home den.")),
                () -> s.received("Porter").toString());
        // The imported ban is active now and keeps its reason.
        assertEquals("griefing", s.core().storage().punishments().activeOf(banned, "BAN", System.currentTimeMillis())
                .join().reason());
        assertEquals("Essie", s.core().storage().players().load(id).join().name());
        assertEquals(65.0, s.core().storage().homes().load(id).join().get(0).y());
        assertTrue(s.core().storage().warps().loadAll().join().stream().anyMatch(w -> w.name().equals("market")));

        // What is already here wins: a second run brings nothing over.
        assertTrue(sbUntil("import essentials", "  bans ").containsAll(List.of("  players 0", "  homes 0", "  warps 0",
                "  bans 0")));
    }

    @Test
    void importCmiWarpsWithoutItsDatabaseThenPlayersAndHomesFromIt() throws Exception {
        Path saves = dir.resolve("plugins/CMI/Saves");
        Files.createDirectories(saves);
        // The location fields are separated by semicolons, and the fourth is read as z, as the
        // -10.0 check shows.
        Files.writeString(saves.resolve("Warps.yml"), "mine:\n  Location: world;10;64;-10;0;0\n");
        List<String> out = sbUntil("import cmi", "  bans ");
        assertTrue(out.contains("  warps 1"), out.toString());
        assertTrue(out.contains("  - No CMI SQLite database in CMI/: players and homes were not imported"
                + " (a CMI that keeps them in MySQL is not read)."), out.toString());
        Records.WarpRecord mine = s.core().storage().warps().loadAll().join().stream()
                .filter(w -> w.name().equals("mine")).findFirst().orElseThrow();
        assertEquals(-10.0, mine.z());

        // CMI's SQLite store, read through the driver the server supplies.
        UUID a = UUID.randomUUID();
        // Creates the database file the importer looks for. In the homes column, entries are
        // separated by "%%" and each is name$location, so the first user has two homes and the
        // second has one.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/CMI/cmi.sqlite.db"))) {
            db.createStatement().execute("CREATE TABLE users (player_uuid TEXT, username TEXT, homes TEXT)");
            PreparedStatement insert = db.prepareStatement("INSERT INTO users VALUES (?, ?, ?)");
            for (String[] row : new String[][] {{a.toString(), "Cmia", "base$world;10;65;10;0;0%%farm$world;20;65;20"},
                    {UUID.randomUUID().toString(), "Cmib", "hut$world;-5;65;-5"}}) {
                // The three values of each row fill the three statement parameters in order.
                for (int i = 0; i < 3; i++) insert.setString(i + 1, row[i]);
                insert.executeUpdate();
            }
        }
        // Two players and three homes come in. The warp was already stored, so it counts 0.
        out = sbUntil("import cmi", "  bans ");
        assertTrue(out.containsAll(List.of("  players 2", "  homes 3", "  warps 0")), out.toString());
        assertEquals(List.of("base", "farm"), s.core().storage().homes().load(a).join().stream()
                .map(Records.HomeRecord::name).sorted().toList());
    }

    @Test
    void obfuscatedPreviewAndFilterTry() {
        List<String> obf = sb("obf");
        // The preview table has a column for the current keep setting.
        assertTrue(obf.stream().anyMatch(l -> l.contains("Founder") && l.contains("|  keep  |")), obf.toString());
        assertEquals("Now: keep", obf.get(obf.size() - 1));

        assertEquals(List.of("Usage: /sb filter <text>"), sb("filter"));
        // "sh1t" is still caught. The output shows the input, the masked result and the word that
        // matched.
        List<String> out = sb("filter you are a sh1t");
        assertTrue(out.get(0).startsWith("Word filter ("), out.toString());
        assertEquals(List.of("in  | you are a sh1t", "out | you are a ****", "hit | shit"), out.subList(1, 4));
    }

    @Test
    void auditedCommandsAreLogged() {
        UUID id = s.joinWith("Aud", "shadowbasics.command.setwarp").getUniqueId();
        s.command("Aud", "/setwarp plaza");
        s.settle();
        // An audited command is stored with the actor's id and name, the action "command", the
        // command as target and its arguments as detail.
        assertTrue(audit().stream().anyMatch(a -> id.equals(a.actor()) && a.actorName().equals("Aud")
                && a.action().equals("command") && a.target().equals("/setwarp") && a.detail().equals("plaza")));
    }
}
