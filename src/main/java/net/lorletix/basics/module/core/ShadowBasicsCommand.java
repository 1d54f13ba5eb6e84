/*
 * Handles the admin command "shadowbasics" (alias "sb"), routing its first argument to one of a
 * dozen subcommands that report on or change the running plugin through the shared core. Most
 * subcommands only read core services and print MiniMessage lines, while reload, storage migrate,
 * import, lang export and config fix change state on disk or in memory. The slow ones (migrate and
 * import) take a confirmation from players, do their work on an async task and hop back to the
 * global scheduler for every line they send. Tab completion mirrors the same subcommand tree, with
 * module ids and language tags filled in live.
 */
package net.lorletix.basics.module.core;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.diag.ErrorReporter;
import net.lorletix.basics.core.diag.Profiler;
import net.lorletix.basics.core.module.ModuleState;
import net.lorletix.basics.core.text.LangFile;
import net.lorletix.basics.core.text.LegacyColors;
import net.lorletix.basics.core.text.WordFilterService;

/**
 * Subcommands other than reload, profile, storage migrate and import run under the base permission
 * only; those four check their own admin node first and fail with command.no-permission.
 */
public final class ShadowBasicsCommand extends ShadowCommand {

    /**
     * Taken by the constructor but never read by any method here.
     */
    private final ProfileService profiles;

    public ShadowBasicsCommand(final ShadowCore core, final ProfileService profiles) {
        // Registers under the label "shadowbasics" with "sb" as alias and one base permission for
        // the whole tree.
        super(core, "shadowbasics");
        this.profiles = profiles;
        aliases("sb");
        description("ShadowBasics administration");
        permission("shadowbasics.command.shadowbasics");
    }

    @Override
    protected void run(final CommandCtx ctx) {
        // A missing first argument defaults to "help", and lower-casing with ROOT makes "RELOAD"
        // and "reload" the same case whatever the server locale.
        final String sub = ctx.str(0, "help").toLowerCase(Locale.ROOT);
        switch (sub) {
            case "version" -> version(ctx);
            // Both words show the same module table.
            case "status", "modules" -> status(ctx);
            case "suite" -> suite(ctx);
            case "reload" -> reload(ctx);
            case "lang" -> lang(ctx);
            case "storage" -> storage(ctx);
            case "errors" -> errors(ctx);
            case "profile" -> profile(ctx);
            case "import" -> importData(ctx);
            case "config" -> config(ctx);
            // Both spellings open the &k rank-tag preview.
            case "obfuscated", "obf" -> obfuscated(ctx);
            case "filter" -> filter(ctx);
            // Any word not listed, including "help" itself, lands on the help page.
            default -> help(ctx);
        }
    }

    /**
     * Prints a short explanation of &k in rank tags, then three preview lines (bars, keep, stop)
     * showing the same sample tag under each style, the pixel widths accepted by bars:X, and the
     * value currently configured.
     */
    private void obfuscated(final CommandCtx ctx) {
        ctx.raw("<gradient:#8A2BE2:#00BFFF><bold>&&k in rank tags</bold></gradient>");
        ctx.raw("<gray>&&k redraws a random glyph of roughly the same width sixty times a");
        ctx.raw("<gray>second, and roughly is the problem: in the normal font the pool");
        ctx.raw("<gray>mixes whole and half pixel glyphs, so the line slides about. The");
        ctx.raw("<gray>alt font has no unicode in it, so there every pool is one width.");
        ctx.raw("");
        ctx.raw("<gray>Watch <white>Founder<gray> in each line, then set");
        ctx.raw("<white>messages.obfuscated<gray> in config.yml.");
        ctx.raw("");
        // The bars preview wraps the bar glyph in &k inside the font that LegacyColors supplies,
        // then closes that font, so the effect applies only to that one character.
        final String bars = LegacyColors.barsFont()
            + "<obfuscated>" + LegacyColors.barsChar() + "</obfuscated></font>";
        preview(ctx, "bars", "<green>bars move, line does not", bars, bars);
        preview(ctx, "keep", "<red>bars move and drag the line",
            "<obfuscated>i</obfuscated>", "<obfuscated>i</obfuscated>");
        // Empty strings on both sides give the plain tag with nothing around it.
        preview(ctx, "stop", "<yellow>no bars at all, dead still", "", "");
        ctx.raw("");
        ctx.raw("<gray>Widths for <white>bars:X<gray> - <white>i<gray> 2px, <white>C<gray> 3px, <white>G<gray> 4px, <white>N<gray> 5px, <white>A<gray> 6px.");
        ctx.raw("<gray>Now: <white><value>", "value", LegacyColors.obfuscated());
    }

    /** Render one style around a sample rank tag, followed by its name and verdict. */
    private void preview(final CommandCtx ctx, final String name, final String verdict,
                         final String left, final String right) {
        // Builds one MiniMessage line of the form aqua left, dark purple "Founder", aqua right,
        // then name and verdict separated by dark gray bars, and deserialises it in one go so the
        // tags carried in left and right are parsed together with the rest before it goes to the
        // sender.
        final net.kyori.adventure.text.minimessage.MiniMessage mini =
            net.kyori.adventure.text.minimessage.MiniMessage.miniMessage();
        ctx.sender().sendMessage(mini.deserialize(
            "<aqua>" + left + "<dark_purple>Founder<aqua>" + right
            + "  <dark_gray>|  <white>" + name + "  <dark_gray>|  " + verdict));
    }

