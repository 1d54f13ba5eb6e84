package net.lorletix.basics.integration;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.event.group.GroupDataRecalculateEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;

/**
 * A player's rank (prefix, suffix, primary group and its weight) as the permissions plug-in
 * (LuckPerms) knows it, for chat, the tab list and staff chat. Without one every answer is ""
 * or 0. Asked from the async chat thread as well as the main thread.
 */
public final class RankBridge {

    public enum Source { LUCKPERMS, NONE }

    private record Rank(String prefix, String suffix, String group, int weight) {
    }

    private static final Rank NONE = new Rank("", "", "", 0);

    private final Logger logger;
    /** Kept until the player quits or LuckPerms recalculates the player's (or any group's) data. */
    private final Map<UUID, Rank> cache = new ConcurrentHashMap<>();
    private volatile LuckPermsRanks luckPerms;

    public RankBridge(Logger logger) {
        this.logger = logger;
    }

    /** Looks for LuckPerms; its API is only touched once the plug-in is known to be there. */
    public void detect() {
        cache.clear();
        luckPerms = Bukkit.getPluginManager().isPluginEnabled("LuckPerms") ? LuckPermsRanks.find(cache) : null;
        logger.info(luckPerms == null ? "Ranks: no LuckPerms, rank prefixes and groups stay empty."
                : "Ranks: LuckPerms.");
    }

    public Source source() {
        return luckPerms == null ? Source.NONE : Source.LUCKPERMS;
    }

    public String prefix(UUID player) { return rank(player).prefix(); }

    public String suffix(UUID player) { return rank(player).suffix(); }

    public String group(UUID player) { return rank(player).group(); }

    public int weight(UUID player) { return rank(player).weight(); }

    /** Drops what is kept for a player (on quit). */
    public void forget(UUID player) {
        if (player != null) cache.remove(player);
    }

    private Rank rank(UUID player) {
        LuckPermsRanks source = luckPerms;
        if (source == null || player == null) return NONE;
        Rank cached = cache.get(player);
        if (cached != null) return cached;
        Rank fresh = source.read(player);
        // LuckPerms only holds users that are online or being loaded; nothing to keep otherwise.
        if (fresh == null) return NONE;
        cache.put(player, fresh);
        return fresh;
    }

    /** The calls into the LuckPerms API, in their own class so it loads only when LuckPerms is there. */
    private static final class LuckPermsRanks {

        private final LuckPerms api;

        private LuckPermsRanks(LuckPerms api) {
            this.api = api;
        }

        static LuckPermsRanks find(Map<UUID, Rank> cache) {
            LuckPerms api = Bukkit.getServicesManager().load(LuckPerms.class);
            if (api == null) return null;
            // A rank changed in LuckPerms shows at once: its recalculation drops what we kept.
            api.getEventBus().subscribe(UserDataRecalculateEvent.class,
                    event -> cache.remove(event.getUser().getUniqueId()));
            api.getEventBus().subscribe(GroupDataRecalculateEvent.class, event -> cache.clear());
            return new LuckPermsRanks(api);
        }

        Rank read(UUID player) {
            User user = api.getUserManager().getUser(player);
            if (user == null) return null;
            CachedMetaData meta = user.getCachedData().getMetaData();
            String group = user.getPrimaryGroup();
            Group primary = group == null ? null : api.getGroupManager().getGroup(group);
            int weight = primary == null ? 0 : primary.getWeight().orElse(0);
            return new Rank(orEmpty(meta.getPrefix()), orEmpty(meta.getSuffix()), orEmpty(group), weight);
        }

        private static String orEmpty(String value) {
            return value == null ? "" : value;
        }
    }
}
