/*
 * Keeps the player list and a per-player sidebar up to date. onEnable reads the config, switches
 * the sidebar off when one of four named scoreboard plugins is loaded, registers the listener and
 * command, and schedules updateAll. Each pass first recomputes the sort teams and rank tags, then
 * for every online player sends the header, footer and list name, builds that viewer's sort teams,
 * and diff-updates the sidebar on the viewer's own Scoreboard. The per-player maps boards,
 * lastLines, hidden and sortedBoards are shared by the timer, the listener, toggle and reload, and
 * each of those resets the entries it invalidates. Text goes through render, which fills %tokens%
 * before parsing.
 */
package net.lorletix.basics.module.tablist;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.util.TimeUtil;
import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;
import net.lorletix.basics.module.moderation.VanishService;
import net.lorletix.basics.module.vip.VipService;
import net.lorletix.basics.module.vip.VipTier;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** Tablist header/footer, player-list names, rank-based sorting, and the sidebar. */
public final class TablistModule implements net.lorletix.basics.core.module.Module {

    /**
     * Prefix of the sidebar row teams; applySorting spares teams with this prefix when it drops
     * teams of departed players, so row teams and sort teams can share one board.
     */
    private static final String LINE_TEAM = "sb_line_";

    /**
     * Each player's own scoreboard, made by setup or lazily by updateScoreboard, and removed on
     * quit, on hiding and on reload.
     */
    private final Map<UUID, Scoreboard> boards = new ConcurrentHashMap<>();
    /**
     * Rows last drawn per player; updateScoreboard skips a pass when the new rows equal these, so
     * anything that leaves the board out of step with them must remove the entry.
     */
    private final Map<UUID, List<Component>> lastLines = new ConcurrentHashMap<>();
    /**
     * Players who hid the sidebar with the command; true keeps updateAll from calling
     * updateScoreboard for them.
     */
    private final Map<UUID, Boolean> hidden = new ConcurrentHashMap<>();
    /**
     * Configured boards by lower-cased key; insertion order decides which board wins when several
     * list the same world.
     */
    private final Map<String, Board> configured = new LinkedHashMap<>();

    /**
     * Player name to sort team name; always replaced by a whole new map and never changed in
     * place.
     */
    private volatile Map<String, String> teamNames = Map.of();

    /**
     * Player name to rank tags, index 0 the prefix and index 1 the suffix.
     */
    private volatile Map<String, String[]> nameTags = Map.of();

    /**
     * Viewers whose board already holds the current sort teams; applySorting adds to it and
     * refreshTeamNames clears it when names or tags change.
     */
    private final Set<UUID> sortedBoards = ConcurrentHashMap.newKeySet();
    private ShadowCore core;

    private boolean tablistEnabled = true;
    private boolean scoreboardEnabled = true;
    private List<String> header = List.of();
    private List<String> footer = List.of();
    private String nameFormat = "<name>";
    private boolean nameTagsEnabled = true;
    private boolean sorting = true;
    private Duration updateInterval = Duration.ofSeconds(1);
    private List<String> ignoredWorlds = List.of();

    /**
     * When true, sidebarSuspended hides the sidebar in the island world reported by the bridge.
     */
    private boolean yieldToSkyblock = true;

    private final IslandBridge islands = new IslandBridge();

    @Override
    public String id() {
        return "tablist";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        this.core = context.core();
        readConfig(context.config());

        // Must follow readConfig, because it reads the scoreboardEnabled flag that readConfig has
        // just set.
        yieldToScoreboardPlugin();

        context.listener(new TablistListener());
        context.command("scoreboard", new ScoreboardCommand(core, this));

        // An interval shorter than 10 ticks is raised to 10, so the update runs at most twice a
        // second at the normal 20 ticks per second.
        long ticks = Math.max(10L, TimeUtil.toTicks(updateInterval));
        context.timer(this::updateAll, ticks, ticks);
    }

    @Override
    public void onDisable() {
        // Leave players on the main scoreboard rather than an orphaned one.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
        boards.clear();
        lastLines.clear();
    }