    /**
     * Runs a sentence through the loaded word filter and shows what would happen to it: refused,
     * rewritten, or passed unchanged, plus the matched entry and the normalised form.
     */
    private void filter(final CommandCtx ctx) {
        // rest(1) gives everything after the subcommand, so the sentence may contain spaces.
        final String text = ctx.rest(1);
        if (text.isBlank()) {
            ctx.raw("<red>Usage: /sb filter <text>");
            return;
        }
        final WordFilterService service = core.wordFilter();
        // The entry count is printed before the enabled check, so an admin sees the list size even
        // when the filter is switched off.
        ctx.raw("<gradient:#8A2BE2:#00BFFF><bold>Word filter</bold></gradient> <dark_gray>(<n> entries)",
            "n", String.valueOf(service.size()));
        if (!service.enabled()) {
            ctx.raw("<yellow>The list is empty or switched off in blocked-words.yml.");
            return;
        }
        // check returns one Result used for every line below; normalise is called separately only
        // for the last line.
        final net.lorletix.basics.core.text.WordFilter.Result result = service.filter().check(text);
        ctx.raw("<gray>in  <dark_gray>| <white><t>", "t", text);
        // Blocked is tested first, so a message that is both blocked and changed is reported as
        // refused.
        if (result.blocked()) {
            ctx.raw("<gray>out <dark_gray>| <red>the message would be refused");
        } else if (result.changed()) {
            ctx.raw("<gray>out <dark_gray>| <yellow><t>", "t", result.message());
        } else {
            ctx.raw("<gray>out <dark_gray>| <green>goes through untouched");
        }
        // matched can be null when nothing hit, in which case the hit line is left out.
        if (result.matched() != null) {
            ctx.raw("<gray>hit <dark_gray>| <white><w>", "w", result.matched());
        }
        ctx.raw("<dark_gray>Normalised: <t>", "t", service.filter().normalise(text));
    }

    /**
     * Static help text; the only live value is the plugin version in the header.
     */
    private void help(final CommandCtx ctx) {
        ctx.raw("<gradient:#8A2BE2:#00BFFF><bold>ShadowBasics</bold></gradient> <dark_gray>v<v>", "v", core.version());
        ctx.raw("<gray>/sb version <dark_gray>- <white>build and environment");
        ctx.raw("<gray>/sb status <dark_gray>- <white>module states");
        ctx.raw("<gray>/sb suite <dark_gray>- <white>Shadow suite plugins detected");
        ctx.raw("<gray>/sb reload [module|lang] <dark_gray>- <white>reload configuration");
        ctx.raw("<gray>/sb lang list|check|stats|export <dark_gray>- <white>translation tools");
        ctx.raw("<gray>/sb storage status <dark_gray>- <white>database health");
        ctx.raw("<gray>/sb errors [n] <dark_gray>- <white>recent internal errors");
        ctx.raw("<gray>/sb profile [module] <dark_gray>- <white>what the plugin actually costs");
        ctx.raw("<gray>/sb obfuscated <dark_gray>- <white>see what &&k does to a rank tag");
        ctx.raw("<gray>/sb filter <text> <dark_gray>- <white>try the word list on a sentence");
        ctx.raw("<gray>/sb config check|diff|fix <dark_gray>- <white>compare your files with this build");
        ctx.raw("<gray>/sb import essentials|cmi <dark_gray>- <white>bring data over");
    }

    /**
     * One line per environment fact; the Folia flag is rendered as yes or no.
     */
    private void version(final CommandCtx ctx) {
        ctx.raw("<gradient:#8A2BE2:#00BFFF><bold>ShadowBasics</bold></gradient> <white><v>", "v", core.version());
        ctx.raw("<gray>Server: <white><server>", "server", org.bukkit.Bukkit.getVersion());
        ctx.raw("<gray>Java: <white><java>", "java", System.getProperty("java.version"));
        // isFolia reports whether the scheduler detected Folia.
        ctx.raw("<gray>Folia: <white><folia>", "folia", core.scheduler().isFolia() ? "yes" : "no");
        ctx.raw("<gray>Storage: <white><mode>", "mode", core.storage().describe());
        ctx.raw("<gray>Economy: <white><eco>", "eco", core.economy().source().name());
        ctx.raw("<gray>Startup: <white><ms> ms", "ms", String.valueOf(core.startupMillis()));
    }

    /**
     * Header shows enabled and total counts, then one line per module from the states map,
     * coloured by its state.
     */
    private void status(final CommandCtx ctx) {
        ctx.raw("<gradient:#8A2BE2:#00BFFF><bold>Modules</bold></gradient> <dark_gray>(<on>/<total> enabled)",
            "on", String.valueOf(core.modules().enabledCount()),
            "total", String.valueOf(core.modules().totalCount()));
        for (final Map.Entry<String, ModuleState> e : core.modules().states().entrySet()) {
            // ENABLED is green, FAILED red, DEGRADED yellow, and every other state dark gray.
            final String colour = switch (e.getValue()) {
                case ENABLED -> "<green>";
                case FAILED -> "<red>";
                case DEGRADED -> "<yellow>";
                default -> "<dark_gray>";
            };
            // A null reason prints nothing after the state; any other value is added in
            // parentheses, e.g. " (missing dependency)".
            final String reason = core.modules().reason(e.getKey());
            ctx.raw("<gray> - <white><id> <dark_gray>: " + colour + "<state><reset><gray><extra>",
                "id", e.getKey(), "state", e.getValue().name(), "extra",
                reason == null ? "" : " (" + reason + ")");
        }
        // Shown after the module list so the count covers commands from every module.
        ctx.raw("<gray>Commands registered: <white><n>", "n", String.valueOf(core.commands().registeredCount()));
    }

