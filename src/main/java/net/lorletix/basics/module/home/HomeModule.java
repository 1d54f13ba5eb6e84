/*
 * Wires up private homes. onEnable builds one HomeService, configures it from the module config,
 * publishes it, and ties loading and unloading of each player's homes to join and quit. The
 * teleport warm-up, cooldown and cost are read once at enable and given to /home and /homes, so
 * onReload reconfigures the service but leaves those values as they were. The four commands all
 * share the one service: /home teleports or sets an icon, /homes opens HomeMenu, /sethome reports
 * the outcome of HomeService.set, and /delhome deletes behind a confirmation. Both teleport paths
 * look up TeleportService on each use and fall back to a plain async teleport when it is absent.
 */
package net.lorletix.basics.module.home;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.gui.MenuLayout;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.module.teleport.TeleportService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Private homes, kept in storage.
 *
 * <p>Depends on the {@code teleport} module: {@code /home} and the
 * {@code /homes} menu teleport through its service with this module's
 * warm-up, cooldown and cost, or directly when the service is missing.
 */
public final class HomeModule implements net.lorletix.basics.core.module.Module {

    /**
     * Null until onEnable runs; onReload checks for that before reconfiguring.
     */
    private HomeService homes;

    @Override
    public String id() {
        return "homes";
    }

    @Override
    public boolean requiresStorage() {
        return true;
    }

    @Override
    public List<String> dependsOn() {
        // teleport is listed as a dependency, yet the commands still check for a null
        // TeleportService at each use.
        return List.of("core", "teleport");
    }

    @Override
    public void onEnable(ModuleContext context) {
        ShadowCore core = context.core();

        homes = new HomeService(core);
        homes.configure(context.config());
        // Published after configure, so code that fetches the service gets it already configured.
        context.publish(HomeService.class, homes);

        // Load a player's homes on join and drop them from the cache on quit.
        context.listener(new Listener() {
            @EventHandler
            public void onJoin(PlayerJoinEvent event) {
                // Loaded on join so that homesOf, home and namesOf have this player's data while
                // they are online.
                homes.load(event.getPlayer().getUniqueId());
            }

            @EventHandler
            public void onQuit(PlayerQuitEvent event) {
                homes.unload(event.getPlayer().getUniqueId());
            }
        });

        MenuLayout layout = context.menu("homes");

        // Teleport overrides from this module's config, read once at enable.
        Duration warmup = context.config() == null ? null
                : context.config().getDuration("teleport.warmup", null);
        Duration cooldown = context.config() == null ? null
                : context.config().getDuration("teleport.cooldown", null);
        BigDecimal cost = context.config() == null ? java.math.BigDecimal.ZERO
                : context.config().getDecimal("teleport.cost.amount", java.math.BigDecimal.ZERO);

        // /home and /homes receive the same override values, so both reach a home with the same
        // warm-up, cooldown and cost.
        context.command("home", new HomeCommand(core, homes, warmup, cooldown, cost));
        context.command("homes", new HomesCommand(core, homes, layout, warmup, cooldown, cost));
        context.command("sethome", new SetHomeCommand(core, homes));
        context.command("delhome", new DelHomeCommand(core, homes));
    }

    @Override
    public void onReload(ModuleContext context) {
        if (homes != null) homes.configure(context.config());
    }

    /** {@code /home [name|icon <home>]}. */
    static final class HomeCommand extends ShadowCommand {

        private final HomeService homes;
        private final Duration warmup;
        private final Duration cooldown;
        private final java.math.BigDecimal cost;

        HomeCommand(ShadowCore core, HomeService homes, Duration warmup, Duration cooldown,
                    java.math.BigDecimal cost) {
            super(core, "home");
            this.homes = homes;
            this.warmup = warmup;
            this.cooldown = cooldown;
            this.cost = cost;

            aliases("h");
            description("Teleport to one of your homes");
            permission("shadowbasics.command.home");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // With no argument the first entry of this list is used, in whatever order homesOf
            // returns it.
            List<HomeService.Home> list = homes.homesOf(player.getUniqueId());

            // No name: teleport to the first home. With no homes at all
            // there is nowhere to send them.
            if (!ctx.has(0)) {
                // ctx.fail builds the exception that ends the command with that message.
                if (list.isEmpty()) throw ctx.fail("homes.none");
                teleport(ctx, list.get(0));
                return;
            }

            String name = ctx.str(0);

            // "icon" is reserved for the icon subcommand; a home with that
            // name cannot be reached here.
            if (name.equalsIgnoreCase("icon")) {
                setIcon(ctx);
                return;
            }

            // The name is used as typed in the failure message; the lookup itself is done by the
            // service.
            HomeService.Home home = homes.home(player.getUniqueId(), name)
                    .orElseThrow(() -> ctx.fail("homes.unknown", "home", name));
            teleport(ctx, home);
        }

        /** {@code /home icon <home>} — uses the held item as the icon. */
        private void setIcon(CommandCtx ctx) {
            // The disabled check comes first, so a player is told icons are off before any usage
            // error.
            if (!homes.allowCustomIcon()) throw ctx.fail("homes.icon-disabled");

            String name = ctx.str(1);
            // A missing second argument yields null here, e.g. "/home icon" alone.
            if (name == null) throw ctx.fail("homes.icon-usage");

            Player player = ctx.player();

            // An empty hand resets the icon to the default.
            ItemStack hand = player.getInventory().getItemInMainHand();
            // AIR maps to null, which the message below shows as "default".
            Material material = hand.getType() == Material.AIR ? null : hand.getType();

            // setIcon returns false when the named home does not exist, reported the same way as
            // an unknown home for teleporting.
            if (!homes.setIcon(player.getUniqueId(), name, material)) {
                throw ctx.fail("homes.unknown", "home", name);
            }
            ctx.msg("homes.icon-set", "home", name,
                    "icon", material == null ? "default" : material.name());
        }

