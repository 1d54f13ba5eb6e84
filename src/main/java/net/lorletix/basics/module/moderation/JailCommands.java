/*
 * Admin commands for jail cells, all sharing one ModerationService. SetJail and DelJail write or
 * remove entries under jail.cells.<name> in the moderation module's config file, save it and call
 * configure so the service's cell map is rebuilt. Jails and JailTp only read that map. SetJail,
 * DelJail and JailTp lowercase the cell name before looking it up, so a mixed-case argument finds
 * the cell SetJail stored in lowercase, and their tab completion offers the map's current keys.
 */
package net.lorletix.basics.module.moderation;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;

/** Jail-cell admin commands. */
public final class JailCommands {

    /**
     * Holds only the nested command classes and the shared name pattern, so it is never
     * instantiated.
     */
    private JailCommands() {
    }

    /**
     * Lowercase letters, digits, underscore and hyphen, 1 to 32 characters; because the name
     * becomes one segment of the dotted config path, excluding dots keeps it from creating nested
     * keys, and since input is lowercased first "Cell-A" passes as "cell-a" while "cell a" fails
     * on the space.
     */
    private static final java.util.regex.Pattern VALID =
            java.util.regex.Pattern.compile("[a-z0-9_-]{1,32}");

    /** Create (or move an existing) cell to the sender's position. */
    public static final class SetJail extends ShadowCommand {

        private final ModerationService moderation;

        public SetJail(ShadowCore core, ModerationService moderation) {
            super(core, "setjail");
            this.moderation = moderation;
            aliases("addjail");
            description("Create or move a jail cell at your position");
            permission("shadowbasics.command.setjail");
            playerOnly();
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            org.bukkit.entity.Player player = ctx.player();
            // An empty name means no argument was given and gets the usage message, before the
            // pattern check could report it as a bad name.
            String name = ctx.str(0, "").toLowerCase(java.util.Locale.ROOT);
            if (name.isEmpty()) {
                throw ctx.fail("moderation.jail-set-usage");
            }
            if (!VALID.matcher(name).matches()) {
                throw ctx.fail("moderation.jail-bad-name", "cell", name);
            }
            net.lorletix.basics.core.config.ConfigFile config = core.configs().module("moderation");
            if (config == null) {
                throw ctx.fail("moderation.jail-no-config");
            }

            // Checked before the config is written, because afterwards the cell always exists and
            // the moved/created message could not be chosen.
            boolean existed = moderation.cells().containsKey(name);
            org.bukkit.Location at = player.getLocation();
            String path = "jail.cells." + name;
            config.set(path + ".world", at.getWorld().getName());
            config.set(path + ".x", round(at.getX()));
            config.set(path + ".y", round(at.getY()));
            config.set(path + ".z", round(at.getZ()));
            config.set(path + ".yaw", round(at.getYaw()));
            config.set(path + ".pitch", round(at.getPitch()));
            // Saving and then calling configure rebuilds the in-memory cells from the file, so
            // completion, Jails and JailTp see the new position at once.
            config.save();
            moderation.configure(config);

            // The reply shows block coordinates, not the rounded doubles that were stored.
            ctx.msg(existed ? "moderation.jail-moved" : "moderation.jail-created",
                    "cell", name, "world", at.getWorld().getName(),
                    "x", String.valueOf(at.getBlockX()),
                    "y", String.valueOf(at.getBlockY()),
                    "z", String.valueOf(at.getBlockZ()));
        }

        /**
         * Keeps two decimals: 64.8751 becomes 6487.51, rounds to 6488 and gives 64.88; yaw and
         * pitch floats are widened to double on the way in.
         */
        private static double round(double value) {
            return Math.round(value * 100) / 100.0;
        }

