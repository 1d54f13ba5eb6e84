/*
 * Runs one round trip per storage backend. storeAndReadBack opens a backend, saves a home, inserts
 * a punishment and a VIP grant, then flushes and shuts down. It then opens a fresh backend on the
 * same place and compares what it loads with what was written, using the ids the inserts returned.
 * The Opener builds a new backend on each call, so the second read cannot come from the first
 * instance. The SQL case first probes the database with initialize and, outside CI, aborts instead
 * of failing when it is unreachable.
 */
package net.lorletix.basics.core.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;

import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.storage.sql.SqlBackend;
import net.lorletix.basics.core.storage.yaml.YamlBackend;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each backend keeps a home, a punishment and a VIP grant across a restart, and hands back the
 * ids it gave them. The SQL part runs against the MariaDB that .ci/run starts (settings from
 * system properties or SB_MYSQL_* variables); under CI an unreachable database fails the test.
 */
class StorageBackendsTest {

    private static final Logger LOG = Logger.getLogger("StorageBackendsTest");

    @TempDir
    Path dir;

    @Test
    void yamlKeepsRecordsAcrossRestart() throws Exception {
        File data = dir.resolve("data").toFile();
        // Both opens point at the same data folder, which is what turns the second backend into a
        // restart.
        storeAndReadBack(() -> new YamlBackend(data, LOG));
    }

    @Test
    void sqlKeepsRecordsAcrossRestart() throws Exception {
        ConfigFile config = sqlConfig();
        SqlBackend probe = new SqlBackend(config, LOG);
        try {
            probe.initialize();
        } catch (Exception e) {
            // Under CI the database is part of the run, so not reaching it is a failure.
            if ("true".equalsIgnoreCase(System.getenv("CI"))) throw e;
            // The abort reason includes describe(), so a skipped run shows which connection it
            // tried.
            Assumptions.abort("No MySQL/MariaDB reachable (" + probe.describe() + "): " + e.getMessage());
        } finally {
            // The probe only checks reachability, so it is shut down either way before the round
            // trip opens its own backends.
            probe.shutdown();
        }
        storeAndReadBack(() -> new SqlBackend(config, LOG));
    }

    /**
     * Each call must return a new backend that has not been initialized, since storeAndReadBack
     * calls initialize itself.
     */
    private interface Opener {
        StorageBackend open();
    }

    private static void storeAndReadBack(Opener opener) throws Exception {
        // A random player id keeps rows left by earlier runs against the same database from
        // matching these lookups.
        UUID player = UUID.randomUUID();
        long now = System.currentTimeMillis();
        Records.HomeRecord home = new Records.HomeRecord("base", "world", 10.5, 64.0, -3.25, 90.5f, 12.0f, "RED_BED", now);
        // The record is built with id 0, and insert returns the id the backend assigned, which
        // must be positive and is used in the expected record on reopen.
        Records.PunishmentRecord ban = new Records.PunishmentRecord(0, "BAN", player, "Steve", "198.51.100.23", null,
                "CONSOLE", "griefing", now, now + 3_600_000L, null, null, null, null);
        Records.VipGrantRecord grant = new Records.VipGrantRecord(0, player, "gold", now, null, "test", true);

        long banId;
        long grantId;
        StorageBackend first = opener.open();
        first.initialize();
        try {
            first.homes().save(player, home).join();
            banId = first.punishments().insert(ban).join();
            grantId = first.vip().insert(grant).join();
            // flush precedes shutdown so the writes are pushed out before the second backend
            // opens.
            first.flush();
        } finally {
            first.shutdown();
        }
        assertTrue(banId > 0 && grantId > 0, "generated ids " + banId + ", " + grantId);

        StorageBackend second = opener.open();
        second.initialize();
        try {
            assertEquals(List.of(home), second.homes().load(player).join());
            assertEquals(new Records.PunishmentRecord(banId, "BAN", player, "Steve", "198.51.100.23", null, "CONSOLE",
                    "griefing", now, now + 3_600_000L, null, null, null, null),
                    second.punishments().activeOf(player, "BAN", now).join());
            assertEquals(List.of(new Records.VipGrantRecord(grantId, player, "gold", now, null, "test", true)),
                    second.vip().loadActive(player).join());
        } finally {
            second.shutdown();
        }
    }

    private ConfigFile sqlConfig() throws Exception {
        File file = dir.resolve("config.yml").toFile();
        // The fixed table-prefix sbtest_ keeps these tables apart from others in the same
        // database.
        Files.writeString(file.toPath(), "storage:\n  type: MYSQL\n  mysql:\n"
                + "    host: '" + setting("host", "127.0.0.1") + "'\n"
                + "    port: " + setting("port", "3306") + "\n"
                + "    database: '" + setting("database", "shadowbasics_test") + "'\n"
                + "    username: '" + setting("username", "shadow") + "'\n"
                + "    password: '" + setting("password", "shadow") + "'\n"
                + "    table-prefix: 'sbtest_'\n");
        // ConfigFile is built by ConfigService only; the test reads its own file the same way.
        Constructor<ConfigFile> constructor = ConfigFile.class.getDeclaredConstructor(String.class, File.class);
        constructor.setAccessible(true);
        return constructor.newInstance("config.yml", file);
    }

    /** System property storage.mysql.KEY, else environment SB_MYSQL_KEY, else the default. */
    private static String setting(String key, String def) {
        String value = System.getProperty("storage.mysql." + key);
        if (value == null) value = System.getenv("SB_MYSQL_" + key.toUpperCase(Locale.ROOT));
        // A blank value counts as unset. A blank system property is not null, so the environment
        // is skipped and the default is returned. For example, an empty storage.mysql.host gives
        // 127.0.0.1.
        return value == null || value.isBlank() ? def : value;
    }
}
