/*
 * Counts deaths and kills in memory, periodically saves those counts to storage, and then rebuilds
 * every configured board from storage into an in-memory cache; boards registered by other plugins
 * are refreshed from their suppliers in the same cycle. The /leaderboard command and the lookup
 * methods read only that cache, so an answer can be one refresh period old. The boards, providers,
 * cache and pending-stat maps are shared between the timer, the listener, async callbacks and the
 * command. `onEnable` must run before `register`, because `register` logs through `core`, which is
 * only set there.
 */
package net.lorletix.basics.module.leaderboard;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.util.NumberUtil;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Leaderboards drawn from two places: player stats kept in storage (this module
 * itself counts deaths and kills) and anything another plugin registers.
 *
 * All boards are rebuilt on a timer and held in memory, so a {@code /top} is
 * effectively free; the same cycle that rebuilds them also flushes the in-memory
 * stat counters to storage.
 */
public final class LeaderboardModule implements net.lorletix.basics.core.module.Module {

    /** A board provider registered by another plugin. */
    public record Provider(String id, String display, Supplier<List<Records.TopEntry>> supplier) {}

    /** A board ShadowBasics tracks itself. */
    public record Board(String id, String display, String stat, int size, String format) {}

    /**
     * Keyed by lower-cased id, in the order the config lists them; `readConfig` empties and
     * refills it.
     */
    private final Map<String, Board> boards = new LinkedHashMap<>();
    private final Map<String, Provider> providers = new ConcurrentHashMap<>();
    /**
     * Written from storage callbacks and async provider tasks while commands read it, so it uses a
     * concurrent map.
     */
    private final Map<String, List<Records.TopEntry>> cache = new ConcurrentHashMap<>();
    /** Stat increments waiting to be flushed to storage. */
    private final Map<UUID, Map<String, Double>> pendingStats = new ConcurrentHashMap<>();

    private ShadowCore core;
    /**
     * Kept at its previous value when `readConfig` gets a null config.
     */
    private Duration refresh = Duration.ofMinutes(5);

    @Override public String id() { return "leaderboard"; }
    @Override public boolean requiresStorage() { return true; }
    @Override public List<String> dependsOn() { return List.of("core"); }

    @Override
    public void onEnable(ModuleContext ctx) {
        this.core = ctx.core();
        readConfig(ctx.config());
        ctx.publish(LeaderboardModule.class, this);

        ctx.listener(new StatListener());
        ctx.command("leaderboard", new TopCommand(core, this));

        // The period never falls below 600 ticks: a refresh that converts to 200 ticks is raised
        // to 600.
        long ticks = Math.max(600, TimeUtil.toTicks(refresh));
        ctx.timer(this::rebuild, 200L, ticks);
    }

    /**
     * Boards are cleared first, so boards removed from the config disappear on reload. Ids are
     * lower-cased, so "Kills" and "kills" collapse into one board and the later one wins. `stat`
     * defaults to the board id, and `size` defaults to 10.
     */
    private void readConfig(ConfigFile config) {
        boards.clear();
        if (config == null) return;
        this.refresh = config.getDuration("refresh", Duration.ofMinutes(5));
        ConfigurationSection boardSection = config.section("boards");
        if (boardSection == null) return;
        for (String id : boardSection.getKeys(false)) {
            ConfigurationSection s = boardSection.getConfigurationSection(id);
            if (s == null) continue;
            boards.put(id.toLowerCase(Locale.ROOT), new Board(
                    id.toLowerCase(Locale.ROOT),
                    s.getString("display-name", id),
                    s.getString("stat", id),
                    s.getInt("size", 10),
                    s.getString("format", "<gray><rank>. <white><name> <dark_gray>- <yellow><value>")));
        }
    }

    /**
     * Rebuilds immediately, so config changes show without waiting for the timer.
     */
    @Override public void onReload(ModuleContext ctx) { readConfig(ctx.config()); rebuild(); }

    /** Registers a board supplied by another plugin. */
    public void register(String id, String display, Supplier<List<Records.TopEntry>> supplier) {
        // The id is lower-cased, so a lookup in any letter case finds the provider.
        providers.put(id.toLowerCase(Locale.ROOT), new Provider(id.toLowerCase(Locale.ROOT), display, supplier));
        core.logger().info("Leaderboard registered by another plugin: " + id);
    }

