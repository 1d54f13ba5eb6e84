package net.lorletix.basics.module.reward;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.action.ActionRunner;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.util.TimeUtil;
import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;
import net.lorletix.basics.module.vip.VipService;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Daily rewards and playtime rewards ({@code modules/reward.yml}).
 *
 * <p>The daily cycle keeps a streak when the last claim was yesterday, or earlier by the whole
 * days of the grace period. Progress is stored as streak, cycle day and last claim. Playtime tiers
 * run off the profile's playtime and are tracked by millis already paid out.</p>
 *
 * <p>Timezone defaults to the server's; the last claim is stored as epoch millis.</p>
 */
public final class RewardModule implements net.lorletix.basics.core.module.Module {

    private record DailyDay(int day, List<String> actions, String icon) { }

    private record PlaytimeTier(Duration after, boolean repeating, List<String> actions, String id) { }

    /**
     * Keyed by the day number written in the config. A cycle day with no entry pays nothing, but
     * the claim still counts.
     */
    private final Map<Integer, DailyDay> dailyDays = new LinkedHashMap<>();
    private final List<PlaytimeTier> playtimeTiers = new ArrayList<>();
    /** The actions whose amount a daily bonus raises, e.g. "xp:50", "level:add:2", "money:give:12.5". */
    private static final Pattern BOOSTED_AMOUNT =
            Pattern.compile("(?i)((?:xp|level)(?::add)?:|money:give:)(\\d+(?:\\.\\d+)?)");

    private ShadowCore core;
    private ActionRunner actions;

    private ZoneId timezone = ZoneId.systemDefault();
    private Duration gracePeriod = Duration.ofHours(6);
    private int cycleLength = 7;
    private boolean dailyEnabled = true;
    private boolean playtimeEnabled = true;
    private double streakBonusPerWeek = 0.0;
    private double maxStreakBonus = 2.0;

    @Override
    public String id() {
        return "reward";
    }

    @Override
    public boolean requiresStorage() {
        return true;
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        core = context.core();
        actions = core.actions();
        readConfig(context.config());

        // One sweep a minute on the global scheduler checks every online player's tier progress.
        // It is scheduled even while playtime rewards are off or have no tiers, and checks both at
        // each run, so a reload that adds tiers or turns the rewards on or off takes effect.
        long interval = 20L * 60L;
        core.scheduler().globalTimer(this::checkPlaytime, interval, interval);

        context.command("daily", new DailyCommand(core, this));
    }

    @Override
    public void onReload(ModuleContext context) {
        readConfig(context.config());
    }

    private void readConfig(ConfigFile config) {
        dailyDays.clear();
        playtimeTiers.clear();
        if (config == null) {
            // With no file the scalar settings keep their previous values; only the days and tiers
            // are emptied.
            return; // no modules/reward.yml
        }
        dailyEnabled = config.getBool("daily.enabled", true);
        playtimeEnabled = config.getBool("playtime.enabled", true);
        cycleLength = config.getInt("daily.cycle", 7, 1, 60);
        gracePeriod = config.getDuration("daily.grace-period", Duration.ofHours(6));
        // Stored as the extra per week: a multiplier of 1.25 gives 0.25. The default of 1.0 gives
        // 0, which means no bonus.
        streakBonusPerWeek = config.getDouble("daily.streak-bonus.multiplier", 1.0) - 1.0;
        maxStreakBonus = config.getDouble("daily.streak-bonus.max-multiplier", 2.0);

        try {
            // An invalid zone id leaves the previous timezone in place.
            timezone = ZoneId.of(config.getString("daily.timezone", ZoneId.systemDefault().getId()));
        } catch (Exception exception) {
            core.logger().warning("Invalid timezone in modules/reward.yml, using the system one.");
        }

        ConfigurationSection days = config.section("daily.days");
        if (days != null) {
            for (String key : days.getKeys(false)) {
                ConfigurationSection section = days.getConfigurationSection(key);
                if (section == null) {
                    continue;
                }
                try {
                    // Keys must be integers. A day above cycleLength is never reached.
                    int day = Integer.parseInt(key);
                    dailyDays.put(day, new DailyDay(
                            day,
                            section.getStringList("actions"),
                            section.getString("icon", "CHEST")));
                } catch (NumberFormatException ignored) {
                    // Malformed key: skip the day rather than reject the whole file.
                }
            }
        }

        List<?> tiers = config.raw().getList("playtime.tiers");
        if (tiers != null) {
            int index = 0;
            for (Object entry : tiers) {
                if (!(entry instanceof Map<?, ?> map)) {
                    continue;
                }
                Duration after = TimeUtil.parse(String.valueOf(map.get("after")));
                if (after == null) {
                    continue;
                }
                Object rawActions = map.get("actions");
                List<String> list = new ArrayList<>();
                if (rawActions instanceof List<?> actionList) {
                    for (Object action : actionList) {
                        list.add(String.valueOf(action));
                    }
                }
                // The index only advances for accepted tiers. Reordering, adding or removing tiers
                // in the file shifts the ids that claimedOneOff refers to.
                playtimeTiers.add(new PlaytimeTier(
                        after, Boolean.TRUE.equals(map.get("repeating")), list, "tier-" + index++));
            }
        }
    }

