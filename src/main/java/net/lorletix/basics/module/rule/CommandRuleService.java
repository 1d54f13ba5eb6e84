package net.lorletix.basics.module.rule;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.util.TimeUtil;
import net.lorletix.basics.module.vip.VipService;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Holds the configured rules in config order, plus each online player's cooldown records. It
 * decides, charges and stamps each governed command.
 */
public final class CommandRuleService {

    private final ShadowCore core;
    private boolean enabled = true;
    private final Map<String, CommandRule> rules = new LinkedHashMap<>();

    /** Cooldown records per player and rule, loaded on join and updated on each use. */
    private final Map<UUID, Map<String, Records.CooldownRecord>> memory = new ConcurrentHashMap<>();

    /**
     * Command lines we granted ourselves and are currently re-dispatching. Without this the
     * re-run command re-enters this same listener, matches the same rule, and loops.
     */
    private final Map<UUID, String> passing = new ConcurrentHashMap<>();

    /**
     * "player:rule" of each charge still in flight. Until it completes no stamp is set, so a repeat
     * sent meanwhile would pass the wait and be charged and run again.
     */
    private final Set<String> paying = ConcurrentHashMap.newKeySet();

    public CommandRuleService(ShadowCore core) {
        this.core = core;
    }

    // ---------------------------------------------------------------- config

    void configure(ConfigFile config) {
        // Clearing first means rules removed from config vanish on reload. With a null config
        // there are no rules, so enabled() reads false.
        rules.clear();
        if (config == null) return;
        enabled = config.getBool("enabled", true);

        ConfigurationSection section = config.section("rules");
        if (section == null) return;

        for (String id : section.getKeys(false)) {
            ConfigurationSection node = section.getConfigurationSection(id);
            if (node == null || !node.getBoolean("enabled", true)) continue;

            List<List<String>> patterns = new ArrayList<>();
            for (String raw : node.getStringList("commands")) {
                if (!raw.isBlank()) patterns.add(CommandRule.pattern(raw));
            }
            if (patterns.isEmpty()) {
                core.logger().warning("Command rule '" + id + "' lists no commands, so it can never apply; skipped.");
                continue;
            }

            // The value is either a keyword (daily, weekly, once) or a duration. Absent means "0",
            // which means no wait.
            String cooldown = node.getString("cooldown", "0");
            CommandRule.Mode mode = switch (cooldown.trim().toLowerCase(Locale.ROOT)) {
                case "daily" -> CommandRule.Mode.DAILY;
                case "once" -> CommandRule.Mode.ONCE;
                case "weekly" -> CommandRule.Mode.WEEKLY;
                default -> CommandRule.Mode.DURATION;
            };
            // An unparseable duration becomes zero, meaning no wait. Calendar modes keep a zero
            // cooldown because their wait comes from the date.
            Duration wait = mode == CommandRule.Mode.DURATION
                    ? TimeUtil.parseOr(cooldown, Duration.ZERO) : Duration.ZERO;

            // Ids are lower-cased so records and /cooldowns reset match whatever case was typed.
            // Two ids differing only by case collapse into one entry: the later rule wins but
            // keeps the earlier one's position.
            rules.put(id.toLowerCase(Locale.ROOT), new CommandRule(
                    id.toLowerCase(Locale.ROOT),
                    patterns,
                    mode,
                    wait,
                    BigDecimal.valueOf(node.getDouble("cost.money", 0.0)),
                    node.getInt("cost.xp-levels", 0),
                    node.getInt("cost.xp-points", 0),
                    node.getString("bypass-permission", "shadowbasics.bypass.rule." + id.toLowerCase(Locale.ROOT)),
                    node.getString("message", null)
            ));
        }
    }

    public boolean enabled() {
        // A module with no usable rules counts as off, so the listener returns at once.
        return enabled && !rules.isEmpty();
    }

    public Collection<CommandRule> rules() {
        return rules.values();
    }

    // ---------------------------------------------------------------- memory

    public void load(UUID player) {
        // When storage is not ready nothing is loaded. Stamps then live in memory only.
        if (!core.storage().isReady()) return;
        core.storage().cooldowns().load(player).thenAccept(loaded -> {
            // A player who left while the read ran is not cached again, and a stamp set meanwhile
            // wins over the stored record of its rule.
            if (Bukkit.getPlayer(player) == null) return;
            memory.merge(player, new ConcurrentHashMap<>(loaded), (fresh, stored) -> {
                stored.forEach(fresh::putIfAbsent);
                return fresh;
            });
        });
    }

    public void unload(UUID player) {
        memory.remove(player);
        // The pass flag and any charge in flight are dropped too, so nothing lingers for a player
        // who has left.
        passing.remove(player);
        paying.removeIf(key -> key.startsWith(player + ":"));
    }

