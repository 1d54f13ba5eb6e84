// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;

public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, Component displayName);
    Objective getObjective(String name);
    void resetScores(String entry);
    Team getTeam(String teamName);
    Set<Team> getTeams();
    Team registerNewTeam(String name);
}