    /**
     * Lists each suite plugin the core knows about, with its installed flag, followed by the
     * economy provider in use.
     */
    private void suite(final CommandCtx ctx) {
        ctx.raw("<gradient:#8A2BE2:#00BFFF><bold>Shadow suite</bold></gradient>");
        for (final Map.Entry<String, Boolean> e : core.suite().installed().entrySet()) {
            final boolean present = e.getValue();
            ctx.raw("<gray> - <white><name> <dark_gray>: <state>", "name", e.getKey(),
                "state", present ? "installed" : "not installed");
        }
        ctx.raw("<gray>Economy provider: <white><eco>", "eco", core.economy().source().name());
    }

    /**
     * Reloads configuration and then, depending on the second argument, nothing more ("lang"), one
     * module (a module id) or every module ("all", the default).
     */
    private void reload(final CommandCtx ctx) {
        if (!ctx.sender().hasPermission("shadowbasics.admin.reload")) {
            throw ctx.fail("command.no-permission", "perm", "shadowbasics.admin.reload");
        }
        // Taken before the config reads, so the millisecond figure reported for "all" includes
        // them as well as the module reloads.
        final long start = System.currentTimeMillis();
        // A missing target defaults to "all"; lower-cased so module ids match regardless of how
        // they were typed.
        final String target = ctx.str(1, "all").toLowerCase(java.util.Locale.ROOT);

        // Config, messages and the word filter are re-read on every reload.
        core.configs().load();
        // Messages and the filter load after configs, so they see the freshly read config files.
        core.messages().load();
        core.wordFilter().load();
        // Webhooks and the web API follow config.yml on every reload path, including "lang" and
        // single-module reloads.
        reconfigureWeb();

        // "lang" only reports the language count; the loads above already did the work.
        if (target.equals("lang")) {
            ctx.msg("admin.reload-lang", "count", String.valueOf(core.messages().languages().size()));
            return;
        }
        // Any other word is taken as a module id; reload returns false when it could not reload
        // that module, which picks the failure message.
        if (!target.equals("all")) {
            final boolean ok = core.modules().reload(target);
            ctx.msg(ok ? "admin.reload-module" : "admin.reload-module-failed", "module", target);
            return;
        }

        // Only the "all" path reaches this point, so problem listing and the restart report below
        // are skipped for lang and single-module reloads.
        core.modules().reloadAll();
        ctx.msg("admin.reload-done", "ms", String.valueOf(System.currentTimeMillis() - start));

        // List the first few configuration problems found while loading.
        final List<String> problems = core.configs().problems();
        if (!problems.isEmpty()) {
            ctx.raw("<red>Configuration problems: <white><n>", "n", String.valueOf(problems.size()));
            for (final String p : problems.subList(0, Math.min(10, problems.size()))) {
                ctx.raw("<red> - <gray><p>", "p", p);
            }
        }

        // Command settings are read only at start-up, so spell out which lines wait for a restart.
        reportRestartNeeded(ctx);
    }

    /**
     * Re-apply the freshly read {@code config.yml} to the webhooks and the web API, starting the
     * API or stopping it to match {@code web.api.enabled}.
     */
    private void reconfigureWeb() {
        // A null main config means config.yml is not available, and both web services are left
        // exactly as they were.
        final net.lorletix.basics.core.config.ConfigFile main = core.configs().main();
        if (main == null) {
            return;
        }
        // Both services get the new settings before start is decided, so a start below uses the
        // freshly read values.
        core.webhooks().configure(main);
        core.webApi().configure(main);
        // The flag defaults to false, so a config without web.api.enabled stops a running API.
        if (main.getBool("web.api.enabled", false)) {
            core.webApi().start();
        } else if (core.webApi().isRunning()) {
            // Turned off, so let go of the port.
            core.webApi().stop();
        }
    }

    /**
     * Report the command settings that changed on disk but are read only at start-up.
     */
    private void reportRestartNeeded(final CommandCtx ctx) {
        // The list comes from comparing live command registration with what the config files now
        // say.
        final List<String> drifted = core.commands().driftedFromConfig(core.configs());
        // Nothing drifted means nothing is printed, not even the restart hint.
        if (drifted.isEmpty()) {
            return;
        }
        ctx.raw("<yellow>Read only at start-up, so these are still the old ones:");
        // At most eight lines; with 11 drifted settings, eight are listed and the next line reads
        // "...and 3 more".
        for (final String line : drifted.subList(0, Math.min(8, drifted.size()))) {
            ctx.raw("<gray> - <white><l>", "l", line);
        }
        if (drifted.size() > 8) {
            ctx.raw("<dark_gray>   ...and <n> more", "n", String.valueOf(drifted.size() - 8));
        }
        ctx.raw("<gray>Restart the server to apply them.");
    }

