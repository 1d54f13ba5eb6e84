// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.scoreboard;

import standin.server.StandinScoreboards;

public interface Criteria {
    Criteria DUMMY = StandinScoreboards.criteria("dummy");
}
