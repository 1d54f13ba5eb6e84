/*
 * Parses action strings and performs them in order for one player. run splits a chain on
 * semicolons and fills in argument placeholders. It handles sleep itself by rescheduling the
 * entries that follow; every other entry goes to runOne, which dispatches on the text before the
 * first colon. A false return from runOne ends the chain, which happens for stop, a failed
 * permission:has check, and an if whose condition fails with no else branch. Branches are tested
 * by Conditions and run through runOne again.
 */
package net.lorletix.basics.core.action;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.title.Title;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.text.MessageService;
import net.lorletix.basics.core.util.NumberUtil;
import net.lorletix.basics.core.util.TimeUtil;
import net.lorletix.basics.module.kit.KitService;
import net.lorletix.basics.module.vip.VipService;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Executes semicolon-separated action chains. Supported types:
 * {@code command:}, {@code player:},
 * {@code console:}, {@code message:}, {@code msg:}, {@code title:},
 * {@code actionbar:}, {@code sound:}, {@code broadcast:}, {@code money:}, {@code xp:},
 * {@code level:}, {@code kit:}, {@code vip:}, {@code close:}, {@code permission:has:},
 * {@code if:&lt;condition&gt; ? action : action} and the control entries {@code stop} + {@code sleep:&lt;duration&gt;}
 * (which defers the remainder of the chain through the scheduler's {@code globalLater}).
 * A {@code <name>} argument map is substituted into every entry before dispatch.
 */
public final class ActionRunner {

    private final ShadowCore core;

    public ActionRunner(ShadowCore core) {
        this.core = core;
    }

    /**
     * Entries are trimmed and blank ones skipped later, so "a; ;b" runs a and then b.
     */
    public void run(Player player, String chain) {
        if (chain == null || chain.isBlank()) return;
        run(player, List.of(chain.split(";")));
    }

    public void run(Player player, List<String> actions) {
        run(player, actions, Map.of());
    }

    public void run(Player player, List<String> actions, Map<String, String> arguments) {
        // A null player ends the call before any entry runs, because runOne needs the player's
        // name and uuid.
        if (actions == null || player == null) return;
        for (int index = 0; index < actions.size(); index++) {
            String raw = actions.get(index);
            if (raw == null || raw.isBlank()) continue;
            // Argument placeholders are replaced before the sleep check, so a sleep duration can
            // itself come from an argument.
            String action = substitute(raw.trim(), arguments);
            // sleep:<duration> defers the REMAINDER of the chain, so it needs the running index + list.
            if (action.toLowerCase(Locale.ROOT).startsWith("sleep:")) {
                // The offset 6 is the length of "sleep:". A null, zero or negative delay turns the
                // entry into a no-op, and the chain continues at once.
                Duration delay = TimeUtil.parse(action.substring(6));
                if (delay == null || delay.isNegative() || delay.isZero()) continue;
                // subList is a view of the caller's list, so the remainder is copied. Example:
                // with [msg:a, sleep:X, msg:b, msg:c], msg:a runs now, and msg:b and msg:c run
                // together after the delay with the same arguments.
                List<String> rest = new ArrayList<>(actions.subList(index + 1, actions.size()));
                // The delay is at least one tick, so a delay that converts to zero ticks still
                // defers the rest.
                long ticks = Math.max(1L, TimeUtil.toTicks(delay));
                core.scheduler().globalLater(() -> {
                    // The player is checked again when the task fires; if they are offline, the
                    // remainder is dropped.
                    if (player.isOnline()) run(player, rest, arguments);
                }, ticks);
                // Returning ends this pass, so from here the remainder is run only by the
                // scheduled task.
                return;
            }
            if (!runOne(player, action)) return; // false aborts the rest of the chain ("stop" / a failed branch)
        }
    }

    /** Substitutes {@code <name>} placeholders with their argument values (identity when there are none). */
    private static String substitute(String action, Map<String, String> arguments) {
        if (arguments.isEmpty()) return action;
        String result = action;
        for (Map.Entry<String, String> entry : arguments.entrySet()) {
            result = result.replace("<" + entry.getKey() + ">", entry.getValue());
        }
        return result;
    }

    /** @return false to halt the remaining chain, true to continue. */
    private boolean runOne(Player player, String raw) {
        // <player> and <uuid> are replaced after the argument map has been applied, so a map entry
        // named player or uuid takes precedence over these built-ins.
        String action = raw.replace("<player>", player.getName()).replace("<uuid>", player.getUniqueId().toString());
        int colon = action.indexOf(':');
        // The type is the text before the first colon, and everything after it, colons included,
        // is the untrimmed argument. Example: "permission:has:fly.use" gives type permission and
        // argument "has:fly.use".
        String type = (colon < 0 ? action : action.substring(0, colon)).toLowerCase(Locale.ROOT);
        String argument = colon < 0 ? "" : action.substring(colon + 1);
        try {
            switch (type) {
                // Returns the branch's own verdict, so a false condition with no else halts the
                // chain.
                case "if" -> { return branch(player, argument); }
                case "stop" -> { return false; }
                case "command", "player" -> {
                    String command = strip(argument);
                    // performCommand runs the command as the player, with the player's own
                    // permissions; strip has removed any leading slash.
                    core.scheduler().entity(player, () -> player.performCommand(command));
                }
                case "console" -> {
                    String command = strip(argument);
                    core.scheduler().global(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
                }
                case "message", "msg" -> core.messages().sendRaw(player, argument);
                case "actionbar" -> player.sendActionBar(core.messages().parse(argument));
                case "title" -> {
                    // Title and subtitle are split at the first semicolon only; without one, the
                    // subtitle is empty.
                    String[] parts = argument.split(";", 2);
                    player.showTitle(Title.title(core.messages().parse(parts[0]),
                            core.messages().parse(parts.length > 1 ? parts[1] : "")));
                }
                case "broadcast" -> Bukkit.getOnlinePlayers().forEach(viewer -> core.messages().sendRaw(viewer, argument));
                case "sound" -> playSound(player, argument);
                case "money" -> money(player, argument);
                case "xp" -> {
                    int amount = amountOf(argument);
                    core.scheduler().entity(player, () -> player.giveExp(amount));
                }
                case "level" -> {
                    int amount = amountOf(argument);
                    // A negative amount lowers the level, with a floor of zero: level 3 with
                    // level:-5 becomes 0.
                    core.scheduler().entity(player, () -> player.setLevel(Math.max(0, player.getLevel() + amount)));
                }
                case "kit" -> kit(player, argument);
                case "vip" -> vip(player, argument);
                case "permission" -> {
                    String[] parts = argument.split(":", 2);
                    if (parts.length == 2 && parts[0].equalsIgnoreCase("has")) {
                        // Only the has form gates the chain, where a missing permission returns
                        // false and stops the remaining entries. Any other permission argument
                        // falls through and continues.
                        return player.hasPermission(parts[1]);
                    }
                }
                case "close" -> core.scheduler().entity(player, player::closeInventory);
                // An unknown type is logged but still returns true, so the rest of the chain keeps
                // running.
                default -> core.logger().warning("Unknown action type: " + type);
            }
            return true;
        } catch (Exception exception) {
            // An exception is reported under action:<type>, and the chain continues, as it does
            // for an unknown type.
            core.errors().report(exception, "action:" + type);
            return true;
        }
    }

    /**
     * {@code if:<condition> ? <action a> : <action b>} - evaluates the condition and runs at most one branch.
     * Returns true when a branch ran, and false when the condition failed without an else branch, which
     * halts the enclosing chain.
     */
    private boolean branch(Player player, String argument) {
        // The first question mark ends the condition, so a condition cannot contain one.
        int question = argument.indexOf('?');
        if (question < 0) {
            // Degenerate form: just a bare condition that gates the rest of the chain.
            return Conditions.test(core, player, argument);
        }
        String condition = argument.substring(0, question).trim();
        String rest = argument.substring(question + 1);
        // The separator needs a space on each side because conditions and actions use bare colons.
        // "perm:a.b ? msg:yes : msg:no" gives condition perm:a.b, then msg:yes and else msg:no,
        // and a then-action that contains " : " is cut at that point.
        int separator = rest.indexOf(" : ");

        String thenPart = separator < 0 ? rest.trim() : rest.substring(0, separator).trim();
        String elsePart = separator < 0 ? null : rest.substring(separator + 3).trim();

        if (Conditions.test(core, player, condition)) {
            // The nested runOne result is ignored, so a stop inside a branch does not end the
            // outer chain. A blank then-part still counts as a branch that ran.
            if (!thenPart.isBlank()) runOne(player, thenPart);
            return true;
        }
        if (elsePart != null && !elsePart.isBlank()) {
            runOne(player, elsePart);
            return true;
        }
        return false;
    }

    private static String strip(String command) {
        String value = command.trim();
        // Removes one leading slash after trimming, so " /spawn" becomes "spawn".
        return value.startsWith("/") ? value.substring(1) : value;
    }

    private void money(Player player, String argument) {
        // give:50 | take:50
        String[] parts = argument.split(":");
        // Expects give:AMOUNT or take:AMOUNT. Any first word other than take deposits, and a
        // missing or unparsable amount does nothing.
        if (parts.length < 2) return;
        java.math.BigDecimal amount = NumberUtil.parseAmount(parts[1]);
        if (amount == null) return;
        if (parts[0].equalsIgnoreCase("take")) {
            core.economy().withdraw(player.getUniqueId(), amount, "action");
        } else {
            core.economy().deposit(player.getUniqueId(), amount, "action");
        }
    }

    private void kit(Player player, String argument) {
        // give:kitId
        String[] parts = argument.split(":");
        if (parts.length < 2) return;
        KitService kits = core.serviceOrNull(KitService.class);
        if (kits == null) return;
        String kitId = parts[1];
        // An unknown kit id is ignored silently, as is a missing KitService.
        kits.kit(kitId).ifPresent(kit -> core.scheduler().entity(player, () -> kits.claim(player, kit, true)));
    }

    private void vip(Player player, String argument) {
        // give:tier[:DURATION] | take:tier
        String[] parts = argument.split(":");
        if (parts.length < 2) return;
        VipService vip = core.serviceOrNull(VipService.class);
        if (vip == null) return;
        String tier = parts[1];
        // If there is no third part, or TimeUtil.parse returns null for it, grant receives a null
        // duration; take ignores any duration.
        Duration duration = parts.length > 2 ? TimeUtil.parse(parts[2]) : null;
        if (parts[0].equalsIgnoreCase("take")) {
            vip.revoke(player.getUniqueId(), tier);
        } else {
            vip.grant(player.getUniqueId(), tier, duration, "action");
        }
    }

    private void playSound(Player player, String argument) {
        // sound:NAME[:volume[:pitch]]
        String[] parts = argument.split(":");
        // An unrecognised sound name turns the whole entry into a no-op.
        Sound sound = MessageService.soundOf(parts[0]);
        if (sound == null) return;
        // A missing or unparsable volume or pitch falls back to 1.
        float volume = parts.length > 1 ? parseFloat(parts[1], 1f) : 1f;
        float pitch = parts.length > 2 ? parseFloat(parts[2], 1f) : 1f;
        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    private static int amountOf(String argument) {
        String[] parts = argument.split(":");
        // Takes either a bare number or a prefixed one, so "xp:10" and "xp:give:10" both yield 10;
        // a non-integer yields 0, which leaves xp and level unchanged.
        String value = parts.length > 1 ? parts[1] : parts[0];
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