    /**
     * Translation tools; the second argument defaults to "list", and any word not matched also
     * falls through to the list view.
     */
    private void lang(final CommandCtx ctx) {
        final String action = ctx.str(1, "list").toLowerCase(Locale.ROOT);
        switch (action) {
            case "stats" -> {
                // completeness is asked per language tag and printed as a percentage next to the
                // key count.
                for (final LangFile lang : core.messages().languages()) {
                    ctx.raw("<gray><tag> <dark_gray>(<name>) <white><n></white> keys, <white><p>%</white> complete",
                        "tag", lang.tag(), "name", lang.displayName(),
                        "n", String.valueOf(lang.size()),
                        "p", String.valueOf(core.messages().completeness(lang.tag())));
                }
            }
            case "check" -> {
                // Without a third argument the default locale is checked.
                final String tag = ctx.str(2, core.messages().defaultLocale());
                final List<String> missing = core.messages().missingKeys(tag);
                if (missing.isEmpty()) {
                    ctx.raw("<green><tag> is complete.", "tag", tag);
                    return;
                }
                // The header shows the full missing count even though only the first 25 keys are
                // listed below it.
                ctx.raw("<yellow><tag> is missing <white><n></white> keys:", "tag", tag, "n", String.valueOf(missing.size()));
                for (final String key : missing.subList(0, Math.min(25, missing.size()))) {
                    ctx.raw("<gray> - <white><key>", "key", key);
                }
            }
            // Reloads only the message files, unlike /sb reload lang which also rereads
            // config.yml, the word filter and the web settings.
            case "reload" -> {
                core.messages().load();
                ctx.msg("admin.reload-lang", "count", String.valueOf(core.messages().languages().size()));
            }
            case "export" -> exportLanguage(ctx);
            default -> {
                ctx.raw("<gradient:#8A2BE2:#00BFFF><bold>Languages</bold></gradient>");
                for (final LangFile lang : core.messages().languages()) {
                    ctx.raw("<gray> - <white><tag> <dark_gray>(<name>) <gray><p>%<extra>",
                        "tag", lang.tag(), "name", lang.displayName(),
                        "p", String.valueOf(core.messages().completeness(lang.tag())),
                        "extra", lang.tag().equals(core.messages().defaultLocale()) ? " [default]" : "");
                }
            }
        }
    }

    /**
     * Storage tools; "status" is the default and the fallback for any unknown word.
     */
    private void storage(final CommandCtx ctx) {
        final String action = ctx.str(1, "status").toLowerCase(Locale.ROOT);
        switch (action) {
            case "migrate" -> migrate(ctx);
            // flush is handed straight to the storage service and confirmed at once, with no check
            // of isReady.
            case "flush" -> { core.storage().flush(); ctx.raw("<green>Storage flushed to disk."); }
            default -> {
                ctx.raw("<gradient:#8A2BE2:#00BFFF><bold>Storage</bold></gradient>");
                // Prints every diagnostic pair the storage service exposes, using String.valueOf
                // so null values show as "null".
                core.storage().diagnostics().forEach((k, v) -> ctx.raw("<gray> <k>: <white><v>", "k", k, "v", String.valueOf(v)));
                ctx.raw("<gray> ready: <white><c>", "c", String.valueOf(core.storage().isReady()));
            }
        }
    }

