/*
 * Wires the moderation features into the plugin. onEnable builds one ModerationService and one
 * VanishService from the module config, publishes both by class, and registers listeners,
 * repeating tasks and all punishment, vanish, staff chat and jail-cell commands against those two
 * instances. onReload reconfigures the same instances instead of replacing them, and onDisable
 * unhides everyone. Two nested listeners enforce the service's state: ModerationListener gates
 * logins by ban, loads and unloads per-player state on join and quit and blocks listed commands
 * for muted players, while MovementGuard holds frozen players in place and pulls jailed players
 * back to their cell.
 */
package net.lorletix.basics.module.moderation;

import java.time.Duration;
import java.util.Locale;
import java.util.Optional;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Punishments, jail cells, vanish and staff tooling.
 */
public final class ModerationModule implements net.lorletix.basics.core.module.Module {
    /**
     * Both stay null until onEnable runs, which is why onReload and onDisable check them first.
     */
    private ModerationService moderation;
    private VanishService vanish;

    @Override
    public String id() {
        return "moderation";
    }

    @Override
    public boolean requiresStorage() {
        return true;
    }

    @Override
    public java.util.List<String> dependsOn() {
        return java.util.List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        ShadowCore core = context.core();
        this.moderation = new ModerationService(core);
        // Each service is configured before it is published or handed to any listener or command.
        moderation.configure(context.config());
        context.publish(ModerationService.class, moderation);

        this.vanish = new VanishService(core);
        vanish.configure(context.config());
        context.publish(VanishService.class, vanish);
        context.listener(new VanishListener(core, vanish));

        // Re-apply vanish state to players already online, then bring them up
        // to date with the current hidden set.
        core.scheduler().globalLater(() -> {
            for (org.bukkit.entity.Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
                vanish.restore(player);
            }
            for (org.bukkit.entity.Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
                vanish.applyAllTo(player);
            }
        }, 40L);

        // Periodic vanish reminder.
        long reminderTicks = 100L;
        // Runs every 100 ticks, five seconds at the standard 20 ticks per second, with the same
        // initial delay.
        core.scheduler().globalTimer(() -> VanishCommand.reminder(core, vanish), reminderTicks, reminderTicks);

        context.listener(new ModerationListener(core, moderation));
        context.listener(new MovementGuard(core, moderation));

        long ticks = 600L;
        // Expiry checks run every 600 ticks, thirty seconds at 20 ticks per second, so a timed
        // punishment can outlast its end by up to that long.
        core.scheduler().globalTimer(moderation::checkExpiries, ticks, ticks);

        // commands
        context.command("ban", new PunishCommands.Ban(core, moderation, false));
        context.command("tempban", new PunishCommands.Ban(core, moderation, true));
        context.command("unban", new PunishCommands.Pardon(core, moderation, "BAN", "unban"));
        context.command("kick", new PunishCommands.Kick(core, moderation));
        context.command("mute", new PunishCommands.Mute(core, moderation, false));
        context.command("tempmute", new PunishCommands.Mute(core, moderation, true));
        context.command("unmute", new PunishCommands.Pardon(core, moderation, "MUTE", "unmute"));
        context.command("warn", new PunishCommands.Warn(core, moderation));
        context.command("jail", new PunishCommands.Jail(core, moderation));
        context.command("unjail", new PunishCommands.Pardon(core, moderation, "JAIL", "unjail"));
        context.command("freeze", new PunishCommands.Freeze(core, moderation));
        context.command("history", new PunishCommands.History(core, moderation));
        context.command("alts", new PunishCommands.Alts(core));
        context.command("vanish", new VanishCommand(core, vanish));
        context.command("staffchat", new StaffChatCommand(core));

        // Jail cells
        context.command("setjail", new JailCommands.SetJail(core, moderation));
        context.command("deljail", new JailCommands.DelJail(core, moderation));
        context.command("jails", new JailCommands.Jails(core, moderation));
        context.command("jailtp", new JailCommands.JailTp(core, moderation));
    }

    @Override
    public void onReload(ModuleContext context) {
        if (moderation != null) {
            moderation.configure(context.config());
        }
        if (vanish != null) {
            vanish.configure(context.config());
        }
    }

    @Override
    public void onDisable() {
        // Leave nobody hidden when the module goes away.
        if (vanish != null) {
            vanish.unhideAll();
        }
    }

    private record ModerationListener(ShadowCore core, ModerationService moderation) implements Listener {

