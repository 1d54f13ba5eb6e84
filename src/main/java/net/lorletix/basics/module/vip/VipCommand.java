/*
 * Routes /vip by its first argument, lowercased; no argument or an unknown word opens VipMenu.
 * info and perks use the caller's grants from VipService directly. For a named player they resolve
 * the name to a UUID, load the stored grants asynchronously, and print only after control returns
 * to the global scheduler. give and take check their own permissions, validate the arguments, call
 * VipService asynchronously, report the result to the sender and write an audit entry. complete
 * suggests words by argument position and subcommand.
 */
package net.lorletix.basics.module.vip;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.gui.MenuLayout;
import net.lorletix.basics.core.text.MessageService;
import net.lorletix.basics.core.util.PlayerLookup;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.entity.Player;

/** {@code /vip [info|list|perks|give|take]} — VIP listing, perks and admin control. */
public final class VipCommand extends ShadowCommand {

    private final VipService vip;
    private final MenuLayout layout;

    public VipCommand(ShadowCore core, VipService vip, MenuLayout layout) {
        super(core, "vip");
        this.vip = vip;
        this.layout = layout;
        description("VIP ranks and perks");
        permission("shadowbasics.command.vip");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // The default "menu" and any unrecognized word both end up in the default branch.
        String sub = ctx.str(0, "menu").toLowerCase(Locale.ROOT);
        switch (sub) {
            case "info" -> info(ctx);
            case "perks" -> perks(ctx);
            case "give" -> give(ctx);
            case "take" -> take(ctx);
            case "list" -> list(ctx);
            default -> menu(ctx);
        }
    }

    private void menu(CommandCtx ctx) {
        Player player = ctx.player();
        new VipMenu(core, player, vip, layout).open();
    }

    private void info(CommandCtx ctx) {
        if (ctx.has(1)) {
            // Viewing another player's VIP info needs an extra permission; viewing your own does
            // not.
            if (!ctx.sender().hasPermission("shadowbasics.command.vip.check")) {
                throw ctx.fail("command.no-permission", "perm", "shadowbasics.command.vip.check");
            }
            // Two asynchronous steps run here: resolving the name, then loading that player's
            // stored grants.
            resolveThen(ctx, 1, targetId -> lookupThen(targetId, held -> showInfo(ctx, held)));
        } else {
            if (!ctx.isPlayer()) {
                throw ctx.fail("command.player-only");
            }
            // For the caller's own info, grants come straight from grantsOf, without the stored
            // lookup used for other players.
            showInfo(ctx, vip.grantsOf(ctx.player().getUniqueId()));
        }
    }

    private void showInfo(CommandCtx ctx, List<VipService.Grant> held) {
        var tiers = vip.tiersOf(held);
        if (tiers.isEmpty()) {
            ctx.msg("vip.none");
            return;
        }
        ctx.msg("vip.info-header");
        for (VipTier tier : tiers) {
            // Starts as permanent. Each matching timed grant overwrites it, so the last timed
            // grant in the list wins, and a timed grant is shown even if a permanent grant of the
            // same tier is also held.
            String expiry = "permanent";
            for (VipService.Grant g : held) {
                if (g.tier().equalsIgnoreCase(tier.id()) && !g.permanent()) {
                    expiry = TimeUtil.format(g.remaining());
                }
            }
            ctx.raw("<gray> - <name> <dark_gray>(<expiry>)",
                    "name", MessageService.formatted(tier.displayName()),
                    "expiry", expiry);
        }
    }

    private void perks(CommandCtx ctx) {
        if (ctx.has(1)) {
            // Unlike info, viewing another player's perks needs no extra permission.
            resolveThen(ctx, 1, targetId -> lookupThen(targetId, held -> showPerks(ctx, held)));
        } else {
            if (!ctx.isPlayer()) {
                throw ctx.fail("command.player-only");
            }
            showPerks(ctx, vip.grantsOf(ctx.player().getUniqueId()));
        }
    }

    private void showPerks(CommandCtx ctx, List<VipService.Grant> held) {
        var tiers = vip.tiersOf(held);
        if (tiers.isEmpty()) {
            ctx.msg("vip.none");
            return;
        }
        ctx.msg("vip.perks-header");
        for (VipTier tier : tiers) {
            ctx.raw("&8-- <name>",
                    "name", MessageService.formatted(tier.displayName()));
            // Flags, values and multipliers are printed in three groups, each line marked with its
            // own prefix.
            tier.flags().forEach((k, v) -> ctx.raw(
                    "<gray>  flag <white><k> <dark_gray>= <v>", "k", k, "v", String.valueOf(v)));
            tier.values().forEach((k, v) -> ctx.raw(
                    "<gray>  value <white><k> <dark_gray>= <v>", "k", k, "v", String.valueOf(v)));
            tier.multipliers().forEach((k, v) -> ctx.raw(
                    "<gray>  x <white><k> <dark_gray>= <v>", "k", k, "v", String.valueOf(v)));
        }
    }

