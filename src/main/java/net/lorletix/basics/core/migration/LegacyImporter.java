package net.lorletix.basics.core.migration;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.storage.StorageService;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.module.home.HomeService;
import net.lorletix.basics.module.warp.WarpService;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.yaml.snakeyaml.Yaml;

/**
 * {@code /sb import essentials|cmi}: reads another plug-in's data folder next to this one, plus
 * the server's own ban list, and writes players, homes, warps and bans through the storage.
 * What is already here wins: known players, homes and warps of the same name, and players who
 * are already banned are left alone. A dry run reads and counts but writes nothing.
 *
 * <p>Runs on an async thread, so storage futures are joined one by one.</p>
 */
public final class LegacyImporter {

    public record Report(long millis, int players, int homes, int warps, int bans, int errors,
                         List<String> notes) {
    }

    private static final DateTimeFormatter BAN_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");
    private static final String SQLITE_DRIVER = "org.sqlite.JDBC";

    private final ShadowCore core;
    private final Consumer<String> progress;

    /** Counters of the run in progress; run() is not meant to be called twice at once. */
    private boolean dryRun;
    private boolean canCheck;
    private int players;
    private int homes;
    private int warps;
    private int bans;
    private int errors;
    private List<String> notes;

    public LegacyImporter(ShadowCore core, Consumer<String> progress) {
        this.core = core;
        this.progress = progress == null ? line -> { } : progress;
    }

    public synchronized Report run(String source, boolean dryRun) {
        long start = System.currentTimeMillis();
        this.dryRun = dryRun;
        this.canCheck = core.storage().isReady();
        players = homes = warps = bans = errors = 0;
        notes = new ArrayList<>();
        String which = source == null ? "" : source.toLowerCase(Locale.ROOT);
        if (!which.equals("essentials") && !which.equals("cmi")) {
            notes.add("Unknown source '" + source + "': use essentials or cmi.");
        } else if (!dryRun && !canCheck) {
            notes.add("Storage is not ready (safe mode), so nothing was imported.");
        } else {
            if (!canCheck) notes.add("Storage is not ready: the dry run cannot tell what is already here.");
            File plugins = core.plugin().getDataFolder().getAbsoluteFile().getParentFile();
            if (which.equals("essentials")) essentials(folder(plugins, "Essentials"));
            else cmi(folder(plugins, "CMI"));
            banList(new File(plugins.getParentFile(), "banned-players.json"));
            if (!dryRun) {
                core.storage().flush();
                showStored();
            }
        }
        return new Report(System.currentTimeMillis() - start, players, homes, warps, bans, errors, List.copyOf(notes));
    }

    // ---- Essentials: userdata/<uuid>.yml and warps/<name>.yml

    private void essentials(File folder) {
        if (folder == null) {
            notes.add("No Essentials folder next to this plug-in's folder.");
            return;
        }
        File[] users = ymlFiles(new File(folder, "userdata"));
        progress.accept("Reading Essentials userdata (" + users.length + " files)...");
        int done = 0;
        int notUuid = 0;
        for (File file : users) {
            if (++done % 250 == 0) progress.accept("Players: " + done + "/" + users.length);
            UUID uuid = uuidOf(file.getName().substring(0, file.getName().length() - 4));
            if (uuid == null) {
                notUuid++;
                continue;
            }
            try {
                Map<?, ?> data = yaml(file);
                String name = str(first(data, "last-account-name", "lastAccountName"));
                if (name == null) throw new IllegalStateException("no account name");
                Object timestamps = data.get("timestamps");
                long login = lng(timestamps instanceof Map<?, ?> t ? t.get("login") : null);
                long logout = lng(timestamps instanceof Map<?, ?> t ? t.get("logout") : null);
                player(uuid, name, login, logout, str(first(data, "ip-address", "ipAddress")),
                        str(data.get("nickname")));
                if (data.get("homes") instanceof Map<?, ?> homeMap) {
                    List<Records.HomeRecord> found = new ArrayList<>();
                    for (Map.Entry<?, ?> e : homeMap.entrySet()) {
                        if (!(e.getValue() instanceof Map<?, ?> h)) continue;
                        found.add(new Records.HomeRecord(String.valueOf(e.getKey()), worldName(h),
                                dbl(h.get("x")), dbl(h.get("y")), dbl(h.get("z")),
                                angle(h.get("yaw")), angle(h.get("pitch")), null,
                                System.currentTimeMillis()));
                    }
                    homes(uuid, found);
                }
            } catch (Exception e) {
                error("Essentials userdata " + file.getName(), e);
            }
        }
        if (notUuid > 0) notes.add(notUuid + " Essentials userdata files not named by UUID were skipped.");

        File[] warpFiles = ymlFiles(new File(folder, "warps"));
        progress.accept("Reading Essentials warps (" + warpFiles.length + " files)...");
        Set<String> known = knownWarps();
        for (File file : warpFiles) {
            try {
                Map<?, ?> w = yaml(file);
                String name = str(w.get("name"));
                if (name == null) name = file.getName().substring(0, file.getName().length() - 4);
                warp(known, name, worldName(w), dbl(w.get("x")), dbl(w.get("y")), dbl(w.get("z")),
                        angle(w.get("yaw")), angle(w.get("pitch")));
            } catch (Exception e) {
                error("Essentials warp " + file.getName(), e);
            }
        }
    }

