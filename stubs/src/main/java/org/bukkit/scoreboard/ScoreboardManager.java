// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
    Scoreboard getNewScoreboard();
}