    private Records.CooldownRecord recordOf(UUID player, String rule) {
        Map<String, Records.CooldownRecord> mine = memory.get(player);
        return mine == null ? null : mine.get(rule);
    }

    private void stamp(Player player, CommandRule rule) {
        UUID id = player.getUniqueId();
        Records.CooldownRecord previous = recordOf(id, rule.id());
        Records.CooldownRecord record = new Records.CooldownRecord(
                rule.id(), System.currentTimeMillis(), previous == null ? 1 : previous.uses() + 1);

        // computeIfAbsent covers players whose load never ran or has not finished yet.
        memory.computeIfAbsent(id, key -> new ConcurrentHashMap<>()).put(rule.id(), record);
        if (core.storage().isReady()) core.storage().cooldowns().save(id, record);
    }

    /** Clear a player's wait for one rule (or all, when rule is null). */
    public void reset(UUID player, String rule) {
        Map<String, Records.CooldownRecord> mine = memory.get(player);
        if (mine != null) {
            // A null rule clears every wait, in memory and in storage.
            if (rule == null) mine.clear();
            else mine.remove(rule.toLowerCase(Locale.ROOT));
        }
        if (core.storage().isReady()) {
            core.storage().cooldowns().delete(player, rule == null ? null : rule.toLowerCase(Locale.ROOT));
        }
    }

    // ---------------------------------------------------------------- matching

    /**
     * The first rule governing this command line, or null. Rule order is config order, which
     * lets a specific rule be listed before a general one.
     *
     * @param typedLine the full line as typed, with or without the leading "/"
     */
    public CommandRule ruleFor(String typedLine) {
        if (!enabled()) return null;
        List<String> typed = words(typedLine);
        if (typed.isEmpty()) return null;

        for (CommandRule rule : rules.values()) {
            // The first match wins, so config order decides between overlapping rules.
            if (rule.matches(typed)) return rule;
        }
        return null;
    }

    private static List<String> words(String line) {
        String cleaned = line.trim().toLowerCase(Locale.ROOT);
        if (cleaned.startsWith("/")) cleaned = cleaned.substring(1);
        if (cleaned.isEmpty()) return List.of();
        // Copied into an ArrayList because the first word may be replaced below.
        List<String> parts = new ArrayList<>(List.of(cleaned.split("\\s+")));
        // "minecraft:give" means "give". Strip the namespace so a rule on "give" still fires.
        int colon = parts.get(0).indexOf(':');
        // Only the first word loses its namespace; later arguments keep their colons.
        if (colon >= 0) parts.set(0, parts.get(0).substring(colon + 1));
        return parts;
    }

    // ---------------------------------------------------------------- clocks

    /** Wall time left before this player may run it again. Zero means they can. */
    public Duration remaining(Player player, CommandRule rule) {
        Records.CooldownRecord record = recordOf(player.getUniqueId(), rule.id());
        if (record == null) return Duration.ZERO;

        long now = System.currentTimeMillis();
        return switch (rule.mode()) {
            // Any record at all blocks a once-only rule for good. Ten years is only what gets
            // displayed.
            case ONCE -> Duration.ofDays(3650);                 // "forever", shown capped
            // DAILY resets at the next local midnight, not 24 hours later. A run at 23:50 is ready
            // again 10 minutes later.
            case DAILY -> untilReset(record.lastUse(), now, 1);
            // WEEKLY means seven calendar days after the date of the last run, not a fixed
            // weekday.
            case WEEKLY -> untilReset(record.lastUse(), now, 7);
            case DURATION -> {
                // Scaling happens at check time, so a changed multiplier also affects waits
                // already running.
                Duration wait = scaled(player, rule.cooldown());
                long ready = record.lastUse() + wait.toMillis();
                // A 60 s wait stamped at t=0 leaves 15 s at t=45 s and zero from t=60 s on.
                yield ready <= now ? Duration.ZERO : Duration.ofMillis(ready - now);
            }
        };
    }

    /** Scale the wait by the player's VIP cooldown multiplier. */
    private Duration scaled(Player player, Duration base) {
        VipService vip = core.serviceOrNull(VipService.class);
        if (vip == null || base.isZero()) return base;
        double factor = vip.multiplier(player.getUniqueId(), "commands.cooldown-multiplier", 1.0);
        // A factor of zero or below is ignored. Otherwise 10 min at 0.5 gives 5 min, truncated to
        // whole milliseconds.
        if (factor <= 0 || factor == 1.0) return base;
        return Duration.ofMillis((long) (base.toMillis() * factor));
    }

    /** Time until local midnight, the given number of days after the day of the last run. */
    private static Duration untilReset(long last, long now, int days) {
        // Resets follow the server's default time zone, so changing that zone moves them.
        ZoneId zone = ZoneId.systemDefault();
        LocalDate lastDay = Instant.ofEpochMilli(last).atZone(zone).toLocalDate();
        LocalDate next = lastDay.plusDays(days);
        long readyAt = next.atStartOfDay(zone).toInstant().toEpochMilli();
        return readyAt <= now ? Duration.ZERO : Duration.ofMillis(readyAt - now);
    }