    /**
     * Copy everything from the current backend into the other one (YAML to MySQL or back),
     * after zipping the data folder.
     *
     * <p>This never repoints the live store: the actual switch is left to the operator and a
     * restart.</p>
     */
    private void migrate(final CommandCtx ctx) {
        // Checked before the readiness test, so an unauthorised sender never learns the storage
        // state.
        if (!ctx.sender().hasPermission("shadowbasics.admin.storage")) {
            throw ctx.fail("command.no-permission", "perm", "shadowbasics.admin.storage");
        }
        if (!core.storage().isReady()) {
            ctx.raw("<red>Storage is not ready, nothing to migrate.");
            return;
        }
        // from and to are captured as strings now, before any confirmation delay, so the messages
        // and the confirmation prompt agree even if the mode changed meanwhile.
        final String from = core.storage().mode().name();
        // Only YAML maps to MYSQL; every other mode maps to YAML.
        final String to = core.storage().mode() == net.lorletix.basics.core.storage.StorageService.Mode.YAML
            ? "MYSQL" : "YAML";

        // The whole migration is wrapped in a Runnable so it can either wait for a player's
        // confirmation or run at once for the console.
        final Runnable work = () -> {
            ctx.raw("<yellow>Migrating <white><from></white> -> <white><to></white>...", "from", from, "to", to);
            // Zipping and copying run off the main thread; every message back to the sender goes
            // through scheduler.global.
            core.scheduler().async(() -> {
                // Zip the data folder before migrating, keeping the ten newest backups.
                final String stamp = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
                    .withZone(java.time.ZoneId.systemDefault()).format(java.time.Instant.now());
                // A null backup means no zip was made; pruning and the backup message are then
                // skipped, but the migration still goes ahead.
                final java.io.File backup = net.lorletix.basics.core.storage.StorageBackup
                    .zipData(core.plugin().getDataFolder(), stamp);
                if (backup != null) {
                    // prune is asked to keep ten backups in the data folder.
                    net.lorletix.basics.core.storage.StorageBackup.prune(core.plugin().getDataFolder(), 10);
                    core.scheduler().global(() -> core.messages().send(ctx.sender(),
                        "admin.storage-backup-made", "file", "backups/" + backup.getName()));
                }

                // The other backend, built from config.yml.
                net.lorletix.basics.core.storage.StorageBackend target = null;
                try {
                    // The other backend is built from config.yml; if this throws, target stays
                    // null and the catch has nothing to shut down.
                    target = core.storage().buildOther(core.configs().main());
                    // The migrator copies from the live backend into the new one, and each
                    // progress line it emits is sent to the sender from the global scheduler.
                    final net.lorletix.basics.core.storage.StorageMigrator.Report report =
                        new net.lorletix.basics.core.storage.StorageMigrator(
                            core.storage().backend(), target,
                            line -> core.scheduler().global(() -> ctx.raw("<dark_gray>  <m>", "m", line)))
                            .run();
                    // target is reassigned above, so the lambda needs this final copy to shut the
                    // new backend down once the summary is printed.
                    final net.lorletix.basics.core.storage.StorageBackend finished = target;
                    core.scheduler().global(() -> {
                        ctx.raw("<green>Migration finished in <white><ms></white> ms.", "ms", String.valueOf(report.millis()));
                        ctx.raw("<gray>  players <white><n>", "n", String.valueOf(report.players()));
                        ctx.raw("<gray>  homes <white><n>", "n", String.valueOf(report.homes()));
                        ctx.raw("<gray>  warps <white><n>", "n", String.valueOf(report.warps()));
                        ctx.raw("<gray>  kit claims <white><n>", "n", String.valueOf(report.kitClaims()));
                        ctx.raw("<gray>  queued items <white><n>", "n", String.valueOf(report.kitQueue()));
                        ctx.raw("<gray>  vip grants <white><n>", "n", String.valueOf(report.vipGrants()));
                        // The error line appears only when the count is above zero.
                        if (report.errors() > 0) {
                            ctx.raw("<red>  errors <white><n>"
                                + " <gray>(see the console)", "n", String.valueOf(report.errors()));
                        }
                        ctx.raw("<yellow>Now set <white>storage.type: <to></white> in config.yml and restart.",
                            "to", to);
                        // The new backend is closed after the summary; the live store stays on the
                        // old mode until the config is changed and the server restarts.
                        finished.shutdown();
                    });
                } catch (final Exception e) {
                    // A backend built before the failure is closed here so it does not stay open.
                    if (target != null) {
                        target.shutdown();
                    }
                    // The returned id is shown to the sender so the message can be matched with
                    // the recorded error in /sb errors.
                    final String id = core.errors().report(e, "storage-migrate");
                    core.scheduler().global(() -> ctx.raw(
                        "<red>Migration failed: <white><msg></white> <gray>(error <id>)",
                        "msg", String.valueOf(e.getMessage()), "id", id));
                }
            });
        };
        // Players must confirm through the confirmation service, which is given the work to run;
        // the console skips that step.
        if (ctx.playerOrNull() != null) {
            core.confirmations().ask(ctx.playerOrNull(), "admin.storage-migrate-confirm", work,
                "from", from, "to", to);
        } else {
            work.run();
        }
    }

    private void errors(final CommandCtx ctx) {
        // Defaults to the five most recent reports when no number is given.
        final int limit = ctx.intOr(1, 5);
        final List<ErrorReporter.Report> reports = core.errors().recent(limit);
        if (reports.isEmpty()) {
            ctx.raw("<green>No errors recorded.");
            return;
        }
        for (final ErrorReporter.Report r : reports) {
            // Each report shows its id, context and a count of how many times it occurred.
            ctx.raw("<red>[<id>] <gray><context> <dark_gray>x<count> <white><message>",
                "id", r.id(), "context", r.context(), "count", String.valueOf(r.count()), "message", r.message());
        }
    }

    /**
     * Shows per-command timings from the profiler, optionally narrowed to one module, followed by
     * main thread totals, storage diagnostics, scheduler task counts and the plugin's listener
     * count.
     */
    private void profile(final CommandCtx ctx) {
        if (!ctx.sender().hasPermission("shadowbasics.admin.profile")) {
            throw ctx.fail("command.no-permission", "perm", "shadowbasics.admin.profile");
        }
        // str(1) with no default is null when absent, which rows treats as no filter;
        // equalsIgnoreCase on a null argument is false, so no argument never resets.
        final String filter = ctx.str(1);
        // "reset", in any case, clears the profiler and stops; every other value is passed to rows
        // as the filter.
        if ("reset".equalsIgnoreCase(filter)) {
            core.profiler().reset();
            ctx.raw("<green>Profiler reset.");
            return;
        }

        final List<Profiler.Row> rows = core.profiler().rows(filter);
        ctx.raw("<gradient:#8A2BE2:#00BFFF><bold>Profile</bold></gradient>"
            + " <dark_gray>(<mins> min of uptime)",
            "mins", String.valueOf(core.profiler().uptimeMillis() / 60000L));
        if (rows.isEmpty()) {
            ctx.raw("<gray>Nothing recorded yet: run a few commands first.");
        } else {
            ctx.raw("<dark_gray> command            module      calls    avg     p95     max");
            // At most the first 20 rows; columns are padded to fixed widths so they line up under
            // the header.
            for (final Profiler.Row r : rows.subList(0, Math.min(20, rows.size()))) {
                ctx.raw("<gray> <name> <dark_gray>| <gray><module> <dark_gray>| <white><calls>"
                        + " <dark_gray>| <white><avg>ms <dark_gray>| <white><p95>ms <dark_gray>| <white><max>ms",
                    "name", pad(r.name(), 18),
                    "module", pad(r.module(), 10),
                    "calls", pad(String.valueOf(r.calls()), 6),
                    "avg", String.format(Locale.US, "%.2f", r.avgMs()),
                    "p95", String.format(Locale.US, "%.2f", r.p95Ms()),
                    "max", String.format(Locale.US, "%.2f", r.maxMs()));
            }
        }
        ctx.raw("<gray>Total: <white><calls></white> calls,"
                + " <white><ms></white> ms of main thread",
            "calls", String.valueOf(core.profiler().totalCalls()),
            "ms", String.format(Locale.US, "%.1f", core.profiler().totalMillis()));

        core.storage().diagnostics().forEach((k, v) -> ctx.raw("<gray>Storage <k>: <white><v>",
            "k", k, "v", String.valueOf(v)));
        ctx.raw("<gray>Scheduler: <white><n></white> tracked, <white><r></white> repeating",
            "n", String.valueOf(core.scheduler().trackedCount()),
            "r", String.valueOf(core.scheduler().repeatingCount()));
        ctx.raw("<gray>Listeners: <white><n></white> registered", "n", String.valueOf(listenerCount()));
    }