    public void unregister(String id) {
        providers.remove(id.toLowerCase(Locale.ROOT));
        // Cached rows are dropped too, so `top` returns an empty list for this id right away.
        cache.remove(id.toLowerCase(Locale.ROOT));
    }

    /** Wymagane przez TopCommand */
    public List<String> ids() {
        // Configured boards come first, then providers; an id used by both appears twice.
        List<String> ids = new ArrayList<>(boards.keySet());
        ids.addAll(providers.keySet());
        return ids;
    }

    /**
     * A configured board wins over a provider with the same id. An unknown id is returned as its
     * own display name.
     */
    public String displayOf(String id) {
        Board board = boards.get(id.toLowerCase(Locale.ROOT));
        if (board != null) return board.display();

        Provider provider = providers.get(id.toLowerCase(Locale.ROOT));
        return provider == null ? id : provider.display();
    }

    /**
     * Empty for an unknown id or a board whose first rebuild hasn't finished yet.
     */
    public List<Records.TopEntry> top(String id) {
        return cache.getOrDefault(id.toLowerCase(Locale.ROOT), List.of());
    }

    public Records.TopEntry entry(String id, int rank) {
        var rows = top(id);
        // Rank is 1-based: rank 1 reads index 0, and rank 0 or a rank past the list end gives
        // null.
        return rank >= 1 && rank <= rows.size() ? rows.get(rank - 1) : null;
    }


    /**
     * Provider boards and unknown ids use the default template. Placeholders are replaced as plain
     * text, in rank, name, value order.
     */
    public String format(String id, Records.TopEntry entry) {
        Board board = boards.get(id.toLowerCase(Locale.ROOT));
        String template = board == null
                ? "<gray><rank>. <white><name> <dark_gray>- <yellow><value>"
                : board.format();
        return template
                .replace("<rank>", String.valueOf(entry.rank()))
                .replace("<name>", entry.name())
                .replace("<value>", formatValue(id, entry.value()));
    }

    private String formatValue(String id, double value) {
        Board board = boards.get(id.toLowerCase(Locale.ROOT));
        // A provider has no `Board`, so its own id serves as the stat name; a provider called
        // "playtime" is also shown as a duration.
        String stat = board == null ? id : board.stat();

        if (stat.equals("playtime")) {
            // Playtime values are read as milliseconds, e.g. 5400000 becomes a 90-minute
            // `Duration` passed to `TimeUtil.format` with 2.
            return TimeUtil.format(Duration.ofMillis((long) value), 2);
        }
        return NumberUtil.format(BigDecimal.valueOf(value), 0, Locale.US);
    }


    /* ---- rebuilding ------------------------------------------------------- */

    private void rebuild() {
        // Pending increments are stored before this cycle's board queries are issued, so the
        // boards include them.
        flushStats().thenRun(() -> {
            // This runs only after the flush future completes. Failed saves were already turned
            // into normal completions, so a storage error still lets the boards rebuild.
            for (Board board : boards.values()) {
                core.storage().playerStats().top(board.stat(), board.size())
                        .thenAccept(rows -> cache.put(board.id(), rows))
                        .exceptionally(e -> {
                            // On a failed query the board's previous cache entry stays in place.
                            core.errors().report(e, "leaderboard:" + board.id());
                            return null;
                        });
            }
        });
        // Provider boards don't wait for the flush; each supplier runs in its own async task.
        for (Provider provider : providers.values()) {
            core.scheduler().async(() -> {
                try {
                    var rows = provider.supplier().get();
                    // A null result keeps the previously cached rows.
                    if (rows != null) cache.put(provider.id(), rows);
                } catch (Exception e) {
                    core.errors().report(e, "leaderboard:" + provider.id());
                }
            });
        }
    }

    public void increment(UUID player, String stat, double delta) {
        // Deltas for the same player and stat add up, e.g. two kills before a flush leave "kills"
        // at 2.0.
        pendingStats.computeIfAbsent(player, u -> new ConcurrentHashMap<>())
                .merge(stat, delta, Double::sum);
    }

