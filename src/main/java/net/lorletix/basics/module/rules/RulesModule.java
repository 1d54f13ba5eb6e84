package net.lorletix.basics.module.rules;

import java.util.List;

import net.lorletix.basics.core.module.ModuleContext;

/**
 * Server rules, in two forms: a GUI with one icon per rule, and chat for those who prefer to
 * read in their client.
 */
public final class RulesModule implements net.lorletix.basics.core.module.Module {

    private RulesService rules;

    @Override public String id() { return "rules"; }

    @Override public List<String> dependsOn() { return List.of("core"); }

    @Override
    public void onEnable(ModuleContext ctx) {
        rules = new RulesService(ctx.core());
        rules.load();
        ctx.publish(RulesService.class, rules);
        ctx.command("rules", new RulesCommand(ctx.core(), rules));
        ctx.logger().info("Rules loaded: " + rules.rules().size());
    }

    @Override public void onReload(ModuleContext ctx) { rules.load(); }
}
