// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
}
