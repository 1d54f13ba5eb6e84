/*
 * Provides warp teleports: a command that teleports by name or opens a paged menu, a menu-only
 * command, and admin commands to create, delete and edit warps. All of these share one WarpService
 * built in onEnable. onEnable configures and loads the service, publishes it, reads optional
 * warmup and cooldown overrides, registers the commands and starts a one-minute timer that flushes
 * recorded uses. onDisable flushes once more, and onReload reconfigures and reloads the same
 * service. The command and the menu both go through the static teleport helper, so cost, overrides
 * and use recording work the same way in both.
 */
package net.lorletix.basics.module.warp;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.gui.Menu;
import net.lorletix.basics.core.gui.MenuLayout;
import net.lorletix.basics.core.gui.MenuParts;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.util.ItemBuilder;
import net.lorletix.basics.module.teleport.TeleportService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /warp <name>} teleport, a paginated warp menu, and admin commands to
 * create/delete/edit warps. Warp use can have a cost, and uses are recorded
 * and flushed periodically.
 */
public final class WarpModule implements net.lorletix.basics.core.module.Module {

    /**
     * Null until onEnable runs; onDisable and onReload check for that and then do nothing.
     */
    private WarpService warps;

    @Override public String id() { return "warps"; }

    @Override public boolean requiresStorage() { return true; }

    @Override public List<String> dependsOn() { return List.of("core", "teleport"); }

    @Override
    public void onEnable(ModuleContext context) {
        ShadowCore core = context.core();
        this.warps = new WarpService(core);
        warps.configure(context.config());
        warps.loadAll();
        context.publish(WarpService.class, warps);
        MenuLayout layout = context.menu("warps");

        // Both stay null when there is no config or no key, and null is passed on to
        // withOverrides. onReload does not read these again, so the commands keep the values given
        // here.
        Duration warmup = context.config() == null ? null : context.config().getDuration("teleport.warmup", null);
        Duration cooldown = context.config() == null ? null : context.config().getDuration("teleport.cooldown", null);

        context.command("warp", new WarpCommand(core, warps, layout, warmup, cooldown));
        context.command("warps", new WarpsCommand(core, warps, layout, warmup, cooldown));
        context.command("setwarp", new SetWarpCommand(core, warps));
        context.command("delwarp", new DelWarpCommand(core, warps));

        // periodically flush the recorded warp uses (every minute).
        long flushTicks = 20L * 60L;
        // 20 ticks per second times 60 gives 1200 ticks, one minute at the normal tick rate. The
        // first flush also waits one full period.
        core.scheduler().globalTimer(warps::flushUses, flushTicks, flushTicks);
    }

    @Override
    public void onDisable() {
        if (warps != null) {
            warps.flushUses();
        }
    }

    @Override
    public void onReload(ModuleContext context) {
        if (warps != null) {
            warps.configure(context.config());
            warps.loadAll();
        }
    }

    // --- shared teleport path used by the command and the menu ------------

    /** False when the teleport service refused the move (and told the player why). */
    static boolean teleport(ShadowCore core, Player player, WarpService warps, WarpService.Warp warp,
                            Duration warmup, Duration cooldown) {
        // Looked up on every call, so the direct path is used whenever the teleport service is
        // absent at that moment.
        TeleportService teleportService = core.serviceOrNull(TeleportService.class);
        // The cost is only passed on through the teleport service; the direct path below does not
        // use it.
        BigDecimal cost = warps.costOf(warp);
        if (teleportService == null) {
            // without the teleport service, teleport directly.
            player.teleportAsync(warp.location());
        } else if (!teleportService.teleport(player, warp.location(),
                teleportService.withOverrides(warmup, cooldown, cost, "warp"))) {
            return false;
        }
        // The use is recorded as soon as the teleport is accepted, without waiting for it to
        // finish.
        warps.recordUse(warp);
        // Callers use true to decide whether to send a success message.
        return true;
    }

    // --- commands -----------------------------------------------------------

    static final class WarpCommand extends ShadowCommand {
        private final WarpService warps;
        private final MenuLayout layout;
        private final Duration warmup;
        private final Duration cooldown;