        private void teleport(CommandCtx ctx, HomeService.Home home) {
            // The message is sent as soon as the teleport is handed off, without waiting for any
            // warm-up; a refused teleport has already said why.
            if (teleportTo(ctx.player(), home)) ctx.msg("homes.teleported", "home", home.name());
        }

        /**
         * Teleports through the teleport service when it is available,
         * otherwise directly.
         */
        private boolean teleportTo(Player player, HomeService.Home home) {
            // Looked up per call rather than at construction, so the service's presence is checked
            // at the moment of teleporting.
            TeleportService teleport = core.serviceOrNull(TeleportService.class);
            if (teleport == null) {
                // The async teleport is not awaited; the command reports success as soon as it is
                // started.
                player.teleportAsync(home.location());
                return true;
            }
            // Timing comes from this module's config.
            return teleport.teleport(player, home.location(), teleport.withOverrides(warmup, cooldown, cost, "home"));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            Player player = ctx.playerOrNull();
            // Only the first argument is completed, so the home after "icon" gets no suggestions.
            if (player != null && index == 0) return homes.namesOf(player.getUniqueId());
            return List.of();
        }
    }

    /** {@code /homes} — the menu. */
    static final class HomesCommand extends ShadowCommand {

        private final HomeService homes;
        private final MenuLayout layout;
        private final Duration warmup;
        private final Duration cooldown;
        private final java.math.BigDecimal cost;

        HomesCommand(ShadowCore core, HomeService homes, MenuLayout layout,
                     Duration warmup, Duration cooldown, java.math.BigDecimal cost) {
            super(core, "homes");
            this.homes = homes;
            this.layout = layout;
            this.warmup = warmup;
            this.cooldown = cooldown;
            this.cost = cost;

            aliases("listhomes");
            description("Open your homes menu");
            permission("shadowbasics.command.homes");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // Mirrors HomeCommand.teleportTo, but the menu path sends no "teleported" message and
            // ignores whether the service accepted the teleport.
            new HomeMenu(core, player, homes, layout, (viewer, home) -> {
                TeleportService teleport = core.serviceOrNull(TeleportService.class);
                if (teleport == null) {
                    viewer.teleportAsync(home.location());
                } else {
                    teleport.teleport(viewer, home.location(),
                            teleport.withOverrides(warmup, cooldown, cost, "home"));
                }
            }).open();
        }
    }

    /** {@code /sethome [name]}. */
    static final class SetHomeCommand extends ShadowCommand {

        private final HomeService homes;

        SetHomeCommand(ShadowCore core, HomeService homes) {
            super(core, "sethome");
            this.homes = homes;

            aliases("sh");
            description("Save your current position as a home");
            permission("shadowbasics.command.sethome");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // Without an argument the service's configured default name is used.
            String name = ctx.str(0, homes.defaultName());

            switch (homes.set(player, name, player.getLocation())) {
                // "used" is counted after set, so it already includes the new home.
                case OK -> ctx.msg("homes.set", "home", name,
                        "used", String.valueOf(homes.homesOf(player.getUniqueId()).size()),
                        "limit", String.valueOf(homes.limitOf(player)));
                case OVERWROTE -> ctx.msg("homes.moved", "home", name);
                case LIMIT_REACHED -> ctx.msg("homes.limit-reached",
                        "limit", String.valueOf(homes.limitOf(player)));
                case BAD_NAME -> ctx.msg("homes.bad-name", "home", name);
                case WORLD_BLOCKED -> ctx.msg("homes.world-blocked",
                        "world", player.getWorld().getName());
                case NO_STORAGE -> ctx.msg("common.storage-unavailable");
                // Any other result is passed over without a message.
                default -> { }
            }
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Suggest existing names so a home can be overwritten.
            Player player = ctx.playerOrNull();
            // Existing names are offered only for the first argument.
            if (player != null && index == 0) return homes.namesOf(player.getUniqueId());
            return List.of();
        }
    }

    /** {@code /delhome <name>}. */
    static final class DelHomeCommand extends ShadowCommand {

        private final HomeService homes;

        DelHomeCommand(ShadowCore core, HomeService homes) {
            super(core, "delhome");
            this.homes = homes;

            aliases("dh", "removehome");
            description("Delete one of your homes");
            permission("shadowbasics.command.delhome");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            String name = ctx.str(0);
            // Unlike /sethome there is no default name; deleting needs an explicit one.
            if (name == null) throw ctx.fail("homes.delete-usage");

            // The home is resolved before asking, so an unknown name fails at once instead of
            // after confirmation.
            HomeService.Home home = homes.home(player.getUniqueId(), name)
                    .orElseThrow(() -> ctx.fail("homes.unknown", "home", name));

            // Deleting asks for confirmation first.
            core.confirmations().ask(player, "homes.delete-confirm",
                    () -> {
                        // Deletes by the stored name rather than the typed one; if the home is
                        // gone by the time of confirming, the player gets the unknown message
                        // instead.
                        if (homes.delete(player.getUniqueId(), home.name())) {
                            core.messages().send(player, "homes.deleted", "home", home.name());
                        } else {
                            core.messages().send(player, "homes.unknown", "home", home.name());
                        }
                    },
                    "home", home.name());
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            Player player = ctx.playerOrNull();
            // Same first-argument name suggestions as /home and /sethome.
            if (player != null && index == 0) return homes.namesOf(player.getUniqueId());
            return List.of();
        }
    }
}
