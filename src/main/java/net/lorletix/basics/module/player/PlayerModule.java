/*
 * Registers the player module: it builds one nickname service and a set of per-player commands
 * (health, flight, game mode, speed, items, containers, inventory viewing, ping, last-seen) on the
 * shared core. onEnable creates and configures the nickname service, publishes it and hands that
 * same instance to the listener and both nickname commands. onReload only re-reads configuration
 * into that existing instance. The fly and god commands write flags into a player profile when a
 * profile service and a loaded profile are present. Tab completion for player arguments comes from
 * the shared onlineNames helper.
 */
package net.lorletix.basics.module.player;

import java.util.List;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.module.Module;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Commands that concern a single player: health, locomotion, inventory helpers
 * and the nickname system.
 */
public final class PlayerModule implements Module {

    /**
     * Set only in onEnable and null before it, so onReload must guard against a reload that
     * arrives before the module has been enabled.
     */
    private NickService nicks;

    @Override public String id() { return "player"; }

    @Override public List<String> dependsOn() { return List.of("core"); }

    @Override
    public void onEnable(ModuleContext ctx) {
        ShadowCore core = ctx.core();

        // The service is configured before it is published and passed on, so the listener and both
        // commands start with configuration already applied and share this one instance.
        nicks = new NickService(core);
        nicks.configure(ctx.config());
        ctx.publish(NickService.class, nicks);
        ctx.listener(new NickListener(core, nicks));

        ctx.command("nick", new NickCommand(core, nicks));
        ctx.command("realname", new NickCommand.RealNameCommand(core, nicks));

        ctx.command("heal", new HealCommand(core));
        ctx.command("feed", new FeedCommand(core));
        ctx.command("fly", new FlyCommand(core));
        ctx.command("god", new GodCommand(core));
        ctx.command("gamemode", new GameModeCommand(core));
        ctx.command("speed", new SpeedCommand(core));
        ctx.command("repair", new RepairCommand(core));
        ctx.command("hat", new HatCommand(core));
        ctx.command("more", new MoreCommand(core));
        ctx.command("workbench", new ContainerCommand(core, "workbench", List.of("craft", "wb")));
        ctx.command("enderchest", new ContainerCommand(core, "enderchest", List.of("ec")));
        ctx.command("trash", new TrashCommand(core));
        ctx.command("invsee", new InvseeCommand(core));
        ctx.command("clearinventory", new ClearInventoryCommand(core));
        ctx.command("suicide", new SuicideCommand(core));
        ctx.command("ping", new PingCommand(core));
        ctx.command("seen", new SeenCommand(core));
    }

    @Override
    public void onReload(ModuleContext ctx) {
        // Reconfigures in place rather than creating a new service, so everything holding the
        // published instance picks up the new settings.
        if (nicks != null) nicks.configure(ctx.config());
    }

    static final class HealCommand extends ShadowCommand {
        HealCommand(ShadowCore core) {
            super(core, "heal");
            description("Restore health, hunger and clear effects");
            permission("shadowbasics.command.heal");
        }

        @Override
        protected void run(CommandCtx ctx) {
            // With no argument the sender is the target; a named player must be online.
            Player target = ctx.onlinePlayerOrSelf(0);
            AttributeInstance maxHealth = target.getAttribute(Attribute.MAX_HEALTH);
            // Falls back to 20 health when the player has no max-health attribute; otherwise uses
            // its current value, modifiers included.
            target.setHealth(maxHealth == null ? 20 : maxHealth.getValue());
            target.setFoodLevel(20);
            target.setSaturation(20);
            target.setFireTicks(0);
            // Each active effect is removed by its type.
            target.getActivePotionEffects().forEach(effect -> target.removePotionEffect(effect.getType()));
            // playerOrNull is null for a console sender, so console use always takes the other
            // branch and the target is told who healed them.
            if (target.equals(ctx.playerOrNull())) {
                ctx.msg("player.healed");
            } else {
                ctx.msg("player.healed-other", "player", target.getName());
                core.messages().send(target, "player.healed-by", "player", ctx.sender().getName());
            }
        }