    /**
     * Counts the listeners the Bukkit HandlerList has registered for this plugin by walking the
     * list once.
     */
    private int listenerCount() {
        int total = 0;
        for (final org.bukkit.plugin.RegisteredListener ignored
                : org.bukkit.event.HandlerList.getRegisteredListeners(core.plugin())) {
            total++;
        }
        return total;
    }

    /**
     * Fits s into exactly width characters, e.g. pad("home", 6) gives "home  " and
     * pad("teleportrequest", 10) gives "teleportre".
     */
    private static String pad(final String s, final int width) {
        if (s.length() >= width) {
            return s.substring(0, width);
        }
        return s + " ".repeat(width - s.length());
    }

    /**
     * Imports players, homes, warps and bans from another plugin's data through LegacyImporter,
     * optionally as a dry run that writes nothing.
     */
    private void importData(final CommandCtx ctx) {
        if (!ctx.sender().hasPermission("shadowbasics.admin.migrate")) {
            throw ctx.fail("command.no-permission", "perm", "shadowbasics.admin.migrate");
        }
        // The source name is passed to the importer unchecked; only its absence is caught here.
        final String source = ctx.str(1);
        if (source == null) {
            ctx.raw("<red>Usage: /sb import <essentials|cmi> [--dry-run]");
            return;
        }
        // A plain substring test over everything after the source, so the flag can appear anywhere
        // after it.
        final boolean dryRun = ctx.rest(2).contains("--dry-run");

        // The importer is built on the calling thread; its progress callback hops to the global
        // scheduler for each line it sends.
        final net.lorletix.basics.core.migration.LegacyImporter importer =
            new net.lorletix.basics.core.migration.LegacyImporter(core,
                line -> core.scheduler().global(() -> ctx.raw("<dark_gray>  <m>", "m", line)));

        final Runnable work = () -> {
            // run happens on an async task and the summary is sent from the global scheduler
            // afterwards.
            core.scheduler().async(() -> {
                final net.lorletix.basics.core.migration.LegacyImporter.Report report =
                    importer.run(source, dryRun);
                core.scheduler().global(() -> {
                    ctx.raw("<green>Import finished in <white><ms></white> ms<extra>",
                        "ms", String.valueOf(report.millis()),
                        "extra", dryRun ? " (dry run, nothing was written)" : "");
                    ctx.raw("<gray>  players <white><n>", "n", String.valueOf(report.players()));
                    ctx.raw("<gray>  homes <white><n>", "n", String.valueOf(report.homes()));
                    ctx.raw("<gray>  warps <white><n>", "n", String.valueOf(report.warps()));
                    ctx.raw("<gray>  bans <white><n>", "n", String.valueOf(report.bans()));
                    if (report.errors() > 0) {
                        ctx.raw("<red>  errors <white><n>"
                                + " <gray>(see the console)", "n", String.valueOf(report.errors()));
                    }
                    // Notes are printed in the order the report holds them, only when there are
                    // any.
                    if (!report.notes().isEmpty()) {
                        ctx.raw("<yellow>Notes:");
                        for (final String note : report.notes()) {
                            ctx.raw("<gray>  - <white><n>", "n", note);
                        }
                    }
                });
            });
        };
        // Only a real import by a player needs confirmation; a dry run writes nothing, and console
        // runs go straight through.
        if (ctx.playerOrNull() != null && !dryRun) {
            core.confirmations().ask(ctx.playerOrNull(), "admin.import-confirm", work, "source", source);
        } else {
            work.run();
        }
    }

