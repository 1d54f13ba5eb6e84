// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package com.destroystokyo.paper.profile;

import java.util.UUID;

public interface PlayerProfile {
    String getName();
    UUID getId();
    boolean complete(boolean textures);
    boolean hasProperty(String property);
}
