package net.lorletix.basics.core.module;

/** Where a module stands; {@link ModuleManager#reason(String)} says why when it is not plainly on. */
public enum ModuleState {
    /** Switched off in its settings file, left off in safe mode, or stopped at shutdown. */
    DISABLED,
    ENABLED,
    /** On, but a module it depends on is not. */
    DEGRADED,
    /** onEnable threw; everything it had registered was dropped. */
    FAILED
}
