package net.lorletix.basics.module.hologram;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;

import org.bukkit.Location;

/**
 * {@code /hologram} (alias {@code /holo}).
 *
 * <pre>
 *   /hologram create &lt;id&gt; [first line]   a new hologram above where you stand
 *   /hologram list
 *   /hologram delete &lt;id&gt;
 *   /hologram move &lt;id&gt;                  move it above where you stand
 *   /hologram lines &lt;id&gt; &lt;line | line | ...&gt;   replace its lines
 * </pre>
 *
 * <p>Edits go to modules/hologram.yml. Holograms other plugins made through the API are
 * listed but not edited here: they live in memory and their plugin manages them.</p>
 */
final class HologramCommand extends ShadowCommand {

    private final HologramModule module;

    HologramCommand(ShadowCore core, HologramModule module) {
        super(core, "hologram");
        this.module = module;
        aliases("holo");
        description("Create and manage holograms");
        permission("shadowbasics.command.hologram");
        audited();
    }

    @Override
    protected void run(CommandCtx ctx) {
        // While another hologram plugin runs, edits still reach the file, but nothing is shown:
        // say so first, so an empty world is not a mystery.
        if (module.standDown()) ctx.msg("hologram.standing-down", "rival", module.rival());
        switch (ctx.str(0, "").toLowerCase(Locale.ROOT)) {
            case "create" -> create(ctx);
            case "list" -> list(ctx);
            case "delete", "remove" -> delete(ctx);
            case "move" -> move(ctx);
            case "lines" -> lines(ctx);
            default -> throw ctx.fail("hologram.usage");
        }
    }

    private void create(CommandCtx ctx) {
        String id = ctx.str(1, "").toLowerCase(Locale.ROOT);
        if (id.isEmpty()) throw ctx.fail("hologram.usage");
        // The id becomes a YAML key, so it keeps to the same characters as other keys.
        if (!id.matches("[a-z0-9_-]{1,32}")) throw ctx.fail("hologram.bad-id", "id", id);
        if (module.store().get(id) != null) throw ctx.fail("hologram.exists", "id", id);

        String firstLine = ctx.rest(2);
        Hologram hologram = module.store().create(id, ctx.player().getLocation(),
                firstLine.isBlank() ? id : firstLine);
        save(ctx, hologram);
        ctx.msg("hologram.created", "id", id);
    }

    private void list(CommandCtx ctx) {
        if (module.store().all().isEmpty()) {
            ctx.msg("hologram.none");
            return;
        }
        ctx.msg("hologram.list-header", "count", String.valueOf(module.store().all().size()));
        for (Hologram hologram : module.store().all().values()) {
            ctx.msg("hologram.list-entry",
                    "id", hologram.id(),
                    "world", hologram.world(),
                    "x", String.valueOf(Math.round(hologram.x())),
                    "y", String.valueOf(Math.round(hologram.y())),
                    "z", String.valueOf(Math.round(hologram.z())),
                    "lines", String.valueOf(hologram.lines().size()),
                    "owner", hologram.owned() ? hologram.owner() : "file");
        }
    }

    private void delete(CommandCtx ctx) {
        Hologram hologram = editable(ctx);
        module.store().delete(hologram.id());
        // With the hologram gone from the store, refresh only takes its entities down.
        module.refresh(hologram.id());
        ctx.msg("hologram.deleted", "id", hologram.id());
    }

    private void move(CommandCtx ctx) {
        Hologram hologram = editable(ctx);
        Location at = ctx.player().getLocation();
        // The same eye height as create, so a moved hologram floats where a new one would.
        hologram.raw().put("world", at.getWorld().getName());
        hologram.raw().put("x", HologramStore.round(at.getX()));
        hologram.raw().put("y", HologramStore.round(at.getY() + 1.8));
        hologram.raw().put("z", HologramStore.round(at.getZ()));
        save(ctx, hologram);
        ctx.msg("hologram.moved", "id", hologram.id());
    }

    private void lines(CommandCtx ctx) {
        Hologram hologram = editable(ctx);
        String text = ctx.rest(2);
        if (text.isBlank()) throw ctx.fail("hologram.usage");
        List<String> lines = new ArrayList<>(List.of(text.split("\\s*\\|\\s*", -1)));
        hologram.raw().put("lines", lines);
        save(ctx, hologram);
        ctx.msg("hologram.lines-set", "id", hologram.id(), "count", String.valueOf(lines.size()));
    }

    /** The file hologram named by the second argument; another plugin's is refused. */
    private Hologram editable(CommandCtx ctx) {
        String id = ctx.str(1, "");
        if (id.isEmpty()) throw ctx.fail("hologram.usage");
        Hologram hologram = module.store().get(id);
        if (hologram == null) throw ctx.fail("hologram.unknown", "id", id);
        if (hologram.owned()) throw ctx.fail("hologram.owned", "id", hologram.id(), "owner", hologram.owner());
        return hologram;
    }

    /** Writes the raw document and brings the hologram back from what the file now says. */
    private void save(CommandCtx ctx, Hologram hologram) {
        module.store().save(hologram);
        // save does nothing without modules/hologram.yml, and the store skips an unusable entry.
        if (module.store().get(hologram.id()) == null) throw ctx.fail("hologram.not-saved", "id", hologram.id());
        module.refresh(hologram.id());
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) return List.of("create", "list", "delete", "move", "lines");
        String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
        if (index == 1 && List.of("delete", "remove", "move", "lines").contains(sub)) {
            List<String> ids = new ArrayList<>();
            for (Hologram hologram : module.store().all().values()) {
                if (!hologram.owned()) ids.add(hologram.id());
            }
            return ids;
        }
        return List.of();
    }
}
