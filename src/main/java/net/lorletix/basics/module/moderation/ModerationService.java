/*
 * Holds punishment state and behaviour for a Bukkit server. configure loads templates, the warn
 * ladder, jail cells and display settings. loadState fills per-player mute and jail caches from
 * storage; muteOf and jailOf read those caches without waiting, and checkExpiries and unload prune
 * them. punish stores a record asynchronously, then schedules its live effect, audits it, alerts
 * staff and sends a webhook, and a WARN effect can call punish again through checkLadder. loginBan
 * and banScreen serve joins, and checkAlts reports accounts that share an IP through notify.
 */
package net.lorletix.basics.module.moderation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Core punishment logic: applying a punishment (record + live effect on any
 * online target), pardoning, punishment templates / graduated ladders, jail
 * cells, freeze state, custom ban screens and alternate-account detection.
 */
public final class ModerationService {

    /**
     * Type codes stored in records and matched by applyEffect's switch and by pardon; configure
     * upper-cases template and ladder types so config text in any case can match them.
     */
    public static final String BAN = "BAN", MUTE = "MUTE", KICK = "KICK", WARN = "WARN", JAIL = "JAIL";

    public record Template(String id, String display, String type, List<Duration> durations, boolean broadcast) {
        /**
         * Clamps the offense count to the last entry: with durations [1h, 1d, 7d], 0 gives 1h and
         * 5 gives min(5, 2) = 2, so 7d; an empty list means permanent. The count must be
         * non-negative, because List.get rejects a negative index.
         */
        public Duration durationFor(int previousOffenses) {
            if (durations.isEmpty()) return TimeUtil.PERMANENT;
            int index = Math.min(previousOffenses, durations.size() - 1);
            return durations.get(index);
        }
    }

    /**
     * Escalation fired when the number of unexpired warns equals warns exactly.
     */
    public record LadderStep(int warns, String action, Duration duration, String reason) {}
    /**
     * Stores the world by name, so it is looked up again at each teleport.
     */
    public record Cell(String name, String world, double x, double y, double z, float yaw, float pitch) {}

    private final ShadowCore core;
    /**
     * Keys are lower-cased ids, and LinkedHashMap keeps config order; templates() and cells()
     * return these live maps rather than copies.
     */
    private final Map<String, Template> templates = new LinkedHashMap<>();
    private final Map<Integer, LadderStep> ladder = new LinkedHashMap<>();
    private final Map<String, Cell> cells = new LinkedHashMap<>();

    /**
     * Written from storage-future callbacks and read from synchronous checks, hence concurrent
     * maps; these caches hold only players passed through loadState or punished since.
     */
    private final Map<UUID, Records.PunishmentRecord> activeMutes = new ConcurrentHashMap<>();
    private final Map<UUID, Records.PunishmentRecord> activeJails = new ConcurrentHashMap<>();
    /**
     * Only true is ever stored; a missing key means not frozen.
     */
    private final Map<UUID, Boolean> frozen = new ConcurrentHashMap<>();

    /**
     * Defaults apply until configure reads a config; a null config keeps whatever these fields
     * already hold.
     */
    private List<String> banScreen = List.of();
    private List<String> kickScreen = List.of();
    private Duration warnExpiry = Duration.ofDays(30);
    private boolean broadcastBans = true;
    private boolean shadowMuteEnabled = true;
    private List<String> muteBlockedCommands = List.of();
    private boolean altDetection = true;
    private boolean altNotifyOnlyPunished = false;
    private String notifyPermission = "shadowbasics.moderation.notify";

    public ModerationService(ShadowCore core) { this.core = core; }

