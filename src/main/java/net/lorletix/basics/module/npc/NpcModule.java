/*
 * Runs the NPC module: on enable it builds an NpcService, configures and loads it, publishes it,
 * sweeps every loaded world for leftover mannequins, then starts a repeating tick, a click
 * listener and the /npc command. A click on an entity that the service maps to an Npc is cancelled
 * and, after an optional permission check, passes that NPC's left or right action list to the core
 * action runner. The nested command edits an Npc in place, then saves and respawns it through
 * changed, so npcs.yml and the live mannequin follow each edit. Reload and disable both call
 * despawnAll first.
 */
package net.lorletix.basics.module.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.text.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Mannequin NPCs from npcs.yml: kept in the world, turned towards nearby players, and running
 * their action lists when clicked. {@code /npc} creates and edits them.
 */
public final class NpcModule implements net.lorletix.basics.core.module.Module {

    /**
     * Both fields are set in onEnable, and every other method relies on that; onDisable checks
     * npcs for null in case onEnable never ran.
     */
    private ShadowCore core;
    private NpcService npcs;

    @Override
    public String id() {
        return "npc";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        core = context.core();
        npcs = new NpcService(core);
        npcs.configure(context.config());
        npcs.load();
        context.publish(NpcService.class, npcs);
        // Nothing is tracked yet, so this clears every tagged mannequin a crash left behind.
        sweepAll();

        // The tick spawns the NPCs (from the first pass on) and turns their heads; a quarter
        // second keeps the turning smooth enough. Switched off in the config, nothing spawns.
        context.timer(() -> {
            // The enabled flag is checked on every run rather than once, so a reload that switches
            // the module off stops the tick without cancelling the timer.
            if (npcs.enabled()) npcs.tick();
        }, 20L, 5L);
        context.listener(new ClickListener());
        context.command("npc", new NpcCommand(core, npcs));
    }

    @Override
    public void onReload(ModuleContext context) {
        // Despawn before load: load forgets NPCs dropped from the file, and their mannequins
        // would otherwise stay behind untracked.
        npcs.despawnAll();
        npcs.configure(context.config());
        npcs.load();
        sweepAll();
    }

    @Override
    public void onDisable() {
        // npcs is still null when onEnable never ran, and then there is nothing to despawn.
        if (npcs != null) npcs.despawnAll();
    }

