/*
 * Creates each service once in its constructor and hands it out through plain getters, so the
 * plugin and modules share a single instance of every service. Construction order follows the
 * dependencies visible in the arguments: configs come before messages and the word filter, storage
 * before the audit log, and the suite registry before the economy bridge. It also builds
 * placeholder argument arrays from rank data and keeps a runtime map in which services are
 * published and looked up by class.
 */
package net.lorletix.basics;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.lorletix.basics.core.config.ConfigService;
import net.lorletix.basics.core.storage.StorageService;
import net.lorletix.basics.core.task.Scheduler;
import net.lorletix.basics.core.text.MessageService;
import net.lorletix.basics.core.util.Cooldowns;

import org.bukkit.plugin.Plugin;

/**
 * Shared core: services, integrations and the registry of modules, built once at startup
 * and exposed through the plugin.
 *
 * <p>It also keeps a local registry of services by type ({@link #publish(Class, Object)}).
 */
public final class ShadowCore {

    private final Plugin plugin;
    private final Logger logger;

    private final ConfigService configs;
    private final net.lorletix.basics.core.text.WordFilterService wordFilter;
    private final net.lorletix.basics.core.ui.SpyService spy;
    private final MessageService messages;
    private final StorageService storage;
    private final Scheduler scheduler;
    private final Cooldowns cooldowns = new Cooldowns();

    private final net.lorletix.basics.core.diag.ErrorReporter errors;
    private final net.lorletix.basics.core.diag.Profiler profiler =
            new net.lorletix.basics.core.diag.Profiler();
    private final net.lorletix.basics.core.diag.AuditLog audit;
    private final net.lorletix.basics.api.suite.SuiteRegistry suite =
            new net.lorletix.basics.api.suite.SuiteRegistry();
    private final net.lorletix.basics.core.economy.EconomyBridge economy;
    private final net.lorletix.basics.core.item.CustomItemRegistry customItems;
    private final net.lorletix.basics.integration.RankBridge ranks;
    private final net.lorletix.basics.integration.PlaceholderBridge placeholders;
    private final net.lorletix.basics.integration.web.WebhookService webhooks;
    private final net.lorletix.basics.integration.web.WebApiServer webApi;
    private final net.lorletix.basics.core.command.CommandRegistry commands =
            new net.lorletix.basics.core.command.CommandRegistry();
    private final net.lorletix.basics.core.ui.ConfirmService confirmations;
    private final net.lorletix.basics.core.ui.InputService inputs;
    private final net.lorletix.basics.core.module.ModuleManager modules;

    private final net.lorletix.basics.core.action.ActionRunner actions;

    /**
     * Keyed by the exact class passed to publish, so a lookup by a supertype or interface finds
     * nothing. A ConcurrentHashMap rejects null keys and values, so publishing a null instance
     * throws NullPointerException.
     */
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    /**
     * Zero until the plugin stores the measured startup time at the end of onEnable.
     */
    private long startupMillis;

    /**
     * Package-private, so only the plugin builds the core. The suite, commands, profiler and
     * cooldowns are field initialisers and exist before this body runs. Services given this
     * receive a core whose later fields are still null during their own construction.
     */
    ShadowCore(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.configs = new ConfigService(plugin);
        this.messages = new MessageService(configs);
        this.storage = new StorageService(logger, plugin.getDataFolder());
        this.scheduler = new Scheduler(plugin);
        this.errors = new net.lorletix.basics.core.diag.ErrorReporter(logger);
        this.audit = new net.lorletix.basics.core.diag.AuditLog(storage);
        this.economy = new net.lorletix.basics.core.economy.EconomyBridge(logger, suite);
        this.customItems = new net.lorletix.basics.core.item.CustomItemRegistry(logger);
        this.ranks = new net.lorletix.basics.integration.RankBridge(logger);
        this.actions = new net.lorletix.basics.core.action.ActionRunner(this);
        this.placeholders = new net.lorletix.basics.integration.PlaceholderBridge(this);
        this.webhooks = new net.lorletix.basics.integration.web.WebhookService(logger);
        this.webApi = new net.lorletix.basics.integration.web.WebApiServer(this);
        this.confirmations = new net.lorletix.basics.core.ui.ConfirmService(this);
        this.wordFilter = new net.lorletix.basics.core.text.WordFilterService(configs, logger);
        this.spy = new net.lorletix.basics.core.ui.SpyService(this);
        this.inputs = new net.lorletix.basics.core.ui.InputService(this);
        this.modules = new net.lorletix.basics.core.module.ModuleManager(this);
    }