    /**
     * Copy the shipped English file to {@code lang/<locale>.yml}, ready to be filled in. Whatever
     * the new file leaves out falls back to English.
     */
    private void exportLanguage(final CommandCtx ctx) {
        // Takes the third argument as the locale, e.g. "/sb lang export fr_FR".
        final String tag = ctx.str(2);
        // The pattern fixes the underscore at index 2, which is what lets the substrings below
        // split language from country.
        if (tag == null || !tag.matches("[a-zA-Z]{2}_[a-zA-Z]{2}")) {
            ctx.raw("<red>Usage: /sb lang export <locale>  (for instance fr_FR)");
            return;
        }
        // Language in lower case, country in upper case, as in en_US.
        final String locale = tag.substring(0, 2).toLowerCase(Locale.ROOT) + "_"
            + tag.substring(3).toUpperCase(Locale.ROOT);

        final java.io.File target = new java.io.File(core.configs().dataFolder(), "lang/" + locale + ".yml");
        // An existing file is never overwritten; the sender is told where it already is.
        if (target.exists()) {
            ctx.msg("admin.lang-export-exists", "locale", locale, "file", "lang/" + locale + ".yml");
            return;
        }
        // The shipped English file, as bytes, so its own comments arrive untouched.
        final String source;
        // The stream is closed by try-with-resources on every path, including the early return
        // when it is null.
        try (InputStream in = core.configs().bundled("lang/en_US.yml")) {
            if (in == null) {
                ctx.msg("admin.lang-export-failed", "locale", locale);
                return;
            }
            // Read as UTF-8 to match the encoding used when writing the new file.
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final java.io.IOException e) {
            core.errors().report(e, "lang-export");
            ctx.msg("admin.lang-export-failed", "locale", locale);
            return;
        }

        // Each replace is literal; if the bundled text differs, that line simply stays as it was
        // in English.
        final String body = source
            .replace("#  ShadowBasics - lang/en_US.yml", "#  ShadowBasics - lang/" + locale + ".yml")
            .replace("#  This file is the final fallback: any key missing from another",
                "#  Anything you do not translate falls back to English, so this")
            .replace("#  language is looked up here, so a partial translation still works.",
                "#  file can be finished a little at a time.")
            .replace("locale: \"en_US\"", "locale: \"" + locale + "\"")
            .replace("name: \"English (US)\"", "name: \"" + locale + " (untranslated)\"")
            .replace("authors: [ \"Shadow\" ]", "authors: [ \"" + ctx.sender().getName() + "\" ]");

        // The locale is substituted into the /sb lang check hint, and the trailing blank line
        // keeps the header apart from the English body.
        final String header = """
            # =====================================================================
            #  Fresh translation, exported from English.
            #
            #  Every line below is still in English: translate the text, never the
            #  tags. <like_this> is a placeholder the plugin fills in, and it must
            #  survive in the translation, though it may move inside the sentence.
            #  <gray> <red> <bold> and friends are colours, leave them alone.
            #
            #  Any key you delete falls back to English, so a partial translation
            #  works fine. Check your progress with:  /sb lang check %s
            # =====================================================================

            """.formatted(locale);

        try {
            // Creates the lang folder when missing, so the first export on a fresh install still
            // succeeds.
            Files.createDirectories(target.getParentFile().toPath());
            Files.writeString(target.toPath(), header + body, StandardCharsets.UTF_8);
        } catch (final java.io.IOException e) {
            core.errors().report(e, "lang-export");
            ctx.msg("admin.lang-export-failed", "locale", locale);
            return;
        }

        // Load it now so the new language is available straight away.
        core.messages().load();
        ctx.msg("admin.lang-exported", "locale", locale, "file", "lang/" + locale + ".yml");
        // Recorded only after a successful write and load.
        core.audit().record(ctx.sender(), "lang-export", locale, null);
    }

    /**
     * Compares config files on disk with those bundled in this build; "check" is the default and
     * the fallback for unknown words.
     */
    private void config(final CommandCtx ctx) {
        final String action = ctx.str(1, "check").toLowerCase(Locale.ROOT);
        // A new doctor is built per call over the current config service, so it sees whatever was
        // last loaded.
        final net.lorletix.basics.core.config.ConfigDoctor doctor =
            new net.lorletix.basics.core.config.ConfigDoctor(core.configs());

        switch (action) {
            case "diff" -> {
                final String name = ctx.str(2);
                if (name == null) {
                    ctx.raw("<red>Usage: /sb config diff < file>  (for instance modules/kits.yml)");
                    return;
                }
                // normalise lets "kits" and "modules/kits.yml" name the same file.
                diff(ctx, doctor.check(normalise(name)));
            }
            case "fix" -> {
                final String single = ctx.str(2);
                // No file argument means every bundled file is considered; with one, only that
                // file.
                final List<String> targets = single == null
                    ? net.lorletix.basics.core.config.ConfigService.bundledNames()
                    : List.of(normalise(single));
                int fixed = 0;
                for (final String f : targets) {
                    final net.lorletix.basics.core.config.ConfigDoctor.Report r = doctor.check(f);
                    // Healthy files and files absent from disk are skipped, since there is nothing
                    // on disk to repair.
                    if (r.healthy() || !r.present()) {
                        continue;
                    }
                    // Only repair files with missing settings or an old config version.
                    if (r.missing().isEmpty() && !r.outdated()) {
                        continue;
                    }
                    if (doctor.repair(f)) {
                        fixed++;
                        // The message names a .backup copy next to the file.
                        ctx.raw("<gray>  fixed <white><f></white> <dark_gray>(backup: <f>.backup)", "f", f);
                    } else {
                        ctx.raw("<red>  could not fix <yellow><f>", "f", f);
                    }
                }
                // Nothing repaired gives the nothing-to-fix message and no audit entry.
                if (fixed == 0) {
                    ctx.msg("admin.config-nothing-to-fix");
                    return;
                }
                ctx.msg("admin.config-fixed", "count", String.valueOf(fixed));
                core.audit().record(ctx.sender(), "config-fix", null, fixed + " file(s)");
            }
            default -> checkAll(ctx, doctor);
        }
    }