    public void configure(ConfigFile config) {
        // Clearing first lets a reload drop entries removed from the file; with a null config the
        // three maps stay empty.
        templates.clear(); ladder.clear(); cells.clear();
        if (config == null) return;
        banScreen = config.getStringList("ban.screen");
        kickScreen = config.getStringList("kick.screen");
        broadcastBans = config.getBool("ban.broadcast", true);
        warnExpiry = config.getDuration("warns.expire", Duration.ofDays(30));
        shadowMuteEnabled = config.getBool("mute.shadow-mute", true);
        muteBlockedCommands = config.getStringList("mute.blocked-commands");
        altDetection = config.getBool("alts.enabled", true);
        altNotifyOnlyPunished = config.getBool("alts.only-if-punished", false);
        notifyPermission = config.getString("notify.permission", notifyPermission);

        ConfigurationSection tpl = config.section("templates");
        if (tpl != null) {
            for (String id : tpl.getKeys(false)) {
                ConfigurationSection s = tpl.getConfigurationSection(id);
                if (s == null) continue;
                List<Duration> durations = new ArrayList<>();
                for (String raw : s.getStringList("durations")) {
                    // "perm" in any case means permanent; entries that TimeUtil.parse returns null
                    // for are skipped, so later entries move down one offense.
                    Duration parsed = raw.equalsIgnoreCase("perm") ? TimeUtil.PERMANENT : TimeUtil.parse(raw);
                    if (parsed != null) durations.add(parsed);
                }
                // Lower-casing makes template() lookups case-insensitive, so ids differing only in
                // case collide and the last one read wins; display defaults to the id as written.
                templates.put(id.toLowerCase(Locale.ROOT), new Template(id.toLowerCase(Locale.ROOT),
                        s.getString("display", id), s.getString("type", BAN).toUpperCase(Locale.ROOT),
                        durations, s.getBoolean("broadcast", false)));
            }
        }

        ConfigurationSection lad = config.section("warns.ladder");
        if (lad != null) {
            for (String key : lad.getKeys(false)) {
                ConfigurationSection s = lad.getConfigurationSection(key);
                if (s == null) continue;
                int warns;
                // Ladder keys must be integers such as "3"; any other key is skipped.
                try { warns = Integer.parseInt(key); } catch (NumberFormatException e) { continue; }
                // A missing or unparsable duration falls back to permanent.
                Duration duration = TimeUtil.parseOr(s.getString("duration", "perm"), TimeUtil.PERMANENT);
                ladder.put(warns, new LadderStep(warns, s.getString("action", MUTE).toUpperCase(Locale.ROOT),
                        duration, s.getString("reason", "Automatic escalation")));
            }
        }

        ConfigurationSection cs = config.section("jail.cells");
        if (cs != null) {
            for (String name : cs.getKeys(false)) {
                ConfigurationSection s = cs.getConfigurationSection(name);
                if (s == null) continue;
                // Missing coordinates read as 0 and a missing world as "world"; the map key is
                // lower-cased, but the Cell keeps the name as written.
                cells.put(name.toLowerCase(Locale.ROOT), new Cell(name, s.getString("world", "world"),
                        s.getDouble("x"), s.getDouble("y"), s.getDouble("z"),
                        (float) s.getDouble("yaw"), (float) s.getDouble("pitch")));
            }
        }
    }

    public Map<String, Template> templates() { return templates; }
    public Optional<Template> template(String id) {
        // A null id yields empty instead of failing in toLowerCase.
        return id == null ? Optional.empty() : Optional.ofNullable(templates.get(id.toLowerCase(Locale.ROOT)));
    }
    public Map<String, Cell> cells() { return cells; }
    public List<String> muteBlockedCommands() { return muteBlockedCommands; }
    public boolean shadowMuteEnabled() { return shadowMuteEnabled; }

    /** Preload cached punishment state (mute/jail) for a player. */
    public void loadState(UUID player) {
        // Both queries share one timestamp, and each callback either caches the record or removes
        // the entry, so a pardon made elsewhere also clears stale state.
        long now = System.currentTimeMillis();
        core.storage().punishments().activeOf(player, MUTE, now).thenAccept(record -> {
            if (record != null) activeMutes.put(player, record); else activeMutes.remove(player);
        });
        core.storage().punishments().activeOf(player, JAIL, now).thenAccept(record -> {
            if (record != null) activeJails.put(player, record); else activeJails.remove(player);
        });
    }

    /**
     * Freeze state goes too, so a frozen player is no longer frozen after rejoining.
     */
    public void unload(UUID player) {
        activeMutes.remove(player);
        activeJails.remove(player);
        frozen.remove(player);
    }

    /** Fast synchronous mute check; empty when not muted. */
    public Optional<Records.PunishmentRecord> muteOf(UUID player) {
        Records.PunishmentRecord record = activeMutes.get(player);
        if (record == null) return Optional.empty();
        // Expiry is checked lazily: an inactive record is evicted on the read that finds it.
        if (!record.active(System.currentTimeMillis())) {
            activeMutes.remove(player);
            return Optional.empty();
        }
        return Optional.of(record);
    }