    @Override
    public void onReload(ModuleContext context) {
        readConfig(context.config());
        yieldToScoreboardPlugin();
        // Dropping every board and cached row means each online player gets a fresh board from
        // setup, with no sort teams and no rows until the next pass.
        boards.clear();
        lastLines.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            setup(player);
        }
    }

    /** Backs the sidebar off if another scoreboard plugin is already running; on enable and on reload. */
    private void yieldToScoreboardPlugin() {
        // Only checked while enabled; once turned off by a rival the flag stays false until
        // readConfig sets it again.
        String rival = scoreboardEnabled ? conflictingPlugin() : null;
        if (rival != null) {
            core.logger().warning("Scoreboard disabled: " + rival + " is already managing it.");
            scoreboardEnabled = false;
        }
    }

    private String conflictingPlugin() {
        // The first of these plugin names that is loaded is returned, in this order.
        for (String name : List.of("FeatherBoard", "TAB", "Scoreboard-revision", "AnimatedScoreboard")) {
            if (Bukkit.getPluginManager().getPlugin(name) != null) {
                return name;
            }
        }
        return null;
    }

    private int visibleOnline() {
        VanishService vanish = core.serviceOrNull(VanishService.class);
        // Without the vanish service every online player is counted.
        return vanish == null ? Bukkit.getOnlinePlayers().size() : vanish.visibleCount();
    }

    private void readConfig(ConfigFile config) {
        // Cleared before the null check, so a missing config leaves no boards while the other
        // settings keep their earlier values.
        configured.clear();
        if (config == null) {
            return;
        }

        tablistEnabled = config.getBool("tablist.enabled", true);
        scoreboardEnabled = config.getBool("scoreboard.enabled", true);
        header = config.getStringList("tablist.header");
        footer = config.getStringList("tablist.footer");
        nameFormat = config.getString("tablist.name-format", "<name>");
        nameTagsEnabled = config.getBool("tablist.nametag", true);
        sorting = config.getBool("tablist.sorting.enabled", true);
        updateInterval = config.getDuration("scoreboard.update-interval", Duration.ofSeconds(1));
        ignoredWorlds = config.getStringList("scoreboard.ignored-worlds");
        yieldToSkyblock = config.getBool("scoreboard.yield-to-skyblock", false);
        islands.forget();

        ConfigurationSection boardsSection = config.section("scoreboard.boards");
        if (boardsSection == null) {
            return;
        }
        // Only direct children are read; a key whose value is not a section is skipped.
        for (String key : boardsSection.getKeys(false)) {
            ConfigurationSection section = boardsSection.getConfigurationSection(key);
            if (section == null) {
                continue;
            }
            // Keys differing only in case collapse into one entry: the later key's content
            // replaces the value, but the entry keeps the first key's position in the order.
            configured.put(key.toLowerCase(Locale.ROOT), new Board(
                    key.toLowerCase(Locale.ROOT),
                    section.getString("title", ""),
                    section.getStringList("lines"),
                    section.getStringList("worlds")));
        }
    }

    private void setup(Player player) {
        if (!scoreboardEnabled) {
            return;
        }
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        boards.put(player.getUniqueId(), board);
        player.setScoreboard(board);
        // Removing the mark lets the next applySorting fill this new board with sort teams.
        sortedBoards.remove(player.getUniqueId()); // new board has no sort teams yet
        // Nor has it rows: an update that ran before this setup drew them on the old board.
        lastLines.remove(player.getUniqueId());
    }

    /**
     * Returns true when the sidebar is now shown. Hiding puts the player on the main scoreboard,
     * so rows and sort teams go with the dropped board; showing builds a new board through setup.
     */
    public boolean toggle(Player player) {
        boolean nowHidden = !hidden.getOrDefault(player.getUniqueId(), false);
        hidden.put(player.getUniqueId(), nowHidden);
        if (nowHidden) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            boards.remove(player.getUniqueId());
            lastLines.remove(player.getUniqueId());
        } else {
            setup(player);
        }
        return !nowHidden;
    }

    /**
     * Returns null when no board applies, and updateScoreboard reads null as no sidebar in this
     * world.
     */
    private Board boardFor(Player player) {
        String world = player.getWorld().getName();
        // A board explicitly bound to this world always wins.
        for (Board board : configured.values()) {
            if (!board.worlds().isEmpty() && board.worlds().contains(world)) {
                return board;
            }
        }
        // The island-specific board is only a fallback for the island world.
        Board skyblock = configured.get("skyblock");
        if (skyblock != null && skyblock.worlds().isEmpty()) {
            String islandWorld = islands.worldName();
            if (!islandWorld.isEmpty() && islandWorld.equals(world)) {
                return skyblock;
            }
        }
        return configured.get("default");
    }

    private void updateAll() {
        // Computed once before the player loop, so every viewer in one pass sorts by the same map.
        if (tablistEnabled && sorting) {
            refreshTeamNames();
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each player is wrapped on its own, so an error for one player is reported and the
            // others are still updated.
            try {
                if (tablistEnabled) {
                    updateTablist(player);
                }
                if (scoreboardEnabled && !hidden.getOrDefault(player.getUniqueId(), false)) {
                    updateScoreboard(player);
                }
            } catch (Exception e) {
                core.errors().report(e, "tablist-update");
            }
        }
    }

    private void updateTablist(Player player) {
        player.sendPlayerListHeaderAndFooter(join(player, header), join(player, footer));

        // With the plain "<name>" format the list name is left alone; any other format is rendered
        // and set again on every pass.
        if (!nameFormat.equals("<name>")) {
            player.playerListName(render(player, nameFormat));
        }

        if (sorting) {
            applySorting(player);
        }
    }

    /**
     * Recompute which team every online player belongs to, and their rank tags.
     */
    private void refreshTeamNames() {
        VipService vip = core.serviceOrNull(VipService.class);
        Map<String, String> next = new HashMap<>();
        Map<String, String[]> tags = new HashMap<>();
        for (Player target : Bukkit.getOnlinePlayers()) {
            // The sort weight is the larger of the VIP tier weight and the rank weight; a missing
            // VIP service or tier counts as 0.
            int vipWeight = vip == null ? 0
                    : vip.primaryTier(target.getUniqueId()).map(VipTier::weight).orElse(0);
            int weight = Math.max(vipWeight, core.ranks().weight(target.getUniqueId()));
            // Team names are capped at 16 chars and sort lexically, so the weight must
            // lead. Its complement makes heavier ranks sort first; the name keeps the
            // team unique when two players share a rank.
            String teamName = String.format("%03d_%s", Math.max(0, Math.min(999, 999 - weight)), target.getName());
            if (teamName.length() > 16) {
                teamName = teamName.substring(0, 16);
            }
            next.put(target.getName(), teamName);
            tags.put(target.getName(), new String[]{
                    core.ranks().prefix(target.getUniqueId()),
                    core.ranks().suffix(target.getUniqueId())});
        }
        // Nothing is published when names and tags are unchanged, so sortedBoards keeps its marks
        // and no board is rebuilt.
        if (next.equals(teamNames) && sameTags(tags)) {
            return;
        }
        teamNames = next;
        nameTags = tags;
        // Clearing the marks makes applySorting rebuild every viewer's teams once on the next
        // pass.
        sortedBoards.clear();
    }

    /** True when no tag changed since the last pass. */
    private boolean sameTags(Map<String, String[]> candidate) {
        // A different size means players joined or left. The arrays are compared element by
        // element, because Map.equals would compare String[] values by identity.
        if (candidate.size() != nameTags.size()) {
            return false;
        }
        for (Map.Entry<String, String[]> entry : candidate.entrySet()) {
            String[] current = nameTags.get(entry.getKey());
            if (current == null
                    || !current[0].equals(entry.getValue()[0])
                    || !current[1].equals(entry.getValue()[1])) {
                return false;
            }
        }
        return true;
    }

    /** Group players into rank-sorted list teams on this viewer's scoreboard. */
    private void applySorting(Player viewer) {
        Scoreboard board = boards.get(viewer.getUniqueId());
        if (board == null) {
            return;
        }
        // Set.add returns false when the viewer is already marked, so each board is built only
        // once per change of names or tags.
        if (!sortedBoards.add(viewer.getUniqueId())) {
            return; // already built on this scoreboard
        }

        // Every online player is put into their own team on this viewer's board, and the list is
        // ordered by those team names.
        for (Map.Entry<String, String> entry : teamNames.entrySet()) {
            Team team = board.getTeam(entry.getValue());
            if (team == null) {
                team = board.registerNewTeam(entry.getValue());
            }
            if (!team.hasEntry(entry.getKey())) {
                team.addEntry(entry.getKey());
            }
            // With name tags off, the teams still sort but get no prefix or suffix.
            if (!nameTagsEnabled) {
                continue;
            }

            // The team's prefix and suffix show the player's rank tags.
            String[] tag = nameTags.get(entry.getKey());
            if (tag == null) {
                continue;
            }
            // An empty tag gives an empty component instead of being parsed.
            team.prefix(tag[0].isEmpty() ? Component.empty() : core.messages().parse(tag[0]));
            team.suffix(tag[1].isEmpty() ? Component.empty() : core.messages().parse(tag[1]));
        }

        // Drop teams for players who have left.
        Set<String> live = new HashSet<>(teamNames.values());
        // Copied first, because unregistering a team changes the board's team set while it is
        // being walked.
        for (Team team : new ArrayList<>(board.getTeams())) {
            if (!team.getName().startsWith(LINE_TEAM) && !live.contains(team.getName())) {
                team.unregister();
            }
        }
    }

    private boolean sidebarSuspended(Player player) {
        String world = player.getWorld().getName();
        // Ignored worlds take priority over any board bound to them.
        if (!ignoredWorlds.isEmpty() && ignoredWorlds.contains(world)) {
            return true;
        }
        // Optionally leave the island world's sidebar to the island plugin.
        return yieldToSkyblock && world.equals(islands.worldName());
    }

    /**
     * Diff-updates the sidebar: the title and the lines are written only when the
     * rendered lines changed, never by rebuilding the whole board.
     */
    private void updateScoreboard(Player player) {
        Board board = sidebarSuspended(player) ? null : boardFor(player);
        if (board == null) {
            // No sidebar in this world: one drawn in another world comes down, and back on return.
            Scoreboard shown = boards.get(player.getUniqueId());
            Objective drawn = shown == null ? null : shown.getObjective("shadow");
            // Only the display slot is cleared; the objective and its rows stay, and the later
            // branch puts them back in the sidebar.
            if (drawn != null) drawn.setDisplaySlot(null);
            return;
        }

        // Covers a pass that runs before the delayed setup after join; setup then replaces this
        // board and drops the cached rows.
        Scoreboard scoreboard = boards.computeIfAbsent(player.getUniqueId(), uuid -> {
            Scoreboard created = Bukkit.getScoreboardManager().getNewScoreboard();
            player.setScoreboard(created);
            return created;
        });

        Objective objective = scoreboard.getObjective("shadow");
        if (objective == null) {
            objective = scoreboard.registerNewObjective("shadow", Criteria.DUMMY, render(player, board.title()));
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        } else {
            objective.displayName(render(player, board.title()));
            if (objective.getDisplaySlot() != DisplaySlot.SIDEBAR) {
                objective.setDisplaySlot(DisplaySlot.SIDEBAR);
                // Something else, or a world without a sidebar, moved the objective out of the
                // sidebar. Dropping the cached lines forces every row to be rewritten below.
                lastLines.remove(player.getUniqueId());
            }
        }

        // Built on every pass; only the comparison below decides whether anything is sent.
        List<Component> rendered = lines(player, board);
        List<Component> previous = lastLines.get(player.getUniqueId());
        if (rendered.equals(previous)) {
            return; // nothing changed, so nothing goes out
        }
        lastLines.put(player.getUniqueId(), rendered);

        // Row i is scored size minus i, so three rows get 3, 2 and 1 and the first line sits on
        // top; the visible text is the team prefix on an entry that is otherwise blank.
        for (int i = 0; i < rendered.size(); i++) {
            String entry = entryOf(i);
            Team team = scoreboard.getTeam(LINE_TEAM + i);
            if (team == null) {
                team = scoreboard.registerNewTeam(LINE_TEAM + i);
            }
            if (!team.hasEntry(entry)) {
                team.addEntry(entry);
            }
            team.prefix(rendered.get(i));
            objective.getScore(entry).setScore(rendered.size() - i);
        }

        // A sidebar that shrank must drop its now-unused lines.
        for (int i = rendered.size(); scoreboard.getTeam(LINE_TEAM + i) != null; i++) {
            Team stale = scoreboard.getTeam(LINE_TEAM + i);
            for (String entry : new ArrayList<>(stale.getEntries())) {
                scoreboard.resetScores(entry);
            }
            stale.unregister();
        }
    }

    private List<Component> lines(Player player, Board board) {
        // Only look up the player's island when a line references one, and only once.
        String islandId = null;
        // Keeps a null result from triggering a second lookup.
        boolean asked = false;

        List<Component> out = new ArrayList<>(board.lines().size());
        for (String line : board.lines()) {
            if (line != null && line.contains("%island_")) {
                if (!asked) {
                    islandId = islands.islandOf(player.getUniqueId());
                    asked = true;
                }
                if (islandId == null) {
                    // Rows below a skipped line move up, since only the rows that remain are
                    // numbered.
                    continue; // a line that cannot be filled is not worth a row
                }
            }
            out.add(render(player, line, islandId));
        }
        return out;
    }

    /** Scoreboard entries must be unique; colour codes make them so without showing. */
    private static String entryOf(int index) {
        // Index 0 gives "§0§r" and index 17 gives "§1§r" plus one space, so the first 16 entries
        // differ by code and later ones by trailing spaces.
        char code = "0123456789abcdef".charAt(index % 16);
        return "§" + code + "§r" + " ".repeat(index / 16);
    }

    private Component join(Player player, List<String> lines) {
        Component result = Component.empty();
        // A newline goes between the lines; an empty list gives an empty component.
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                result = result.append(Component.newline());
            }
            result = result.append(render(player, lines.get(i)));
        }
        return result;
    }

    private Component render(Player player, String raw) {
        // The island is looked up only when the raw text mentions an island token.
        return render(player, raw, raw != null && raw.contains("%island_") ? islands.islandOf(player.getUniqueId()) : null);
    }

    /**
     * Resolve %placeholders%, then parse the resulting text.
     */
    private Component render(Player player, String raw, String islandId) {
        if (raw == null || raw.isEmpty()) {
            return Component.empty();
        }
        String text = raw;
        int start = text.indexOf('%');
        while (start >= 0) {
            // A lone '%' with no closing partner ends the scan.
            int end = text.indexOf('%', start + 1);
            if (end < 0) {
                break;
            }
            String token = text.substring(start + 1, end);
            String value = null;
            // Tokens with this prefix go to the core resolver with the prefix stripped; a null
            // answer falls through to the built-in keys.
            if (token.startsWith("shadowbasics_")) {
                value = core.placeholders().resolve(player, token.substring("shadowbasics_".length()));
            }
            if (value == null) {
                value = builtin(player, token, islandId);
            }
            if (value != null) {
                text = text.substring(0, start) + value + text.substring(end + 1);
                // The search resumes after the inserted value, so a '%' inside that value is never
                // read as a token: "%online%/%max_players%" becomes "5/%max_players%" and the
                // search restarts at index 1.
                start = text.indexOf('%', start + value.length());
            } else {
                // An unknown token is left as written. Its closing '%' may open the next token,
                // as in "50% off, %online%".
                start = end;
            }
        }
        // Tokens left as written may belong to another plug-in's placeholders.
        text = core.placeholders().apply(player, text);
        // The parser also gets the rank arguments plus player and name values for tags in the
        // text.
        return core.messages().parse(text, ShadowCore.args(core.rankArgs(player.getUniqueId()),
                "player", player.getName(), "name", displayNameOf(player)));
    }

    private String displayNameOf(Player player) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) {
            return player.getName();
        }
        // Falls back to the account name when there is no profile or no profile service.
        return profiles.of(player.getUniqueId()).map(PlayerProfile::displayName).orElse(player.getName());
    }

    /** The built-in placeholder keys; null for an unknown key. */
    private String builtin(Player player, String token, String islandId) {
        // Island tokens are handled before the switch and use the island id passed down from the
        // caller.
        if (token.startsWith("island_") || token.equals("has_island")) {
            return island(player, token, islandId);
        }
        return switch (token) {
            case "player", "player_name" -> player.getName();
            case "online" -> String.valueOf(visibleOnline());
            case "max_players" -> String.valueOf(Bukkit.getMaxPlayers());
            case "world" -> player.getWorld().getName();
            // Capped at 20 and shown with one decimal; the US locale gives a dot as the separator.
            case "tps" -> String.format(Locale.US, "%.1f", Math.min(20.0, Bukkit.getTPS()[0]));
            case "ping" -> String.valueOf(player.getPing());
            case "rank_prefix" -> core.ranks().prefix(player.getUniqueId());
            case "rank_suffix" -> core.ranks().suffix(player.getUniqueId());
            case "rank_group" -> core.ranks().group(player.getUniqueId());
            default -> null;
        };
    }

    private String island(Player player, String token, String islandId) {
        if (token.equals("has_island")) {
            // "no" only when no island id was found and the bridge also reports no island for the
            // player.
            return islandId == null && !islands.hasIsland(player.getUniqueId()) ? "no" : "si";
        }
        // An empty string, not null, so the token is replaced by nothing instead of being left as
        // written.
        if (islandId == null) {
            return "";
        }
        return switch (token) {
            case "island_level" -> String.valueOf(islands.level(islandId));
            case "island_members" -> String.valueOf(islands.members(islandId));
            case "island_max_members" -> {
                int max = islands.maxMembers(islandId);
                // A negative maximum is shown as "?".
                yield max < 0 ? "?" : String.valueOf(max);
            }
            // The bank value is passed to the economy formatter with the US locale.
            case "island_bank" -> core.economy().format(BigDecimal.valueOf(islands.bank(islandId)), Locale.US);
            case "island_role" -> islands.role(player.getUniqueId(), islandId);
            case "island_owner" -> islands.ownerName(islandId);
            case "island_name" -> {
                String owner = islands.ownerName(islandId);
                yield owner.isEmpty() ? "" : "Isola di " + owner;
            }
            case "island_radius" -> String.valueOf(islands.radius(islandId));
            default -> null;
        };
    }

    private record Board(String id, String title, List<String> lines, List<String> worlds) {
    }

    private final class TablistListener implements Listener {

        @EventHandler
        public void onPluginEnable(PluginEnableEvent event) {
            // Any plugin whose name starts with "Shadow" enabling or disabling makes the bridge
            // forget its state.
            if (event.getPlugin().getName().startsWith("Shadow")) {
                islands.forget();
            }
        }

        @EventHandler
        public void onPluginDisable(PluginDisableEvent event) {
            if (event.getPlugin().getName().startsWith("Shadow")) {
                islands.forget();
            }
        }

        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            // Setup runs 10 ticks after the join, on the player's own scheduler.
            core.scheduler().entityLater(event.getPlayer(), () -> setup(event.getPlayer()), 10L);
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            UUID uuid = event.getPlayer().getUniqueId();
            boards.remove(uuid);
            lastLines.remove(uuid);
            hidden.remove(uuid);
            sortedBoards.remove(uuid);
            // The player's rank data is dropped from the rank service along with the module's own
            // per-player state.
            core.ranks().forget(uuid);
            // Force the team names to be recomputed on the next pass.
            teamNames = Map.of();
        }
    }

    /**
     * Toggles the sidebar for the player who runs it; the command is for players only and is
     * guarded by its permission.
     */
    static final class ScoreboardCommand extends ShadowCommand {

        private final TablistModule module;

        ScoreboardCommand(ShadowCore core, TablistModule module) {
            super(core, "scoreboard");
            this.module = module;
            aliases("sb-toggle", "sidebar");
            description("Show or hide the sidebar");
            permission("shadowbasics.command.scoreboard");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // toggle returns true when the sidebar is now visible, and that picks which message
            // key is sent.
            boolean visible = module.toggle(ctx.player());
            ctx.msg(visible ? "tablist.scoreboard-shown" : "tablist.scoreboard-hidden");
        }
    }

}
