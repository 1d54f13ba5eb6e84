package net.lorletix.basics.core.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.config.ConfigService;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;

/**
 * Every command the modules queue, handed to Paper each time the COMMANDS lifecycle event fires.
 *
 * <p>Names and aliases come from code, renamed per command in {@code modules/<id>.yml} under
 * {@code commands.<key>.name} / {@code .aliases}; the files are read when a command is queued,
 * so later edits wait for a restart ({@link #driftedFromConfig}). Collisions between our own
 * commands are settled here, before the event: names beat aliases, and the command queued first
 * (load order) beats later ones. The loser's alias is a {@link StaleAlias}.
 */
public final class CommandRegistry {

    /** An alias that can never run because the label belongs to another command. */
    public record StaleAlias(String moduleId, String command, String alias, String winner) {}

    private static final class Entry {
        final String moduleId;
        final String key;
        final ShadowCommand command;
        final boolean always;
        final String name;
        /** The aliases applied at queue time, from the module file or from code. */
        final List<String> aliases;
        /** The aliases left once collisions are settled; these go to Paper. */
        final List<String> live = new ArrayList<>();
        final Set<String> stale = new LinkedHashSet<>();
        boolean registrable;

        Entry(String moduleId, String key, ShadowCommand command, boolean always, String name,
              List<String> aliases) {
            this.moduleId = moduleId;
            this.key = key;
            this.command = command;
            this.always = always;
            this.name = name;
            this.aliases = aliases;
        }
    }

    private final List<Entry> queue = new ArrayList<>();
    private final List<String> conflicts = new ArrayList<>();
    private final List<StaleAlias> staleAliases = new ArrayList<>();
    private final List<String> skipped = new ArrayList<>();
    private boolean resolved;
    private boolean coexist;
    private int registered;

    /**
     * Queues a command of a module. key is its node under {@code commands:} in the module file.
     * always marks the commands that are registered whatever happens to the module and that
     * coexist mode never leaves to another plugin.
     */
    public void queue(String moduleId, String key, ShadowCommand command, boolean always) {
        ConfigFile file = command.core.configs().module(moduleId);
        String name = configuredName(file, key, command.baseName());
        List<String> aliases = configuredAliases(file, key, command.defaultAliases(), name);
        command.bind(moduleId, name);
        queue.add(new Entry(moduleId, key, command, always, name, aliases));
        resolved = false;
    }

    /** Drops the commands a module queued (not its always ones), for a module that failed. */
    public void drop(String moduleId) {
        queue.removeIf(entry -> entry.moduleId.equals(moduleId) && !entry.always);
        resolved = false;
    }

    /** When on, flush leaves a command to the other plugin that already answers its name. */
    public void coexist(boolean on) {
        this.coexist = on;
    }

    /**
     * Registers every queued command with Paper. The event fires again on a reload of the
     * server's data, so the queue is kept and registered whole each time.
     */
    public void flush(Commands registrar) {
        resolve();
        skipped.clear();
        int count = 0;
        for (Entry entry : queue) {
            if (!entry.registrable) continue;
            if (coexist && !entry.always && answeredElsewhere(entry)) {
                skipped.add(entry.name);
                continue;
            }
            try {
                registrar.register(entry.name, entry.command.descriptionText(),
                        List.copyOf(entry.live), adapter(entry.command));
                count++;
            } catch (RuntimeException e) {
                entry.command.core.logger().warning("Could not register /" + entry.name + ": "
                        + e.getMessage());
            }
        }
        registered = count;
    }

    /** The names coexist mode left to another plugin in the last flush. */
    public List<String> skipped() {
        return List.copyOf(skipped);
    }

    /** Commands queued, counted before the COMMANDS event (one per command, not per label). */
    public int pendingCount() {
        return queue.size();
    }

    /** Commands handed to Paper in the last flush. */
    public int registeredCount() {
        return registered;
    }

    /** One readable line per collision between our own commands. */
    public List<String> conflicts() {
        resolve();
        return List.copyOf(conflicts);
    }

    public List<StaleAlias> staleAliases() {
        resolve();
        return List.copyOf(staleAliases);
    }

