/*
 * Implements the moderation commands as nested ShadowCommand subclasses that share a few static
 * helpers. Most punishing commands first turn the typed name into a UUID, stop if the target is
 * exempt, then resolve the reason before calling ModerationService.punish and confirming to the
 * sender. Kick works on an online player instead of a looked-up name, and jail uses its reason as
 * plain text with no template lookup. A reason that names a template triggers an asynchronous
 * history lookup, and the result is handed back through the global scheduler before the punishment
 * runs. Pardon, history and alts also read from storage asynchronously, while freeze only flips
 * state held by the moderation service.
 */
package net.lorletix.basics.module.moderation;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.util.PlayerLookup;
import net.lorletix.basics.core.util.TimeUtil;

/**
 * The moderation commands — ban, tempban, kick, mute, tempmute, warn, jail, the pardon commands,
 * freeze, history and alts.
 */
public final class PunishCommands {

    /**
     * Permission template for a command; {@code <command>} is replaced by the command's name.
     */
    public static final String PERM_COMMAND = "shadowbasics.command.<command>";

    /**
     * Everything here is either a static helper or a nested command class, so the holder is never
     * instantiated.
     */
    private PunishCommands() {
    }

    /**
     * Formats record creation times as day/month/year with a 24-hour clock, in the server's
     * default time zone; only History uses it.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Resolves a target name to a UUID and hands it to {@code then}; the sender is told when the
     * name cannot be resolved.
     */
    static void resolve(ShadowCore core, CommandCtx ctx, String name, java.util.function.Consumer<UUID> then) {
        // Ban, Mute, Warn, Jail, Pardon and History go through this so that offline names also
        // work, while Kick and Freeze require an online player instead.
        PlayerLookup.resolveOrTell(core, ctx.sender(), name, then);
    }

    /** The address of an online target, or null when they are offline. */
    static String ipOf(UUID uuid) {
        // A UUID lookup yields null when the player is offline, and the address can also be
        // missing, so both are checked before reading the host address that is passed on to
        // punish.
        org.bukkit.entity.Player online = org.bukkit.Bukkit.getPlayer(uuid);
        if (online != null && online.getAddress() != null) {
            return online.getAddress().getAddress().getHostAddress();
        }
        return null;
    }

