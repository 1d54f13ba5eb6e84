package net.lorletix.basics.module.hologram;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.api.hologram.HologramService;

import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The hologram API for other plugins.
 *
 * <p>Batch holograms ({@code create} and friends) live in memory and belong to the plugin
 * that called, so its disable takes them down. Persistent ones are written to
 * modules/hologram.yml like those made with {@code /hologram}.</p>
 */
final class HologramServiceImpl implements HologramService {

    /** Raised when this interface changes in a way callers must check for. */
    private static final int API_VERSION = 1;
    /** Our own classes: the first frame outside them on the stack is the calling plugin. */
    private static final String OWN_PACKAGE = "net.lorletix.basics.";

    private final ShadowCore core;
    private final HologramModule module;

    HologramServiceImpl(ShadowCore core, HologramModule module) {
        this.core = core;
        this.module = module;
    }

    @Override
    public int apiVersion() {
        return API_VERSION;
    }

    @Override
    public boolean isAvailable() {
        // While standing down the calls still succeed, but nothing shows.
        return !module.standDown();
    }

    @Override
    public String provider() {
        return core.plugin().getName() + (module.standDown() ? " (standing down for " + module.rival() + ")" : "");
    }

    @Override
    public boolean create(String id, Location loc, List<String> lines) {
        if (!usable(id, loc, lines)) return false;
        Hologram existing = module.store().get(id);
        // A hologram from the file is never replaced through the batch API.
        if (existing != null && !existing.owned()) return false;
        Hologram hologram = module.store().createOwned(id, loc, lines, caller());
        module.store().put(hologram);
        module.refresh(hologram.id());
        return true;
    }

    @Override
    public boolean update(String id, List<String> lines) {
        Hologram hologram = owned(id);
        if (hologram == null || lines == null || lines.isEmpty()) return false;
        hologram.lines(new ArrayList<>(lines));
        hologram.raw().put("lines", new ArrayList<>(lines));
        module.refresh(hologram.id());
        return true;
    }

    @Override
    public boolean move(String id, Location loc) {
        Hologram hologram = owned(id);
        if (hologram == null || loc == null || loc.getWorld() == null) return false;
        String world = loc.getWorld().getName();
        double x = HologramStore.round(loc.getX());
        double y = HologramStore.round(loc.getY());
        double z = HologramStore.round(loc.getZ());
        hologram.position(world, x, y, z);
        hologram.raw().put("world", world);
        hologram.raw().put("x", x);
        hologram.raw().put("y", y);
        hologram.raw().put("z", z);
        module.refresh(hologram.id());
        return true;
    }

    @Override
    public boolean remove(String id) {
        Hologram hologram = owned(id);
        if (hologram == null) return false;
        module.renderer().despawn(hologram.id());
        module.store().delete(hologram.id());
        return true;
    }

    @Override
    public boolean exists(String id) {
        return module.store().get(id) != null;
    }

    @Override
    public int removeAll(String prefix) {
        String wanted = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        int removed = 0;
        for (Hologram hologram : module.store().owned()) {
            if (!hologram.id().startsWith(wanted)) continue;
            module.renderer().despawn(hologram.id());
            module.store().delete(hologram.id());
            removed++;
        }
        return removed;
    }

    @Override
    public List<String> ownedIds() {
        List<String> ids = new ArrayList<>();
        for (Hologram hologram : module.store().owned()) ids.add(hologram.id());
        return ids;
    }

    @Override
    public boolean createPersistent(String id, Location loc, List<String> lines) {
        if (!usable(id, loc, lines) || module.store().get(id) != null) return false;
        // With no owner the hologram is a file one, so save writes it to modules/hologram.yml.
        Hologram hologram = module.store().createOwned(id, loc, lines, null);
        module.store().save(hologram);
        if (module.store().get(id) == null) return false;
        module.refresh(hologram.id());
        return true;
    }

    @Override
    public boolean deletePersistent(String id) {
        Hologram hologram = module.store().get(id);
        if (hologram == null || hologram.owned()) return false;
        module.renderer().despawn(hologram.id());
        module.store().delete(hologram.id());
        return true;
    }

    @Override
    public List<String> persistentIds() {
        List<String> ids = new ArrayList<>();
        for (Hologram hologram : module.store().all().values()) {
            if (!hologram.owned()) ids.add(hologram.id());
        }
        return ids;
    }

    private Hologram owned(String id) {
        Hologram hologram = module.store().get(id);
        return hologram != null && hologram.owned() ? hologram : null;
    }

    private static boolean usable(String id, Location loc, List<String> lines) {
        return id != null && !id.isBlank() && loc != null && loc.getWorld() != null
                && lines != null && !lines.isEmpty();
    }

    /**
     * The name of the plugin whose code called the API. The API has no owner parameter, so it is
     * read off the stack: the first class outside this plugin and the JDK belongs to the caller. When that
     * fails the hologram is ours, and our own disable takes it down.
     */
    private String caller() {
        Optional<Class<?>> outside = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(type -> !type.getName().startsWith(OWN_PACKAGE)
                                && !type.getName().startsWith("java.") && !type.getName().startsWith("jdk."))
                        .findFirst());
        if (outside.isPresent()) {
            try {
                return JavaPlugin.getProvidingPlugin(outside.get()).getName();
            } catch (IllegalArgumentException | IllegalStateException notAPlugin) {
                // Not loaded by a plugin class loader; fall through to our own name.
            }
        }
        return core.plugin().getName();
    }
}