    /** Newer Essentials files keep the world's UUID under "world" and its name under "world-name". */
    private static String worldName(Map<?, ?> section) {
        String name = str(section.get("world-name"));
        if (name != null) return name;
        String world = str(section.get("world"));
        if (world == null) throw new IllegalStateException("no world");
        UUID id = uuidOf(world);
        World loaded = id == null ? null : Bukkit.getWorld(id);
        return loaded != null ? loaded.getName() : world;
    }

    // ---- CMI: players and homes in its SQLite file, warps in Saves/Warps.yml

    private void cmi(File folder) {
        if (folder == null) {
            notes.add("No CMI folder next to this plug-in's folder.");
            return;
        }
        File database = null;
        File[] files = folder.listFiles((dir, n) -> n.toLowerCase(Locale.ROOT).endsWith(".db"));
        if (files != null && files.length > 0) database = files[0];
        if (database == null) {
            notes.add("No CMI SQLite database in CMI/: players and homes were not imported"
                    + " (a CMI that keeps them in MySQL is not read).");
        } else {
            cmiDatabase(database);
        }

        File warpFile = new File(new File(folder, "Saves"), "Warps.yml");
        if (!warpFile.isFile()) {
            notes.add("No CMI/Saves/Warps.yml: no warps imported.");
            return;
        }
        progress.accept("Reading CMI warps...");
        Set<String> known = knownWarps();
        try {
            Map<?, ?> root = yaml(warpFile);
            // Some files nest the warps one level down under "Warps".
            if (root.size() == 1 && root.values().iterator().next() instanceof Map<?, ?> inner
                    && "warps".equalsIgnoreCase(String.valueOf(root.keySet().iterator().next()))) {
                root = inner;
            }
            for (Map.Entry<?, ?> e : root.entrySet()) {
                try {
                    String[] loc = cmiLocation(e.getValue());
                    if (loc == null) throw new IllegalStateException("no location found");
                    warp(known, String.valueOf(e.getKey()), loc[0], Double.parseDouble(loc[1]),
                            Double.parseDouble(loc[2]), Double.parseDouble(loc[3]),
                            loc.length > 4 ? Float.parseFloat(loc[4]) : 0f, loc.length > 5 ? Float.parseFloat(loc[5]) : 0f);
                } catch (Exception ex) {
                    error("CMI warp " + e.getKey(), ex);
                }
            }
        } catch (Exception e) {
            error("CMI/Saves/Warps.yml", e);
        }
    }