        WarpCommand(ShadowCore core, WarpService warps, MenuLayout layout, Duration warmup, Duration cooldown) {
            super(core, "warp");
            this.warps = warps;
            this.layout = layout;
            this.warmup = warmup;
            this.cooldown = cooldown;
            description("Teleport to a warp");
            permission("shadowbasics.command.warp");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // With no argument the player gets the menu instead of an error.
            if (!ctx.has(0)) {
                new WarpMenu(core, player, warps, layout, warmup, cooldown).open();
                return;
            }
            String name = ctx.str(0);
            // "edit" is checked before any warp lookup, so this word always means the edit
            // subcommand, whatever the warps are named.
            if (name.equalsIgnoreCase("edit")) {
                edit(ctx);
                return;
            }
            // ctx.fail builds the exception that is thrown to end the command with the given
            // message key and placeholder.
            WarpService.Warp warp = warps.warp(name)
                    .orElseThrow(() -> ctx.fail("warps.unknown", "warp", name));
            if (!warps.canUse(player, warp)) {
                throw ctx.fail("warps.no-access", "warp", warp.name());
            }
            // This message is sent straight after the request, before any warmup has run; a refused
            // teleport has already said why.
            if (WarpModule.teleport(core, player, warps, warp, warmup, cooldown)) {
                ctx.msg("warps.teleported", "warp", warp.name());
            }
        }

        /**
         * Editing needs the setwarp permission on top of the warp permission that /warp itself
         * requires. Whether the field name and value are accepted is decided by WarpService.edit,
         * and a false result becomes edit-failed. The value is everything from the fourth argument
         * on and may be empty.
         */
        private void edit(CommandCtx ctx) {
            if (!ctx.sender().hasPermission("shadowbasics.command.setwarp")) {
                throw ctx.fail("command.no-permission", "perm", "shadowbasics.command.setwarp");
            }
            if (!ctx.has(1) || !ctx.has(2)) {
                ctx.raw("<red>Usage: /warp edit <name> <icon|permission|category|description|cost> <value>");
                return;
            }
            String name = ctx.str(1);
            String field = ctx.str(2);
            String value = ctx.rest(3);
            if (!warps.edit(name, field, value)) {
                throw ctx.fail("warps.edit-failed", "warp", name);
            }
            ctx.msg("warps.edited", "warp", name, "field", field, "value", value);
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            Player player = ctx.playerOrNull();
            if (player == null) {
                return List.of();
            }
            // The first argument offers the warps this player may see, plus "edit" for players who
            // can set warps.
            if (index == 0) {
                List<String> options = new ArrayList<>(warps.namesFor(player));
                if (player.hasPermission("shadowbasics.command.setwarp")) {
                    options.add("edit");
                }
                return options;
            }
            // After "edit", every warp is offered, not only those visible to this player.
            if (index == 1 && "edit".equalsIgnoreCase(ctx.str(0))) {
                List<String> names = new ArrayList<>();
                for (WarpService.Warp warp : warps.all()) {
                    names.add(warp.name());
                }
                return names;
            }
            if (index == 2 && "edit".equalsIgnoreCase(ctx.str(0))) {
                return List.of("icon", "permission", "category", "description", "cost");
            }
            return List.of();
        }
    }

    static final class WarpsCommand extends ShadowCommand {
        private final WarpService warps;
        private final MenuLayout layout;
        private final Duration warmup;
        private final Duration cooldown;

        WarpsCommand(ShadowCore core, WarpService warps, MenuLayout layout, Duration warmup, Duration cooldown) {
            super(core, "warps");
            this.warps = warps;
            this.layout = layout;
            this.warmup = warmup;
            this.cooldown = cooldown;
            aliases("warplist");
            description("Open the warp menu");
            permission("shadowbasics.command.warp");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            new WarpMenu(core, ctx.player(), warps, layout, warmup, cooldown).open();
        }
    }

    static final class SetWarpCommand extends ShadowCommand {
        private final WarpService warps;