        @Override
        protected java.util.List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    static final class FeedCommand extends ShadowCommand {
        FeedCommand(ShadowCore core) {
            super(core, "feed");
            aliases("eat");
            description("Restore hunger");
            permission("shadowbasics.command.feed");
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player target = ctx.onlinePlayerOrSelf(0);
            target.setFoodLevel(20);
            target.setSaturation(20);
            // Unlike heal, a player fed by someone else gets no message of their own.
            if (target.equals(ctx.playerOrNull())) ctx.msg("player.fed");
            else ctx.msg("player.fed-other", "player", target.getName());
        }

        @Override
        protected java.util.List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    static final class FlyCommand extends ShadowCommand {
        FlyCommand(ShadowCore core) {
            super(core, "fly");
            description("Toggle flight");
            permission("shadowbasics.command.fly");
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player target = ctx.onlinePlayerOrSelf(0);
            // With no second argument the current state is flipped.
            boolean enable = !target.getAllowFlight();
            // Any second argument other than "on" (case ignored) turns flight off, so "/fly Alex
            // yes" disables it.
            if (ctx.has(1)) enable = ctx.str(1).equalsIgnoreCase("on");
            target.setAllowFlight(enable);
            // Only a player who is airborne when flight is removed is dropped and protected; 20 *
            // 3 is 60 ticks, three seconds at the standard 20 ticks per second.
            if (!enable && target.isFlying()) {
                target.setFlying(false);
                // Short invulnerability so the drop does not hurt.
                target.setNoDamageTicks(20 * 3);
            }

            // Store the flight state on the profile.
            boolean flying = enable;
            ProfileService profiles = core.serviceOrNull(ProfileService.class);
            if (profiles != null) {
                // Nothing is stored when the profile service is absent or holds no profile for
                // this player.
                profiles.of(target.getUniqueId()).ifPresent(p -> p.flag(PlayerProfile.Flag.FLY, flying));
            }

            core.messages().send(target, enable ? "player.fly-on" : "player.fly-off");
            if (!target.equals(ctx.playerOrNull())) {
                ctx.msg("player.fly-other", "player", target.getName(), "state", enable ? "on" : "off");
            }
        }

        @Override
        protected java.util.List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) return onlineNames();
            if (index == 1) return List.of("on", "off");
            return List.of();
        }
    }

    static final class GodCommand extends ShadowCommand {
        GodCommand(ShadowCore core) {
            super(core, "god");
            description("Toggle invulnerability");
            permission("shadowbasics.command.god");
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player target = ctx.onlinePlayerOrSelf(0);
            // There is no on/off argument here; each call flips the current invulnerability.
            boolean enable = !target.isInvulnerable();
            target.setInvulnerable(enable);
            ProfileService profiles = core.serviceOrNull(ProfileService.class);
            if (profiles != null) {
                profiles.of(target.getUniqueId()).ifPresent(p -> p.flag(PlayerProfile.Flag.GOD, enable));
            }
            // Only the target is told; a sender acting on someone else gets no confirmation.
            core.messages().send(target, enable ? "player.god-on" : "player.god-off");
        }