    /**
     * Command names and aliases whose settings in the module files differ from those applied at
     * start-up (they are read only then).
     */
    public List<String> driftedFromConfig(ConfigService configs) {
        resolve();
        List<String> out = new ArrayList<>();
        for (Entry entry : queue) {
            ConfigFile file = configs.module(entry.moduleId);
            String where = " (modules/" + entry.moduleId + ".yml, commands." + entry.key + ")";
            String name = configuredName(file, entry.key, entry.command.baseName());
            if (!name.equals(entry.name)) {
                out.add("/" + entry.name + where + ": name " + entry.name + " -> " + name);
            }
            // Aliases found dead are left out of both sides: pruning them from the file is no
            // change for players.
            Set<String> now = new LinkedHashSet<>(
                    configuredAliases(file, entry.key, entry.command.defaultAliases(), name));
            now.removeAll(entry.stale);
            Set<String> applied = new LinkedHashSet<>(entry.aliases);
            applied.removeAll(entry.stale);
            if (!now.equals(applied)) {
                out.add("/" + entry.name + where + ": aliases " + applied + " -> " + now);
            }
        }
        return out;
    }

    /** Settles collisions between queued commands; recomputed after the queue changes. */
    private void resolve() {
        if (resolved) return;
        conflicts.clear();
        staleAliases.clear();
        Map<String, Entry> names = new HashMap<>();
        for (Entry entry : queue) {
            entry.live.clear();
            entry.stale.clear();
            Entry owner = names.putIfAbsent(entry.name, entry);
            entry.registrable = owner == null;
            if (owner != null) {
                conflicts.add("/" + entry.name + " of module " + entry.moduleId
                        + " is already the name of a command of module " + owner.moduleId
                        + ", so it is not registered.");
            }
        }
        Map<String, Entry> aliasOwners = new HashMap<>();
        for (Entry entry : queue) {
            if (!entry.registrable) continue;
            for (String alias : entry.aliases) {
                Entry winner = names.containsKey(alias) ? names.get(alias) : aliasOwners.get(alias);
                if (winner == entry) continue;
                if (winner != null) {
                    entry.stale.add(alias);
                    staleAliases.add(new StaleAlias(entry.moduleId, entry.name, alias, winner.name));
                    conflicts.add("/" + alias + " (alias of /" + entry.name + ") belongs to /"
                            + winner.name + ", so it never reaches /" + entry.name + ".");
                    continue;
                }
                aliasOwners.put(alias, entry);
                entry.live.add(alias);
            }
        }
        resolved = true;
    }

    /** True when a plugin other than this one declares a command under this name. */
    private static boolean answeredElsewhere(Entry entry) {
        PluginCommand other = Bukkit.getPluginCommand(entry.name);
        return other != null && other.getPlugin() != entry.command.core.plugin();
    }

    private static String configuredName(ConfigFile file, String key, String def) {
        if (file == null) return def;
        String name = file.getString("commands." + key + ".name", def).trim().toLowerCase(Locale.ROOT);
        return name.isEmpty() ? def : name;
    }

    /** The configured list when the file has one, else the aliases from code; never the name. */
    private static List<String> configuredAliases(ConfigFile file, String key, List<String> defaults,
                                                  String name) {
        Collection<String> raw = file != null && file.contains("commands." + key + ".aliases")
                ? file.getStringList("commands." + key + ".aliases") : defaults;
        Set<String> out = new LinkedHashSet<>();
        for (String alias : raw) {
            if (alias == null) continue;
            String clean = alias.trim().toLowerCase(Locale.ROOT);
            if (!clean.isEmpty() && !clean.equals(name)) out.add(clean);
        }
        return new ArrayList<>(out);
    }

    /** Paper calls this; execution and suggestions go back to the command. */
    private static BasicCommand adapter(ShadowCommand command) {
        return new BasicCommand() {
            @Override
            public void execute(CommandSourceStack source, String[] args) {
                command.dispatch(source.getSender(), args);
            }

            @Override
            public Collection<String> suggest(CommandSourceStack source, String[] args) {
                return command.suggestions(source.getSender(), args);
            }
        };
    }
}
