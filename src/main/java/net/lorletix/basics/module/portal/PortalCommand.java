/*
 * Implements the /portal command, which sends its first argument to one of six handlers that all
 * work through the shared PortalService. Each handler reads its own arguments from the context. A
 * bad argument is reported by throwing the failure the context builds, and a missing argument
 * prints a raw usage line. The command can give the selection wand, create portals from the
 * player's two selected corners, delete or edit a portal, teleport to one, and list them all. Tab
 * completion suggests subcommands, portal ids and edit fields.
 */
package net.lorletix.basics.module.portal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * {@code /portal} — create portals from an in-game selection and manage them.
 */
final class PortalCommand extends ShadowCommand {

    private final PortalService service;

    /**
     * Registers the command under the name portal, with its description and permission, and marks
     * it as audited.
     */
    PortalCommand(final ShadowCore core, final PortalService service) {
        super(core, "portal");
        this.service = service;
        description("Create and manage portals");
        permission("shadowbasics.command.portal");
        audited();
    }

    @Override
    protected void run(final CommandCtx ctx) {
        // With no argument the command falls back to list. Any unrecognised word also reaches the
        // default branch, so a typo shows the list instead of an error.
        final String sub = ctx.str(0, "list").toLowerCase(Locale.ROOT);
        switch (sub) {
            case "wand" -> wand(ctx);
            case "create" -> create(ctx);
            case "delete", "remove" -> delete(ctx);
            case "edit" -> edit(ctx);
            case "tp" -> teleport(ctx);
            default -> list(ctx);
        }
    }

    private void wand(final CommandCtx ctx) {
        final Player player = ctx.player();
        player.getInventory().addItem(service.wand());
        ctx.msg("portal.wand-given");
    }

    private void create(final CommandCtx ctx) {
        final Player player = ctx.player();
        final String id = ctx.str(1);
        if (id == null) {
            ctx.raw("<red>Usage: /portal create <id> [action]");
            return;
        }
        // The duplicate check lowercases the id first, so creating Spawn is refused when a portal
        // keyed spawn already exists.
        if (service.all().containsKey(id.toLowerCase(Locale.ROOT))) {
            throw ctx.fail("portal.already-exists", "id", id);
        }
        // The selection can be null, or it can hold only one corner, so both corners must be
        // present before either one is used.
        final Location[] corners = service.selectionOf(player);
        if (corners == null || corners[0] == null || corners[1] == null) {
            throw ctx.fail("portal.no-selection");
        }
        // Comparing the worlds stops a cuboid from being built across two worlds.
        if (!corners[0].getWorld().equals(corners[1].getWorld())) {
            throw ctx.fail("portal.corners-different-worlds");
        }
        // A placeholder action the player edits afterwards; portals without actions
        // are skipped when loaded.
        final String action = ctx.has(2) ? ctx.rest(2) : "message:<gray>This portal does nothing yet.";
        // The service reports a failed creation by returning false, which becomes a
        // portal.create-failed error naming the id.
        if (!service.create(id, corners[0], corners[1], action)) {
            throw ctx.fail("portal.create-failed", "id", id);
        }
        ctx.msg("portal.created", "id", id.toLowerCase(Locale.ROOT));
    }

    private void delete(final CommandCtx ctx) {
        final String id = ctx.str(1);
        if (id == null) {
            ctx.raw("<red>Usage: /portal delete <id>");
            return;
        }
        if (!service.delete(id)) {
            throw ctx.fail("portal.unknown", "id", id);
        }
        ctx.msg("portal.deleted", "id", id.toLowerCase(Locale.ROOT));
    }

    private void edit(final CommandCtx ctx) {
        final String id = ctx.str(1);
        final String field = ctx.str(2);
        // The value is everything from the fourth argument on, so a title or an action can contain
        // spaces. A blank value counts as a usage error.
        final String value = ctx.rest(3);
        if (id == null || field == null || value.isBlank()) {
            ctx.raw("<red>Usage: /portal edit <id> <permission|cooldown|cost|vip|playtime|title|denied-message|trigger-block|action> <value>");
            return;
        }
        if (!service.edit(id, field, value)) {
            throw ctx.fail("portal.edit-failed", "field", field);
        }
        ctx.msg("portal.edited", "id", id.toLowerCase(Locale.ROOT), "field", field, "value", value);
    }

    private void teleport(final CommandCtx ctx) {
        final Player player = ctx.player();
        // A missing id is looked up as an empty string rather than null, and the lookup lowercases
        // the id just as create and delete do.
        final PortalModule.Portal portal = service.all().get(ctx.str(1, "").toLowerCase(Locale.ROOT));
        if (portal == null) {
            throw ctx.fail("portal.unknown", "id", ctx.str(1, ""));
        }
        final World world = Bukkit.getWorld(portal.world());
        if (world == null) {
            throw ctx.fail("world.unknown", "world", portal.world());
        }
        // This aims for the centre of the footprint, one block above the top. For example, minX 10
        // and maxX 13 give 23 / 2.0 + 0.5 = 12.0. The int sum is divided by 2.0, so odd sums keep
        // their half block.
        player.teleportAsync(new Location(world, (portal.minX() + portal.maxX()) / 2.0 + 0.5,
                portal.maxY() + 1.0, (portal.minZ() + portal.maxZ()) / 2.0 + 0.5));
        ctx.msg("portal.teleported", "id", portal.id());
    }

    private void list(final CommandCtx ctx) {
        if (service.isEmpty()) {
            ctx.msg("portal.none");
            return;
        }
        ctx.msg("portal.list-header", "count", String.valueOf(service.count()));
        for (final PortalModule.Portal portal : service.all().values()) {
            ctx.msg("portal.list-entry",
                    "id", portal.id(), "world", portal.world(),
                    "from", portal.minX() + ", " + portal.minY() + ", " + portal.minZ(),
                    "to", portal.maxX() + ", " + portal.maxY() + ", " + portal.maxZ());
        }
    }

    @Override
    protected List<String> complete(final CommandCtx ctx, final int index, final String partial) {
        if (index == 0) {
            return List.of("wand", "create", "delete", "edit", "tp", "list");
        }
        final String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
        // The second argument lists portal ids for every subcommand except create and wand. Create
        // takes a new id, and wand takes no id.
        if (index == 1 && !sub.equals("create") && !sub.equals("wand")) {
            return new ArrayList<>(service.all().keySet());
        }
        if (index == 2 && sub.equals("edit")) {
            return List.of("permission", "cooldown", "cost", "vip", "playtime", "title", "denied-message",
                    "trigger-block", "action");
        }
        return List.of();
    }
}