    private void give(CommandCtx ctx) {
        if (!ctx.sender().hasPermission("shadowbasics.command.vip.give")) {
            throw ctx.fail("command.no-permission", "perm", "shadowbasics.command.vip.give");
        }
        // Both a player and a tier are needed; a missing one prints usage and returns without
        // failing.
        if (!(ctx.has(1) && ctx.has(2))) {
            ctx.raw("<red>Usage: /vip give <player> <tier> [duration]");
            return;
        }
        String tierId = ctx.str(2);
        // give rejects tier ids that VipService does not know; take does not check this.
        if (vip.tier(tierId).isEmpty()) {
            throw ctx.fail("vip.unknown-tier", "tier", tierId);
        }
        // A null duration means none was typed, and it is passed to grant as null.
        Duration dur = ctx.has(3) ? ctx.duration(3) : null;
        // A typed duration that does not parse would otherwise fall back to the default length.
        if (ctx.has(3) && dur == null) throw ctx.fail("moderation.bad-duration", "value", ctx.str(3));
        // The tier's formatted display name is shown when the tier exists; otherwise the raw id is
        // used.
        Object shown = vip.tier(tierId)
                .map(t -> MessageService.formatted(t.displayName()))
                .orElse(tierId);
        resolveThen(ctx, 1, targetId -> {
            // The result message is sent when the grant future completes. The audit entry below is
            // written straight away, before the outcome is known, and records "default" when no
            // duration was typed.
            vip.grant(targetId, tierId, dur, "command")
                    .thenAccept(ok -> core.messages().send(ctx.sender(),
                            ok ? "vip.granted" : "vip.grant-failed",
                            "player", ctx.str(1), "tier", shown));
            core.audit().record(ctx.sender(), "vip-give", ctx.str(1), tierId + " " + ctx.str(3, "default"));
        });
    }

    private void take(CommandCtx ctx) {
        if (!ctx.sender().hasPermission("shadowbasics.command.vip.take")) {
            throw ctx.fail("command.no-permission", "perm", "shadowbasics.command.vip.take");
        }
        if (!(ctx.has(1) && ctx.has(2))) {
            ctx.raw("<red>Usage: /vip take <player> <tier>");
            return;
        }
        String tierId = ctx.str(2);
        // Without a tier check, an id that is not configured is still passed to revoke, and the
        // messages show the raw id.
        Object shown = vip.tier(tierId)
                .map(t -> MessageService.formatted(t.displayName()))
                .orElse(tierId);
        resolveThen(ctx, 1, targetId -> {
            vip.revoke(targetId, tierId)
                    .thenAccept(ok -> core.messages().send(ctx.sender(),
                            ok ? "vip.revoked" : "vip.revoke-failed",
                            "player", ctx.str(1), "tier", shown));
            core.audit().record(ctx.sender(), "vip-take", ctx.str(1), tierId);
        });
    }

    private void list(CommandCtx ctx) {
        ctx.msg("vip.list-header");
        for (VipTier tier : vip.orderedTiers()) {
            ctx.raw("<gray> - <name> <dark_gray>(id: <id>, weight: <weight>)",
                    "name", MessageService.formatted(tier.displayName()),
                    "id", tier.id(), "weight", String.valueOf(tier.weight()));
        }
    }

    /**
     * Reads the player name at the given argument index and passes it to PlayerLookup together
     * with the continuation.
     */
    private void resolveThen(CommandCtx ctx, int index, Consumer<UUID> then) {
        String name = ctx.str(index);
        PlayerLookup.resolveOrTell(core, ctx.sender(), name, then);
    }

    /** A stored lookup completes on a storage thread, so the answer moves back to the global scheduler. */
    private void lookupThen(UUID targetId, Consumer<List<VipService.Grant>> then) {
        vip.lookupGrants(targetId).thenAccept(held -> core.scheduler().global(() -> then.accept(held)));
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // The first-position list leaves out "menu" and is not filtered by the partial text here.
        if (index == 0) return List.of("info", "perks", "give", "take", "list");
        String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
        if (index == 1 && (sub.equals("give") || sub.equals("take") || sub.equals("info") || sub.equals("perks"))) {
            List<String> names = new ArrayList<>();
            core.plugin().getServer().getOnlinePlayers().forEach(p -> names.add(p.getName()));
            return names;
        }
        if (index == 2 && (sub.equals("give") || sub.equals("take"))) {
            // Tier suggestions are the keys of the tier map, in that map's order.
            return new ArrayList<>(vip.tiers().keySet());
        }
        if (index == 3 && sub.equals("give")) {
            // Fixed duration examples offered only for give.
            return List.of("7d", "30d", "90d", "perm");
        }
        return List.of();
    }
}