    private void cmiDatabase(File database) {
        try {
            Class.forName(SQLITE_DRIVER);
        } catch (ClassNotFoundException e) {
            notes.add("CMI keeps players and homes in SQLite (CMI/" + database.getName()
                    + "), and no SQLite JDBC driver is available on this server: players and homes"
                    + " were not imported.");
            return;
        }
        progress.accept("Reading CMI database " + database.getName() + "...");
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + database.getAbsolutePath());
             Statement st = conn.createStatement()) {
            String table = usersTable(conn.getMetaData());
            if (table == null) {
                notes.add("The CMI database has no users table: players and homes were not imported.");
                return;
            }
            int unreadHomes = 0;
            try (ResultSet rs = st.executeQuery("SELECT * FROM \"" + table.replace("\"", "") + "\"")) {
                Map<String, Integer> cols = columns(rs.getMetaData());
                while (rs.next()) {
                    try {
                        UUID uuid = uuidOf(text(rs, cols, "player_uuid", "uuid"));
                        String name = text(rs, cols, "username", "name");
                        if (uuid == null || name == null) throw new IllegalStateException("no uuid or name");
                        player(uuid, name, lngOf(text(rs, cols, "lastlogintime")),
                                lngOf(text(rs, cols, "lastlogofftime")), null, text(rs, cols, "nickname"));
                        String raw = text(rs, cols, "homes");
                        if (raw == null || raw.isBlank()) continue;
                        List<Records.HomeRecord> found = new ArrayList<>();
                        for (String entry : raw.split("\\n|%%|;;")) {
                            String[] home = cmiHome(entry);
                            if (home == null) {
                                if (!entry.isBlank()) unreadHomes++;
                                continue;
                            }
                            found.add(new Records.HomeRecord(home[0], home[1], Double.parseDouble(home[2]),
                                    Double.parseDouble(home[3]), Double.parseDouble(home[4]),
                                    home.length > 5 ? Float.parseFloat(home[5]) : 0f,
                                    home.length > 6 ? Float.parseFloat(home[6]) : 0f, null,
                                    System.currentTimeMillis()));
                        }
                        homes(uuid, found);
                    } catch (Exception e) {
                        error("CMI user row", e);
                    }
                }
            }
            if (unreadHomes > 0) notes.add(unreadHomes + " CMI homes in a form not understood were skipped.");
        } catch (Exception e) {
            error("CMI database " + database.getName(), e);
        }
    }

    private static String usersTable(DatabaseMetaData meta) throws Exception {
        try (ResultSet tables = meta.getTables(null, null, "%", null)) {
            while (tables.next()) {
                String name = tables.getString("TABLE_NAME");
                if (name != null && name.toLowerCase(Locale.ROOT).endsWith("users")) return name;
            }
        }
        return null;
    }

    private static Map<String, Integer> columns(ResultSetMetaData meta) throws Exception {
        Map<String, Integer> out = new HashMap<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) out.put(meta.getColumnName(i).toLowerCase(Locale.ROOT), i);
        return out;
    }

    private static String text(ResultSet rs, Map<String, Integer> cols, String... names) throws Exception {
        for (String name : names) {
            Integer index = cols.get(name);
            if (index != null) return rs.getString(index);
        }
        return null;
    }

    /** "world;x;y;z[;yaw;pitch]" (or ':'-separated) from a string, or from a map holding one. */
    private static String[] cmiLocation(Object value) {
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (String.valueOf(e.getKey()).toLowerCase(Locale.ROOT).startsWith("loc")) return cmiLocation(e.getValue());
            }
            if (map.get("world") != null) {
                return new String[]{String.valueOf(map.get("world")), String.valueOf(map.get("x")),
                        String.valueOf(map.get("y")), String.valueOf(map.get("z")),
                        String.valueOf(map.containsKey("yaw") ? map.get("yaw") : 0),
                        String.valueOf(map.containsKey("pitch") ? map.get("pitch") : 0)};
            }
            return null;
        }
        if (value == null) return null;
        String[] parts = String.valueOf(value).trim().split("[;:]");
        if (parts.length < 4) return null;
        for (int i = 1; i < parts.length; i++) {
            if (!parts[i].trim().matches("-?\\d+(\\.\\d+)?")) return null;
        }
        return parts;
    }

    /** One home entry: its name, a separator ('$', '%', ':' or '='), then a location. */
    private static String[] cmiHome(String entry) {
        String trimmed = entry.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c != '$' && c != '%' && c != ':' && c != '=') continue;
            String[] loc = cmiLocation(trimmed.substring(i + 1).replaceFirst("^[$%:=]+", ""));
            if (loc == null || i == 0) return null;
            String[] out = new String[loc.length + 1];
            out[0] = trimmed.substring(0, i);
            System.arraycopy(loc, 0, out, 1, loc.length);
            return out;
        }
        return null;
    }

    // ---- the server's ban list (banned-players.json beside the plugins folder)

    private void banList(File file) {
        if (!file.isFile()) {
            notes.add("No banned-players.json in the server folder: no bans imported.");
            return;
        }
        progress.accept("Reading the server's ban list...");
        List<?> entries;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // JSON is read as YAML, which it is a subset of here.
            Object root = new Yaml().load(reader);
            entries = root instanceof List<?> list ? list : List.of();
        } catch (Exception e) {
            error("banned-players.json", e);
            return;
        }
        long now = System.currentTimeMillis();
        for (Object o : entries) {
            if (!(o instanceof Map<?, ?> ban)) continue;
            try {
                UUID uuid = uuidOf(str(ban.get("uuid")));
                if (uuid == null) throw new IllegalStateException("no uuid");
                String expiresText = str(ban.get("expires"));
                Long expires = expiresText == null || expiresText.equalsIgnoreCase("forever")
                        ? null : OffsetDateTime.parse(expiresText, BAN_DATE).toInstant().toEpochMilli();
                // A ban that has run out would not keep anyone out any more.
                if (expires != null && expires <= now) continue;
                String createdText = str(ban.get("created"));
                long created = createdText == null ? now : OffsetDateTime.parse(createdText, BAN_DATE).toInstant().toEpochMilli();
                if (canCheck && core.storage().punishments().activeOf(uuid, "BAN", now).join() != null) continue;
                if (!dryRun) {
                    core.storage().punishments().insert(new Records.PunishmentRecord(0, "BAN", uuid,
                            str(ban.get("name")), null, null, cut(str(ban.get("source")), 32),
                            cut(str(ban.get("reason")), 255), created, expires, null, null, null, null)).join();
                }
                bans++;
            } catch (Exception e) {
                error("ban entry " + ban.get("name"), e);
            }
        }
    }

    // ---- writes, each checked against what is already stored

    private void player(UUID uuid, String name, long login, long logout, String ip, String nickname) {
        StorageService storage = core.storage();
        if (canCheck && storage.players().load(uuid).join() != null) return;
        long now = System.currentTimeMillis();
        long joined = login > 0 ? login : now;
        if (!dryRun) {
            storage.players().save(new Records.PlayerRecord(uuid, name, joined, joined, Math.max(0L, logout), 0L,
                    ip, null, nickname(nickname), 0, null)).join();
        }
        players++;
    }

    private void homes(UUID uuid, List<Records.HomeRecord> found) {
        if (found.isEmpty()) return;
        Set<String> existing = new HashSet<>();
        if (canCheck) {
            for (Records.HomeRecord h : core.storage().homes().load(uuid).join()) existing.add(h.name().toLowerCase(Locale.ROOT));
        }
        for (Records.HomeRecord home : found) {
            if (!existing.add(home.name().toLowerCase(Locale.ROOT))) continue;
            try {
                if (!dryRun) core.storage().homes().save(uuid, home).join();
                homes++;
            } catch (Exception e) {
                error("home " + home.name() + " of " + uuid, e);
            }
        }
    }

    private Set<String> knownWarps() {
        Set<String> known = new HashSet<>();
        if (!canCheck) return known;
        try {
            for (Records.WarpRecord w : core.storage().warps().loadAll().join()) known.add(w.name().toLowerCase(Locale.ROOT));
        } catch (Exception e) {
            error("reading existing warps", e);
        }
        return known;
    }

    private void warp(Set<String> known, String name, String world, double x, double y, double z, float yaw, float pitch) {
        if (!known.add(name.toLowerCase(Locale.ROOT))) return;
        // The same defaults /setwarp gives: category "main", free, unused.
        if (!dryRun) {
            core.storage().warps().save(new Records.WarpRecord(name, world, x, y, z, yaw, pitch,
                    "main", null, null, "0", null, 0L)).join();
        }
        warps++;
    }

    /**
     * The running warps and the online players' homes are read again through their services'
     * own loads, so what was stored can be used at once, without a reload or a rejoin.
     */
    private void showStored() {
        WarpService warpService = core.serviceOrNull(WarpService.class);
        if (warpService != null) warpService.loadAll().join();
        HomeService homeService = core.serviceOrNull(HomeService.class);
        if (homeService == null) return;
        for (Player player : Bukkit.getOnlinePlayers()) homeService.load(player.getUniqueId()).join();
    }

    /** Legacy colour codes become MiniMessage, the form nicknames are kept in here. */
    private static String nickname(String legacy) {
        if (legacy == null || legacy.isBlank()) return null;
        String mini = MiniMessage.miniMessage().serialize(
                LegacyComponentSerializer.legacyAmpersand().deserialize(legacy.replace('\u00a7', '&')));
        // Longer than the nickname column holds: the player is imported without it.
        return mini.length() > 64 ? null : mini;
    }

    private void error(String what, Exception e) {
        errors++;
        Throwable cause = e.getCause() != null && e instanceof java.util.concurrent.CompletionException ? e.getCause() : e;
        core.logger().warning("Import: " + what + " failed: " + cause);
    }

    // ---- small readers

    private static File folder(File plugins, String name) {
        File[] dirs = plugins.listFiles(File::isDirectory);
        if (dirs == null) return null;
        for (File dir : dirs) if (dir.getName().equalsIgnoreCase(name)) return dir;
        return null;
    }

    private static File[] ymlFiles(File dir) {
        File[] files = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".yml"));
        return files == null ? new File[0] : files;
    }

    private static Map<?, ?> yaml(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(reader);
            return root instanceof Map<?, ?> map ? map : Map.of();
        }
    }

    private static Object first(Map<?, ?> map, String... keys) {
        for (String key : keys) if (map.get(key) != null) return map.get(key);
        return null;
    }

    private static UUID uuidOf(String text) {
        if (text == null) return null;
        try {
            return UUID.fromString(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static double dbl(Object value) {
        if (value instanceof Number n) return n.doubleValue();
        return Double.parseDouble(String.valueOf(value));
    }

    /** Yaw and pitch may be left out; they then face the default way. */
    private static float angle(Object value) {
        return value == null ? 0f : (float) dbl(value);
    }

    private static long lng(Object value) {
        if (value instanceof Number n) return n.longValue();
        return value == null ? 0L : lngOf(String.valueOf(value));
    }

    private static long lngOf(String text) {
        try {
            return text == null ? 0L : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String cut(String text, int max) {
        return text == null || text.length() <= max ? text : text.substring(0, max);
    }
}
