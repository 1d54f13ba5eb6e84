/*
 * Builds a ShadowCore when the plugin is enabled and brings its services up one after another,
 * with each step reading the main config loaded first. If storage fails to connect, the plugin
 * either runs on in safe mode or disables itself. Commands are not registered during enable: they
 * are handed to Paper's COMMANDS lifecycle event, which supplies the registrar. On disable,
 * outward-facing services stop first, then modules and scheduled tasks, and storage is flushed
 * before it is closed. After the banner, aliases that lost a name collision are removed from the
 * module config files on disk.
 */
package net.lorletix.basics;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import net.lorletix.basics.api.suite.SuiteRegistry;
import net.lorletix.basics.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point of SHADOWBASICS. Boots the {@link ShadowCore} in a fixed order:
 * configuration, storage, integrations, modules, placeholders, and finally the command
 * tree through the Paper lifecycle API.
 */
public final class ShadowBasicsPlugin extends JavaPlugin {

    /**
     * Null until onEnable runs, which is why onDisable and the public accessor can see null.
     */
    private ShadowCore core;

    @Override
    public void onEnable() {
        // Wall-clock start, used for the elapsed time stored on the core and shown in the banner.
        long start = System.currentTimeMillis();
        core = new ShadowCore(this);

        // configuration
        core.configs().load();
        // May be null, and later steps treat that case differently: storage failure then disables
        // the plugin, audit logging is off, the file top-up still runs, and economy, webhooks and
        // the web API are not configured.
        ConfigFile main = core.configs().main();

        // storage
        boolean storageOk = false;
        // storageOk stays false unless connect returns without throwing, and the banner then shows
        // SAFE MODE.
        try {
            core.storage().connect(main);
            storageOk = true;
        } catch (Exception e) {
            getLogger().severe("Could not initialise storage: " + e.getMessage());
            // The fail-safe setting defaults to true, so a main config without the key keeps the
            // plugin running without storage.
            if (main != null && main.getBool("storage.fail-safe", true)) {
                getLogger().warning("Entering safe mode: modules that need storage stay off.");
            } else {
                getLogger().severe("storage.fail-safe is false, disabling the plugin.");
                // Problems are logged here too, because this path returns before the usual place
                // where they are reported.
                logProblems();
                Bukkit.getPluginManager().disablePlugin(this);
                // Ends startup early, but core is already set, so onDisable still runs its full
                // shutdown.
                return;
            }
        }

        // diagnostics
        core.audit().enabled(main != null && main.getBool("core.audit-log", true));

        // doctor: top up configs generated with an older release
        if (main == null || main.getBool("core.auto-update-files", true)) {
            // Returns the names of the files that were changed. An empty list means nothing was
            // added and no reload is needed.
            java.util.List<String> toppedUp = core.configs().doctor().topUpAll();
            if (!toppedUp.isEmpty()) {
                getLogger().info("Added the settings and messages this version "
                        + "introduced to: " + String.join(", ", toppedUp)
                        + ". The previous files are next to them as .backup.");
                // Reloaded so the values in memory match the topped-up files on disk before
                // messages and modules read them.
                core.configs().reloadAll();
            }
        }

        // messages and word filter
        core.messages().load();
        // Runs after load, because the outdated check works on the message files just loaded.
        core.messages().reportOutdated();
        core.wordFilter().load();
        getLogger().info("Blocked words loaded: " + core.wordFilter().size());
        getLogger().info("Languages loaded: " + core.messages().languages().size()
                + " (default " + core.messages().defaultLocale() + ")");

        // API suite self-registration
        Bukkit.getPluginManager().registerEvents(core.suite(), this);
        core.suite().announce(SuiteRegistry.PluginInfo.builder("shadowbasics")
                .displayName("ShadowBasics").version(getPluginMeta().getVersion())
                .apiVersion(1).build());

        // integrations
        if (main != null) {
            // Defaults apply for each missing key: provider AUTO, currency "default", and
            // free-when-missing true.
            core.economy().configure(main.getString("economy.provider", "AUTO"),
                    main.getString("economy.currency", "default"),
                    main.getBool("economy.free-when-missing", true));
        }
        core.customItems().detect();
        core.ranks().detect();
        if (main != null) {
            core.webhooks().configure(main);
            core.webApi().configure(main);
            // Started only when a main config exists, since configure needs it.
            core.webApi().start();
        }

        // menu framework
        Bukkit.getPluginManager().registerEvents(
                new net.lorletix.basics.core.gui.MenuManager(), this);

        // modules, in load order
        core.modules().register(new net.lorletix.basics.module.core.CoreModule());
        core.modules().register(new net.lorletix.basics.module.teleport.TeleportModule());
        core.modules().register(new net.lorletix.basics.module.home.HomeModule());
        core.modules().register(new net.lorletix.basics.module.warp.WarpModule());
        core.modules().register(new net.lorletix.basics.module.spawn.SpawnModule());
        core.modules().register(new net.lorletix.basics.module.kit.KitModule());
        core.modules().register(new net.lorletix.basics.module.vip.VipModule());
        core.modules().register(new net.lorletix.basics.module.player.PlayerModule());
        core.modules().register(new net.lorletix.basics.module.moderation.ModerationModule());
        core.modules().register(new net.lorletix.basics.module.chat.ChatModule());
        core.modules().register(new net.lorletix.basics.module.afk.AfkModule());
        core.modules().register(new net.lorletix.basics.module.mail.MailModule());
        core.modules().register(new net.lorletix.basics.module.reward.RewardModule());
        core.modules().register(new net.lorletix.basics.module.voucher.VoucherModule());
        core.modules().register(new net.lorletix.basics.module.leaderboard.LeaderboardModule());
        core.modules().register(new net.lorletix.basics.module.tablist.TablistModule());
        core.modules().register(new net.lorletix.basics.module.hologram.HologramModule());
        core.modules().register(new net.lorletix.basics.module.world.WorldModule());
        core.modules().register(new net.lorletix.basics.module.custom.CustomCommandModule());
        core.modules().register(new net.lorletix.basics.module.sign.SignModule());
        core.modules().register(new net.lorletix.basics.module.portal.PortalModule());
        core.modules().register(new net.lorletix.basics.module.motd.MotdModule());
        core.modules().register(new net.lorletix.basics.module.rule.CommandRuleModule());
        core.modules().register(new net.lorletix.basics.module.team.TeamModule());
        core.modules().register(new net.lorletix.basics.module.rules.RulesModule());
        core.modules().register(new net.lorletix.basics.module.spawner.SpawnerModule());
        core.modules().register(new net.lorletix.basics.module.particle.ParticleModule());
        core.modules().register(new net.lorletix.basics.module.npc.NpcModule());
        // Enables the registered modules in one pass after all have been registered, so the
        // registration order above is the order they are handled.
        core.modules().enableAll();
        // Logged once the modules have read their settings, as bad values are found by the reads.
        logProblems();

        // placeholders and commands
        core.placeholders().register();

        // coexistence mode: step aside for commands another plugin already answers
        ConfigFile mainConfig = core.configs().main();
        // Coexistence is on only when the main config exists and migration.coexist is true; it
        // defaults to false.
        core.commands().coexist(mainConfig != null
                && mainConfig.getBool("migration.coexist", false));

        // Commands stay queued in the registry until this handler receives a registrar; the
        // skipped names are logged each time the handler runs.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                event -> {
                    core.commands().flush(event.registrar());
                    for (String name : core.commands().skipped()) {
                        getLogger().info("Coexist: /" + name
                                + " left to the plugin that already provides it.");
                    }
                });

        long elapsed = System.currentTimeMillis() - start;
        core.startupMillis(elapsed);
        printBanner(storageOk, elapsed);
    }

    @Override
    public void onDisable() {
        // Null when onEnable never ran, so there is nothing to shut down.
        if (core == null) return;
        // External endpoints stop before modules and tasks, so no outside request arrives while
        // modules are being torn down.
        core.webApi().stop();
        core.webhooks().shutdown();
        core.modules().disableAll();
        core.scheduler().cancelAll();
        // Flushed before shutdown so pending writes reach storage while it is still open.
        core.storage().flush();
        core.storage().shutdown();
        getLogger().info("ShadowBasics stopped cleanly.");
    }

    /**
     * Logs nothing when the config service reported no problems.
     */
    private void logProblems() {
        java.util.List<String> problems = core.configs().problems();
        if (!problems.isEmpty()) {
            getLogger().warning("Configuration problems found (" + problems.size() + "):");
            for (String problem : problems) getLogger().warning("  " + problem);
        }
    }

    /** Boot banner with the operational summary. */
    private void printBanner(boolean storageOk, long elapsed) {
        var log = getLogger();
        log.info("+-- ShadowBasics " + getPluginMeta().getVersion()
                + " ---------------------");
        log.info("|  Server    " + Bukkit.getMinecraftVersion()
                + " | Java " + System.getProperty("java.version")
                + " | Folia: " + (core.scheduler().isFolia() ? "yes" : "no"));
        log.info("|  Storage   " + core.storage().describe()
                + (storageOk ? "" : " (SAFE MODE)"));
        log.info("|  Languages " + core.messages().languages().size()
                + " | default " + core.messages().defaultLocale());
        log.info("|  Modules   " + core.modules().enabledCount() + "/"
                + core.modules().totalCount() + " enabled");
        log.info("|  Commands  " + core.commands().pendingCount() + " queued");
        log.info("|  Economy   " + core.economy().source());
        log.info("|  Ranks     " + core.ranks().source());
        log.info("|  Web       webhooks: " + (core.webhooks().isEnabled() ? "on" : "off")
                + " | api: " + (core.webApi().isRunning() ? "on" : "off"));
        log.info("|  Startup   " + elapsed + " ms");
        log.info("+-------------------------------------------------");
        for (String conflict : core.commands().conflicts()) {
            log.warning("Command conflict: " + conflict);
        }
        // Runs after the conflict warnings, so operators see the conflict before the matching
        // alias is pruned from disk.
        pruneDeadAliases();
    }

    /**
     * An alias that collided with another command can never run, so it is removed
     * from the aliases of its command in the module config and the change is logged.
     */
    private void pruneDeadAliases() {
        java.util.List<net.lorletix.basics.core.command.CommandRegistry.StaleAlias> stale =
                core.commands().staleAliases();
        if (stale.isEmpty()) return;
        for (var entry : stale) {
            // Entries whose module has no config, or no commands section, are skipped silently.
            ConfigFile config = core.configs().module(entry.moduleId());
            if (config == null) continue;
            ConfigurationSection commands = config.section("commands");
            if (commands == null) continue;

            for (String key : commands.getKeys(false)) {
                ConfigurationSection node = commands.getConfigurationSection(key);
                if (node == null) continue;
                // Match by key or by the configured command name, not by alias text:
                // the point is to find the entry this warning is talking about.
                boolean owns = key.equalsIgnoreCase(entry.command())
                        || entry.command().equalsIgnoreCase(node.getString("name", key));
                if (!owns) continue;

                // Copied into an ArrayList so removeIf has a list it can change.
                java.util.List<String> aliases = new java.util.ArrayList<>(
                        node.getStringList("aliases"));
                // Removal ignores case, so an entry alias "tpa" removes "TPA" from [tp, TPA] and
                // leaves [tp]; the file is written and logged only when something was removed.
                if (aliases.removeIf(a -> a.equalsIgnoreCase(entry.alias()))) {
                    config.set("commands." + key + ".aliases", aliases);
                    // Saved once per removed alias, so a module with several stale aliases is
                    // written several times.
                    config.save();
                    getLogger().info("/" + entry.alias() + " belongs to /"
                            + entry.winner() + ", so it has been removed from the "
                            + "aliases of /" + entry.command() + " in modules/"
                            + entry.moduleId() + ".yml. Nothing changes for players: "
                            + "/" + entry.alias() + " already went to /"
                            + entry.winner() + ".");
                }
            }
        }
    }

    /**
     * Returns null if called before onEnable.
     */
    public ShadowCore core() {
        return core;
    }
}
