// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * What the server hands a JavaPlugin while creating it (Paper's class loader does the same):
 * name and version, data folder, logger, enabled state and lifecycle manager.
 */
public final class PluginSetup {

    private static final ThreadLocal<PluginSetup> PENDING = new ThreadLocal<>();
    private static final List<PluginSetup> CREATED = new CopyOnWriteArrayList<>();

    record Meta(String getName, String getVersion, String getMainClass) implements PluginMeta {
    }

    private final PluginMeta meta;
    private final File dataFolder;
    private final Logger logger;
    private final Lifecycle lifecycle = new Lifecycle();
    private volatile boolean enabled;
    private JavaPlugin plugin;

    PluginSetup(PluginMeta meta, File dataFolder, Logger logger) {
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /** Called by the JavaPlugin constructor; only works while the server is creating a plug-in. */
    public static PluginSetup claim(JavaPlugin plugin) {
        PluginSetup setup = PENDING.get();
        if (setup == null) {
            throw new IllegalStateException("JavaPlugin " + plugin.getClass().getName()
                    + " must be created by the stand-in server");
        }
        PENDING.remove();
        setup.plugin = plugin;
        CREATED.add(setup);
        return setup;
    }

    /**
     * The plug-in whose code holds the class. All plug-ins share one class loader here, so the
     * plug-in whose main class has the longest matching package wins.
     */
    public static JavaPlugin providing(Class<?> clazz) {
        JavaPlugin best = null;
        int bestLength = -1;
        for (PluginSetup setup : CREATED) {
            String pkg = setup.plugin.getClass().getPackageName();
            if (clazz.getName().startsWith(pkg + ".") && pkg.length() >= bestLength) {
                best = setup.plugin;
                bestLength = pkg.length();
            }
        }
        if (best == null) throw new IllegalArgumentException(clazz + " is not provided by a plug-in");
        return best;
    }

    /** The plug-in belongs to a server that has shut down. */
    void forget() { CREATED.remove(this); }

    /** Creates the plug-in class with this setup pending. */
    <T extends JavaPlugin> T create(Class<T> type) throws ReflectiveOperationException {
        PENDING.set(this);
        try {
            return type.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    public PluginMeta meta() { return meta; }
    public File dataFolder() { return dataFolder; }
    public Logger logger() { return logger; }
    public boolean enabled() { return enabled; }
    public LifecycleEventManager<Plugin> lifecycle() { return lifecycle; }

    void enabled(boolean value) { enabled = value; }
    Lifecycle lifecycleImpl() { return lifecycle; }
    JavaPlugin plugin() { return plugin; }
}
