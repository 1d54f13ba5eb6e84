// Stand-in for PlaceholderAPI (me.clip.placeholderapi): only the members ShadowBasics calls.
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/** Fills {@code %<identifier>_<params>%} through the expansions registered with the plug-in. */
public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    /**
     * Each {@code %identifier_params%} whose expansion answers is replaced by the answer; the
     * rest stays as written. The identifier is the part before the first underscore.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        Plugin plugin = Bukkit.getPluginManager().getPlugin(PlaceholderAPIPlugin.NAME);
        if (!(plugin instanceof PlaceholderAPIPlugin papi) || !plugin.isEnabled()) return text;
        StringBuilder out = new StringBuilder();
        int from = 0;
        while (true) {
            int start = text.indexOf('%', from);
            int end = start < 0 ? -1 : text.indexOf('%', start + 1);
            if (end < 0) break;
            String token = text.substring(start + 1, end);
            int underscore = token.indexOf('_');
            PlaceholderExpansion expansion = underscore <= 0 ? null : papi.expansion(token.substring(0, underscore));
            String value = expansion == null ? null : expansion.onRequest(player, token.substring(underscore + 1));
            if (value == null) {
                // Not ours to fill: keep the first '%' and look again from the second one.
                out.append(text, from, end);
                from = end;
            } else {
                out.append(text, from, start).append(value);
                from = end + 1;
            }
        }
        return out.append(text.substring(from)).toString();
    }
}
