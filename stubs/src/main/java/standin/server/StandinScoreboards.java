// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/** Scoreboards with objectives, scores and teams, kept in memory. */
public final class StandinScoreboards implements ScoreboardManager {

    private record CriteriaImpl(String getName) implements Criteria {
    }

    public static Criteria criteria(String name) { return new CriteriaImpl(name); }

    private final Board main = new Board();

    @Override
    public Scoreboard getMainScoreboard() { return main; }

    @Override
    public Scoreboard getNewScoreboard() { return new Board(); }

    static final class Board implements Scoreboard {
        private final Map<String, Goal> objectives = new LinkedHashMap<>();
        private final Map<String, Group> teams = new LinkedHashMap<>();
        private final Map<DisplaySlot, Goal> slots = new HashMap<>();

        @Override
        public synchronized Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
            if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
            // The criteria argument is dropped and never stored, unlike Bukkit, whose objective
            // keeps the criteria it was registered with.
            Goal goal = new Goal(this, displayName);
            objectives.put(name, goal);
            return goal;
        }

        @Override
        public synchronized Objective getObjective(String name) { return objectives.get(name); }

        @Override
        public synchronized void resetScores(String entry) {
            for (Goal g : objectives.values()) g.scores.remove(entry);
        }

        @Override
        public synchronized Team getTeam(String teamName) { return teams.get(teamName); }

        @Override
        public synchronized Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }

        @Override
        public synchronized Team registerNewTeam(String name) {
            if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
            Group team = new Group(this, name);
            teams.put(name, team);
            return team;
        }

        /** The name of the entry's team, "" when it is in none (the client sorts the player list by it). */
        synchronized String teamOf(String entry) {
            for (Group team : teams.values()) if (team.entries.contains(entry)) return team.name;
            return "";
        }

        /** The shown text of an entry inside its team's prefix and suffix, as plain text. */
        synchronized String decorate(String entry, String shown) {
            Group team = teams.get(teamOf(entry));
            return team == null ? shown : Output.plain(team.prefix) + shown + Output.plain(team.suffix);
        }

        /**
         * The sidebar as the client draws it: its title, then each scored entry, highest score
         * first, inside its team's prefix and suffix (colour codes in an entry do not show). Empty
         * when no objective is in the sidebar slot.
         */
        synchronized List<String> sidebar() {
            Goal goal = slots.get(DisplaySlot.SIDEBAR);
            List<String> out = new ArrayList<>();
            if (goal == null) return out;
            out.add(Output.plain(goal.displayName));
            goal.scores.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .forEach(score -> out.add(decorate(score.getKey(), score.getKey().replaceAll("§.", ""))));
            return out;
        }
    }

    static final class Goal implements Objective {
        private final Board board;
        private Component displayName;
        private final Map<String, Integer> scores = new LinkedHashMap<>();

        Goal(Board board, Component displayName) {
            this.board = board;
            this.displayName = displayName;
        }

        @Override public Component displayName() { return displayName; }
        @Override public void displayName(Component displayName) { this.displayName = displayName; }

        @Override
        public DisplaySlot getDisplaySlot() {
            synchronized (board) {
                for (Map.Entry<DisplaySlot, Goal> e : board.slots.entrySet()) if (e.getValue() == this) return e.getKey();
            }
            return null;
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            synchronized (board) {
                board.slots.values().removeIf(g -> g == this);
                if (slot != null) board.slots.put(slot, this);
            }
        }

        @Override
        public Score getScore(String entry) {
            return new Score() {

                @Override
                public int getScore() {
                    synchronized (board) { return scores.getOrDefault(entry, 0); }
                }

                @Override
                public void setScore(int score) {
                    synchronized (board) { scores.put(entry, score); }
                }

            };
        }
    }

    static final class Group implements Team {
        private final Board board;
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private Component prefix = Component.empty();
        private Component suffix = Component.empty();
        private boolean registered = true;

        Group(Board board, String name) {
            this.board = board;
            this.name = name;
        }

        private void check() {
            if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override public String getName() { check(); return name; }
        @Override public Component prefix() { check(); return prefix; }
        @Override public void prefix(Component prefix) { check(); this.prefix = prefix == null ? Component.empty() : prefix; }
        @Override public Component suffix() { check(); return suffix; }
        @Override public void suffix(Component suffix) { check(); this.suffix = suffix == null ? Component.empty() : suffix; }

        @Override
        public Set<String> getEntries() {
            check();
            synchronized (board) { return new LinkedHashSet<>(entries); }
        }

        // An entry is in one team of a scoreboard at a time.
        @Override
        public void addEntry(String entry) {
            check();
            synchronized (board) {
                for (Group other : board.teams.values()) other.entries.remove(entry);
                entries.add(entry);
            }
        }

        @Override
        public boolean hasEntry(String entry) {
            check();
            synchronized (board) { return entries.contains(entry); }
        }

        @Override
        public void unregister() {
            check();
            synchronized (board) { board.teams.remove(name); }
            registered = false;
        }
    }
}