        @Override
        protected java.util.List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? new java.util.ArrayList<>(moderation.cells().keySet()) : java.util.List.of();
        }
    }

    /** Delete a cell from config, after a confirmation when run by a player. */
    public static final class DelJail extends ShadowCommand {

        private final ModerationService moderation;

        public DelJail(ShadowCore core, ModerationService moderation) {
            super(core, "deljail");
            this.moderation = moderation;
            aliases("removejail");
            description("Delete a jail cell");
            permission("shadowbasics.command.deljail");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // The name is checked against the in-memory map, so only cells the service has loaded
            // can be deleted.
            String name = ctx.str(0, "").toLowerCase(java.util.Locale.ROOT);
            if (name.isEmpty()) {
                throw ctx.fail("moderation.jail-del-usage");
            }
            if (!moderation.cells().containsKey(name)) {
                throw ctx.fail("moderation.jail-unknown", "cell", name);
            }
            org.bukkit.entity.Player player = ctx.playerOrNull();
            // The config is fetched again inside the work, since a player's confirmation can run
            // later; if it is gone by then, nothing is deleted and no message is sent.
            Runnable work = () -> {
                net.lorletix.basics.core.config.ConfigFile config = core.configs().module("moderation");
                if (config == null) {
                    return;
                }
                config.set("jail.cells." + name, null);
                config.save();
                moderation.configure(config);
                core.messages().send(ctx.sender(), "moderation.jail-deleted", "cell", name);
            };
            // Counted before any confirmation, so the prompt reports how many players are in the
            // cell when the command was issued.
            int inside = moderation.jailedIn(name);
            // Non-player senders such as the console delete at once with no confirmation.
            if (player == null) {
                work.run();
                return;
            }
            core.confirmations().ask(player,
                    inside > 0 ? "moderation.jail-delete-confirm-occupied"
                            : "moderation.jail-delete-confirm", work,
                    "cell", name, "count", String.valueOf(inside));
        }

        @Override
        protected java.util.List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? new java.util.ArrayList<>(moderation.cells().keySet()) : java.util.List.of();
        }
    }

    /** List the configured cells and how many players are jailed in each. */
    public static final class Jails extends ShadowCommand {

        private final ModerationService moderation;

        public Jails(ShadowCore core, ModerationService moderation) {
            super(core, "jails");
            this.moderation = moderation;
            aliases("jaillist");
            description("List the jail cells");
            permission("shadowbasics.command.jails");
        }

        /**
         * Lists from the service's map, which reflects the config as of the last configure call.
         */
        @Override
        protected void run(CommandCtx ctx) {
            java.util.Map<String, ModerationService.Cell> cells = moderation.cells();
            if (cells.isEmpty()) {
                ctx.msg("moderation.jail-none");
                return;
            }
            ctx.msg("moderation.jail-header", "count", String.valueOf(cells.size()));
            for (ModerationService.Cell cell : cells.values()) {
                ctx.msg("moderation.jail-entry",
                        "cell", cell.name(), "world", cell.world(),
                        "x", String.valueOf((int) cell.x()),
                        "y", String.valueOf((int) cell.y()),
                        "z", String.valueOf((int) cell.z()),
                        "count", String.valueOf(moderation.jailedIn(cell.name())));
            }
        }
    }

    /** Teleport to a cell. */
    public static final class JailTp extends ShadowCommand {

        private final ModerationService moderation;

        public JailTp(ShadowCore core, ModerationService moderation) {
            super(core, "jailtp");
            this.moderation = moderation;
            description("Teleport to a jail cell");
            permission("shadowbasics.command.jailtp");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // A missing argument becomes "", which is not a cell name and so reports an unknown
            // cell.
            String name = ctx.str(0, "").toLowerCase(java.util.Locale.ROOT);
            ModerationService.Cell cell = moderation.cells().get(name);
            if (cell == null) {
                throw ctx.fail("moderation.jail-unknown", "cell", name);
            }
            // The cell's world must be loaded; an unloaded or removed world is reported instead of
            // teleporting.
            org.bukkit.World world = org.bukkit.Bukkit.getWorld(cell.world());
            if (world == null) {
                throw ctx.fail("moderation.jail-world-missing", "cell", name, "world", cell.world());
            }
            // The confirmation is sent right after starting the asynchronous teleport, without
            // waiting for it to finish.
            ctx.player().teleportAsync(new org.bukkit.Location(world,
                    cell.x(), cell.y(), cell.z(), cell.yaw(), cell.pitch()));
            ctx.msg("moderation.jail-teleported", "cell", name);
        }

        @Override
        protected java.util.List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? new java.util.ArrayList<>(moderation.cells().keySet()) : java.util.List.of();
        }
    }
}
