package net.lorletix.basics.core.command;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Base of every command. A subclass sets its aliases, description, permission and flags in its
 * constructor and implements {@link #run(CommandCtx)}; the framework does the checks, the
 * messages for failures and errors, the cooldown, the audit entry and the timing.
 *
 * <p>Nested command classes call helpers of their outer classes by simple name, and an
 * inherited member of the same name would hide them. So everything the framework needs beyond
 * the members subclasses use is private or package-private (not inherited outside this package).
 */
public abstract class ShadowCommand {

    /**
     * Prefix of the cooldown keys this class keeps, apart from the services' own cooldowns kept
     * under plain words ("rtp" in TeleportService).
     */
    private static final String COOLDOWN_PREFIX = "cmd:";

    protected final ShadowCore core;

    private final String baseName;
    private String label;
    private String moduleId = "core";
    private final List<String> defaultAliases = new ArrayList<>();
    private String description = "";
    private String permission;
    private boolean playerOnly;
    private boolean audited;
    private String cooldownKey;
    private Duration cooldown;

    protected ShadowCommand(ShadowCore core, String name) {
        this.core = core;
        this.baseName = name.toLowerCase(Locale.ROOT);
        this.label = baseName;
    }

    /** Aliases from code; {@code commands.<key>.aliases} in the module file replaces them. */
    protected void aliases(String... aliases) {
        defaultAliases.addAll(Arrays.asList(aliases));
    }

    protected void description(String text) {
        this.description = text;
    }

    protected void permission(String node) {
        this.permission = node;
    }

    protected void playerOnly() {
        this.playerOnly = true;
    }

    /** Every run that completes is written to the audit log. */
    protected void audited() {
        this.audited = true;
    }

    /** A per-player wait between runs; null or zero means none. */
    protected void cooldown(String key, Duration duration) {
        this.cooldownKey = key;
        this.cooldown = duration;
    }

    /** The label the command answers to, after a rename in the module file. */
    public String name() {
        return label;
    }

    protected abstract void run(CommandCtx ctx);

    /**
     * Suggestions for the word at index (0 = first word after the label). The framework keeps
     * only those starting with partial, so overrides may return the full list.
     */
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return List.of();
    }

    // --- framework side (package-private: not inherited by subclasses elsewhere) -------------

    String baseName() {
        return baseName;
    }

    List<String> defaultAliases() {
        return defaultAliases;
    }

    String descriptionText() {
        return description;
    }

    String moduleId() {
        return moduleId;
    }

    /** Set when the command is queued: its module (for the profiler) and its effective label. */
    void bind(String moduleId, String label) {
        this.moduleId = moduleId;
        this.label = label;
    }

    /** One typed execution: permission, player-only and cooldown checks, then run. */
    void dispatch(CommandSender sender, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) {
            core.messages().send(sender, "command.no-permission", "perm", permission);
            return;
        }
        if (playerOnly && !(sender instanceof Player)) {
            core.messages().send(sender, "command.player-only");
            return;
        }
        boolean cooled = cooldownKey != null && cooldown != null && !cooldown.isZero()
                && !cooldown.isNegative() && sender instanceof Player;
        if (cooled) {
            long left = core.cooldowns().remaining(COOLDOWN_PREFIX + cooldownKey,
                    ((Player) sender).getUniqueId());
            if (left > 0) {
                core.messages().send(sender, "command.cooldown", "time", TimeUtil.formatMillis(left));
                return;
            }
        }

        CommandCtx ctx = new CommandCtx(core, sender, args);
        long start = System.nanoTime();
        try {
            run(ctx);
            // Started only by a run that went through: a refused or failed attempt costs nothing.
            if (cooled) {
                core.cooldowns().set(COOLDOWN_PREFIX + cooldownKey, ((Player) sender).getUniqueId(),
                        cooldown);
            }
            if (audited) {
                String detail = ctx.rest(0);
                core.audit().record(sender, "command", "/" + label, detail.isEmpty() ? null : detail);
            }
        } catch (CommandFailure failure) {
            core.messages().send(sender, failure.key(), failure.args());
        } catch (RuntimeException | LinkageError e) {
            String id = core.errors().report(e, "command:" + label);
            core.messages().send(sender, "command.error", "id", id);
        } finally {
            core.profiler().record(label, moduleId, System.nanoTime() - start);
        }
    }

    /**
     * Tab completion. args holds every word typed after the label, the last being the one being
     * completed (empty right after a space). Runs for the console too, even on player-only
     * commands; any exception just gives no suggestions.
     */
    List<String> suggestions(CommandSender sender, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) {
            return List.of();
        }
        int index = Math.max(0, args.length - 1);
        String partial = args.length == 0 ? "" : args[args.length - 1];
        List<String> all;
        try {
            all = complete(new CommandCtx(core, sender, args), index, partial);
        } catch (RuntimeException e) {
            return List.of();
        }
        if (all == null) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (String option : all) {
            if (option != null && option.regionMatches(true, 0, partial, 0, partial.length())) {
                out.add(option);
            }
        }
        return out;
    }
}
