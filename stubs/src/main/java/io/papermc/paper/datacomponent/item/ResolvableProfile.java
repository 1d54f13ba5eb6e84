// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package io.papermc.paper.datacomponent.item;

import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface ResolvableProfile {
    static ResolvableProfile resolvableProfile(PlayerProfile profile) {
        String name = profile.getName();
        UUID id = profile.getId();
        return new ResolvableProfile() {
            @Override
            public String name() { return name; }

            @Override
            public UUID uuid() { return id; }
        };
    }

    String name();

    UUID uuid();
}
