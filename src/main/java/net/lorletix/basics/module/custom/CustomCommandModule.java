package net.lorletix.basics.module.custom;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.module.ModuleContext;

import org.bukkit.configuration.ConfigurationSection;

/**
 * <b>custom-command</b>: commands the server owner defines under {@code commands.<key>} in
 * modules/custom-command.yml, each running its {@code actions} list. The command registry
 * applies {@code name} and {@code aliases}, as for every module's commands.
 */
public final class CustomCommandModule implements net.lorletix.basics.core.module.Module {

    /** Key → actions. Replaced on reload; the commands themselves stay as registered at start. */
    private volatile Map<String, List<String>> actions = Map.of();

    @Override
    public String id() {
        return "custom-command";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        actions = read(context.config());
        for (String key : actions.keySet()) {
            context.command(key, new CustomCommand(context.core(), key, this));
        }
        context.logger().info("Custom commands loaded: " + actions.size());
    }

    @Override
    public void onReload(ModuleContext context) {
        actions = read(context.config());
    }

    /** Entries without actions are left out: there is nothing for them to do. */
    private static Map<String, List<String>> read(ConfigFile cfg) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        ConfigurationSection commands = cfg == null ? null : cfg.section("commands");
        if (commands == null) return out;
        for (String key : commands.getKeys(false)) {
            ConfigurationSection node = commands.getConfigurationSection(key);
            if (node == null) continue;
            List<String> list = node.getStringList("actions");
            if (!list.isEmpty()) out.put(key, List.copyOf(list));
        }
        return out;
    }

    /** One configured command. The typed words reach the actions as {@code <arg1>}... and {@code <args>}. */
    static final class CustomCommand extends ShadowCommand {

        private final String key;
        private final CustomCommandModule module;

        CustomCommand(ShadowCore core, String key, CustomCommandModule module) {
            super(core, key);
            this.key = key;
            this.module = module;
            description("Custom command /" + key.toLowerCase(Locale.ROOT));
            permission("shadowbasics.command." + key.toLowerCase(Locale.ROOT));
            // Actions run for a player; the action runner does nothing without one.
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // Gone after a reload that removed its entry: the command stays until restart, idle.
            List<String> list = module.actions.get(key);
            if (list == null) return;
            Map<String, String> arguments = new HashMap<>();
            for (int i = 0; i < ctx.size(); i++) arguments.put("arg" + (i + 1), ctx.str(i));
            arguments.put("args", ctx.rest(0));
            core.actions().run(ctx.player(), list, arguments);
        }
    }
}
