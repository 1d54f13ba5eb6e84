package net.lorletix.basics.module.afk;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * <b>afk</b>: {@code /afk} marks the player away (the profile flag AFK) and says so; the next
 * move or chat line marks them back.
 */
public final class AfkModule implements net.lorletix.basics.core.module.Module {

    @Override
    public String id() {
        return "afk";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        ShadowCore core = context.core();
        context.listener(new AfkListener(core));
        context.command("afk", new AfkCommand(core));
    }

    /** Clears the flag, and tells the player, if it was set. */
    static void back(ShadowCore core, Player player) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) return;
        profiles.of(player.getUniqueId()).ifPresent(profile -> {
            if (!profile.flag(PlayerProfile.Flag.AFK)) return;
            profile.flag(PlayerProfile.Flag.AFK, false);
            core.messages().send(player, "afk.off");
        });
    }

    private record AfkListener(ShadowCore core) implements Listener {

        /** Only a change of position counts; turning the head alone does not. */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onMove(PlayerMoveEvent event) {
            Location from = event.getFrom();
            Location to = event.getTo();
            if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) return;
            back(core, event.getPlayer());
        }

        /** A line that another listener cancelled (a mute, say) is still activity. */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onChat(AsyncChatEvent event) {
            Player player = event.getPlayer();
            // Chat arrives off the main thread; the profile is changed on the player's own.
            core.scheduler().entity(player, () -> back(core, player));
        }
    }

    /** {@code /afk}: toggles the away flag. */
    static final class AfkCommand extends ShadowCommand {

        AfkCommand(ShadowCore core) {
            super(core, "afk");
            description("Mark yourself away from keyboard");
            permission("shadowbasics.command.afk");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // The core module, always on, publishes the profiles before any module enables.
            boolean away = core.service(ProfileService.class).orElseThrow()
                    .of(player).toggle(PlayerProfile.Flag.AFK);
            ctx.msg(away ? "afk.on" : "afk.off");
        }
    }
}
