package net.lorletix.basics.module.core;

import java.time.Duration;

import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.ui.ConfirmCommand;
import net.lorletix.basics.core.ui.InputCommand;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.entity.Player;

/**
 * The always-on core module. Owns player profiles, the periodic save, flush and cooldown
 * sweeps, and the commands every other module relies on.
 */
public final class CoreModule implements net.lorletix.basics.core.module.Module {

    private ProfileService profiles;
    private ProfileListener listener;

    @Override
    public String id() {
        return "core";
    }

    @Override
    public boolean enabledByDefault() {
        return true;
    }

    @Override
    public void onEnable(ModuleContext context) {
        // Profiles first: nearly every other module reads them on join.
        profiles = new ProfileService(context.core());
        // Published before the listener and timers start, so anything reading profiles on join
        // finds the service.
        context.publish(ProfileService.class, profiles);

        // A player who has chosen a language reads in it; everyone else gets the default.
        context.core().messages().localeResolver(sender -> {
            // Null means "use the default"; the console and players without a stored locale both
            // get it.
            if (sender instanceof Player player) return profiles.localeTagOf(player.getUniqueId());
            return null;
        });

        listener = new ProfileListener(context.core(), profiles);
        context.listener(listener);

        // Save online profiles every 6000 ticks.
        context.timer(profiles::saveAll, 6000L, 6000L);
        // Push the storage batch every 30s. Tuned by `storage.flush-interval`; clamped to at
        // least 20 ticks so a `0s` cannot flood the scheduler.
        Duration flushEvery = Duration.ofSeconds(30);
        ConfigFile mainCfg = context.core().configs().main();
        if (mainCfg != null) {
            // A missing key keeps the 30 second default.
            flushEvery = mainCfg.getDuration("storage.flush-interval", flushEvery);
        }
        // Any value under 20 ticks, including 0s, becomes 20 ticks.
        long flushTicks = Math.max(20L, TimeUtil.toTicks(flushEvery));
        context.timer(() -> context.core().storage().flush(), flushTicks, flushTicks);
        // Expired cooldowns leak memory if nothing sweeps them.
        context.timer(() -> context.core().cooldowns().purgeExpired(), 6000L, 6000L);

        // Engine services that have to be listening before anything is online.
        context.listener(context.core().inputs());

        // Registered regardless of module state.
        context.commandAlways(new ConfirmCommand(context.core(), context.core().confirmations()));
        context.commandAlways(new InputCommand(context.core(), context.core().inputs()));
        context.commandAlways(new ShadowBasicsCommand(context.core(), profiles));
        context.commandAlways(new LangCommand(context.core(), profiles));
    }

    @Override
    public void onDisable() {
        // Final blocking save on shutdown.
        if (profiles != null) profiles.saveAllBlocking();
    }

    public ProfileService profiles() {
        // Null until onEnable has run.
        return profiles;
    }
}
