package net.lorletix.basics.core.module;

import java.util.List;

/**
 * One feature area. Modules are registered in load order, then enabled by the
 * {@link ModuleManager}; whether one is on is read from {@code enabled} in
 * {@code modules/<id>.yml}, with {@link #enabledByDefault()} when the file or key is absent.
 */
public interface Module {

    /** Also the stem of its settings file, modules/&lt;id&gt;.yml. */
    String id();

    default boolean enabledByDefault() {
        return true;
    }

    /** In safe mode (storage down) a module that needs storage stays off. */
    default boolean requiresStorage() {
        return false;
    }

    /**
     * Ids of modules this one uses. Soft: a missing or disabled one leaves this module on, marked
     * degraded, since modules fall back when a service is absent.
     */
    default List<String> dependsOn() {
        return List.of();
    }

    void onEnable(ModuleContext context);

    /** Settings files have been re-read; commands and listeners stay as registered at enable. */
    default void onReload(ModuleContext context) {
    }

    /** Called once, at shutdown, for a module that was enabled. */
    default void onDisable() {
    }
}