        @Override
        protected java.util.List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    static final class GameModeCommand extends ShadowCommand {
        GameModeCommand(ShadowCore core) {
            super(core, "gamemode");
            aliases("gm");
            description("Change game mode");
            permission("shadowbasics.command.gamemode");
        }

        @Override
        protected void run(CommandCtx ctx) {
            // str returns null when the argument is missing, which yields the usage line instead
            // of an error key.
            String raw = ctx.str(0);
            if (raw == null) {
                ctx.raw("<red>Usage: /gamemode <survival|creative|adventure|spectator> [player]");
                return;
            }
            // Lower-cased with the root locale so matching does not depend on the server's
            // language; "SP" or "3" both resolve to spectator, and anything unmatched becomes null
            // and fails below.
            GameMode mode = switch (raw.toLowerCase(java.util.Locale.ROOT)) {
                case "0", "s", "survival" -> GameMode.SURVIVAL;
                case "1", "c", "creative" -> GameMode.CREATIVE;
                case "2", "a", "adventure" -> GameMode.ADVENTURE;
                case "3", "sp", "spectator" -> GameMode.SPECTATOR;
                default -> null;
            };
            if (mode == null) throw ctx.fail("player.unknown-gamemode", "mode", raw);

            // The mode is argument 0, so the optional target is argument 1.
            Player target = ctx.onlinePlayerOrSelf(1);
            target.setGameMode(mode);
            // The mode name is sent in lower case, for example "creative".
            core.messages().send(target, "player.gamemode-set", "mode", mode.name().toLowerCase(java.util.Locale.ROOT));
            if (!target.equals(ctx.playerOrNull())) {
                ctx.msg("player.gamemode-other", "player", target.getName(), "mode", mode.name().toLowerCase(java.util.Locale.ROOT));
            }
        }

        @Override
        protected java.util.List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) return List.of("survival", "creative", "adventure", "spectator");
            if (index == 1) return onlineNames();
            return List.of();
        }
    }

    static final class SpeedCommand extends ShadowCommand {
        SpeedCommand(ShadowCore core) {
            super(core, "speed");
            description("Change walk or fly speed");
            permission("shadowbasics.command.speed");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // `/speed 5` and `/speed fly 5` both work, defaulting to the current mode.
            String first = ctx.str(0);
            if (first == null) {
                ctx.raw("<red>Usage: /speed [walk|fly] <1-10>");
                return;
            }

            boolean fly;
            String amountRaw;
            // A leading "walk" or "fly" keyword shifts the amount to the second argument.
            if (first.equalsIgnoreCase("walk") || first.equalsIgnoreCase("fly")) {
                fly = first.equalsIgnoreCase("fly");
                amountRaw = ctx.str(1);
            } else {
                // Without a keyword the speed kind follows whether the player is flying right now:
                // "/speed 5" while airborne changes fly speed.
                fly = ctx.player().isFlying();
                amountRaw = first;
            }
            if (amountRaw == null) {
                ctx.raw("<red>Usage: /speed [walk|fly] <1-10>");
                return;
            }

            float value;
            try { value = Float.parseFloat(amountRaw); }
            catch (NumberFormatException e) { throw ctx.fail("player.invalid-speed", "value", amountRaw); }
            // Clamped to 0-10: "15" becomes 10, "-3" becomes 0, and "7.5" stays 7.5.
            value = Math.max(0, Math.min(10, value));
            // Bukkit speeds are 0-1; the command takes 0-10.
            float normalized = value / 10f;

            Player player = ctx.player();
            if (fly) player.setFlySpeed(normalized);
            else player.setWalkSpeed(normalized);
            ctx.msg("player.speed-set", "type", fly ? "fly" : "walk", "value", String.valueOf(value));
        }

        @Override
        protected java.util.List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) return List.of("walk", "fly", "1", "2", "5", "10");
            if (index == 1) return List.of("1", "2", "5", "10");
            return List.of();
        }
    }

    static final class RepairCommand extends ShadowCommand {
        RepairCommand(ShadowCore core) {
            super(core, "repair");
            aliases("fix");
            description("Repair the item in your hand");
            permission("shadowbasics.command.repair");
            playerOnly();
            // A 30-second cooldown under the key "repair" applies to both the hand and "all"
            // forms.
            cooldown("repair", java.time.Duration.ofSeconds(30));
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // Only "all" selects the bulk path; any other argument, such as "hand", repairs the
            // held item.
            boolean all = ctx.has(0) && ctx.str(0).equalsIgnoreCase("all");
            if (all) {
                // Bulk repair needs an extra permission on top of the command permission.
                if (!player.hasPermission("shadowbasics.command.repair.all")) {
                    throw ctx.fail("command.no-permission", "perm", "shadowbasics.command.repair.all");
                }
                int repaired = 0;
                // The count covers only items that were actually damaged and then repaired.
                for (ItemStack item : player.getInventory().getContents()) if (repair(item)) repaired++;
                for (ItemStack item : player.getInventory().getArmorContents()) if (repair(item)) repaired++;
                ctx.msg("player.repaired-all", "count", String.valueOf(repaired));
                return;
            }
            ItemStack hand = player.getInventory().getItemInMainHand();
            // Fails for an empty hand, an item without durability, or one already at full
            // durability.
            if (!repair(hand)) throw ctx.fail("player.cannot-repair");
            ctx.msg("player.repaired");
        }

        /**
         * Returns true only when it changed something, so callers can count repairs or report a
         * failure.
         */
        private static boolean repair(ItemStack item) {
            if (item == null || item.getType().isAir()) return false;
            if (item.getType().getMaxDurability() <= 0) return false;
            ItemMeta meta = item.getItemMeta();
            // Pattern binding: the meta must be Damageable for its damage to be reset.
            if (!(meta instanceof Damageable damageable)) return false;
            if (damageable.getDamage() == 0) return false;
            damageable.setDamage(0);
            // Item meta from getItemMeta is a copy, so the changed meta has to be written back or
            // the repair is lost.
            item.setItemMeta(meta);
            return true;
        }

        @Override
        protected java.util.List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? List.of("hand", "all") : List.of();
        }
    }

    static final class HatCommand extends ShadowCommand {
        HatCommand(ShadowCore core) {
            super(core, "hat");
            description("Wear the item in your hand");
            permission("shadowbasics.command.hat");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hand.getType().isAir()) throw ctx.fail("player.empty-hand");
            // The old helmet is read before it is overwritten so it can be handed back.
            ItemStack helmet = player.getInventory().getHelmet();
            // The whole held stack, all of its amount, goes on the head as a copy.
            player.getInventory().setHelmet(hand.clone());
            // An empty helmet slot is replaced by air so the hand is emptied.
            player.getInventory().setItemInMainHand(helmet == null ? new ItemStack(Material.AIR) : helmet);
            ctx.msg("player.hat");
        }
    }

    static final class MoreCommand extends ShadowCommand {
        MoreCommand(ShadowCore core) {
            super(core, "more");
            description("Fill the stack in your hand");
            permission("shadowbasics.command.more");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hand.getType().isAir()) throw ctx.fail("player.empty-hand");
            // With no argument the stack is filled to its maximum.
            int amount = ctx.intOr(0, hand.getMaxStackSize());
            // Clamped to 1..max stack size: with a max of 16, "100" gives 16 and "0" gives 1.
            hand.setAmount(Math.max(1, Math.min(hand.getMaxStackSize(), amount)));
            // Reports the amount actually set after clamping.
            ctx.msg("player.more", "amount", String.valueOf(hand.getAmount()));
        }
    }

    static final class ContainerCommand extends ShadowCommand {
        private final String kind;

        /**
         * kind doubles as the command name and selects both the permission and the action in run.
         */
        ContainerCommand(ShadowCore core, String kind, java.util.List<String> aliases) {
            super(core, kind);
            this.kind = kind;
            aliases(aliases.toArray(new String[0]));
            description("Open a portable " + kind);
            // Only "workbench" and "enderchest" are accepted; any other kind throws while the
            // command is being constructed.
            permission(switch (kind) {
                case "workbench" -> "shadowbasics.command.workbench";
                case "enderchest" -> "shadowbasics.command.enderchest";
                default -> throw new IllegalArgumentException("No permission defined for the container '" + kind + "'");
            });
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            switch (kind) {
                // Passing true opens the crafting view without needing a real crafting table.
                case "workbench" -> player.openWorkbench(null, true);
                // Opens the player's own ender chest, so changes go straight to its stored
                // contents.
                case "enderchest" -> player.openInventory(player.getEnderChest());
                default -> ctx.msg("common.not-implemented");
            }
        }
    }

    static final class TrashCommand extends ShadowCommand {
        TrashCommand(ShadowCore core) {
            super(core, "trash");
            aliases("disposal", "bin");
            description("Open a disposal inventory");
            permission("shadowbasics.command.trash");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // A fresh 36-slot inventory with no holder is created on each call, with its title
            // rendered for this player.
            player.openInventory(Bukkit.createInventory(null, 36,
                    core.messages().render(player, "player.trash-title")));
        }
    }

    static final class InvseeCommand extends ShadowCommand {
        InvseeCommand(ShadowCore core) {
            super(core, "invsee");
            description("Look inside another player's inventory");
            permission("shadowbasics.command.invsee");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // Unlike most commands here a target is required and must be online.
            Player target = ctx.onlinePlayer(0);
            // Protected players can only be viewed with the override permission.
            if (target.hasPermission("shadowbasics.invsee.protect")
                    && !ctx.sender().hasPermission("shadowbasics.invsee.override")) {
                throw ctx.fail("player.invsee-protected", "player", target.getName());
            }
            // Opens the target's live inventory, so changes apply to it directly.
            ctx.player().openInventory(target.getInventory());
        }

        @Override
        protected java.util.List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    static final class ClearInventoryCommand extends ShadowCommand {
        ClearInventoryCommand(ShadowCore core) {
            super(core, "clearinventory");
            aliases("ci", "clear");
            description("Empty an inventory");
            permission("shadowbasics.command.clearinventory");
            // Marked audited, unlike the other commands in this module.
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player target = ctx.onlinePlayerOrSelf(0);
            // Clears the target's whole inventory through a single clear call.
            target.getInventory().clear();
            if (target.equals(ctx.playerOrNull())) {
                ctx.msg("player.inventory-cleared");
            } else {
                ctx.msg("player.inventory-cleared-other", "player", target.getName());
                core.messages().send(target, "player.inventory-cleared-by", "player", ctx.sender().getName());
            }
        }

        @Override
        protected java.util.List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    static final class SuicideCommand extends ShadowCommand {
        SuicideCommand(ShadowCore core) {
            super(core, "suicide");
            description("Kill yourself");
            permission("shadowbasics.command.suicide");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // Setting health to zero kills the player through the normal death path.
            ctx.player().setHealth(0);
        }
    }

    static final class PingCommand extends ShadowCommand {
        PingCommand(ShadowCore core) {
            super(core, "ping");
            description("Show latency");
            permission("shadowbasics.command.ping");
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player target = ctx.onlinePlayerOrSelf(0);
            // getPing reports the latency the server measured for the target.
            ctx.msg("player.ping", "player", target.getName(), "ping", String.valueOf(target.getPing()));
        }

        @Override
        protected java.util.List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    static final class SeenCommand extends ShadowCommand {
        SeenCommand(ShadowCore core) {
            super(core, "seen");
            description("Show when a player was last online");
            permission("shadowbasics.command.seen");
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) {
                ctx.raw("<red>Usage: /seen <player>");
                return;
            }
            // Exact, case-sensitive match on the name of an online player; offline players are not
            // looked up here.
            Player found = Bukkit.getPlayerExact(name);
            ProfileService profiles = core.serviceOrNull(ProfileService.class);
            // A vanished player is reported as offline to senders who cannot see them.
            Player online = found != null && hiddenFrom(ctx, found) ? null : found;
            if (online != null) {
                // The offline message below uses the name as typed, while this one uses the
                // player's real name.
                ctx.msg("player.seen-online", "player", online.getName());
                // Playtime and first join only when a loaded profile holds them.
                if (profiles != null) profiles.of(online.getUniqueId()).ifPresent(p -> {
                    // Playtime is formatted by TimeUtil with the argument 3 passed through.
                    ctx.raw("<gray> playtime: <white><time>", "time", net.lorletix.basics.core.util.TimeUtil.format(p.playtime(), 3));
                    // Shows the first ten characters of the first-join value's string form.
                    ctx.raw("<gray> first join: <white><date>", "date", p.firstJoin().toString().substring(0, 10));
                });
                return;
            }
            ctx.msg("player.seen-offline", "player", name);
        }

        /** Whether the target is vanished and the sender may not see vanished players. */
        private boolean hiddenFrom(CommandCtx ctx, Player target) {
            // With no vanish service registered nobody counts as hidden.
            net.lorletix.basics.module.moderation.VanishService vanish =
                    core.serviceOrNull(net.lorletix.basics.module.moderation.VanishService.class);
            return vanish != null && vanish.isVanished(target)
                    && !ctx.sender().hasPermission("shadowbasics.vanish.see");
        }

        @Override
        protected java.util.List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    /**
     * Ignores the typed partial and returns every online name in a new list on each call; shared
     * by all commands that complete a player argument.
     */
    private static java.util.List<String> onlineNames() {
        List<String> names = new java.util.ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        return names;
    }
}
