/*
 * Checks each command line a player sends against the configured rules, and keeps the service's
 * per-player cooldown cache in step with joins and quits. A command goes through the service in
 * order: skip a line the service is itself re-running after payment, find the first matching rule,
 * then cancel the event when the service refuses it.
 */
package net.lorletix.basics.module.rule;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

final class CommandRuleListener implements Listener {

    private final CommandRuleService rules;

    CommandRuleListener(CommandRuleService rules) {
        this.rules = rules;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!rules.enabled()) return;
        Player player = event.getPlayer();
        String line = event.getMessage();
        // Without this check the re-run paid command would match its rule again and be charged
        // once more.
        if (rules.isPassing(player, line)) return;              // a pass we granted ourselves
        CommandRule rule = rules.ruleFor(line);
        if (rule == null) return;
        if (!rules.allow(player, rule, line)) event.setCancelled(true);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        rules.load(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        rules.unload(event.getPlayer().getUniqueId());
    }
}
