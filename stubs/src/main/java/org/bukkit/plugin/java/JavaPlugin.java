// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

import standin.server.PluginSetup;

public abstract class JavaPlugin implements Plugin {

    // Name, meta, data folder, logger and enabled state, handed over by the server that creates this
    // plug-in, as Paper's class loader does.
    private final PluginSetup setup;

    public JavaPlugin() {
        this.setup = PluginSetup.claim(this);
    }

    @Override
    public final String getName() { return setup.meta().getName(); }

    @Override
    public final PluginMeta getPluginMeta() { return setup.meta(); }

    @Override
    public final File getDataFolder() { return setup.dataFolder(); }

    @Override
    public final Logger getLogger() { return setup.logger(); }

    @Override
    public final Server getServer() { return Bukkit.getServer(); }

    @Override
    public final boolean isEnabled() { return setup.enabled(); }

    @Override
    public final LifecycleEventManager<Plugin> getLifecycleManager() { return setup.lifecycle(); }

    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = getClass().getClassLoader().getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** The plug-in whose code holds the class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) { return PluginSetup.providing(clazz); }

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}

    @Override
    public String toString() { return getName() + " v" + setup.meta().getVersion(); }
}