    /** Number of currently jailed players cached for the given cell. */
    public int jailedIn(String cell) {
        if (cell == null) return 0;
        String wanted = cell.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        int count = 0;
        // Matches cell names case-insensitively and counts only cached, still-active jails, so
        // players absent from activeJails are not counted.
        for (Records.PunishmentRecord record : activeJails.values())
            if (record.jail() != null && record.active(now)
                    && record.jail().toLowerCase(Locale.ROOT).equals(wanted)) count++;
        return count;
    }

    public Optional<Records.PunishmentRecord> jailOf(UUID player) {
        Records.PunishmentRecord record = activeJails.get(player);
        if (record == null) return Optional.empty();
        if (!record.active(System.currentTimeMillis())) {
            activeJails.remove(player);
            return Optional.empty();
        }
        return Optional.of(record);
    }

    public boolean isFrozen(UUID player) { return frozen.getOrDefault(player, false); }

    public boolean toggleFreeze(UUID player) {
        // Returns the new state: true means the player is now frozen.
        boolean next = !isFrozen(player);
        if (next) frozen.put(player, true); else frozen.remove(player);
        return next;
    }

    // ---------------------------------------------------------------------
    // Punishing
    // ---------------------------------------------------------------------

    /**
     * Records a punishment and applies its live effect to the online target (if any).
     * {@code duration} null or {@link TimeUtil#isPermanent} means permanent.
     */
    public CompletableFuture<Long> punish(String type, UUID target, String targetName, String targetIp,
                                          CommandSender actor, String reason, Duration duration, String jail) {
        return punish(type, target, targetName, targetIp, actor, reason, duration, jail, null);
    }

    /** As above; a non-null {@code broadcast} (a template's own) says whether a ban is announced. */
    public CompletableFuture<Long> punish(String type, UUID target, String targetName, String targetIp,
                                          CommandSender actor, String reason, Duration duration, String jail,
                                          Boolean broadcast) {
        long now = System.currentTimeMillis();
        // Epoch-millisecond expiry: a 2h duration at now = 1,000 gives 7,201,000; null marks the
        // ban permanent.
        Long expires = (duration == null || TimeUtil.isPermanent(duration)) ? null : now + duration.toMillis();
        // Only a Player actor gets a UUID; a null actor is named CONSOLE, and other senders keep
        // their own names.
        UUID actorId = actor instanceof Player p ? p.getUniqueId() : null;
        String actorName = actor == null ? "CONSOLE" : actor.getName();
        // Inserted with id 0; the copy built in the callback carries the id that insert returns.
        Records.PunishmentRecord record = new Records.PunishmentRecord(0, type, target, targetName, targetIp,
                actorId, actorName, reason, now, expires, null, null, null, jail);
        return core.storage().punishments().insert(record).thenApply(id -> {
            Records.PunishmentRecord stored = new Records.PunishmentRecord(id, type, target, targetName, targetIp,
                    actorId, actorName, reason, now, expires, null, null, null, jail);
            // The live effect runs on the global scheduler; a null broadcast argument falls back
            // to the configured ban.broadcast.
            core.scheduler().global(() -> applyEffect(stored, duration,
                    broadcast == null ? broadcastBans : broadcast));
            // Auditing, staff notice and webhook run right after scheduling, so they need not wait
            // for the effect itself.
            core.audit().record(actor, "punish-" + type.toLowerCase(Locale.ROOT), targetName,
                    reason + (expires == null ? " (permanent)" : " for " + TimeUtil.format(duration)));
            notifyStaff(stored, duration);
            // Map.of rejects null values, so a missing name or reason is sent as "?" or "-".
            core.webhooks().send("punishments", new LinkedHashMap<>(Map.of(
                    "type", type, "player", targetName == null ? "?" : targetName,
                    "actor", actorName, "reason", reason == null ? "-" : reason,
                    "duration", (duration == null || TimeUtil.isPermanent(duration)) ? "permanent" : TimeUtil.format(duration))));
            return id;
        });
    }

