/*
 * Tests the daily reward with its streak and cycle, and the hourly playtime reward. The helpers
 * read and write the player's reward record in storage, waiting on each future with join().
 * claimed fakes a past claim a given number of days back, with the streak and cycle day chosen, so
 * each case starts from a known record. join grants the daily permission and waits for the server
 * to settle before the test goes on. The tests that change the module config restore it in a
 * finally block and reload the module, so other tests keep the default rewards.
 */
package net.lorletix.basics.module.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;

import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.module.core.ProfileService;
import net.lorletix.basics.testing.ServerTest;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.server.StandinPlayer;

/** /daily with its streak and cycle, and the playtime rewards. */
final class RewardModuleTest extends ServerTest {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = Duration.ofDays(1).toMillis();

    private static StandinPlayer join(String name) {
        StandinPlayer player = server.join(name);
        server.perm(name, "shadowbasics.command.daily");
        server.settle();
        return player;
    }

    private static Records.RewardRecord record(Player player) {
        // The load returns a future, and join() blocks until the stored record is read.
        return server.core().storage().rewards().load(player.getUniqueId()).join();
    }

    /** Stores a last claim {@code daysAgo} days back with the streak and cycle day given. */
    private static void claimed(Player player, int daysAgo, int streak, int day) {
        server.core().storage().rewards().save(new Records.RewardRecord(player.getUniqueId(),
                System.currentTimeMillis() - daysAgo * DAY, streak, day, 0L, List.of())).join();
    }

    @Test
    void dailyPaysTheCycleDayOnceADay() {
        StandinPlayer ann = join("Ann");
        assertEquals(List.of("Day 1 of your streak: 50 experience.", "Daily reward claimed: day 1, streak 1."),
                server.run("Ann", "/daily"));
        // Day 1 pays 50 experience, which the test expects to reach level 4.
        assertEquals(4, ann.getLevel(), "xp:50");
        assertEquals(1, record(ann).dailyStreak());
        assertEquals(1, record(ann).dailyCycleDay());
        List<String> again = server.run("Ann", "/daily");
        // A second claim on the same day is refused with the time left until the next one.
        assertTrue(again.size() == 1 && again.get(0).startsWith("Your next daily reward is ready in "), again.toString());
        assertEquals(4, ann.getLevel());
    }

    @Test
    void streakContinuesFromYesterdayWrapsTheCycleAndBreaksAfterAGap() {
        StandinPlayer bo = join("Bo");
        // After day 7 the cycle wraps to day 1, while the streak goes on counting: 7 claimed
        // yesterday becomes streak 8.
        claimed(bo, 1, 7, 7);
        assertTrue(server.run("Bo", "/daily").contains("Daily reward claimed: day 1, streak 8."));
        assertEquals(8, record(bo).dailyStreak());
        StandinPlayer cy = join("Cy");
        // A last claim three days back breaks the streak, so both the streak and the day restart
        // at 1.
        claimed(cy, 3, 5, 5);
        assertTrue(server.run("Cy", "/daily").contains("Daily reward claimed: day 1, streak 1."));
        StandinPlayer di = join("Di");
        claimed(di, 1, 2, 2);
        // Day 3 has no reward, so the claim line is the only reply.
        assertEquals(List.of("Daily reward claimed: day 3, streak 3."), server.run("Di", "/daily"), "day 3 pays nothing");
    }

    @Test
    void streakBonusRaisesTheDaysAmounts() {
        StandinPlayer gil = join("Gil");
        // Yesterday's day 6 makes today day 7. Its 300 experience, times the multiplier 1.1, gives
        // 330.
        claimed(gil, 1, 6, 6);
        ConfigFile config = server.core().configs().module("reward");
        config.set("daily.streak-bonus.multiplier", 1.1);
        config.save();
        server.console("sb reload reward");
        try {
            assertTrue(server.run("Gil", "/daily").contains("Streak bonus: +10%."));
            assertEquals(15, gil.getLevel(), "xp:300 raised to 330 (300 alone is level 14)");
        } finally {
            // A multiplier of 1.0 restores the default of no bonus.
            config.set("daily.streak-bonus.multiplier", 1.0);
            config.save();
            server.console("sb reload reward");
        }
    }

    @Test
    void playtimePaysEachFullHourOnce() {
        StandinPlayer eve = join("Eve");
        // 130 stored minutes hold two full hours that have not yet been paid.
        server.core().serviceOrNull(ProfileService.class).of(eve).storedPlaytimeMillis(Duration.ofMinutes(130).toMillis());
        server.clear("Eve");
        // 1200 ticks is one minute at 20 ticks per second, which is time enough for the playtime
        // check to run.
        server.ticks(1200);
        server.settle();
        assertEquals(List.of("Another hour played: 100 experience.", "Another hour played: 100 experience."),
                server.received("Eve"));
        // The rewarded mark moves up to at least the 130 minutes, so the same hours are not paid
        // again.
        assertTrue(record(eve).playtimeRewarded() >= Duration.ofMinutes(130).toMillis());
        server.clear("Eve");
        server.ticks(1200);
        server.settle();
        // The next minute pays nothing, because the third full hour has not been reached.
        assertEquals(List.of(), server.received("Eve"));
    }

    @Test
    void dailyOffRefusesTheClaim() {
        join("Fay");
        ConfigFile config = server.core().configs().module("reward");
        // With daily rewards turned off, a claim gets the general "not available" reply.
        config.set("daily.enabled", false);
        config.save();
        server.console("sb reload reward");
        try {
            assertEquals(List.of("That is not available yet."), server.run("Fay", "/daily"));
        } finally {
            config.set("daily.enabled", true);
            config.save();
            server.console("sb reload reward");
        }
    }
}
