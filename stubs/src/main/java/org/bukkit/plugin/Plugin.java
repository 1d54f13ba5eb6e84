// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import org.bukkit.Server;

public interface Plugin {
    String getName();
    File getDataFolder();
    PluginMeta getPluginMeta();
    InputStream getResource(String filename);
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
    void onEnable();
    void onDisable();
    LifecycleEventManager<Plugin> getLifecycleManager();
}