    /** Completes once every pending increment is saved. */
    private CompletableFuture<Void> flushStats() {
        // With nothing pending, an already-completed future is returned, so `rebuild` goes
        // straight to the queries.
        if (pendingStats.isEmpty()) return CompletableFuture.completedFuture(null);
        // The saves work on a fixed copy, while increments that come in later collect in the
        // emptied map for the next flush.
        var snapshot = new LinkedHashMap<>(pendingStats);
        pendingStats.clear();
        List<CompletableFuture<Void>> saves = new ArrayList<>();
        snapshot.forEach((uuid, deltas) -> {
            // Stored totals are loaded and the deltas added on top, e.g. 10 stored kills plus 2
            // pending are saved as 12.
            saves.add(core.storage().playerStats().load(uuid).thenCompose(existing -> {
                Map<String, Double> merged = new LinkedHashMap<>(existing);
                deltas.forEach((stat, delta) -> merged.merge(stat, delta, Double::sum));
                return core.storage().playerStats().save(uuid, merged);
            }).exceptionally(e -> {
                // Not stored: the deltas wait for the next flush instead of being lost.
                deltas.forEach((stat, delta) -> increment(uuid, stat, delta));
                core.errors().report(e, "leaderboard-stats");
                return null;
            }));
        });
        // Completes once every save has finished; failures were already handled per player, so
        // this completes normally.
        return CompletableFuture.allOf(saves.toArray(new CompletableFuture[0]));
    }

    /** Kills and deaths counted since the last rebuild would otherwise be lost at a stop. */
    @Override public void onDisable() { flushStats().join(); }

    /**
     * Each player death adds one death to the victim and, when there is a killer, one kill to that
     * killer.
     */
    private final class StatListener implements Listener {

        @EventHandler
        public void onDeath(PlayerDeathEvent event) {
            Player victim = event.getEntity();
            increment(victim.getUniqueId(), "deaths", 1);
            Player killer = victim.getKiller();
            // A player who kills themselves gets the death but no kill.
            if (killer != null && !killer.equals(victim)) {
                increment(killer.getUniqueId(), "kills", 1);
            }
        }
    }

    static final class TopCommand extends ShadowCommand {

        private final LeaderboardModule module;

        TopCommand(ShadowCore core, LeaderboardModule module) {
            // The command is registered under the name "leaderboard", with "top10" and "lb" as
            // aliases.
            super(core, "leaderboard");
            this.module = module;
            aliases("top10", "lb");
            description("Show a leaderboard");
            permission("shadowbasics.command.leaderboard");
        }

        @Override
        protected void run(CommandCtx ctx) {
            String id = ctx.str(0);
            // With no argument, every board id is listed, and clicking an entry runs the command
            // for that board.
            if (id == null) {
                if (module.ids().isEmpty()) {
                    ctx.msg("leaderboard.none");
                    return;
                }
                ctx.msg("leaderboard.list-header");
                for (String boardId : module.ids()) {
                    ctx.raw("<gray> - <white><click:run_command:'/" + name() + " " + boardId + "'>"
                            + "<hover:show_text:'<gray>Open'>" + boardId + "</hover></click> "
                            + "<dark_gray>(" + module.displayOf(boardId) + ")");
                }
                return;
            }
            // Only the cache is read here, so a board that exists but hasn't been rebuilt yet
            // reports as empty.
            List<Records.TopEntry> rows = module.top(id);
            if (rows.isEmpty()) {
                ctx.msg("leaderboard.empty", "board", id);
                return;
            }
            ctx.msg("leaderboard.header", "board",
                    net.lorletix.basics.core.text.MessageService.formatted(module.displayOf(id)));
            for (Records.TopEntry entry : rows) {
                ctx.raw(module.format(id, entry));
            }
            Player self = ctx.playerOrNull();
            // The console gets no "your position" line.
            if (self == null) return;
            for (Records.TopEntry entry : rows) {
                // The line is shown only when the player appears in the cached rows; a null player
                // id never matches.
                if (entry.player() != null && entry.player().equals(self.getUniqueId())) {
                    ctx.msg("leaderboard.your-position", "rank", String.valueOf(entry.rank()));
                    break;
                }
            }
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Board ids are suggested only for the first argument.
            return index == 0 ? module.ids() : List.of();
        }
    }
}