    /** Names of the online players, offered for a target argument. */
    static List<String> onlineNames() {
        // Builds a new list from whoever is online at the moment of completion; every command here
        // offers it for its first argument.
        List<String> names = new ArrayList<>();
        for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
            names.add(p.getName());
        }
        return names;
    }

    /**
     * Carries a resolved reason, which is null when none was given, and a duration, where null is
     * shown to the sender as "permanent". broadcast is a boxed Boolean so that null can mean the
     * reason came from free text; only Ban passes it on to punish.
     */
    private record Resolved(String reason, java.time.Duration duration, boolean fromTemplate, int previousOffences,
                            Boolean broadcast) {
    }

    /**
     * Reads the reason a punishing command was given. A known {@code #template} supplies its display
     * reason and a duration stepped by the target's previous offences with that reason (an explicit
     * duration still wins); anything else is taken as free text, or no reason when blank.
     */
    private static void resolveReason(ShadowCore core, ModerationService moderation, UUID target, String rawReason,
                                      java.time.Duration explicitDuration, java.util.function.Consumer<Resolved> then) {
        // Only a reason beginning with '#' is tried as a template; any other text skips straight
        // to the free-text branch.
        if (rawReason != null && rawReason.startsWith("#")) {
            // The id is the text after '#' up to the first space, so "#spam repeated ads" looks up
            // "spam" and the rest of the text is dropped when that template exists.
            String id = rawReason.substring(1).split(" ")[0];
            // An unknown id falls through to the free-text branch, so "#typo" is stored as the
            // literal reason "#typo".
            Optional<ModerationService.Template> template = moderation.template(id);
            if (template.isPresent()) {
                ModerationService.Template t = template.get();
                // Reads up to 100 of the target's records. A failed read is treated as an empty
                // history, so the template's first step applies rather than the command failing
                // silently.
                core.storage().punishments().history(target, 100)
                        .exceptionally(ex -> List.of())
                        .thenAccept(history -> {
                            // Counts earlier offences whose stored reason matches the template's
                            // display text, ignoring case. Template punishments store that display
                            // text as their reason, so for example two earlier "Spam" records give
                            // previous = 2 and durationFor(2).
                            int previous = 0;
                            for (net.lorletix.basics.core.storage.model.Records.PunishmentRecord r : history) {
                                if (t.display().equalsIgnoreCase(r.reason())) previous++;
                            }
                            // A duration typed on tempban or tempmute overrides the stepped
                            // template duration, while the display reason and broadcast setting
                            // still come from the template.
                            java.time.Duration duration = explicitDuration != null ? explicitDuration : t.durationFor(previous);
                            // previous is changed inside the loop and so cannot be captured by the
                            // lambda below; rung is an effectively final copy of it.
                            int rung = previous;
                            // The history callback runs on whatever thread completed the storage
                            // future, so the continuation is rescheduled on the global scheduler.
                            // As a result, punish and the confirmation message run there.
                            core.scheduler().global(() -> then.accept(
                                    new Resolved(t.display(), duration, true, rung, t.broadcast())));
                        });
                // Returning here keeps a matched template from also being handed on as free text;
                // the continuation runs later, from the scheduler.
                return;
            }
        }
        // The free-text branch calls then synchronously on the caller's thread. A null or blank
        // reason becomes null, which the commands display as "-".
        then.accept(new Resolved(rawReason == null || rawReason.isBlank() ? null : rawReason, explicitDuration, false, 0, null));
    }

    /**
     * Prefixes each template id with '#' so that a chosen suggestion enters the template branch of
     * resolveReason.
     */
    private static List<String> templateSuggestions(ModerationService moderation) {
        List<String> options = new ArrayList<>();
        for (String id : moderation.templates().keySet()) options.add("#" + id);
        return options;
    }

    /** {@code ban <player> [reason|#template]} / {@code tempban <player> <duration> [reason|#template]}. */
    public static final class Ban extends ShadowCommand {
        /**
         * Receives the punishment and supplies the templates used in reason resolution and
         * completion.
         */
        private final ModerationService moderation;
        /**
         * Chooses the command name, the tban alias, the permission, the usage text and whether
         * argument 1 must be a duration.
         */
        private final boolean temporary;

        public Ban(ShadowCore core, ModerationService moderation, boolean temporary) {
            super(core, temporary ? "tempban" : "ban");
            this.moderation = moderation;
            this.temporary = temporary;
            if (temporary) {
                aliases("tban");
            }
            description(temporary ? "Ban a player for a while" : "Ban a player");
            permission(temporary ? "shadowbasics.command.tempban" : "shadowbasics.command.ban");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) {
                ctx.raw(temporary ? "<red>Usage: /tempban <player> <duration> [reason|#template]"
                        : "<red>Usage: /ban <player> [reason|#template]");
                return;
            }
            java.time.Duration explicit = null;
            int reasonFrom = 1;
            if (temporary) {
                // A null result means argument 1 is missing or cannot be parsed; for tempban that
                // is an error, and the raw text, or an empty value, is echoed in the failure
                // message.
                explicit = ctx.duration(1);
                if (explicit == null) {
                    throw ctx.fail("moderation.bad-duration", "value", ctx.str(1, ""));
                }
                // For tempban the duration occupies argument 1, so the reason starts one argument
                // later.
                reasonFrom = 2;
            }
            // explicit may be reassigned above, so it is copied into an effectively final variable
            // for the lambdas below.
            java.time.Duration duration = explicit;
            String rawReason = ctx.rest(reasonFrom);
            resolve(core, ctx, name, target -> {
                // The exemption check comes before reason resolution, so an exempt target never
                // triggers the history lookup or a punishment.
                if (exempt(ctx, target)) return;
                resolveReason(core, moderation, target, rawReason, duration, resolved -> {
                    // The IP is non-null only when the target is online. The duration is null for
                    // a plain ban with free text, but a template can still give a plain ban a
                    // stepped duration.
                    moderation.punish("BAN", target, name, ipOf(target), ctx.sender(),
                            resolved.reason(), resolved.duration(), null, resolved.broadcast());
                    ctx.msg("moderation.banned", "player", name,
                            "time", resolved.duration() == null ? "permanent" : TimeUtil.format(resolved.duration()),
                            "reason", resolved.reason() == null ? "-" : resolved.reason());
                });
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Argument positions: the player is 0; for tempban the duration is 1 and the reason 2,
            // otherwise the reason is 1.
            if (index == 0) {
                return onlineNames();
            }
            if (temporary && index == 1) {
                // Preset values offered for the duration argument; any text that ctx.duration
                // accepts is also allowed.
                return List.of("10m", "1h", "1d", "7d", "30d");
            }
            if (index == (temporary ? 2 : 1)) {
                return templateSuggestions(moderation);
            }
            return List.of();
        }
    }

    /** {@code kick <player> [reason|#template]}. */
    public static final class Kick extends ShadowCommand {
        private final ModerationService moderation;

        public Kick(ShadowCore core, ModerationService moderation) {
            super(core, "kick");
            this.moderation = moderation;
            description("Kick a player");
            permission("shadowbasics.command.kick");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // Kick takes the target from the online players only, so no name resolution is done
            // here.
            org.bukkit.entity.Player target = ctx.onlinePlayer(0);
            if (exempt(ctx, target.getUniqueId())) {
                return;
            }
            // An explicit duration of null is passed, and the kick below ignores
            // resolved.duration(), so a template changes only the reason text.
            resolveReason(core, moderation, target.getUniqueId(), ctx.rest(1), null, resolved -> {
                // This call uses the punish overload without the broadcast flag, so a template's
                // broadcast setting is not applied to kicks.
                moderation.punish("KICK", target.getUniqueId(), target.getName(), ipOf(target.getUniqueId()),
                        ctx.sender(), resolved.reason(), null, null);
                ctx.msg("moderation.kicked", "player", target.getName(),
                        "reason", resolved.reason() == null ? "-" : resolved.reason());
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) {
                return onlineNames();
            }
            if (index == 1) {
                return templateSuggestions(moderation);
            }
            return List.of();
        }
    }

    /** {@code mute <player> [reason|#template]} / {@code tempmute <player> <duration> [reason|#template]}. */
    public static final class Mute extends ShadowCommand {
        private final ModerationService moderation;
        /**
         * Plays the same role as in Ban: it chooses the name, the tmute alias, the permission, the
         * usage text and whether argument 1 is a required duration.
         */
        private final boolean temporary;

        public Mute(ShadowCore core, ModerationService moderation, boolean temporary) {
            super(core, temporary ? "tempmute" : "mute");
            this.moderation = moderation;
            this.temporary = temporary;
            if (temporary) {
                aliases("tmute");
            }
            description(temporary ? "Mute a player for a while" : "Mute a player");
            permission(temporary ? "shadowbasics.command.tempmute" : "shadowbasics.command.mute");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) {
                ctx.raw(temporary ? "<red>Usage: /tempmute <player> <duration> [reason|#template]"
                        : "<red>Usage: /mute <player> [reason|#template]");
                return;
            }
            java.time.Duration explicit = null;
            int reasonFrom = 1;
            if (temporary) {
                // As in Ban, a missing or unparseable duration stops tempmute with an error that
                // echoes the given text.
                explicit = ctx.duration(1);
                if (explicit == null) {
                    throw ctx.fail("moderation.bad-duration", "value", ctx.str(1, ""));
                }
                reasonFrom = 2;
            }
            // An effectively final copy, needed because explicit may be reassigned above.
            java.time.Duration duration = explicit;
            String rawReason = ctx.rest(reasonFrom);
            resolve(core, ctx, name, target -> {
                if (exempt(ctx, target)) return;
                resolveReason(core, moderation, target, rawReason, duration, resolved -> {
                    // Unlike Ban, Mute calls the overload without the broadcast argument, so a
                    // template's broadcast flag is dropped here.
                    moderation.punish("MUTE", target, name, ipOf(target), ctx.sender(),
                            resolved.reason(), resolved.duration(), null);
                    ctx.msg("moderation.muted", "player", name,
                            "time", resolved.duration() == null ? "permanent" : TimeUtil.format(resolved.duration()),
                            "reason", resolved.reason() == null ? "-" : resolved.reason());
                });
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) {
                return onlineNames();
            }
            if (temporary && index == 1) {
                // These presets differ from tempban's and top out at seven days; they are
                // suggestions only.
                return List.of("10m", "1h", "12h", "7d");
            }
            if (index == (temporary ? 2 : 1)) {
                return templateSuggestions(moderation);
            }
            return List.of();
        }
    }

    /** {@code warn <player> [reason|#template]} — a warning, on record and nothing more. */
    public static final class Warn extends ShadowCommand {
        private final ModerationService moderation;

        public Warn(ShadowCore core, ModerationService moderation) {
            super(core, "warn");
            this.moderation = moderation;
            description("Warn a player");
            permission("shadowbasics.command.warn");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) {
                ctx.raw("<red>Usage: /warn <player> [reason|#template]");
                return;
            }
            String rawReason = ctx.rest(1);
            resolve(core, ctx, name, target -> {
                if (exempt(ctx, target)) return;
                resolveReason(core, moderation, target, rawReason, null, resolved -> {
                    // Warnings always pass a null duration, so any duration stepped by a template
                    // is discarded.
                    moderation.punish("WARN", target, name, ipOf(target), ctx.sender(),
                            resolved.reason(), null, null);
                    ctx.msg("moderation.warned", "player", name,
                            "reason", resolved.reason() == null ? "-" : resolved.reason());
                });
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) {
                return onlineNames();
            }
            if (index == 1) {
                return templateSuggestions(moderation);
            }
            return List.of();
        }
    }

    /** {@code jail <player> <cell> [duration] [reason]} — must name a configured cell. */
    public static final class Jail extends ShadowCommand {
        private final ModerationService moderation;

        public Jail(ShadowCore core, ModerationService moderation) {
            super(core, "jail");
            this.moderation = moderation;
            description("Send a player to a jail cell");
            permission("shadowbasics.command.jail");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            String cellName = ctx.str(1);
            if (name == null || cellName == null) {
                ctx.raw("<red>Usage: /jail <player> <cell> [duration] [reason]");
                return;
            }
            // The cell is checked against the configured cells in lower case, so "CellA" finds
            // "cella". The name is still passed on and shown exactly as typed.
            if (!moderation.cells().containsKey(cellName.toLowerCase(java.util.Locale.ROOT))) {
                throw ctx.fail("moderation.unknown-cell", "cell", cellName);
            }
            // The duration is optional. If argument 2 does not parse, it is taken as the start of
            // the reason: "/jail Bob c1 1h spam" gives 1h and reason "spam", while "/jail Bob c1
            // spamming" gives no duration and reason "spamming".
            java.time.Duration duration = ctx.has(2) ? ctx.duration(2) : null;
            String reason = ctx.rest(duration == null ? 2 : 3);
            resolve(core, ctx, name, target -> {
                if (exempt(ctx, target)) return;
                // Jail has no template support: the reason is used as typed, and blank text is
                // stored as null.
                moderation.punish("JAIL", target, name, ipOf(target), ctx.sender(),
                        reason.isBlank() ? null : reason, duration, cellName);
                ctx.msg("moderation.jailed", "player", name, "cell", cellName,
                        "time", duration == null ? "permanent" : TimeUtil.format(duration));
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) {
                return onlineNames();
            }
            if (index == 1) {
                return new ArrayList<>(moderation.cells().keySet());
            }
            if (index == 2) {
                return List.of("10m", "1h", "1d", "perm");
            }
            return List.of();
        }
    }

    /** {@code <name> <player> [reason]} — lifts the punishments of one type. */
    public static final class Pardon extends ShadowCommand {
        private final ModerationService moderation;
        private final String type;

        /**
         * type is the punishment type to lift, and name is the command name; they are separate so
         * that one class can back several pardon commands.
         */
        public Pardon(ShadowCore core, ModerationService moderation, String type, String name) {
            super(core, name);
            this.moderation = moderation;
            this.type = type;
            if (name.equals("unban")) {
                aliases("pardon");
            }
            // The description is built from the lower-cased type, so a type of "BAN" gives "Lift a
            // ban".
            description("Lift a " + type.toLowerCase(java.util.Locale.ROOT));
            // The permission node is derived from the command name, so "unban" needs
            // shadowbasics.command.unban.
            permission(PERM_COMMAND.replace("<command>", name));
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) {
                // The local name holds the player argument, so name() is called to print this
                // command's own name in the usage line.
                ctx.raw("<red>Usage: /" + name() + " <player> [reason]");
                return;
            }
            String reason = ctx.rest(1);
            // pardon completes with the number of records lifted. Zero selects the
            // nothing-to-pardon message, and any other count is reported in the pardoned message.
            resolve(core, ctx, name, target -> moderation.pardon(target, type, ctx.sender(),
                            reason.isBlank() ? null : reason)
                    .thenAccept(count -> core.messages().send(ctx.sender(),
                            count > 0 ? "moderation.pardoned" : "moderation.nothing-to-pardon",
                            "player", name, "type", type.toLowerCase(java.util.Locale.ROOT),
                            "count", String.valueOf(count))));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    /** {@code freeze <player>} — toggles a movement lock for the duration of a check. */
    public static final class Freeze extends ShadowCommand {
        private final ModerationService moderation;

        public Freeze(ShadowCore core, ModerationService moderation) {
            super(core, "freeze");
            this.moderation = moderation;
            description("Stop a player from moving during a check");
            permission("shadowbasics.command.freeze");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            org.bukkit.entity.Player target = ctx.onlinePlayer(0);
            // toggleFreeze returns the new state, which selects the message sent to both the
            // target and the sender.
            boolean frozen = moderation.toggleFreeze(target.getUniqueId());
            core.messages().send(target, frozen ? "moderation.you-are-frozen" : "moderation.you-are-unfrozen");
            ctx.msg(frozen ? "moderation.froze" : "moderation.unfroze", "player", target.getName());
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    /** {@code history <player>} — up to 25 punishments from the record. */
    public static final class History extends ShadowCommand {
        public History(ShadowCore core, ModerationService moderation) {
            super(core, "history");
            aliases("punishments");
            description("Show a player's punishment history");
            permission("shadowbasics.command.history");
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) {
                ctx.raw("<red>Usage: /history <player>");
                return;
            }
            // Fetches at most 25 records and reschedules onto the global scheduler before sending
            // any messages.
            resolve(core, ctx, name, target -> core.storage().punishments().history(target, 25)
                    .thenAccept(records -> core.scheduler().global(() -> {
                        if (records.isEmpty()) {
                            core.messages().send(ctx.sender(), "moderation.history-empty", "player", name);
                            return;
                        }
                        core.messages().send(ctx.sender(), "moderation.history-header",
                                "player", name, "count", String.valueOf(records.size()));
                        // The time is captured once, so every entry is judged active or expired
                        // against the same instant.
                        long now = System.currentTimeMillis();
                        for (net.lorletix.basics.core.storage.model.Records.PunishmentRecord record : records) {
                            // Revocation takes precedence: a revoked record that would still be in
                            // force shows "revoked". Otherwise record.active(now) decides between
                            // "active" and "expired".
                            String state = record.revokedAt() != null ? "revoked"
                                    : record.active(now) ? "active" : "expired";
                            core.messages().send(ctx.sender(), "moderation.history-entry",
                                    "type", record.type(),
                                    "date", DATE.format(Instant.ofEpochMilli(record.createdAt())),
                                    "actor", record.actorName() == null ? "-" : record.actorName(),
                                    "reason", record.reason() == null ? "-" : record.reason(),
                                    "state", state);
                        }
                    })));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    /** {@code alts <player>} — other accounts known from the same address. */
    public static final class Alts extends ShadowCommand {
        public Alts(ShadowCore core) {
            super(core, "alts");
            description("Show accounts that share an address with a player");
            permission("shadowbasics.command.alts");
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) {
                ctx.raw("<red>Usage: /alts <player>");
                return;
            }
            // Alts are looked up by the address of an online player; an offline one has none to use.
            org.bukkit.entity.Player online = org.bukkit.Bukkit.getPlayerExact(name);
            String ip = online != null && online.getAddress() != null
                    ? online.getAddress().getAddress().getHostAddress() : null;
            if (ip == null) {
                throw ctx.fail("moderation.alts-need-online", "player", name);
            }
            // Looks up stored players by address, then returns to the global scheduler to build
            // and send the reply.
            core.storage().players().findByIp(ip)
                    .thenAccept(others -> core.scheduler().global(() -> {
                        List<String> names = new ArrayList<>();
                        for (net.lorletix.basics.core.storage.model.Records.PlayerRecord other : others) {
                            // Drops the queried player by name, ignoring case, so that only other
                            // accounts on the same address are listed.
                            if (!other.name().equalsIgnoreCase(name)) names.add(other.name());
                        }
                        // An address that only the queried player has used produces the alts-none
                        // message rather than an empty list.
                        if (names.isEmpty()) {
                            core.messages().send(ctx.sender(), "moderation.alts-none", "player", name);
                            return;
                        }
                        core.messages().send(ctx.sender(), "moderation.alts-found",
                                "player", name, "alts", String.join(", ", names));
                    }));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    /**
     * True, after telling the sender, when the target is online, exempt, and the sender has no
     * override.
     */
    private static boolean exempt(CommandCtx ctx, UUID target) {
        // An offline target is never exempt, so the exempt permission protects a player only while
        // they are online.
        org.bukkit.entity.Player online = org.bukkit.Bukkit.getPlayer(target);
        if (online == null) {
            return false;
        }
        // A target without the exempt permission can be punished whatever the sender's own
        // permissions.
        if (!online.hasPermission("shadowbasics.moderation.exempt")) {
            return false;
        }
        // The override permission lets the sender act on an exempt player without any message
        // being sent.
        if (ctx.sender().hasPermission("shadowbasics.moderation.exempt.override")) {
            return false;
        }
        // The sender is told here, so callers only need to return when this method yields true.
        ctx.msg("moderation.exempt", "player", online.getName());
        return true;
    }
}