    private void applyEffect(Records.PunishmentRecord record, Duration duration, boolean broadcast) {
        // An offline target gets only the cache updates below; a ban or kick then rests on the
        // stored record.
        Player online = Bukkit.getPlayer(record.target());
        switch (record.type()) {
            case BAN -> {
                if (online != null) online.kick(screen(banScreen, record, duration));
                if (broadcast) broadcast("moderation.broadcast-ban", record, duration);
            }
            case KICK -> { if (online != null) online.kick(screen(kickScreen, record, duration)); }
            case MUTE -> {
                // Cached even when the target is offline, so muteOf reports it without another
                // storage query.
                activeMutes.put(record.target(), record);
                if (online != null)
                    core.messages().send(online, "moderation.you-are-muted",
                            "reason", safe(record.reason()),
                            "time", duration == null ? "" : TimeUtil.format(duration));
            }
            case JAIL -> {
                activeJails.put(record.target(), record);
                // A null or unknown cell still caches the jail but skips both the teleport and the
                // message.
                Cell cell = record.jail() == null ? null : cells.get(record.jail().toLowerCase(Locale.ROOT));
                if (online != null && cell != null) {
                    sendToCell(online, cell);
                    core.messages().send(online, "moderation.you-are-jailed",
                            "time", duration == null ? "" : TimeUtil.format(duration));
                }
            }
            case WARN -> {
                if (online != null)
                    core.messages().send(online, "moderation.you-were-warned", "reason", safe(record.reason()));
                // Runs after insert has completed, so the warn just issued is part of the count.
                checkLadder(record.target(), record.targetName());
            }
            default -> { }
        }
    }

    public void sendToCell(Player player, Cell cell) {
        World world = Bukkit.getWorld(cell.world());
        // An unloaded or unknown world leaves the player where they are.
        if (world == null) return;
        player.teleportAsync(new Location(world, cell.x(), cell.y(), cell.z(), cell.yaw(), cell.pitch()));
    }

    private void checkLadder(UUID player, String name) {
        if (ladder.isEmpty()) return;
        // Counts warns issued within warnExpiry, for example the last 30 days by default.
        long since = System.currentTimeMillis() - warnExpiry.toMillis();
        core.storage().punishments().activeWarns(player, since).thenAccept(warns -> {
            int count = warns.size();
            // Only an exact count fires: with steps at 3 and 5, a fourth or sixth warn does
            // nothing.
            LadderStep step = ladder.get(count);
            if (step == null) return;
            // Escalation runs with no actor, so it is recorded as CONSOLE with no IP and no cell;
            // a JAIL step therefore caches the jail without teleporting.
            core.scheduler().global(() -> punish(step.action(), player, name, null, null, step.reason(),
                    TimeUtil.isPermanent(step.duration()) ? null : step.duration(), null));
        });
    }

    // ---------------------------------------------------------------------
    // Pardoning / expiry
    // ---------------------------------------------------------------------

    public CompletableFuture<Integer> pardon(UUID player, String type, CommandSender actor, String reason) {
        String actorName = actor == null ? "CONSOLE" : actor.getName();
        long now = System.currentTimeMillis();
        // The future yields the count that revokeActive reports.
        return core.storage().punishments().revokeActive(player, type, actorName, reason, now)
                .thenApply(count -> {
                    // The caches are cleared whatever the count; bans have no cache, so nothing
                    // else needs clearing.
                    if (type.equals(MUTE)) activeMutes.remove(player);
                    if (type.equals(JAIL)) activeJails.remove(player);
                    core.audit().record(actor, "pardon-" + type.toLowerCase(Locale.ROOT),
                            player.toString(), reason);
                    return count;
                });
    }

    /** Releases timed-out jails and drops expired mutes. */
    public void checkExpiries() {
        long now = System.currentTimeMillis();
        // Removing entries while iterating a ConcurrentHashMap is allowed, because its iterators
        // are weakly consistent.
        for (Map.Entry<UUID, Records.PunishmentRecord> entry : activeJails.entrySet()) {
            if (entry.getValue().active(now)) continue;
            UUID uuid = entry.getKey();
            activeJails.remove(uuid);
            Player online = Bukkit.getPlayer(uuid);
            if (online != null) {
                // Runs on the player's own scheduler and sends them to their current world's
                // spawn, not to where they stood before the jail.
                core.scheduler().entity(online, () -> {
                    core.messages().send(online, "moderation.jail-released");
                    online.teleportAsync(online.getWorld().getSpawnLocation());
                });
            }
        }
        // Expired mutes are dropped without any message to the player.
        activeMutes.entrySet().removeIf(entry -> !entry.getValue().active(now));
    }

    // ---------------------------------------------------------------------
    // Ban screen
    // ---------------------------------------------------------------------

    /** Active ban matching a uuid or its ip. */
    public CompletableFuture<Records.PunishmentRecord> loginBan(UUID player, String ip) {
        long now = System.currentTimeMillis();
        // A UUID ban takes priority; only when there is none is the IP checked, so a new account
        // on a banned IP gets that IP ban.
        return core.storage().punishments().activeOf(player, BAN, now).thenCompose(byUuid -> {
            if (byUuid != null) return CompletableFuture.completedFuture(byUuid);
            return core.storage().punishments().activeByIp(ip, now);
        });
    }

