// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/** The commands plug-ins registered through Paper's Commands, and their dispatch and completion. */
final class CommandMap {

    record Entry(Plugin plugin, String label, String description, List<String> aliases, BasicCommand command) {
    }

    private final StandinServer server;
    private final Map<String, Entry> byName = new LinkedHashMap<>();

    CommandMap(StandinServer server) {
        this.server = server;
    }

    /** The registrar a plug-in gets in the COMMANDS event. */
    Commands registrar(Plugin plugin) {
        return (label, description, aliases, command) -> register(plugin, label, description, aliases, command);
    }

    /**
     * Registers plugin:label always; the plain label and each alias only when no other command
     * holds it. Returns the names that were registered.
     */
    synchronized Set<String> register(Plugin plugin, String label, String description, Collection<String> aliases,
                                      BasicCommand command) {
        String name = label.toLowerCase(Locale.ROOT);
        if (name.isEmpty() || name.contains(" ")) throw new IllegalArgumentException("Bad command label '" + label + "'");
        List<String> aliasList = new ArrayList<>();
        for (String alias : aliases) aliasList.add(alias.toLowerCase(Locale.ROOT));
        Entry entry = new Entry(plugin, name, description, List.copyOf(aliasList), command);
        Set<String> registered = new LinkedHashSet<>();
        String namespaced = plugin.getName().toLowerCase(Locale.ROOT) + ":" + name;
        byName.put(namespaced, entry);
        registered.add(namespaced);
        if (byName.putIfAbsent(name, entry) == null) registered.add(name);
        for (String alias : aliasList) {
            if (!alias.isEmpty() && !alias.contains(" ") && byName.putIfAbsent(alias, entry) == null) registered.add(alias);
        }
        return registered;
    }

    synchronized void unregisterAll(Plugin plugin) {
        byName.values().removeIf(e -> e.plugin().equals(plugin));
    }

    synchronized Entry lookup(String name) { return byName.get(name.toLowerCase(Locale.ROOT)); }

    /**
     * Any registered name, namespaced or plain, gives a PluginCommand here, built from the entry's
     * label and plug-in. Real Paper does otherwise: it gives a PluginCommand only for commands
     * declared in plugin.yml, so a command registered through the Commands registrar yields null
     * there.
     */
    PluginCommand pluginCommand(String name) {
        Entry entry = lookup(name);
        return entry == null ? null : new PluginCommand(entry.label(), entry.plugin());
    }

    private CommandSourceStack source(CommandSender sender) {
        return () -> sender;
    }

    private boolean usable(Entry entry, CommandSender sender) {
        return entry != null && entry.plugin().isEnabled() && entry.command().canUse(sender);
    }

    /** Runs a typed command line (with or without '/'); false when no such command may run. */
    boolean dispatch(CommandSender sender, String line) {
        server.requireMainThread("Command dispatch");
        String typed = line.startsWith("/") ? line.substring(1) : line;
        int space = typed.indexOf(' ');
        String label = space < 0 ? typed : typed.substring(0, space);
        String rest = space < 0 ? "" : typed.substring(space + 1).trim();
        String[] args = rest.isEmpty() ? new String[0] : rest.split(" +");
        Entry entry = lookup(label);
        if (!usable(entry, sender)) {
            sender.sendMessage(Component.text("Unknown or incomplete command, see below for error", NamedTextColor.RED));
            sender.sendMessage(Component.text(typed + "<--[HERE]", NamedTextColor.RED));
            return false;
        }
        try {
            entry.command().execute(source(sender), args);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + entry.plugin().getName(), t);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
                    NamedTextColor.RED));
        }
        return true;
    }

    /** What the sender would be offered for a partly typed line: command names, or the command's suggestions. */
    List<String> complete(CommandSender sender, String line) {
        String typed = line.startsWith("/") ? line.substring(1) : line;
        int space = typed.indexOf(' ');
        if (space < 0) {
            String partial = typed.toLowerCase(Locale.ROOT);
            Set<String> out = new TreeSet<>();
            synchronized (this) {
                for (Map.Entry<String, Entry> e : byName.entrySet()) {
                    if (e.getKey().startsWith(partial) && usable(e.getValue(), sender)) out.add(e.getKey());
                }
            }
            return new ArrayList<>(out);
        }
        Entry entry = lookup(typed.substring(0, space));
        if (!usable(entry, sender)) return List.of();
        String rest = typed.substring(space + 1).replaceAll("^ +", "");
        String[] args = rest.split(" +", -1);
        return new ArrayList<>(entry.command().suggest(source(sender), args));
    }
}