        SetWarpCommand(ShadowCore core, WarpService warps) {
            super(core, "setwarp");
            this.warps = warps;
            aliases("createwarp");
            description("Create a warp at your position");
            permission("shadowbasics.command.setwarp");
            playerOnly();
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) {
                throw ctx.fail("warps.set-usage");
            }
            Player player = ctx.player();
            // When no category is given, the warp goes into "main".
            String category = ctx.str(1, "main");
            if (!warps.create(player, name, player.getLocation(), category)) {
                // Any false result from create is reported as storage being unavailable.
                throw ctx.fail("common.storage-unavailable");
            }
            ctx.msg("warps.created", "warp", name, "category", category);
        }
    }

    static final class DelWarpCommand extends ShadowCommand {
        private final WarpService warps;

        DelWarpCommand(ShadowCore core, WarpService warps) {
            super(core, "delwarp");
            this.warps = warps;
            aliases("removewarp");
            description("Delete a warp");
            permission("shadowbasics.command.delwarp");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) {
                throw ctx.fail("warps.delete-usage");
            }
            WarpService.Warp warp = warps.warp(name).orElseThrow(() -> ctx.fail("warps.unknown", "warp", name));
            // Console deletes at once, while a player must confirm first. Both paths delete by the
            // resolved warp's name, not the typed text.
            Player player = ctx.playerOrNull();
            if (player == null) {
                warps.delete(warp.name());
                ctx.msg("warps.deleted", "warp", warp.name());
                return;
            }
            core.confirmations().ask(player, "warps.delete-confirm", () -> {
                warps.delete(warp.name());
                core.messages().send(player, "warps.deleted", "warp", warp.name());
            }, "warp", warp.name());
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index != 0) {
                return List.of();
            }
            List<String> names = new ArrayList<>();
            for (WarpService.Warp warp : warps.all()) {
                names.add(warp.name());
            }
            return names;
        }
    }

    // --- the warp menu ------------------------------------------------------

    static final class WarpMenu extends Menu {
        private final WarpService warps;
        private final MenuLayout layout;
        private final Duration warmup;
        private final Duration cooldown;
        /**
         * A zero-based page index that survives refreshes and is clamped in build when the list
         * shrinks.
         */
        private int page;

        WarpMenu(ShadowCore core, Player viewer, WarpService warps, MenuLayout layout, Duration warmup, Duration cooldown) {
            super(core, viewer);
            this.warps = warps;
            this.layout = layout;
            this.warmup = warmup;
            this.cooldown = cooldown;
        }

        @Override
        protected Component title() {
            return layout.title("<gradient:#00FF87:#60EFFF>Warps</gradient>");
        }

        @Override
        protected int rows() {
            return layout.rows(6);
        }

        /**
         * Pages the warps visible to the viewer over the layout's content slots. For example, 28
         * slots and 60 warps give maxPage = 59 / 28 = 2, and page 2 shows indexes 56 to 59. With
         * no warps, -1 / 28 truncates to 0. The inner Math.max keeps a layout with no slots from
         * dividing by zero.
         */
        @Override
        protected void build() {
            int rows = rows();
            MenuParts.paintBackground(this, layout, rows, (slot, stack) -> set(slot, stack));
            List<WarpService.Warp> all = warps.visibleTo(viewer);
            int[] slots = layout.contentSlots(rows);
            int perPage = slots.length;
            int maxPage = Math.max(0, (all.size() - 1) / Math.max(1, perPage));
            page = Math.min(page, maxPage);
            for (int i = 0; i < perPage; i++) {
                int index = page * perPage + i;
                if (index >= all.size()) {
                    break;
                }
                WarpService.Warp warp = all.get(index);
                // Access is checked once at build time, and a click acts on that value until the
                // menu is rebuilt.
                boolean allowed = warps.canUse(viewer, warp);
                set(slots[i], icon(warp, allowed), event -> {
                    if (!allowed) {
                        core.messages().send(viewer, "warps.no-access", "warp", warp.name());
                        return;
                    }
                    close();
                    // The result is ignored; a refused teleport has already told the player why.
                    WarpModule.teleport(core, viewer, warps, warp, warmup, cooldown);
                });
            }
            if (page > 0) {
                set(rows * 9 - 9, MenuParts.previousPage(core, viewer, page + 1, maxPage + 1), e -> {
                    page--; playClick(); refresh();
                });
            }
            if (page < maxPage) {
                set(rows * 9 - 1, MenuParts.nextPage(core, viewer, page + 1, maxPage + 1), e -> {
                    page++; playClick(); refresh();
                });
            }
            set(rows * 9 - 5, MenuParts.close(core, viewer), e -> close());
        }

        /**
         * Locked warps show as gray dye without glow and use the locked name and hint keys. A
         * non-blank description is parsed as markup and followed by a blank line. The cost line
         * appears only for a positive cost, and the world shows "?" when it is null.
         */
        private ItemStack icon(WarpService.Warp warp, boolean allowed) {
            List<Component> lore = new ArrayList<>();
            if (warp.description() != null && !warp.description().isBlank()) {
                lore.add(core.messages().parse(warp.description()));
                lore.add(Component.empty());
            }
            if (warp.category() != null) {
                lore.add(core.messages().render(viewer, "warps.menu-category", "category", warp.category()));
            }
            lore.add(core.messages().render(viewer, "warps.menu-world", "world",
                    warp.location().getWorld() == null ? "?" : warp.location().getWorld().getName()));
            BigDecimal cost = warps.costOf(warp);
            if (cost.signum() > 0) {
                lore.add(core.messages().render(viewer, "warps.menu-cost", "cost", cost.toPlainString()));
            }
            lore.add(Component.empty());
            lore.add(core.messages().render(viewer, allowed ? "warps.menu-click" : "warps.menu-locked"));
            return ItemBuilder.of(allowed ? warp.iconMaterial() : Material.GRAY_DYE)
                    .name(core.messages().render(viewer, allowed ? "warps.menu-entry" : "warps.menu-entry-locked", "warp", warp.name()))
                    .lore(lore)
                    .glow(allowed)
                    .hideAll()
                    .build();
        }

        private String categoryOf(WarpService.Warp warp) {
            return warp.category() == null ? "" : warp.category().toLowerCase(Locale.ROOT);
        }
    }
}
