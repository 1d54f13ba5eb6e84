/*
 * Builds one SpawnerService, loads its settings from the module config, publishes it for other
 * modules, and hands the same instance to the listener and the command. On reload the same service
 * is reconfigured in place, so both see the new settings without being registered again. At
 * startup it logs where pickup and placing are allowed.
 */
package net.lorletix.basics.module.spawner;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.module.ModuleContext;

/**
 * Spawner pickup, placement and the {@code /spawner} command.
 */
public final class SpawnerModule implements net.lorletix.basics.core.module.Module {

    private ShadowCore core;
    private SpawnerService spawners;

    @Override
    public String id() {
        return "spawner";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        this.core = context.core();
        // configure must run before the service is published or used, so its first readers already
        // see the loaded settings.
        this.spawners = new SpawnerService(core);
        spawners.configure(context.config());
        context.publish(SpawnerService.class, spawners);
        context.listener(new SpawnerListener(core, spawners));
        context.command("spawner", new SpawnerCommand(core, spawners));
        context.logger().info("Spawners: pickup " + describe(spawners.pickupWorlds(), spawners.pickupEverywhere())
                + ", placing " + describe(spawners.placeWorlds(), spawners.placeEverywhere()));
    }

    @Override
    public void onReload(ModuleContext context) {
        spawners.configure(context.config());
    }

    /**
     * Example: everywhere gives "everywhere", an empty set gives "nowhere", and three names give
     * "in 3 world(s)".
     */
    private static String describe(Set<String> worlds, boolean everywhere) {
        if (everywhere) return "everywhere";
        return worlds.isEmpty() ? "nowhere" : "in " + worlds.size() + " world(s)";
    }

    /** Reads a world-list config path into a lowercase set. */
    static Set<String> worldList(ConfigFile config, String path) {
        Set<String> out = new HashSet<>();
        // Names are lowercased as they are read, so the list is case-insensitive and entries that
        // differ only in case collapse into one.
        for (String name : config.getStringList(path)) out.add(name.toLowerCase(Locale.ROOT));
        return out;
    }
}