    // ---------------------------------------------------------------- verdict

    /**
     * Can they run it right now? Charges anything owed and stamps the wait when allowed.
     * On false the player has been told why, unless a money charge is still pending.
     *
     * <p>Money is charged asynchronously, so a successful charge re-dispatches the command via
     * {@link Player#performCommand} once the withdrawal completes.</p>
     */
    public boolean allow(Player player, CommandRule rule, String typedLine) {
        // Bypass skips every check, every cost and the stamp, so no wait is recorded.
        if (player.hasPermission(rule.bypassPermission())) return true;

        Duration left = remaining(player, rule);
        if (!left.isZero()) {
            if (rule.mode() == CommandRule.Mode.ONCE) {
                core.messages().send(player, "rules.once-only");
            } else {
                core.messages().send(player, rule.messageKey() == null ? "rules.wait" : rule.messageKey(),
                        "time", TimeUtil.format(left), "command", typedLine);
            }
            return false;
        }

        // Experience is checked before any money is taken, so a player short on XP is never
        // charged.
        if (rule.levels() > 0 && player.getLevel() < rule.levels()) {
            core.messages().send(player, "rules.need-levels", "levels", String.valueOf(rule.levels()));
            return false;
        }
        if (rule.points() > 0 && totalExperience(player) < rule.points()) {
            core.messages().send(player, "rules.need-xp", "points", String.valueOf(rule.points()));
            return false;
        }

        BigDecimal money = rule.money();
        // Free path: costs are taken and the wait stamped right away, and the original command
        // goes ahead.
        if (core.economy().isFree(money)) {
            takeExperience(player, rule);
            stamp(player, rule);
            return true;
        }

        // Paid path: the command is cancelled now and re-run only after the withdrawal succeeds.
        // The follow-up runs on the player's scheduler. A repeat while the charge is in flight is
        // dropped.
        String charge = player.getUniqueId() + ":" + rule.id();
        if (!paying.add(charge)) return false;
        core.economy().withdraw(player.getUniqueId(), money, "rule:" + rule.id()).thenAccept(result -> {
            core.scheduler().entity(player, () -> {
                paying.remove(charge);
                if (!result.ok()) {
                    core.messages().send(player, "economy.not-enough", "amount", money.toPlainString());
                    return;
                }
                takeExperience(player, rule);
                stamp(player, rule);
                rerun(player, typedLine);
            });
        });
        // false cancels the original line. On success, rerun dispatches it again.
        return false;
    }

    /** Re-dispatch a command we have just been paid for, flagged so the listener lets it through. */
    private void rerun(Player player, String typedLine) {
        UUID id = player.getUniqueId();
        // isPassing compares the exact line, so the flag only lets through this same text.
        passing.put(id, typedLine);
        try {
            player.performCommand(typedLine.startsWith("/") ? typedLine.substring(1) : typedLine);
        } finally {
            passing.remove(id);
        }
    }

    boolean isPassing(Player player, String typedLine) {
        return typedLine.equals(passing.get(player.getUniqueId()));
    }

    // ---------------------------------------------------------------- experience

    private void takeExperience(Player player, CommandRule rule) {
        // Levels come off first; the point cost is then taken from what remains.
        if (rule.levels() > 0) player.setLevel(Math.max(0, player.getLevel() - rule.levels()));
        if (rule.points() > 0) {
            int left = Math.max(0, totalExperience(player) - rule.points());
            // Zeroing level and bar lets giveExp rebuild both from the remaining point total.
            player.setExp(0f);
            player.setLevel(0);
            player.giveExp(left);
        }
    }

    /** Total experience points a player holds. Bukkit exposes only a level and a bar fraction. */
    public static int totalExperience(Player player) {
        int level = player.getLevel();
        int total = pointsForLevel(level);
        // At level 5 with the bar half full: 55 + round(0.5 × 17) = 64 points.
        total += Math.round(player.getExp() * pointsToNextLevel(level));
        return total;
    }

    private static int pointsForLevel(int level) {
        // Total points needed to reach a level. Level 16 needs 352, level 20 needs 550, level 32
        // needs 1628.
        if (level <= 16) return level * level + 6 * level;
        if (level <= 31) return (int) (2.5 * level * level - 40.5 * level + 360);
        return (int) (4.5 * level * level - 162.5 * level + 2220);
    }

    private static int pointsToNextLevel(int level) {
        // Points from this level to the next: level 15 needs 37, level 16 needs 42, level 31 needs
        // 121.
        if (level <= 15) return 2 * level + 7;
        if (level <= 30) return 5 * level - 38;
        return 9 * level - 158;
    }
}
