/*
 * Turns on the kits module: it builds a KitService, reads the kit files, publishes the service and
 * keeps each online player's claim cache in step with joins and quits. It also registers /kit.
 * With no argument, the command delivers queued items and then opens the picker. "edit" opens the
 * editor menus behind their own permission, and any other word claims the kit of that name. A
 * reload re-reads the kit files only, leaving cached claims as they are.
 */
package net.lorletix.basics.module.kit;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.gui.MenuLayout;
import net.lorletix.basics.core.module.ModuleContext;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * <b>kits</b>: kits defined in {@code kits/*.yml}, claimed from {@code /kit} and edited in game
 * with {@code /kit edit}. Claims and the full-inventory queue live in storage.
 *
 * <p>VIP is looked up lazily (tier requirements, cooldown multiplier), so this module does not
 * depend on it; it loads before VIP.
 */
public final class KitModule implements net.lorletix.basics.core.module.Module {

    /**
     * Null until onEnable runs, which is why onReload checks it before reloading.
     */
    private KitService kits;

    @Override
    public String id() {
        return "kits";
    }

    @Override
    public boolean requiresStorage() {
        return true;
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        ShadowCore core = context.core();
        kits = new KitService(core);
        // The kits are read before the service is published, so the instance handed out already
        // holds them.
        kits.loadKits();
        context.publish(KitService.class, kits);

        // Join starts an asynchronous claim read plus queue delivery. Quit drops the cache and
        // clears the player's delivery and payment marks.
        context.listener(new Listener() {
            @EventHandler
            public void onJoin(PlayerJoinEvent event) {
                kits.load(event.getPlayer());
            }

            @EventHandler
            public void onQuit(PlayerQuitEvent event) {
                kits.unload(event.getPlayer().getUniqueId());
            }
        });
        // Players already online when the module enables get their claims read now.
        for (Player player : Bukkit.getOnlinePlayers()) kits.load(player);

        KitWriter writer = new KitWriter(core.plugin().getDataFolder(), core.customItems(), core.logger());
        context.command("kit", new KitCommand(core, kits, writer, context.menu("kits")));
        // Counts only the kits that parsed; a file that fails is logged and skipped by loadKits.
        context.logger().info("Kits loaded: " + kits.ordered().size());
    }

    @Override
    public void onReload(ModuleContext context) {
        if (kits != null) kits.loadKits();
    }

    /** {@code /kit [id | edit [id]]}. */
    static final class KitCommand extends ShadowCommand {

        /**
         * Checked separately from the base permission, so a player may claim kits without being
         * allowed to edit them.
         */
        private static final String PERM_EDIT = "shadowbasics.command.kit.edit";

        private final KitService kits;
        private final KitWriter writer;
        private final MenuLayout layout;

        KitCommand(ShadowCore core, KitService kits, KitWriter writer, MenuLayout layout) {
            super(core, "kit");
            this.kits = kits;
            this.writer = writer;
            this.layout = layout;
            aliases("kits");
            description("Pick and claim a kit");
            permission("shadowbasics.command.kit");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            if (!ctx.has(0)) {
                // Opening the picker is also when items queued from a full inventory are handed out.
                kits.deliverQueue(player);
                new KitMenu(core, player, kits, layout).open();
                return;
            }
            String first = ctx.str(0);
            // The word "edit" is tested, ignoring case, before any kit lookup, so here it always
            // means the editor.
            if (first.equalsIgnoreCase("edit")) {
                if (!player.hasPermission(PERM_EDIT)) {
                    throw ctx.fail("command.no-permission", "perm", PERM_EDIT);
                }
                if (ctx.has(1)) {
                    // The lookup ignores case, and the editor is given the kit's own id rather
                    // than what was typed.
                    Kit kit = kits.kit(ctx.str(1)).orElseThrow(() -> ctx.fail("kits.unknown", "kit", ctx.str(1)));
                    new KitEditorMenu(core, player, kits, writer, kit.id()).open();
                } else {
                    new KitAdminMenu(core, player, kits, writer).open();
                }
                return;
            }
            Kit kit = kits.kit(first).orElseThrow(() -> ctx.fail("kits.unknown", "kit", first));
            // False means a normal claim: all availability checks, costs and the cooldown record
            // apply.
            kits.claim(player, kit, false);
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            List<String> out = new ArrayList<>();
            // For an editor, argument 0 offers every kit id in menu order plus "edit". Argument 1
            // offers the ids only after "edit". Completions are not filtered by partial here.
            boolean editor = ctx.sender().hasPermission(PERM_EDIT);
            if (index == 0) {
                for (Kit kit : kits.ordered()) out.add(kit.id());
                if (editor) out.add("edit");
            } else if (index == 1 && editor && ctx.str(0, "").equalsIgnoreCase("edit")) {
                for (Kit kit : kits.ordered()) out.add(kit.id());
            }
            return out;
        }
    }
}
