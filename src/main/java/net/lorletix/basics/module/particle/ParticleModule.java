package net.lorletix.basics.module.particle;

import java.util.List;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.module.ModuleContext;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;

/**
 * Particle effects players wear, effects bound to blocks, and the particle API.
 */
public final class ParticleModule implements net.lorletix.basics.core.module.Module {

    private ShadowCore core;
    private ParticleService particles;

    @Override
    public String id() {
        return "particles";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        core = context.core();
        particles = new ParticleService(core);
        particles.configure(context.config());
        // Players already online (a reload of the plugin) get their saved effect back now.
        for (Player player : Bukkit.getOnlinePlayers()) particles.join(player);

        context.publish(ParticleService.class, particles);
        context.publish(net.lorletix.basics.api.particle.ParticleService.class, particles);
        Bukkit.getServicesManager().register(net.lorletix.basics.api.particle.ParticleService.class,
                particles, core.plugin(), ServicePriority.Normal);

        // Five passes a second: often enough for the turning shapes to move smoothly, while each
        // pass stays a handful of packets per wearer.
        context.timer(particles::draw, 4L, 4L);
        context.listener(new WearListener());
        context.command("particles", new ParticleCommand(core, particles));
    }

    @Override
    public void onReload(ModuleContext context) {
        // Effects and file anchors are read again; runtime anchors and what players wear stay.
        particles.configure(context.config());
    }

    @Override
    public void onDisable() {
        if (particles == null) return;
        Bukkit.getServicesManager().unregister(net.lorletix.basics.api.particle.ParticleService.class, particles);
        core.unpublish(net.lorletix.basics.api.particle.ParticleService.class);
        particles = null;
    }

    private final class WearListener implements Listener {

        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            particles.join(event.getPlayer());
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            particles.quit(event.getPlayer());
        }
    }
}