        @EventHandler(priority = org.bukkit.event.EventPriority.HIGH)
        public void onPreLogin(AsyncPlayerPreLoginEvent event) {
            // Runs at HIGH priority and leaves alone logins an earlier handler already refused.
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                return;
            }
            String ip = event.getAddress() == null ? null : event.getAddress().getHostAddress();
            try {
                // Waiting with join() holds this login's thread until storage answers, which
                // Bukkit runs off the main thread for this event; an address that cannot be read
                // is passed as a null IP.
                var ban = moderation.loginBan(event.getUniqueId(), ip).join();
                if (ban != null) {
                    // A non-null ban refuses the login with KICK_BANNED and the service's ban
                    // screen as the message.
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, moderation.banScreen(ban));
                }
            } catch (Exception e) {
                // Be permissive if the storage backend misbehaves at login.
                core.errors().report(e, "moderation-prelogin");
            }
        }

        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            org.bukkit.entity.Player player = event.getPlayer();
            // Loads the joining player's stored state, then runs the alt check with their current
            // IP, null when the address is unavailable.
            moderation.loadState(player.getUniqueId());
            String ip = player.getAddress() == null ? null
                    : player.getAddress().getAddress().getHostAddress();
            moderation.checkAlts(player, ip);
        }

        @EventHandler
        public void onQuit(org.bukkit.event.player.PlayerQuitEvent event) {
            // Drops the state loaded at join.
            moderation.unload(event.getPlayer().getUniqueId());
        }

        @EventHandler(priority = org.bukkit.event.EventPriority.LOW,
                ignoreCancelled = true)
        public void onCommand(org.bukkit.event.player.PlayerCommandPreprocessEvent event) {
            org.bukkit.entity.Player player = event.getPlayer();
            Optional<Records.PunishmentRecord> mute = moderation.muteOf(player.getUniqueId());
            if (mute.isEmpty()) {
                return;
            }
            // Takes the command word from the raw message: "/msg Bob hi" gives "msg Bob hi", then
            // "msg", lowercased before the comparison.
            String command = event.getMessage().substring(1).split(" ")[0].toLowerCase(java.util.Locale.ROOT);
            for (String blocked : moderation.muteBlockedCommands()) {
                if (command.equalsIgnoreCase(blocked)) {
                    event.setCancelled(true);
                    // A null expiresAt is a permanent mute and fills the time with an empty
                    // string; an expiry 90,000 ms away gives a 90-second Duration for
                    // TimeUtil.format.
                    Duration left = mute.get().expiresAt() == null ? null
                            : Duration.ofMillis(mute.get().expiresAt() - System.currentTimeMillis());
                    core.messages().send(player, "moderation.muted-command",
                            "time", left == null ? "" : TimeUtil.format(left));
                    return;
                }
            }
        }
    }

    /**
     * Ignores moves within one block, so looking around and small steps cost no lookups and a
     * frozen player can still turn their head.
     */
    private record MovementGuard(ShadowCore core, ModerationService moderation) implements Listener {
        @EventHandler(priority = org.bukkit.event.EventPriority.LOW, ignoreCancelled = true)
        public void onMove(org.bukkit.event.player.PlayerMoveEvent event) {
            org.bukkit.Location from = event.getFrom();
            org.bukkit.Location to = event.getTo();
            if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                    && from.getBlockZ() == to.getBlockZ()) {
                return;
            }
            org.bukkit.entity.Player player = event.getPlayer();
            // Freezing is checked before jailing, so a frozen jailed player is simply held in
            // place.
            if (moderation.isFrozen(player.getUniqueId())) {
                event.setTo(from);
                return;
            }
            Optional<Records.PunishmentRecord> jail = moderation.jailOf(player.getUniqueId());
            // A jail punishment without a cell name, or naming a cell no longer configured, leaves
            // movement unrestricted.
            if (jail.isEmpty() || jail.get().jail() == null) {
                return;
            }
            ModerationService.Cell cell = moderation.cells().get(jail.get().jail().toLowerCase(Locale.ROOT));
            if (cell == null) {
                return;
            }
            // A player in any other world than the cell's is sent straight back.
            if (!player.getWorld().getName().equals(cell.world())) {
                moderation.sendToCell(player, cell);
                return;
            }
            double distance = to.distanceSquared(new org.bukkit.Location(
                    player.getWorld(), cell.x(), cell.y(), cell.z()));
            // Compares squared distances to avoid a square root: 20 blocks gives 400, so standing
            // 15 blocks off on both x and z (225 + 225 = 450) sends the player back.
            if (distance > 20 * 20) {
                moderation.sendToCell(player, cell);
            }
        }
    }
}