    /**
     * Prints one line per file that is not healthy, then a summary of healthy and problem counts
     * with a hint when any problem was found.
     */
    private void checkAll(final CommandCtx ctx, final net.lorletix.basics.core.config.ConfigDoctor doctor) {
        final List<net.lorletix.basics.core.config.ConfigDoctor.Report> reports = doctor.checkAll();
        int healthy = 0;
        int problems = 0;
        ctx.msg("admin.config-header");
        for (final net.lorletix.basics.core.config.ConfigDoctor.Report r : reports) {
            if (r.healthy()) {
                healthy++;
                continue;
            }
            problems++;
            // An absent file still counts as a problem in the summary, though it is shown in
            // yellow.
            if (!r.present()) {
                // Not an error, just worth knowing: the file arrives on the next start.
                ctx.raw("<yellow>  <f> <dark_gray>- <gray>missing, will be recreated on restart",
                    "f", r.name());
                continue;
            }
            // A file that does not parse gets no further detail, since its versions and keys could
            // not be read.
            if (!r.parses()) {
                ctx.raw("<red>  <f> <dark_gray>- <red>broken YAML", "f", r.name());
                continue;
            }
            // Parts are joined with two spaces and trimmed, e.g. an outdated file with two new
            // settings shows "version 3 -> 5  2 new setting(s)".
            final StringBuilder detail = new StringBuilder();
            if (r.outdated()) {
                detail.append("version ").append(r.diskVersion()).append(" -> ").append(r.jarVersion()).append("  ");
            }
            if (!r.missing().isEmpty()) {
                detail.append(r.missing().size()).append(" new setting(s)  ");
            }
            if (!r.unknown().isEmpty()) {
                detail.append(r.unknown().size()).append(" unknown key(s)");
            }
            ctx.raw("<yellow>  <f> <dark_gray>- <gray><d>",
                "f", r.name(), "d", detail.toString().trim());
        }
        ctx.msg("admin.config-summary", "ok", String.valueOf(healthy), "problems", String.valueOf(problems));
        if (problems > 0) {
            ctx.msg("admin.config-hint");
        }
    }

    /**
     * Shows one file's report: absence, parse problems, a version change, then new keys marked +
     * and unknown keys marked ?.
     */
    private void diff(final CommandCtx ctx, final net.lorletix.basics.core.config.ConfigDoctor.Report r) {
        ctx.msg("admin.config-diff-header", "file", r.name());
        if (!r.present()) {
            ctx.raw("<yellow>  the file is not in the plugin folder");
            return;
        }
        if (!r.parses()) {
            for (final String p : r.problems()) {
                ctx.raw("<red>  <p>", "p", p);
            }
            return;
        }
        if (r.outdated()) {
            ctx.raw("<gray>  config-version <white><a></white> <dark_gray>-> <white><b>",
                "a", String.valueOf(r.diskVersion()), "b", String.valueOf(r.jarVersion()));
        }
        // An outdated file with no key differences prints its version line followed by "nothing to
        // report".
        if (r.missing().isEmpty() && r.unknown().isEmpty()) {
            ctx.raw("<green>  nothing to report");
            return;
        }
        for (final String k : r.missing()) {
            ctx.raw("<green>  + <white><k>", "k", k);
        }
        for (final String k : r.unknown()) {
            ctx.raw("<yellow>  ? <white><k> <dark_gray>(this build does not know it)", "k", k);
        }
    }

    /** Accept either {@code kits} or {@code modules/kits.yml}. */
    private static String normalise(final String name) {
        // Backslashes become slashes, then: "kits" and "kits.yml" become "modules/kits.yml",
        // a bundled file ("config.yml", "teams.yml") and "modules/kits.yml" stay as given. A bare
        // "config" becomes "modules/config.yml".
        final String n = name.replace('\\', '/');
        // Anything with a folder, or a name this build bundles as given, is returned unchanged.
        if (n.contains("/") || net.lorletix.basics.core.config.ConfigService.bundledNames().contains(n)) {
            return n;
        }
        return "modules/" + (n.endsWith(".yml") ? n : n + ".yml");
    }

    @Override
    protected List<String> complete(final CommandCtx ctx, final int index, final String partial) {
        if (index == 0) {
            return List.of("version", "status", "suite", "reload", "lang", "storage",
                "errors", "profile", "config", "import", "obfuscated", "filter");
        }
        // str(0, "") keeps the switch below free of null.
        final String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
        if (index == 1) {
            return switch (sub) {
                case "reload" -> {
                    // Fixed words first, then every registered module id, matching what reload
                    // accepts as a target.
                    final List<String> out = new java.util.ArrayList<>(List.of("all", "lang"));
                    out.addAll(core.modules().registered().keySet());
                    yield out;
                }
                case "lang" -> List.of("list", "check", "stats", "reload", "export");
                case "storage" -> List.of("status", "flush", "migrate");
                case "import" -> List.of("essentials", "cmi");
                case "config" -> List.of("check", "diff", "fix");
                case "profile" -> {
                    // Module ids plus "reset", the two forms profile understands.
                    final List<String> out = new java.util.ArrayList<>(core.modules().registered().keySet());
                    out.add("reset");
                    yield out;
                }
                default -> List.of();
            };
        }
        // Offers the loaded language tags for any lang action at this position, e.g. "check" or
        // "export".
        if (index == 2 && sub.equals("lang")) {
            final List<String> tags = new java.util.ArrayList<>();
            for (final LangFile lang : core.messages().languages()) {
                tags.add(lang.tag());
            }
            return tags;
        }
        return List.of();
    }

    private static String formatUptime() {
        return net.lorletix.basics.core.util.TimeUtil.format(java.time.Duration.ofMillis(System.currentTimeMillis()));
    }
}
