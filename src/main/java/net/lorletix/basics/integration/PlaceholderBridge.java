package net.lorletix.basics.integration;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;
import net.lorletix.basics.module.moderation.VanishService;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * {@code %shadowbasics_<key>%} for other plug-ins through PlaceholderAPI, the same keys for the
 * tab list ({@link #resolve}), and other plug-ins' placeholders in our own text ({@link #apply}).
 * Without PlaceholderAPI the keys still work inside ShadowBasics and text passes unchanged.
 *
 * <p>Built on a partly built core: only services that exist by then are read, and only when asked.
 */
public final class PlaceholderBridge {

    private static final String PLUGIN = "PlaceholderAPI";

    private final ShadowCore core;

    public PlaceholderBridge(ShadowCore core) {
        this.core = core;
    }

    /** Hands our keys to PlaceholderAPI when it is installed. */
    public void register() {
        if (!Bukkit.getPluginManager().isPluginEnabled(PLUGIN)) return;
        if (Papi.register(this)) {
            core.logger().info("PlaceholderAPI: %shadowbasics_<key>% registered.");
        } else {
            core.logger().warning("PlaceholderAPI did not accept the shadowbasics placeholders.");
        }
    }

    /** The text with PlaceholderAPI's placeholders filled for the viewer (null on pings). */
    public String apply(Player viewer, String text) {
        if (text == null || text.indexOf('%') < 0) return text;
        if (!Bukkit.getPluginManager().isPluginEnabled(PLUGIN)) return text;
        return Papi.apply(viewer, text);
    }

    /**
     * One key (the part after {@code shadowbasics_}); null for an unknown key, "" for a player key
     * without a player.
     */
    public String resolve(Player player, String key) {
        if (key == null) return null;
        String name = key.toLowerCase(Locale.ROOT);
        switch (name) {
            case "online":
                VanishService vanish = core.serviceOrNull(VanishService.class);
                return String.valueOf(vanish == null ? Bukkit.getOnlinePlayers().size() : vanish.visibleCount());
            case "max_players":
                return String.valueOf(Bukkit.getMaxPlayers());
            case "tps":
                // As the tab list and MOTD show it: capped at 20, one decimal, always a dot.
                return String.format(Locale.US, "%.1f", Math.min(20.0, Bukkit.getTPS()[0]));
            case "version":
                return core.version();
            default:
                break;
        }
        if (!isPlayerKey(name)) return null;
        if (player == null) return "";
        UUID id = player.getUniqueId();
        return switch (name) {
            case "player", "name" -> player.getName();
            case "displayname" -> displayName(player);
            case "world" -> player.getWorld().getName();
            case "ping" -> String.valueOf(player.getPing());
            case "rank_prefix" -> core.ranks().prefix(id);
            case "rank_suffix" -> core.ranks().suffix(id);
            case "rank_group" -> core.ranks().group(id);
            case "rank_weight" -> String.valueOf(core.ranks().weight(id));
            // Only a cached balance: placeholders are read on hot paths and must not wait.
            case "balance" -> core.economy().cachedBalance(id)
                    .map(balance -> core.economy().format(balance, core.messages().localeOf(player)))
                    .orElse("");
            default -> null;
        };
    }

    private static boolean isPlayerKey(String name) {
        return switch (name) {
            case "player", "name", "displayname", "world", "ping", "rank_prefix", "rank_suffix",
                 "rank_group", "rank_weight", "balance" -> true;
            default -> false;
        };
    }

    private String displayName(Player player) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) return player.getName();
        return profiles.of(player.getUniqueId()).map(PlayerProfile::displayName).orElse(player.getName());
    }

    /** The calls into PlaceholderAPI, in their own class so it loads only when PlaceholderAPI is there. */
    private static final class Papi {

        static boolean register(PlaceholderBridge bridge) {
            return new Expansion(bridge).register();
        }

        static String apply(Player viewer, String text) {
            return PlaceholderAPI.setPlaceholders(viewer, text);
        }
    }

    private static final class Expansion extends PlaceholderExpansion {

        private final PlaceholderBridge bridge;

        Expansion(PlaceholderBridge bridge) {
            this.bridge = bridge;
        }

        @Override
        public String getIdentifier() {
            return "shadowbasics";
        }

        @Override
        public String getAuthor() {
            return bridge.core.plugin().getName();
        }

        @Override
        public String getVersion() {
            return bridge.core.version();
        }

        /** Registered once at start and never again, so it must outlive a PlaceholderAPI reload. */
        @Override
        public boolean persist() {
            return true;
        }

        @Override
        public String onRequest(OfflinePlayer player, String params) {
            Player online = player == null ? null : player.getPlayer();
            return bridge.resolve(online, params);
        }
    }
}
