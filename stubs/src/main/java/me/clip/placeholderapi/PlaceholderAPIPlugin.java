// Stand-in for the PlaceholderAPI plug-in: keeps the registered expansions in memory.
package me.clip.placeholderapi;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in named "PlaceholderAPI": the expansions by identifier, dropped when it is disabled. */
public final class PlaceholderAPIPlugin extends JavaPlugin {

    public static final String NAME = "PlaceholderAPI";

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override
    public void onDisable() {
        expansions.clear();
    }

    /** Adds an expansion; false when its identifier is already taken. */
    public boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        if (id == null || id.isEmpty()) return false;
        return expansions.putIfAbsent(id.toLowerCase(Locale.ROOT), expansion) == null;
    }

    public PlaceholderExpansion expansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }

    /**
     * The console line {@code papi <player> <text...>}: what the text becomes for that player.
     * {@code args} are the words after "papi". Returns the text to print.
     */
    public static String console(String[] args) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(NAME);
        if (!(plugin instanceof PlaceholderAPIPlugin) || !plugin.isEnabled()) return NAME + " is not enabled";
        if (args.length < 2) return "Usage: papi <player> <text>";
        OfflinePlayer player = Bukkit.getPlayerExact(args[0]);
        if (player == null) player = Bukkit.getOfflinePlayerIfCached(args[0]);
        if (player == null) return "Unknown player " + args[0];
        return PlaceholderAPI.setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
    }
}