    public Plugin plugin() { return plugin; }
    public Logger logger() { return logger; }
    public ConfigService configs() { return configs; }
    public MessageService messages() { return messages; }
    public StorageService storage() { return storage; }
    public Scheduler scheduler() { return scheduler; }
    public Cooldowns cooldowns() { return cooldowns; }

    public net.lorletix.basics.integration.RankBridge ranks() { return ranks; }
    public net.lorletix.basics.core.action.ActionRunner actions() { return actions; }
    public net.lorletix.basics.core.diag.ErrorReporter errors() { return errors; }
    public net.lorletix.basics.core.diag.Profiler profiler() { return profiler; }
    public net.lorletix.basics.core.diag.AuditLog audit() { return audit; }
    public net.lorletix.basics.api.suite.SuiteRegistry suite() { return suite; }
    public net.lorletix.basics.core.economy.EconomyBridge economy() { return economy; }
    public net.lorletix.basics.core.item.CustomItemRegistry customItems() { return customItems; }
    public net.lorletix.basics.integration.PlaceholderBridge placeholders() { return placeholders; }
    public net.lorletix.basics.integration.web.WebhookService webhooks() { return webhooks; }
    public net.lorletix.basics.integration.web.WebApiServer webApi() { return webApi; }
    public net.lorletix.basics.core.command.CommandRegistry commands() { return commands; }
    public net.lorletix.basics.core.ui.ConfirmService confirmations() { return confirmations; }
    public net.lorletix.basics.core.text.WordFilterService wordFilter() { return wordFilter; }
    public net.lorletix.basics.core.ui.SpyService spy() { return spy; }
    public net.lorletix.basics.core.ui.InputService inputs() { return inputs; }
    public net.lorletix.basics.core.module.ModuleManager modules() { return modules; }

    /**
     * Args for one rank placeholder set. The prefix/suffix are formatted, so a rank
     * prefix arrives rendered; the group name is plain text and is used as is.
     *
     * @param namePrefix placeholder name without braces ("rank" gives {rank_group})
     */
    public Object[] rankArgs(java.util.UUID player, String namePrefix) {
        // A null or empty prefix falls back to "rank".
        String p = (namePrefix == null || namePrefix.isEmpty()) ? "rank" : namePrefix;
        // Alternating name/value pairs, six elements in all; prefix "chat" yields chat_prefix,
        // chat_suffix and chat_group.
        return new Object[]{
                p + "_prefix", MessageService.formatted(ranks.prefix(player)),
                p + "_suffix", MessageService.formatted(ranks.suffix(player)),
                p + "_group", ranks.group(player)
        };
    }

    public Object[] rankArgs(java.util.UUID player) {
        return rankArgs(player, "rank");
    }

    /** Merges two argument arrays (used to add rank placeholders to a base set). */
    public static Object[] args(Object[] first, Object... rest) {
        // Copies first into a longer array padded with nulls, which the next line fills. For
        // example, lengths 2 and 6 give an 8-element result; a null first throws
        // NullPointerException.
        Object[] out = java.util.Arrays.copyOf(first, first.length + rest.length);
        System.arraycopy(rest, 0, out, first.length, rest.length);
        return out;
    }

    public String version() {
        // Read from the plugin metadata on every call rather than cached.
        return plugin.getPluginMeta().getVersion();
    }

    public long startupMillis() {
        return startupMillis;
    }

    /**
     * Package-private so only the plugin records the startup time.
     */
    void startupMillis(long value) {
        this.startupMillis = value;
    }

    // --- Local service registry (Bukkit-style, but inside the plugin) ---

    /** Publishes a service under its type so it can be looked up later. */
    public <T> void publish(Class<T> type, T instance) {
        // Replaces any instance already published under the same class.
        services.put(type, instance);
    }

    public void unpublish(Class<?> type) {
        services.remove(type);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> service(Class<T> type) {
        // The unchecked cast holds because publish only stores an instance under its own declared
        // type; an absent type gives an empty Optional.
        return Optional.ofNullable((T) services.get(type));
    }

    @SuppressWarnings("unchecked")
    public <T> T serviceOrNull(Class<T> type) {
        // Returns null when nothing is published under this exact class.
        return (T) services.get(type);
    }
}
