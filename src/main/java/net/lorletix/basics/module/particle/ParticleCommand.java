/*
 * Parses the /particles subcommands and hands each to a handler that either changes what the
 * player wears through the particle service or edits the "blocks" section of the particles module
 * config. The admin handlers write or delete one block entry, save the file, then call loadAnchors
 * so the live anchors are rebuilt from the file just edited. Every failure is thrown through
 * ctx.fail with a message key, which ends the handler at that point. Tab completion offers
 * subcommands, effect ids, sample colours and block keys, and filters them by permission where a
 * player is present.
 */
package net.lorletix.basics.module.particle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.text.MessageService;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * {@code /particles} (aliases {@code /particle}, {@code /pp}).
 *
 * <pre>
 *   /particles                  open the menu
 *   /particles menu             open the menu
 *   /particles list             what you may wear
 *   /particles set &lt;id&gt;       wear that effect in its own colour
 *   /particles color &lt;hex&gt;    take the worn effect in a colour of your own
 *   /particles off              take the worn effect off
 *
 *   /particles block &lt;key&gt; &lt;id&gt;  bind an effect to a block or where you stand  (admin)
 *   /particles unblock &lt;key&gt;        remove one of those binds                    (admin)
 *   /particles blocks             list the binds                                  (admin)
 * </pre>
 */
public final class ParticleCommand extends ShadowCommand {

    private final ParticleService particles;

    ParticleCommand(ShadowCore core, ParticleService particles) {
        super(core, "particles");
        this.particles = particles;
        aliases("particle", "pp");
        description("Choose the particles you wear");
        permission("shadowbasics.command.particles");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // The enabled check runs before the switch, so while the module is off even the menu and
        // "off" are refused.
        if (!particles.enabled()) throw ctx.fail("particles.disabled");
        // A missing first argument becomes "", which takes the menu case; lower-casing lets "SET"
        // or "Off" match too.
        String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);

