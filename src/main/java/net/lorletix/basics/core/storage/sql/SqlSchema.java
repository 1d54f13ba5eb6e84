/*
 * Creates the SQL backend's tables and indexes and records the schema version, all through one
 * apply call on a caller-supplied connection. apply runs every CREATE TABLE IF NOT EXISTS
 * statement from tables() first, then each index from indexes(), rewritten by ifMissing when
 * indexIfNotExists detects H2. Index errors that alreadyExists recognises as duplicates are
 * dropped silently; other index errors are logged and skipped. Finally a schema_version row is
 * inserted into the meta table. The configured prefix is pasted in front of every table name, so
 * one database can hold several prefixed table sets.
 */
package net.lorletix.basics.core.storage.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Every table and index the SQL backend uses, defined once. On H2 the indexes are created with
 * {@code CREATE INDEX IF NOT EXISTS}; on other engines they are created plainly and any
 * pre-existing-index error is ignored.
 */
final class SqlSchema {

    /** Current schema version recorded in the {@code meta} table. */
    static final int VERSION = 1;

    /**
     * Receives a warning for each index that fails for a reason other than already existing, and
     * one info line once the schema is in place.
     */
    private final Logger logger;
    /**
     * Concatenated directly before each table name, so a prefix of "bs_" makes the tables bs_meta,
     * bs_player and so on; it is inserted into the SQL text as is.
     */
    private final String prefix;

    SqlSchema(Logger logger, String prefix) {
        this.logger = logger;
        this.prefix = prefix;
    }

    /**
     * Tables are created before indexes because every index names a table. A failing CREATE TABLE
     * or meta insert throws out of this method, so no later statement runs. Index failures are
     * caught one at a time, so the remaining indexes are still attempted. Calling this again on an
     * existing schema is meant to change nothing.
     */
    void apply(Connection connection) throws SQLException {
        // One Statement is reused for every DDL statement and is closed by try-with-resources
        // before the ready message is logged.
        try (Statement st = connection.createStatement()) {
            for (String sql : tables()) st.execute(sql);
            // The engine is checked once per apply call, not once per index.
            boolean ifNotExists = indexIfNotExists(st);
            for (String sql : indexes()) {
                try {
                    // On H2 this becomes CREATE INDEX IF NOT EXISTS; elsewhere the plain statement
                    // runs, and a repeat run fails here with a duplicate error that is caught
                    // below.
                    st.execute(ifMissing(sql, ifNotExists));
                } catch (SQLException e) {
                    // Only errors that alreadyExists does not recognise are logged, and the loop
                    // goes on with the next index.
                    if (!alreadyExists(e)) logger.warning("Could not create index: " + e.getMessage());
                }
            }
            // The ON DUPLICATE KEY UPDATE v = v clause leaves an existing schema_version row as it
            // is, so only the first run stores VERSION and later runs do not overwrite the stored
            // value.
            st.execute("INSERT INTO " + prefix + "meta (k, v) VALUES ('schema_version', '" + VERSION
                + "') ON DUPLICATE KEY UPDATE v = v");
        }
        logger.info("Database schema ready (version " + VERSION + ")");
    }

    /**
     * Checks the vendor error code first, then falls back to the lower-cased message text so that
     * other engines' wording also matches. A null message becomes an empty string, which leaves
     * only the error code to decide.
     */
    private static boolean alreadyExists(SQLException e) {
        if (e.getErrorCode() == 1061) return true;
        String message = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
        return message.contains("duplicate key name") || message.contains("already exists");
    }

    // =====================================================================================
    // TABLES
    // =====================================================================================

