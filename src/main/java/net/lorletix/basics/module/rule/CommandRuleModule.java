/*
 * Builds one CommandRuleService, fills it from config, publishes it so other modules can look it
 * up, and hands it to the listener and the cooldowns command. The join event has already passed
 * for players who are online at enable time, so their stored cooldowns are loaded here.
 */
package net.lorletix.basics.module.rule;

import java.util.List;

import net.lorletix.basics.core.module.ModuleContext;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Wires the rule engine together: config, listener, and /cooldowns. */
public final class CommandRuleModule implements net.lorletix.basics.core.module.Module {

    private CommandRuleService rules;

    @Override public String id() { return "command-rules"; }

    @Override public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        rules = new CommandRuleService(context.core());
        rules.configure(context.config());
        context.publish(CommandRuleService.class, rules);

        context.listener(new CommandRuleListener(rules));
        context.command("cooldowns", new CooldownsCommand(context.core(), rules));

        // Load cooldowns for players who are already online.
        for (Player online : Bukkit.getOnlinePlayers()) rules.load(online.getUniqueId());

        context.logger().info("Command rules loaded: " + rules.rules().size());
    }

    @Override
    public void onReload(ModuleContext context) {
        // Only the rule set is rebuilt. The listener, the command and the cached cooldowns stay on
        // the same service, and cooldowns are keyed by rule id.
        rules.configure(context.config());
    }
}
