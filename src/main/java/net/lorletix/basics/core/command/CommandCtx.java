package net.lorletix.basics.core.command;

import java.time.Duration;
import java.util.Arrays;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * One execution (or one tab completion) of a command: the sender and a copy of the typed
 * arguments. It holds nothing tied to the running dispatch, so async callbacks may keep using
 * it after run() has returned.
 */
public final class CommandCtx {

    private final ShadowCore core;
    private final CommandSender sender;
    private final String[] args;

    CommandCtx(ShadowCore core, CommandSender sender, String[] args) {
        this.core = core;
        this.sender = sender;
        this.args = args == null ? new String[0] : args.clone();
    }

    public CommandSender sender() {
        return sender;
    }

    /** The sender as a player; the console gets the player-only message instead. */
    public Player player() {
        if (sender instanceof Player player) {
            return player;
        }
        throw fail("command.player-only");
    }

    /** The sender as a player, or null for the console. */
    public Player playerOrNull() {
        return sender instanceof Player player ? player : null;
    }

    public boolean isPlayer() {
        return sender instanceof Player;
    }

    public boolean has(int index) {
        return index >= 0 && index < args.length;
    }

    public int size() {
        return args.length;
    }

    /** The argument at index, or null when there is none. */
    public String str(int index) {
        return has(index) ? args[index] : null;
    }

    public String str(int index, String def) {
        return has(index) ? args[index] : def;
    }

    /** The arguments from index on, joined with single spaces; "" when there are none. */
    public String rest(int from) {
        int start = Math.max(0, from);
        if (start >= args.length) {
            return "";
        }
        return String.join(" ", Arrays.asList(args).subList(start, args.length));
    }

    /** The argument as a whole number, or def when it is missing or not a number. */
    public int intOr(int index, int def) {
        if (!has(index)) {
            return def;
        }
        try {
            return Integer.parseInt(args[index].trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * The argument as a duration (30s, 2h30m, perm ...), or null when it is missing or is not a
     * duration, which callers use to tell a duration from the first word of a reason.
     */
    public Duration duration(int index) {
        return has(index) ? TimeUtil.parse(args[index]) : null;
    }

    /**
     * The online player named (or name-prefixed) by the argument. A missing argument or a player
     * who is not online fails with the unknown-player message, so callers never get null.
     */
    public Player onlinePlayer(int index) {
        String name = str(index);
        Player target = name == null ? null : Bukkit.getPlayer(name);
        if (target == null) {
            throw fail("command.unknown-player", "name", name == null ? "?" : name);
        }
        return target;
    }

    /** The named player when the argument is there, else the sender (who must be a player). */
    public Player onlinePlayerOrSelf(int index) {
        return has(index) ? onlinePlayer(index) : player();
    }

    /** Sends a lang key, with flat name/value placeholder pairs. */
    public void msg(String key, Object... args) {
        core.messages().send(sender, key, args);
    }

    /** Sends literal markup (MiniMessage or legacy codes), with flat name/value pairs. */
    public void raw(String text, Object... args) {
        core.messages().sendRaw(sender, text, args);
    }

    /**
     * The failure to throw: the framework catches it and sends key with args. Returned rather
     * than thrown so callers can write {@code throw ctx.fail(..)} and {@code orElseThrow(() ->
     * ctx.fail(..))}.
     */
    public CommandFailure fail(String key, Object... args) {
        return new CommandFailure(key, args);
    }
}
