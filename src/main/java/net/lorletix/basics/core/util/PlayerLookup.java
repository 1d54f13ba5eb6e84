package net.lorletix.basics.core.util;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.module.core.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Turns a typed player name into a UUID: online players first, then stored profiles. */
public final class PlayerLookup {

    private PlayerLookup() {
    }

    /**
     * Hands the UUID to {@code then}, or tells the sender the name is unknown. An online match
     * runs {@code then} at once; a stored one completes on a storage thread, so the answer is
     * moved back to the global scheduler before {@code then} or the message run.
     */
    public static void resolveOrTell(ShadowCore core, CommandSender sender, String name, Consumer<UUID> then) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            then.accept(online.getUniqueId());
            return;
        }
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        CompletableFuture<UUID> lookup;
        if (profiles != null) {
            lookup = profiles.findUuid(name);
        } else if (core.storage().isReady()) {
            lookup = core.storage().players().findByName(name);
        } else {
            lookup = CompletableFuture.completedFuture(null);
        }
        lookup.whenComplete((uuid, error) -> core.scheduler().global(() -> {
            if (error != null) core.errors().report(error, "player-lookup");
            if (uuid == null) {
                core.messages().send(sender, "command.player-not-found", "player", name);
            } else {
                then.accept(uuid);
            }
        }));
    }
}
