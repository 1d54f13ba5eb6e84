/*
 * Chooses, starts and holds the single active StorageBackend and hands its repositories to the
 * rest of the code. connect() reads storage.type and storage.mysql.host, picks SQL or YAML,
 * initializes that backend and records the Mode; the other methods delegate to the held backend.
 * Lifecycle methods and diagnostics() tolerate a missing backend, but the repository accessors
 * dereference it directly and so need a prior connect().
 */
package net.lorletix.basics.core.storage;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.storage.repo.Repositories;
import net.lorletix.basics.core.storage.sql.SqlBackend;
import net.lorletix.basics.core.storage.yaml.YamlBackend;

public final class StorageService {

    private final Logger logger;
    private final File dataFolder;
    private StorageBackend backend;
    /**
     * Reports YAML until connect() picks a mode.
     */
    private Mode mode = Mode.YAML;

    public StorageService(Logger logger, File pluginFolder) {
        this.logger = logger;
        this.dataFolder = new File(pluginFolder, "data");
    }

    public void connect(ConfigFile config) throws Exception {
        // A null config acts as AUTO with no host, which ends in YAML. Upper-casing with
        // Locale.ROOT lets values such as mysql or MariaDB match the cases below.
        String requested = config == null ? "AUTO" : config.getString("storage.type", "AUTO").toUpperCase(Locale.ROOT);
        String host = config == null ? "" : config.getString("storage.mysql.host", "").trim();
        boolean useSql;
        switch (requested) {
            case "YAML":
            case "FILE":
            case "FILES":
                useSql = false;
                break;
            case "MYSQL":
            case "MARIADB":
            case "SQL":
                useSql = true;
                break;
            default:
                // AUTO or any unrecognised type picks SQL exactly when the trimmed host is
                // non-empty; a host of "  " trims to empty and gives YAML.
                useSql = !host.isEmpty();
                break;
        }
        // Only an explicit SQL type reaches here with an empty host; it is downgraded to YAML
        // instead of failing.
        if (useSql && host.isEmpty()) {
            logger.warning("storage.type is MYSQL but no host is set: falling back to YAML files.");
            useSql = false;
        }
        if (useSql) {
            mode = Mode.MYSQL;
            backend = new SqlBackend(config, logger);
        } else {
            mode = Mode.YAML;
            backend = new YamlBackend(dataFolder, logger);
        }
        // The field and mode are set before initialize(), so if it throws, backend() and mode()
        // already reflect the backend that failed.
        backend.initialize();
        logger.info("Storage ready: " + backend.describe());
        // Reachable only when storage.type explicitly asks for files, because AUTO with a host
        // would have chosen SQL.
        if (mode == Mode.YAML && config != null && !host.isEmpty()) {
            logger.info("A MySQL host is configured but storage.type forces YAML.");
        }
    }

    public void shutdown() {
        if (backend != null) {
            backend.shutdown();
        }
    }

    public boolean isReady() {
        return backend != null && backend.isReady();
    }

    public Mode mode() {
        return mode;
    }

    public String describe() {
        return backend == null ? "none" : backend.describe();
    }

    public StorageBackend backend() {
        return backend;
    }

    public void flush() {
        if (backend != null) {
            backend.flush();
        }
    }

    public void unload(UUID player) {
        if (backend != null) {
            backend.unload(player);
        }
    }

    public Repositories.PlayerRepository players() {
        return backend.players();
    }

    public Repositories.HomeRepository homes() {
        return backend.homes();
    }

    public Repositories.WarpRepository warps() {
        return backend.warps();
    }

    public Repositories.KitRepository kits() {
        return backend.kits();
    }

    public Repositories.VipRepository vip() {
        return backend.vip();
    }

    public Repositories.AuditRepository audit() {
        return backend.audit();
    }

    public Repositories.PunishmentRepository punishments() {
        return backend.punishments();
    }

    public Repositories.MailRepository mail() {
        return backend.mail();
    }

    public Repositories.SocialRepository social() {
        return backend.social();
    }

    public Repositories.RewardRepository rewards() {
        return backend.rewards();
    }

    public Repositories.VoucherRepository vouchers() {
        return backend.vouchers();
    }

    public Repositories.CooldownRepository cooldowns() {
        return backend.cooldowns();
    }

    /**
     * Exposed as playerStats here but backed by the backend's stats().
     */
    public Repositories.StatRepository playerStats() {
        return backend.stats();
    }

    public Repositories.HologramRepository holograms() {
        return backend.holograms();
    }

    public Map<String, Object> diagnostics() {
        // Before connect() a single "backend" entry of "none" stands in for the backend's map.
        return backend == null ? Map.of("backend", "none") : backend.diagnostics();
    }

    public File dataFolder() {
        return dataFolder;
    }

    public StorageBackend buildOther(ConfigFile config) throws Exception {
        // Builds the opposite kind of backend to the current mode: YAML when on MySQL, otherwise
        // SQL from the given config. It is initialized but not stored, so the caller holds the
        // only reference and is responsible for its shutdown().
        StorageBackend other = mode == Mode.MYSQL ? new YamlBackend(dataFolder, logger) : new SqlBackend(config, logger);
        other.initialize();
        return other;
    }

    public enum Mode {YAML, MYSQL}
}