    private List<String> tables() {
        // Each statement below is a text block whose single %s is filled with the prefix by
        // formatted(p).
        String p = prefix;
        // The list order is the order in which apply executes the CREATE TABLE statements.
        List<String> sql = new ArrayList<>();

        // Key/value table holding the schema_version row that apply writes after the indexes.
        sql.add("""
            CREATE TABLE IF NOT EXISTS %smeta (
              k VARCHAR(64) NOT NULL PRIMARY KEY,
              v VARCHAR(255) NOT NULL
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // ---- player profiles
        sql.add("""
            CREATE TABLE IF NOT EXISTS %splayer (
              uuid       BINARY(16)  NOT NULL PRIMARY KEY,
              name       VARCHAR(16) NOT NULL,
              name_lower VARCHAR(16) NOT NULL,
              first_join BIGINT      NOT NULL,
              last_join  BIGINT      NOT NULL,
              last_quit  BIGINT      NOT NULL DEFAULT 0,
              playtime   BIGINT      NOT NULL DEFAULT 0,
              last_ip    VARCHAR(45),
              locale     VARCHAR(16),
              nickname   VARCHAR(64),
              flags      INT         NOT NULL DEFAULT 0,
              last_location VARCHAR(160)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // ---- homes
        sql.add("""
            CREATE TABLE IF NOT EXISTS %shome (
              uuid  BINARY(16)  NOT NULL,
              name  VARCHAR(32) NOT NULL,
              world VARCHAR(64) NOT NULL,
              x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL,
              yaw FLOAT NOT NULL DEFAULT 0, pitch FLOAT NOT NULL DEFAULT 0,
              icon VARCHAR(64),
              created_at BIGINT NOT NULL,
              PRIMARY KEY (uuid, name)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // ---- warps
        sql.add("""
            CREATE TABLE IF NOT EXISTS %swarp (
              name        VARCHAR(48) NOT NULL PRIMARY KEY,
              world       VARCHAR(64) NOT NULL,
              x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL,
              yaw FLOAT NOT NULL DEFAULT 0, pitch FLOAT NOT NULL DEFAULT 0,
              category    VARCHAR(32),
              icon        VARCHAR(64),
              permission  VARCHAR(128),
              cost        VARCHAR(32) DEFAULT '0',
              description VARCHAR(255),
              uses        BIGINT NOT NULL DEFAULT 0
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // ---- kit claim tracking
        sql.add("""
            CREATE TABLE IF NOT EXISTS %skit_claim (
              uuid        BINARY(16)  NOT NULL,
              kit         VARCHAR(48) NOT NULL,
              last_claim  BIGINT      NOT NULL,
              claim_count INT         NOT NULL DEFAULT 0,
              PRIMARY KEY (uuid, kit)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // ---- per-command cooldowns / use counts
        sql.add("""
            CREATE TABLE IF NOT EXISTS %scommand_cooldown (
              uuid     BINARY(16)  NOT NULL,
              ckey     VARCHAR(64) NOT NULL,
              last_use BIGINT      NOT NULL,
              uses     INT         NOT NULL DEFAULT 0,
              PRIMARY KEY (uuid, ckey)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // ---- queued kits
        sql.add("""
            CREATE TABLE IF NOT EXISTS %skit_queue (
              id         BIGINT AUTO_INCREMENT PRIMARY KEY,
              uuid       BINARY(16)  NOT NULL,
              kit        VARCHAR(48) NOT NULL,
              payload    MEDIUMBLOB  NOT NULL,
              created_at BIGINT      NOT NULL
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // ---- VIP grants
        sql.add("""
            CREATE TABLE IF NOT EXISTS %svip_grant (
              id         BIGINT AUTO_INCREMENT PRIMARY KEY,
              uuid       BINARY(16)  NOT NULL,
              tier       VARCHAR(48) NOT NULL,
              granted_at BIGINT      NOT NULL,
              expires_at BIGINT,
              source     VARCHAR(32),
              active     BOOLEAN     NOT NULL DEFAULT TRUE
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // ---- audit log
        sql.add("""
            CREATE TABLE IF NOT EXISTS %saudit_log (
              id         BIGINT AUTO_INCREMENT PRIMARY KEY,
              actor      BINARY(16),
              actor_name VARCHAR(32) NOT NULL,
              action     VARCHAR(64) NOT NULL,
              target     VARCHAR(64),
              detail     VARCHAR(512),
              created_at BIGINT NOT NULL
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // ---- punishments
        sql.add("""
            CREATE TABLE IF NOT EXISTS %spunishment (
              id            BIGINT AUTO_INCREMENT PRIMARY KEY,
              type          VARCHAR(16) NOT NULL,
              target        BINARY(16)  NOT NULL,
              target_name   VARCHAR(16),
              target_ip     VARCHAR(45),
              actor         BINARY(16),
              actor_name    VARCHAR(32),
              reason        VARCHAR(255),
              created_at    BIGINT      NOT NULL,
              expires_at    BIGINT,
              revoked_at    BIGINT,
              revoked_by    VARCHAR(32),
              revoke_reason VARCHAR(255),
              jail          VARCHAR(48)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // ---- mail / inbox
        sql.add("""
            CREATE TABLE IF NOT EXISTS %smail (
              id          BIGINT AUTO_INCREMENT PRIMARY KEY,
              recipient   BINARY(16) NOT NULL,
              sender      BINARY(16),
              sender_name VARCHAR(32),
              message     VARCHAR(1024) NOT NULL,
              created_at  BIGINT NOT NULL,
              read_at     BIGINT,
              expires_at  BIGINT
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // ---- ignore list
        sql.add("""
            CREATE TABLE IF NOT EXISTS %signore_list (
              owner        BINARY(16) NOT NULL,
              ignored      BINARY(16) NOT NULL,
              ignored_name VARCHAR(16),
              created_at   BIGINT NOT NULL,
              PRIMARY KEY (owner, ignored)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // ---- playtime rewards / daily streaks
        sql.add("""
            CREATE TABLE IF NOT EXISTS %sreward (
              uuid          BINARY(16) NOT NULL PRIMARY KEY,
              last_daily    BIGINT NOT NULL DEFAULT 0,
              streak        INT    NOT NULL DEFAULT 0,
              cycle_day     INT    NOT NULL DEFAULT 0,
              playtime_paid BIGINT NOT NULL DEFAULT 0,
              claimed       VARCHAR(1024)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // ---- vouchers / promo codes
        sql.add("""
            CREATE TABLE IF NOT EXISTS %svoucher (
              id              VARCHAR(48) NOT NULL PRIMARY KEY,
              code            VARCHAR(64) NOT NULL,
              actions         VARCHAR(1024) NOT NULL,
              max_uses        INT NOT NULL DEFAULT -1,
              uses_per_player INT NOT NULL DEFAULT 1,
              used            INT NOT NULL DEFAULT 0,
              expires_at      BIGINT,
              created_by      VARCHAR(32),
              created_at      BIGINT NOT NULL,
              active          BOOLEAN NOT NULL DEFAULT TRUE
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // Has no primary key on (voucher, uuid), so each use is its own row with a generated id;
        // lookups by voucher and player go through idx_voucheruse.
        sql.add("""
            CREATE TABLE IF NOT EXISTS %svoucher_use (
              id      BIGINT AUTO_INCREMENT PRIMARY KEY,
              voucher VARCHAR(48) NOT NULL,
              uuid    BINARY(16)  NOT NULL,
              used_at BIGINT      NOT NULL
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // ---- stats tracker (one row per player per stat)
        sql.add("""
            CREATE TABLE IF NOT EXISTS %sstat (
              uuid  BINARY(16)  NOT NULL,
              stat  VARCHAR(48) NOT NULL,
              value DOUBLE      NOT NULL DEFAULT 0,
              PRIMARY KEY (uuid, stat)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // Holograms are keyed by a string id. view_range defaults to 40 and update_interval to 20
        // when no value is given.
        sql.add("""
            CREATE TABLE IF NOT EXISTS %shologram (
              id              VARCHAR(48) NOT NULL PRIMARY KEY,
              world           VARCHAR(64) NOT NULL,
              x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL,
              text_lines      TEXT,
              show_if         VARCHAR(255),
              click_action    VARCHAR(255),
              view_range      DOUBLE NOT NULL DEFAULT 40,
              update_interval BIGINT NOT NULL DEFAULT 20
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4""".formatted(p));

        // Returns a new mutable list on every call; apply only iterates over it.
        return sql;
    }

    // =====================================================================================
    // INDEXES  (primary keys are created with the tables above)
    // =====================================================================================

    private List<String> indexes() {
        // Primary keys come from the table definitions, so only secondary indexes appear here.
        String p = prefix;
        // Every entry is written as a plain CREATE INDEX so that ifMissing can add IF NOT EXISTS
        // by prefix matching. The index names themselves carry no prefix. idx_stat_top stores
        // value in descending order within each stat.
        return List.of(
            "CREATE INDEX idx_player_name ON " + p + "player (name_lower)",
            "CREATE INDEX idx_player_join ON " + p + "player (last_join)",
            "CREATE INDEX idx_kitqueue_uuid ON " + p + "kit_queue (uuid)",
            "CREATE INDEX idx_vip_active ON " + p + "vip_grant (uuid, active)",
            "CREATE INDEX idx_vip_expiry ON " + p + "vip_grant (expires_at)",
            "CREATE INDEX idx_audit_time ON " + p + "audit_log (created_at)",
            "CREATE INDEX idx_pun_target ON " + p + "punishment (target, type, revoked_at)",
            "CREATE INDEX idx_pun_ip ON " + p + "punishment (target_ip)",
            "CREATE INDEX idx_mail_recipient ON " + p + "mail (recipient, read_at)",
            "CREATE INDEX idx_voucher_code ON " + p + "voucher (code)",
            "CREATE INDEX idx_voucheruse ON " + p + "voucher_use (voucher, uuid)",
            "CREATE INDEX idx_stat_top ON " + p + "stat (stat, value DESC)"
        );
    }

    /** True when the engine can tolerate {@code CREATE INDEX IF NOT EXISTS} (H2). */
    private static boolean indexIfNotExists(Statement st) {
        try {
            // Uses the product name from the connection's metadata; a product name starting with
            // "H2" enables the IF NOT EXISTS form.
            String engine = st.getConnection().getMetaData().getDatabaseProductName();
            return engine != null && engine.startsWith("H2");
        } catch (SQLException ignored) {
            // A metadata failure falls back to the plain form, so duplicates are then handled by
            // alreadyExists instead.
            return false;
        }
    }

    /**
     * Rewrites only statements that start with one of the two exact prefixes and leaves every
     * other statement untouched. For example, with supported true, "CREATE INDEX
     * idx_mail_recipient ON p_mail (recipient, read_at)" becomes "CREATE INDEX IF NOT EXISTS
     * idx_mail_recipient ON p_mail (recipient, read_at)".
     */
    private static String ifMissing(String sql, boolean supported) {
        if (!supported) return sql;
        // The UNIQUE form is tested first because its text does not start with "CREATE INDEX ", so
        // the later branch would not match it.
        if (sql.startsWith("CREATE UNIQUE INDEX ")) {
            return "CREATE UNIQUE INDEX IF NOT EXISTS " + sql.substring("CREATE UNIQUE INDEX ".length());
        }
        if (sql.startsWith("CREATE INDEX ")) {
            return "CREATE INDEX IF NOT EXISTS " + sql.substring("CREATE INDEX ".length());
        }
        // Reached when supported is true but the statement matches neither prefix; it then runs
        // unchanged.
        return sql;
    }
}