    // ── Daily ────────────────────────────────────────────────────────────────

    public boolean dailyEnabled() {
        return dailyEnabled;
    }

    /** Days in the cycle. */
    public int cycleLength() {
        return cycleLength;
    }

    /** What a player could claim right now, and where their streak stands. */
    public record DailyState(boolean claimable, int streak, int nextDay, Duration until) {
    }

    public DailyState stateOf(Records.RewardRecord record) {
        LocalDate today = LocalDate.now(timezone);
        // Zero or a negative value means the player has never claimed.
        LocalDate lastClaim = record.lastDailyClaim() <= 0L ? null
                : Instant.ofEpochMilli(record.lastDailyClaim()).atZone(timezone).toLocalDate();

        // One claim per calendar day in the configured zone, not per 24 hours.
        boolean claimable = lastClaim == null || lastClaim.isBefore(today);
        // Assumes the streak continues. With a cycle of 7, stored day 7 shows 1.
        int nextDay = (record.dailyCycleDay() % cycleLength) + 1;
        Duration until = Duration.ZERO;
        if (!claimable) {
            // Already claimed today: report the time until the next day begins.
            ZonedDateTime midnight = today.plusDays(1).atStartOfDay(timezone);
            until = Duration.between(ZonedDateTime.now(timezone), midnight);
        }
        return new DailyState(claimable, record.dailyStreak(), nextDay, until);
    }

    /** Claims the daily reward, checking the grace period and advancing the cycle. */
    public void claimDaily(Player player) {
        // The callback may run away from the player's thread, so messages and actions are handed
        // to the entity scheduler.
        core.storage().rewards().load(player.getUniqueId()).thenAccept(record -> {
            DailyState state = stateOf(record);
            if (!state.claimable()) {
                core.scheduler().entity(player, () -> core.messages().send(player,
                        "reward.daily-not-yet", "time", TimeUtil.format(state.until())));
                return;
            }

            LocalDate today = LocalDate.now(timezone);
            LocalDate lastClaim = record.lastDailyClaim() <= 0L ? null
                    : Instant.ofEpochMilli(record.lastDailyClaim()).atZone(timezone).toLocalDate();

            // Grace: claiming "yesterday" or within the grace window's whole days keeps the streak alive.
            boolean continues = lastClaim != null && !lastClaim.isBefore(
                    today.minusDays(1).minusDays(gracePeriod.toHours() >= 24 ? gracePeriod.toDays() : 0)
            );

            int streak = continues ? record.dailyStreak() + 1 : 1;
            // Wraps the cycle: with a length of 7, day 7 becomes 7 % 7 + 1 = 1. A broken streak
            // restarts at day 1.
            int cycleDay = continues ? (record.dailyCycleDay() % cycleLength) + 1 : 1;

            DailyDay day = dailyDays.get(cycleDay);
            Records.RewardRecord updated = new Records.RewardRecord(
                    player.getUniqueId(),
                    System.currentTimeMillis(),
                    streak,
                    cycleDay,
                    record.playtimeRewarded(),
                    record.claimedOneOff());
            core.storage().rewards().save(updated);

            core.scheduler().entity(player, () -> {
                double bonus = bonusFor(streak) * vipMultiplier(player);
                if (day != null) {
                    actions.run(player, day.actions().stream().map(action -> boosted(action, bonus)).toList());
                }
                core.messages().send(player, "reward.daily-claimed",
                        "day", String.valueOf(cycleDay), "streak", String.valueOf(streak));
                if (bonus > 1.0) {
                    core.messages().send(player, "reward.daily-streak-bonus",
                            "percent", String.valueOf(Math.round((bonus - 1.0) * 100)));
                }
            });
        }).exceptionally(err -> {
            // A failed load or callback is logged, and the player told, instead of vanishing in
            // the future.
            String id = core.errors().report(err, "reward-daily");
            core.scheduler().entity(player, () -> core.messages().send(player, "command.error", "id", id));
            return null;
        });
    }