    public Component banScreen(Records.PunishmentRecord record) {
        // Remaining time is clamped at zero, and a permanent ban passes null, which the screen
        // shows as permanent.
        Duration left = record.expiresAt() == null ? null
                : Duration.ofMillis(Math.max(0, record.expiresAt() - System.currentTimeMillis()));
        return screen(banScreen, record, left);
    }

    private Component screen(List<String> lines, Records.PunishmentRecord record, Duration duration) {
        // With no configured lines, a single fallback line is used, worded for kicks or bans.
        if (lines.isEmpty())
            return core.messages().parse(KICK.equals(record.type()) ? "<red>You were kicked: <white><reason>"
                    : "<red>You are banned: <white><reason>", "reason", safe(record.reason()));
        Component result = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            // A newline goes between lines, so there is none before the first line or after the
            // last.
            if (i > 0) result = result.append(Component.newline());
            result = result.append(core.messages().parse(lines.get(i),
                    "reason", safe(record.reason()),
                    "actor", safe(record.actorName()),
                    "expires", duration == null ? core.messages().plain(
                            core.messages().parse("permanent")) : TimeUtil.format(duration, 3)));
        }
        return result;
    }

    // ---------------------------------------------------------------------
    // Alts / IP tracking
    // ---------------------------------------------------------------------

    /** Looks for other accounts sharing the player's IP and notifies staff. */
    public void checkAlts(Player player, String ip) {
        // Does nothing when detection is off or the IP is unknown.
        if (!altDetection || ip == null) return;
        core.storage().players().findByIp(ip).thenAccept(others -> {
            List<String> names = new ArrayList<>();
            for (Records.PlayerRecord other : others)
                if (!other.uuid().equals(player.getUniqueId())) names.add(other.name());
            if (names.isEmpty()) return;
            // Runs one ban lookup per other account, and each banned alt gets its own message;
            // unbanned alts are never reported in this mode.
            if (altNotifyOnlyPunished) {
                long now = System.currentTimeMillis();
                for (Records.PlayerRecord other : others) {
                    if (other.uuid().equals(player.getUniqueId())) continue;
                    core.storage().punishments().activeOf(other.uuid(), BAN, now).thenAccept(ban -> {
                        if (ban != null)
                            notify("moderation.alt-banned",
                                    "player", player.getName(), "alt", other.name());
                    });
                }
                return;
            }
            // All other account names are joined into a single message.
            notify("moderation.alt-detected", "player", player.getName(),
                    "alts", String.join(", ", names));
        });
    }

    // ---------------------------------------------------------------------
    // Notifications
    // ---------------------------------------------------------------------

    private void notifyStaff(Records.PunishmentRecord record, Duration duration) {
        // Sends a permanent or missing duration as "permanent" and null names or reason as "-".
        notify("moderation.staff-notify", "type", record.type(),
                "target", safe(record.targetName()), "actor", safe(record.actorName()),
                "reason", safe(record.reason()),
                "time", (duration == null || TimeUtil.isPermanent(duration))
                        ? "permanent" : TimeUtil.format(duration));
    }

    /**
     * Sends to online holders of notifyPermission, and to the console every time, on the global
     * scheduler.
     */
    public void notify(String key, Object... placeholders) {
        core.scheduler().global(() -> {
            for (Player viewer : Bukkit.getOnlinePlayers())
                if (viewer.hasPermission(notifyPermission)) core.messages().send(viewer, key, placeholders);
            core.messages().send(Bukkit.getConsoleSender(), key, placeholders);
        });
    }

    private void broadcast(String key, Records.PunishmentRecord record, Duration duration) {
        // Sent to every online player, with no permission check.
        core.scheduler().global(() -> {
            for (Player viewer : Bukkit.getOnlinePlayers())
                core.messages().send(viewer, key, "target", safe(record.targetName()),
                        "actor", safe(record.actorName()), "reason", safe(record.reason()),
                        "time", (duration == null || TimeUtil.isPermanent(duration))
                                ? "permanent" : TimeUtil.format(duration));
        });
    }

    /**
     * Turns null into "-" so placeholders never receive null.
     */
    private static String safe(String value) { return value == null ? "-" : value; }
}
