package net.lorletix.basics.core.ui;

import java.util.Arrays;
import java.util.List;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sends a copy of staff-chat and team-chat lines to the players who have social spy on, the
 * same players who see copies of private messages.
 */
public final class SpyService {

    /** The chat a line came from; each has its own spy line in the lang files. */
    public enum Channel {
        STAFF("chat.socialspy-staff"),
        TEAM("chat.socialspy-team");

        private final String key;

        Channel(String key) {
            this.key = key;
        }
    }

    /** Built on a partly constructed core: only stored here. */
    private final ShadowCore core;

    public SpyService(ShadowCore core) {
        this.core = core;
    }

    /**
     * @param args         the placeholders the channel's own line was sent with
     * @param alreadyHeard who received the line itself and gets no copy
     */
    public void report(Channel channel, Object[] args, CommandSender... alreadyHeard) {
        // Looked up now: the profile service belongs to the core module, enabled after this exists.
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        // Without profiles nobody can hold the spy flag.
        if (profiles == null) return;
        List<CommandSender> heard = Arrays.asList(alreadyHeard);
        for (Player spy : Bukkit.getOnlinePlayers()) {
            if (heard.contains(spy)) continue;
            if (!spy.hasPermission("shadowbasics.command.socialspy")) continue;
            boolean listening = profiles.of(spy.getUniqueId())
                    .map(profile -> profile.flag(PlayerProfile.Flag.SOCIAL_SPY)).orElse(false);
            if (listening) core.messages().send(spy, channel.key, args);
        }
    }
}