        switch (sub) {
            // A null group makes the menu list every effect available to the player, not one
            // group.
            case "", "menu", "gui" -> new ParticleMenu(core, ctx.player(), particles, null).open();
            case "off", "clear" -> {
                particles.clear(ctx.player());
                ctx.msg("particles.taken-off");
            }
            case "list" -> list(ctx);
            case "set" -> set(ctx);
            case "color" -> colour(ctx);
            case "block" -> block(ctx);
            case "unblock" -> unblock(ctx);
            case "blocks" -> blocks(ctx);
            default -> throw ctx.fail("particles.usage");
        }
    }

    private void list(CommandCtx ctx) {
        Player player = ctx.player();
        List<ParticleEffect> available = particles.availableTo(player);
        if (available.isEmpty()) {
            ctx.msg("particles.none-available");
            return;
        }
        ctx.msg("particles.list-header", "count", String.valueOf(available.size()));
        for (ParticleEffect effect : available) {
            ctx.msg("particles.list-entry",
                    "id", effect.id(),
                    "effect", MessageService.formatted(effect.displayName()),
                    "group", effect.group());
        }
    }

    private void set(CommandCtx ctx) {
        Player player = ctx.player();
        ParticleEffect effect = particles.byId(ctx.str(1, ""));
        if (effect == null) throw ctx.fail("particles.unknown", "id", ctx.str(1, ""));
        // The lookup comes first, so an id that does not exist reports as unknown rather than as
        // not permitted.
        if (!particles.may(player, effect)) throw ctx.fail("particles.not-yours");

        particles.wear(player, effect, effect.colour());
        ctx.msg("particles.now-wearing", "effect", MessageService.formatted(effect.displayName()));
    }

    private void colour(CommandCtx ctx) {
        Player player = ctx.player();
        // Recolouring needs an effect already worn; the worn record holds only the effect id,
        // which is resolved again below.
        ParticleService.Worn worn = particles.wornBy(player.getUniqueId());
        if (worn == null) throw ctx.fail("particles.wear-one-first");

        ParticleEffect effect = particles.byId(worn.effect());
        // If the worn id no longer resolves to an effect, the player gets the same message as when
        // wearing nothing.
        if (effect == null) throw ctx.fail("particles.wear-one-first");
        // Only DUST and ENTITY_EFFECT particles count as colourable, so any other worn effect
        // stops here.
        if (!effect.colourable()) {
            throw ctx.fail("particles.not-colourable",
                    "particle", effect.particle().name().toLowerCase(Locale.ROOT));
        }

        // A null result means the argument could not be read as a colour; the raw argument is
        // echoed back in the message.
        Color colour = ParticleService.parseColour(ctx.str(1, ""));
        if (colour == null) throw ctx.fail("particles.bad-colour", "value", ctx.str(1, ""));

        // Wearing the same effect again with the parsed colour replaces the previous colour.
        particles.wear(player, effect, colour);
        ctx.msg("particles.colour-set", "value", ctx.str(1, ""));
    }

    private void block(CommandCtx ctx) {
        requireAdmin(ctx);
        Player player = ctx.player();
        // The key is lower-cased before the pattern check, so "Spawn" passes as "spawn"; the
        // pattern allows 1 to 32 characters of a-z, 0-9, underscore and hyphen, which also keeps
        // '.' out of the "blocks.<key>" config path.
        String key = ctx.str(1, "").toLowerCase(Locale.ROOT);
        ParticleEffect effect = particles.byId(ctx.str(2, ""));

        // An empty key and an unknown effect id both fall back to the same usage message.
        if (key.isEmpty() || effect == null) throw ctx.fail("particles.block-usage");
        if (!key.matches("[a-z0-9_-]{1,32}")) throw ctx.fail("particles.bad-key", "key", key);

        // Bind to the top of the block you are looking at, or fall back to where you stand.
        Block target = player.getTargetBlockExact(8);
        // A targeted block's location is its corner, so adding (0.5, 1, 0.5) puts the anchor
        // centred on its top face: a block at (10, 64, -3) gives (10.5, 65, -2.5). With no block
        // within 8 blocks, the player's own position is used.
        Location where = target == null ? player.getLocation() : target.getLocation().add(0.5, 1, 0.5);

        // Only world, x, y, z and effect are written, so reusing a key overwrites those fields in
        // place. Saving happens before loadAnchors, which rebuilds the anchors from this same
        // config.
        ConfigFile config = core.configs().module("particles");
        String path = "blocks." + key;
        config.set(path + ".world", where.getWorld().getName());
        config.set(path + ".x", where.getX());
        config.set(path + ".y", where.getY());
        config.set(path + ".z", where.getZ());
        config.set(path + ".effect", effect.id());
        config.save();
        particles.loadAnchors(config);

        // getBlockX and getBlockZ floor the coordinates, so the example anchor at (10.5, 65, -2.5)
        // is reported as 10, 65, -3.
        ctx.msg("particles.block-set",
                "key", key,
                "effect", MessageService.formatted(effect.displayName()),
                "x", String.valueOf(where.getBlockX()),
                "y", String.valueOf(where.getBlockY()),
                "z", String.valueOf(where.getBlockZ()));
    }

    private void unblock(CommandCtx ctx) {
        requireAdmin(ctx);
        String key = ctx.str(1, "").toLowerCase(Locale.ROOT);
        ConfigFile config = core.configs().module("particles");
        // The check looks in the config file, not the live anchors, so an anchor placed at runtime
        // is not in the file and reports as unknown here.
        if (!config.contains("blocks." + key)) throw ctx.fail("particles.block-unknown", "key", key);

        // Setting the path to null deletes the whole entry before the file is saved and the
        // anchors are reloaded.
        config.set("blocks." + key, null);
        config.save();
        particles.loadAnchors(config);
        ctx.msg("particles.block-removed", "key", key);
    }

    private void blocks(CommandCtx ctx) {
        requireAdmin(ctx);
        // Every anchor is listed, from the file and from runtime alike; the "owner" field tells
        // them apart.
        Collection<ParticleAnchors.Anchor> all = particles.anchors().all();
        if (all.isEmpty()) {
            ctx.msg("particles.blocks-none");
            return;
        }
        ctx.msg("particles.blocks-header", "count", String.valueOf(all.size()));
        for (ParticleAnchors.Anchor anchor : all) {
            ctx.msg("particles.blocks-entry",
                    "key", anchor.key(),
                    "effect", anchor.effectId(),
                    "world", anchor.where().getWorld() == null ? "?" : anchor.where().getWorld().getName(),
                    "x", String.valueOf(anchor.where().getBlockX()),
                    "y", String.valueOf(anchor.where().getBlockY()),
                    "z", String.valueOf(anchor.where().getBlockZ()),
                    "owner", anchor.fromConfig() ? "file" : "plugin");
        }
    }

    /**
     * Each admin handler calls this first, before it reads the player or any argument, so a sender
     * without the admin node gets only the permission message.
     */
    private void requireAdmin(CommandCtx ctx) {
        if (!ctx.sender().hasPermission("shadowbasics.command.particles.admin")) {
            throw ctx.fail("command.no-permission", "perm", "shadowbasics.command.particles.admin");
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            // The aliases "gui" and "clear" still work when typed but are not offered here.
            List<String> out = new ArrayList<>(List.of("menu", "list", "set", "color", "off"));
            if (ctx.sender().hasPermission("shadowbasics.command.particles.admin")) {
                out.addAll(List.of("block", "unblock", "blocks"));
            }
            return out;
        }
        String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);

        if (index == 1 && sub.equals("set")) {
            List<String> ids = new ArrayList<>();
            // From the console there is no player, so every effect id is offered without a
            // permission filter.
            Player player = ctx.playerOrNull();
            for (ParticleEffect effect : particles.effects().values()) {
                if (player != null && !particles.may(player, effect)) continue;
                ids.add(effect.id());
            }
            return ids;
        }
        // These are fixed example colours, not a list of every accepted value.
        if (index == 1 && sub.equals("color")) return List.of("#ff0000", "#00ff88", "#8A2BE2");
        if (index == 1 && sub.equals("unblock")) {
            List<String> keys = new ArrayList<>();
            for (ParticleAnchors.Anchor anchor : particles.anchors().all()) {
                // Only anchors from the file are offered, the same set that unblock can find in
                // the config.
                if (anchor.fromConfig()) keys.add(anchor.key());
            }
            return keys;
        }
        // The effect for a block bind is not filtered by the sender's own permissions, because the
        // wear permission is not checked when binding.
        if (index == 2 && sub.equals("block")) return new ArrayList<>(particles.effects().keySet());
        return List.of();
    }
}