    /** An xp, level or money-give action with its amount raised by the bonus: xp:300 at 1.1 gives xp:330. */
    private static String boosted(String action, double bonus) {
        Matcher amount = BOOSTED_AMOUNT.matcher(action.trim());
        if (bonus <= 1.0 || !amount.matches()) return action;
        BigDecimal base = new BigDecimal(amount.group(2));
        return amount.group(1)
                + base.multiply(BigDecimal.valueOf(bonus)).setScale(base.scale(), RoundingMode.HALF_UP).toPlainString();
    }

    private double bonusFor(int streak) {
        if (streakBonusPerWeek <= 0.0) {
            return 1.0;
        }
        // Integer division: a streak of 6 is 0 weeks. With 0.1 per week, a streak of 21 gives 1.3,
        // capped at maxStreakBonus.
        int weeks = streak / 7;
        return Math.min(maxStreakBonus, 1.0 + (streakBonusPerWeek * weeks));
    }

    // ── Playtime ─────────────────────────────────────────────────────────────

    /** Pays out newly reached playtime tiers for every online player. */
    private void checkPlaytime() {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null || !playtimeEnabled || playtimeTiers.isEmpty()) {
            return;
        }
        // Copied here on the global scheduler, where reloads also run, so the storage callbacks
        // below never see the list while a reload clears and refills it.
        List<PlaytimeTier> tiers = List.copyOf(playtimeTiers);
        for (PlayerProfile profile : profiles.onlineProfiles()) {
            // The profile list can still include someone whose player object is already gone.
            Player player = Bukkit.getPlayer(profile.uuid());
            if (player == null) {
                continue;
            }
            // Read before the async load, so every tier is judged against the same value.
            long playtime = profile.playtime().toMillis();
            core.storage().rewards().load(profile.uuid()).thenAccept(record -> {
                long paid = record.playtimeRewarded();
                // A copy, so adding ids does not change the loaded record's list.
                List<String> claimed = new ArrayList<>(record.claimedOneOff());
                boolean changed = false;
                long newPaid = paid;

                for (PlaytimeTier tier : tiers) {
                    long duration = tier.after().toMillis();
                    // Tiers of zero length are skipped, which also avoids dividing by zero below.
                    if (duration <= 0) {
                        continue;
                    }
                    if (tier.repeating()) {
                        // Pay for every whole multiple reached but not yet paid for.
                        long due = playtime / duration;
                        long already = paid / duration;
                        for (long i = already; i < due; i++) {
                            core.scheduler().entity(player, () -> actions.run(player, tier.actions()));
                            changed = true;
                        }
                        if (due > already) {
                            newPaid = Math.max(newPaid, due * duration);
                        }
                    } else if (playtime >= duration && !claimed.contains(tier.id())) {
                        claimed.add(tier.id());
                        core.scheduler().entity(player, () -> actions.run(player, tier.actions()));
                        changed = true;
                    }
                }

                if (changed) {
                    core.storage().rewards().save(new Records.RewardRecord(
                            profile.uuid(),
                            record.lastDailyClaim(),
                            record.dailyStreak(),
                            record.dailyCycleDay(),
                            Math.max(newPaid, playtime),
                            claimed));
                }
            }).exceptionally(err -> {
                core.errors().report(err, "reward-playtime");
                return null;
            });
        }
    }

    private double vipMultiplier(Player player) {
        VipService vip = core.serviceOrNull(VipService.class);
        return vip == null ? 1.0 : vip.multiplier(player.getUniqueId(), "reward.daily-multiplier", 1.0);
    }

    static final class DailyCommand extends ShadowCommand {

        private final RewardModule module;

        DailyCommand(ShadowCore core, RewardModule module) {
            super(core, "daily");
            this.module = module;
            aliases("dailyreward");
            description("Claim your daily reward");
            permission("shadowbasics.command.daily");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            if (!module.dailyEnabled()) {
                // Daily rewards are turned off in the config.
                throw ctx.fail("common.not-implemented");
            }
            module.claimDaily(ctx.player());
        }
    }
}