    /**
     * Adds up what NpcService.sweep reports for each world and logs only a nonzero total. For
     * example, 2 in one world and 1 in another logs "Removed 3 leftover NPC entities."
     */
    private void sweepAll() {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) removed += npcs.sweep(world);
        if (removed > 0) core.logger().info("Removed " + removed + " leftover NPC entities.");
    }

    private final class ClickListener implements Listener {

        @EventHandler(ignoreCancelled = true)
        public void onRightClick(PlayerInteractEntityEvent event) {
            // of returns null for any entity that is not an NPC, and the event then passes through
            // untouched.
            Npc npc = npcs.of(event.getRightClicked());
            if (npc == null) return;
            // The event is cancelled before the hand check, so the off-hand event is cancelled too
            // even though it runs nothing.
            event.setCancelled(true);
            // The event fires once for each hand; only the main hand runs the actions.
            if (event.getHand() != EquipmentSlot.HAND) return;
            use(event.getPlayer(), npc, npc.rightClick());
        }

        /** The mannequin is invulnerable, so a hit never reaches the damage event; this one comes first. */
        @EventHandler(ignoreCancelled = true)
        public void onLeftClick(PrePlayerAttackEntityEvent event) {
            Npc npc = npcs.of(event.getAttacked());
            if (npc == null) return;
            event.setCancelled(true);
            use(event.getPlayer(), npc, npc.leftClick());
        }

        private void use(Player player, Npc npc, List<String> actions) {
            // A null or blank permission lets everyone use the NPC. Otherwise a player without the
            // node gets the no-permission message and no action runs.
            if (npc.permission() != null && !npc.permission().isBlank() && !player.hasPermission(npc.permission())) {
                core.messages().send(player, "command.no-permission", "perm", npc.permission());
                return;
            }
            core.actions().run(player, actions);
        }
    }

    /**
     * {@code /npc create|remove|list|name|skin|pose|description|permission|click}.
     */
    static final class NpcCommand extends ShadowCommand {

        /**
         * These are offered at argument 0 for tab completion; run also accepts "delete" as an
         * alias of remove, which is not listed.
         */
        private static final List<String> SUBCOMMANDS = List.of(
                "create", "remove", "list", "name", "skin", "pose", "description", "permission", "click");

        private final NpcService npcs;

        NpcCommand(ShadowCore core, NpcService npcs) {
            super(core, "npc");
            this.npcs = npcs;
            description("Create and edit NPCs");
            permission("shadowbasics.command.npc");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // Creating spawns at once, which a switched-off module must not do.
            if (!npcs.enabled()) throw ctx.fail("npc.disabled");
            // A missing first argument defaults to the empty string, which falls through to the
            // usage failure.
            String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
            switch (sub) {
                case "create" -> create(ctx);
                case "remove", "delete" -> {
                    Npc npc = target(ctx);
                    npcs.remove(npc);
                    ctx.msg("npc.removed", "id", npc.id());
                }
                case "list" -> list(ctx);
                case "name", "skin", "pose", "description", "permission" -> edit(ctx, sub);
                case "click" -> click(ctx);
                default -> throw ctx.fail("npc.usage");
            }
        }

        private void create(CommandCtx ctx) {
            // The id is lower-cased before the pattern check, so "Guard" is stored as "guard".
            String id = ctx.str(1, "").toLowerCase(Locale.ROOT);
            if (id.isEmpty()) throw ctx.fail("npc.usage");
            // The id becomes a key in npcs.yml.
            if (!id.matches("[a-z0-9_-]{1,32}")) throw ctx.fail("npc.bad-id", "id", id);
            if (npcs.byId(id) != null) throw ctx.fail("npc.exists", "id", id);
            // Everything after the id is the display name; with none given, the id doubles as the
            // name. The NPC stands at the sender's current location.
            String name = ctx.rest(2);
            npcs.create(id, ctx.player().getLocation(), name.isBlank() ? id : name);
            ctx.msg("npc.created", "id", id);
        }

        private void list(CommandCtx ctx) {
            if (npcs.all().isEmpty()) {
                ctx.msg("npc.none");
                return;
            }
            ctx.msg("npc.list-header", "count", String.valueOf(npcs.all().size()));
            for (Npc npc : npcs.all().values()) {
                Location at = npc.location();
                ctx.msg("npc.list-entry",
                        "id", npc.id(),
                        "name", MessageService.formatted(npc.displayName()),
                        "world", at.getWorld() == null ? "?" : at.getWorld().getName(),
                        "x", String.valueOf(at.getBlockX()),
                        "y", String.valueOf(at.getBlockY()),
                        "z", String.valueOf(at.getBlockZ()));
            }
        }

        private void edit(CommandCtx ctx, String field) {
            Npc npc = target(ctx);
            String value = ctx.rest(2);
            if (value.isBlank()) throw ctx.fail("npc.usage");
            // "none" clears the optional settings.
            boolean none = value.equalsIgnoreCase("none");
            switch (field) {
                case "name" -> npc.displayName(value);
                case "skin" -> npc.skin(none ? null : value);
                case "pose" -> {
                    try {
                        // The value is upper-cased and then checked against the Pose enum, so any
                        // case is accepted. An unknown name throws IllegalArgumentException, which
                        // is turned into npc.bad-pose.
                        npc.pose(Pose.valueOf(value.toUpperCase(Locale.ROOT)).name());
                    } catch (IllegalArgumentException e) {
                        throw ctx.fail("npc.bad-pose", "pose", value);
                    }
                }
                // Lines are split on "|" with the spaces around it dropped: "Hello | Visit the
                // shop" gives the two lines "Hello" and "Visit the shop".
                case "description" -> npc.description(none ? List.of() : List.of(value.split("\\s*\\|\\s*")));
                // Only "permission" reaches this default, because run sends edit nothing but the
                // five listed fields.
                default -> npc.permission(none ? null : value);
            }
            changed(npc);
            ctx.msg("npc.updated", "id", npc.id(), "field", field, "value", value);
        }

        /** {@code /npc click <id> <left|right> add <action>} or {@code ... clear}. */
        private void click(CommandCtx ctx) {
            Npc npc = target(ctx);
            String side = ctx.str(2, "").toLowerCase(Locale.ROOT);
            // actions is the NPC's live list, so add and clear below change the NPC directly
            // before changed saves it.
            List<String> actions = switch (side) {
                case "left" -> npc.leftClick();
                case "right" -> npc.rightClick();
                default -> throw ctx.fail("npc.usage");
            };
            switch (ctx.str(3, "").toLowerCase(Locale.ROOT)) {
                case "add" -> {
                    String action = ctx.rest(4);
                    if (action.isBlank()) throw ctx.fail("npc.usage");
                    actions.add(action);
                    changed(npc);
                    ctx.msg("npc.click-added", "id", npc.id(), "side", side, "action", action);
                }
                case "clear" -> {
                    actions.clear();
                    changed(npc);
                    ctx.msg("npc.click-cleared", "id", npc.id(), "side", side);
                }
                default -> throw ctx.fail("npc.usage");
            }
        }

        private Npc target(CommandCtx ctx) {
            // Unlike create, this lookup does not lower-case the id first.
            String id = ctx.str(1, "");
            if (id.isEmpty()) throw ctx.fail("npc.usage");
            Npc npc = npcs.byId(id);
            if (npc == null) throw ctx.fail("npc.unknown", "id", id);
            return npc;
        }

        /** Saves, and spawns it afresh so the mannequin shows the change (a cleared description too). */
        private void changed(Npc npc) {
            npcs.save();
            npcs.spawn(npc);
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // partial is not used here; each branch returns its full list of suggestions.
            if (index == 0) return SUBCOMMANDS;
            String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
            // Every subcommand except create and list takes an NPC id as its first argument.
            if (index == 1 && !sub.equals("create") && !sub.equals("list")) return npcs.ids();
            if (index == 2 && sub.equals("pose")) {
                List<String> poses = new ArrayList<>();
                // Pose names are suggested in lower case; edit upper-cases them back before the
                // lookup.
                for (Pose pose : Pose.values()) poses.add(pose.name().toLowerCase(Locale.ROOT));
                return poses;
            }
            if (index == 2 && sub.equals("click")) return List.of("left", "right");
            if (index == 3 && sub.equals("click")) return List.of("add", "clear");
            // "none" is suggested only for the three settings that it clears.
            if (index == 2 && (sub.equals("skin") || sub.equals("permission") || sub.equals("description"))) {
                return List.of("none");
            }
            return List.of();
        }
    }
}
