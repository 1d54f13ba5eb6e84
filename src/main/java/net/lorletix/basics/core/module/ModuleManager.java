package net.lorletix.basics.core.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;

/**
 * Registers the modules in load order, enables them, reloads them and stops them. A module
 * that fails never stops the others.
 */
public final class ModuleManager {

    private final ShadowCore core;
    private final Map<String, Module> modules = new LinkedHashMap<>();
    private final Map<String, ModuleState> states = new LinkedHashMap<>();
    private final Map<String, String> reasons = new HashMap<>();
    private final Map<String, ModuleContext> contexts = new HashMap<>();
    private boolean stopped;

    public ModuleManager(ShadowCore core) {
        this.core = core;
    }

    public void register(Module module) {
        String id = module.id();
        if (modules.containsKey(id)) {
            core.logger().warning("A second module with the id " + id + " was ignored.");
            return;
        }
        modules.put(id, module);
        states.put(id, ModuleState.DISABLED);
    }

    /**
     * Enables every registered module in load order, which puts each dependency before the
     * modules that use it.
     */
    public void enableAll() {
        for (Module module : modules.values()) {
            enable(module);
        }
    }

    private void enable(Module module) {
        String id = module.id();
        ConfigFile file = core.configs().module(id);
        boolean on = file == null ? module.enabledByDefault()
                : file.getBool("enabled", module.enabledByDefault());
        if (!on) {
            set(id, ModuleState.DISABLED, "disabled in modules/" + id + ".yml");
            return;
        }
        if (module.requiresStorage() && !core.storage().isReady()) {
            set(id, ModuleState.DISABLED, "storage unavailable (safe mode)");
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String dependency : module.dependsOn()) {
            if (!isOn(dependency)) missing.add(dependency);
        }

        ModuleContext context = new ModuleContext(core, id);
        try {
            module.onEnable(context);
        } catch (Exception | LinkageError e) {
            // Take out whatever it managed to register before it threw.
            context.close();
            context.unpublishAll();
            core.commands().drop(id);
            core.errors().report(e, "module:" + id);
            set(id, ModuleState.FAILED, e.getMessage() == null
                    ? e.getClass().getSimpleName() : e.getMessage());
            core.logger().severe("Module " + id + " failed to enable: " + e);
            return;
        }
        contexts.put(id, context);
        if (missing.isEmpty()) {
            set(id, ModuleState.ENABLED, null);
        } else {
            set(id, ModuleState.DEGRADED, "needs " + String.join(", ", missing));
        }
    }

    /** Reverse load order, once: onDisable, then listeners and timers are stopped. */
    public void disableAll() {
        if (stopped) return;
        stopped = true;
        List<String> ids = new ArrayList<>(modules.keySet());
        Collections.reverse(ids);
        for (String id : ids) {
            if (!isOn(id)) continue;
            try {
                modules.get(id).onDisable();
            } catch (Exception | LinkageError e) {
                core.errors().report(e, "module:" + id);
            }
            ModuleContext context = contexts.remove(id);
            if (context != null) context.close();
            set(id, ModuleState.DISABLED, null);
        }
    }

    /** Re-applies the (already re-read) settings of one module; false if unknown, off or failing. */
    public boolean reload(String id) {
        Module module = modules.get(id);
        ModuleContext context = contexts.get(id);
        if (module == null || context == null || !isOn(id)) return false;
        try {
            module.onReload(context);
            return true;
        } catch (Exception | LinkageError e) {
            core.errors().report(e, "module-reload:" + id);
            return false;
        }
    }

    public void reloadAll() {
        for (String id : modules.keySet()) {
            reload(id);
        }
    }

    /** Modules that are on, degraded ones included. */
    public int enabledCount() {
        int count = 0;
        for (String id : modules.keySet()) {
            if (isOn(id)) count++;
        }
        return count;
    }

    public int totalCount() {
        return modules.size();
    }

    /** Every registered module, in load order. */
    public Map<String, ModuleState> states() {
        return Collections.unmodifiableMap(states);
    }

    /** Why a module is off, failed or degraded; null when there is nothing to say. */
    public String reason(String id) {
        return reasons.get(id);
    }

    public Map<String, Module> registered() {
        return Collections.unmodifiableMap(modules);
    }

    private boolean isOn(String id) {
        ModuleState state = states.get(id);
        return state == ModuleState.ENABLED || state == ModuleState.DEGRADED;
    }

    private void set(String id, ModuleState state, String reason) {
        states.put(id, state);
        if (reason == null) {
            reasons.remove(id);
        } else {
            reasons.put(id, reason);
        }
    }
}
