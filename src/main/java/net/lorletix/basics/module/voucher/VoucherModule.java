/*
 * Lets players redeem stored codes that run a chain of actions, and lets admins create,
 * bulk-generate, list, inspect and delete those codes. onEnable reads the charset, pattern and
 * redeem cooldown from config and then registers the two commands. Both commands hold this module
 * instance and call generateCode and redeem on it. Redemption chains asynchronous storage lookups
 * and moves back onto the player's entity scheduler before it runs actions or sends messages.
 * Admin replies arrive from storage futures and are sent through the global scheduler.
 */
package net.lorletix.basics.module.voucher;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.action.ActionRunner;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.entity.Player;

/**
 * {@code /redeem <code>} plus an {@code /voucher} admin command. Codes are
 * generated from a configurable charset/pattern (e.g. {@code XXXX-XXXX-XXXX}),
 * stored with their actions, and tracked both globally and per player.
 */
public final class VoucherModule implements net.lorletix.basics.core.module.Module {

    /**
     * Static, so every code this class generates draws from one shared generator.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private ShadowCore core;
    private ActionRunner actions;
    /**
     * Each 'X' in the pattern is replaced by one character drawn from this string, and the config
     * may override it. The default has 32 characters: 24 letters and 8 digits.
     */
    private String charset = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private String pattern = "XXXX-XXXX-XXXX";
    /**
     * Copied once into the redeem command's cooldown when that command is built in onEnable, so
     * later changes to this field do not reach an existing command.
     */
    private Duration redeemCooldown = Duration.ofSeconds(3);

    @Override public String id() { return "voucher"; }

    @Override public boolean requiresStorage() { return true; }

    @Override public List<String> dependsOn() { return List.of("core"); }

    @Override
    public void onEnable(ModuleContext context) {
        this.core = context.core();
        this.actions = core.actions();
        ConfigFile config = context.config();
        if (config != null) {
            this.charset = config.getString("generation.charset", charset);
            this.pattern = config.getString("generation.pattern", pattern);
            // The fallback here is a fresh 3 seconds rather than the current field, so a config
            // without this key always gets 3 seconds.
            this.redeemCooldown = config.getDuration("redeem.cooldown", Duration.ofSeconds(3));
        }
        // Registration follows the config reads because RedeemCommand's constructor reads
        // redeemCooldown().
        context.command("redeem", new RedeemCommand(core, this));
        context.command("voucher", new VoucherCommand(core, this));
    }

    /**
     * Walks the pattern once and keeps every character that is not 'X'. For example, "XX-X" gives
     * two random characters, a dash and one more random character. The default pattern has 12 Xs
     * over the 32-character charset, which gives 32^12 = 2^60 possible codes. An empty charset
     * makes nextInt(0) throw as soon as an X is met.
     */
    public String generateCode() {
        StringBuilder raw = new StringBuilder(pattern.length());
        for (char c : pattern.toCharArray()) {
            raw.append(c == 'X' ? charset.charAt(RANDOM.nextInt(charset.length())) : c);
        }
        return raw.toString();
    }

    Duration redeemCooldown() {
        return redeemCooldown;
    }

    /**
     * Checks run in a fixed order: the code exists and is active, it has not expired, it is not
     * exhausted, and the player is under the per-player limit. Each failed check sends one message
     * key and stops there. A missing code and an inactive code give the same "unknown" reply.
     */
    void redeem(Player player, String code) {
        core.storage().vouchers().byCode(code).thenAccept(voucher -> {
            if (voucher == null || !voucher.active()) {
                reply(player, "voucher.unknown");
                return;
            }
            // Taken once, so the expiry check and the recorded use time agree.
            long now = System.currentTimeMillis();
            if (voucher.expired(now)) {
                reply(player, "voucher.expired");
                return;
            }
            if (voucher.exhausted()) {
                reply(player, "voucher.exhausted");
                return;
            }
            core.storage().vouchers().usesBy(voucher.id(), player.getUniqueId()).thenAccept(mine -> {
                // A per-player limit only applies when it is above zero. With usesPerPlayer 1 and
                // one earlier use, mine is 1, so the player gets already-used. Zero or a negative
                // value lets a player redeem any number of times.
                if (voucher.usesPerPlayer() > 0 && mine >= voucher.usesPerPlayer()) {
                    reply(player, "voucher.already-used");
                    return;
                }
                // The use is stored before the actions are scheduled, and this future is not
                // awaited.
                core.storage().vouchers().recordUse(voucher.id(), player.getUniqueId(), now);
                // Storage callbacks may complete off the main thread, so the actions and the
                // success message are moved onto the player's entity scheduler.
                core.scheduler().entity(player, () -> {
                    actions.run(player, voucher.actions());
                    core.messages().send(player, "voucher.redeemed", "id", voucher.id());
                });
                // The audit entry keeps both the voucher id and the exact code the player typed.
                core.audit().record(player, "voucher-redeem", voucher.id(), code);
            });
        });
    }

    /**
     * Sends failure messages through the same entity scheduler as the success path, because redeem
     * calls this from storage callbacks.
     */
    private void reply(Player player, String key) {
        core.scheduler().entity(player, () -> core.messages().send(player, key));
    }

    // --- commands -----------------------------------------------------------

    static final class RedeemCommand extends ShadowCommand {
        private final VoucherModule module;

        RedeemCommand(ShadowCore core, VoucherModule module) {
            super(core, "redeem");
            this.module = module;
            aliases("code");
            description("Redeem a code");
            permission("shadowbasics.command.redeem");
            playerOnly();
            // The cooldown is keyed "redeem" and uses the duration the module held at
            // construction.
            cooldown("redeem", module.redeemCooldown());
        }

        @Override
        protected void run(CommandCtx ctx) {
            String code = ctx.str(0);
            // str(0) is null when no argument was given.
            if (code == null) {
                ctx.raw("<red>Usage: /redeem <code>");
                return;
            }
            // The code is trimmed before lookup, so stray spaces around it do not cause an
            // unknown-code reply.
            module.redeem(ctx.player(), code.trim());
        }
    }

    static final class VoucherCommand extends ShadowCommand {
        private final VoucherModule module;

        VoucherCommand(ShadowCore core, VoucherModule module) {
            super(core, "voucher");
            this.module = module;
            description("Manage redeemable codes");
            permission("shadowbasics.admin.voucher");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // With no argument the subcommand defaults to "list", and any unrecognised word also
            // falls through to list.
            String sub = ctx.str(0, "list").toLowerCase(Locale.ROOT);
            switch (sub) {
                case "create" -> create(ctx);
                case "info" -> info(ctx);
                case "delete" -> delete(ctx);
                case "bulk" -> bulk(ctx);
                default -> list(ctx);
            }
        }

        private void create(CommandCtx ctx) {
            String id = ctx.str(1);
            if (id == null) {
                ctx.raw("<red>Usage: /voucher create <id> <actions> [--uses N] [--per-player N] [--expires 30d]");
                ctx.raw("<gray>Example: <white>/voucher create natale money:give:5000;kit:give:bonus --uses 500");
                return;
            }
            // Everything after the id is split on single spaces. The flags --uses, --per-player
            // and --expires each take the next token as their value. All other tokens are joined
            // back with spaces into the action chain. In the usage example, "--uses 500" sets
            // maxUses to 500 and "money:give:5000;kit:give:bonus" becomes the chain.
            String rest = ctx.rest(2);
            if (rest.isBlank()) {
                ctx.raw("<red>You must give at least one action.");
                return;
            }
            // -1 means no global limit, which list and info show as unlimited or inf. By default a
            // player may redeem a new voucher once.
            int maxUses = -1;
            int perPlayer = 1;
            Duration expires = null;
            StringBuilder actionChain = new StringBuilder();
            String[] parts = rest.split(" ");
            for (int i = 0; i < parts.length; i++) {
                switch (parts[i]) {
                    case "--uses" -> {
                        // A flag given as the last token has no value and is dropped; it is not
                        // added to the action chain.
                        if (i + 1 < parts.length) {
                            // A value that is not a number falls back to the default: -1 for uses
                            // and 1 for per-player.
                            maxUses = parseInt(parts[++i], -1);
                        }
                    }
                    case "--per-player" -> {
                        if (i + 1 < parts.length) {
                            perPlayer = parseInt(parts[++i], 1);
                        }
                    }
                    case "--expires" -> {
                        if (i + 1 < parts.length) {
                            expires = TimeUtil.parse(parts[++i]);
                        }
                    }
                    default -> {
                        if (!actionChain.isEmpty()) {
                            actionChain.append(' ');
                        }
                        actionChain.append(parts[i]);
                    }
                }
            }
            String code = module.generateCode();
            long now = System.currentTimeMillis();
            // The id is lowercased, and the use count starts at 0 with the voucher active. Expiry
            // is stored as an absolute epoch-millis time, now plus the parsed duration, or null
            // for no expiry.
            Records.VoucherRecord voucher = new Records.VoucherRecord(
                    id.toLowerCase(Locale.ROOT), code, actionChain.toString(), maxUses, perPlayer, 0,
                    expires == null ? null : now + expires.toMillis(), ctx.sender().getName(), now, true);
            // Replies are sent only after the save completes, through the global scheduler. The
            // second line embeds the code in a click-to-copy tag.
            core.storage().vouchers().save(voucher).thenRun(() -> core.scheduler().global(() -> {
                core.messages().send(ctx.sender(), "voucher.created", "id", voucher.id(), "code", code);
                core.messages().sendRaw(ctx.sender(),
                        "<gray>Click to copy: <white><click:copy_to_clipboard:'" + code + "'><hover:show_text:'<gray>Copy'>" + code + "</hover></click>");
            }));
        }

        private void bulk(CommandCtx ctx) {
            String id = ctx.str(1);
            // A missing or non-numeric amount defaults to 0, which fails the check below and shows
            // the usage.
            int amount = ctx.intOr(2, 0);
            if (id == null || amount <= 0) {
                ctx.raw("<red>Usage: /voucher bulk <id> <amount>");
                return;
            }
            // All vouchers are read: the template is one of them, and their ids tell which numbers
            // an earlier batch took, so a new batch never overwrites codes already handed out.
            core.storage().vouchers().all().thenAccept(all -> {
                // The template is matched ignoring case, but new ids are built from its stored id.
                Records.VoucherRecord template = all.stream().filter(v -> v.id().equalsIgnoreCase(id)).findFirst().orElse(null);
                if (template == null) {
                    core.messages().send(ctx.sender(), "voucher.unknown");
                    return;
                }
                java.util.Set<String> taken = new java.util.HashSet<>();
                all.forEach(v -> taken.add(v.id()));
                List<String> codes = new ArrayList<>(amount);
                long now = System.currentTimeMillis();
                // At most 1000 codes are made per call, and codes.size() reports the real count.
                // Each voucher gets the id "<template>-<n>", n counting from 0 past the ids already
                // taken, and allows one use overall. It shares the template's actions and absolute
                // expiry.
                int next = 0;
                for (int i = 0; i < Math.min(amount, 1000); i++) {
                    String code = module.generateCode();
                    codes.add(code);
                    while (taken.contains(template.id() + "-" + next)) next++;
                    core.storage().vouchers().save(new Records.VoucherRecord(
                            template.id() + "-" + next++, code, template.actions(), 1, 1, 0,
                            template.expiresAt(), ctx.sender().getName(), now, true));
                }
                core.scheduler().global(() -> {
                    core.messages().send(ctx.sender(), "voucher.bulk-created", "count", String.valueOf(codes.size()));
                    // At most the first 10 codes are shown. With 25 codes, 10 are listed, then
                    // "...and 15 more".
                    for (String code : codes.subList(0, Math.min(10, codes.size()))) {
                        core.messages().sendRaw(ctx.sender(), "<gray>  <white>" + code);
                    }
                    if (codes.size() > 10) {
                        core.messages().sendRaw(ctx.sender(), "<dark_gray>  ...and " + (codes.size() - 10) + " more in data/vouchers.yml");
                    }
                });
            });
        }

        private void list(CommandCtx ctx) {
            core.storage().vouchers().all().thenAccept(vouchers -> core.scheduler().global(() -> {
                if (vouchers.isEmpty()) {
                    core.messages().send(ctx.sender(), "voucher.list-empty");
                    return;
                }
                core.messages().send(ctx.sender(), "voucher.list-header", "count", String.valueOf(vouchers.size()));
                for (Records.VoucherRecord voucher : vouchers) {
                    core.messages().send(ctx.sender(), "voucher.list-entry",
                            "id", voucher.id(), "used", String.valueOf(voucher.used()),
                            "max", voucher.maxUses() < 0 ? "unlimited" : String.valueOf(voucher.maxUses()));
                }
            }));
        }

        private void info(CommandCtx ctx) {
            String id = ctx.str(1);
            if (id == null) {
                ctx.raw("<red>Usage: /voucher info <id>");
                return;
            }
            core.storage().vouchers().byId(id).thenAccept(voucher -> core.scheduler().global(() -> {
                if (voucher == null) {
                    core.messages().send(ctx.sender(), "voucher.unknown");
                    return;
                }
                core.messages().sendRaw(ctx.sender(), "<gray>id: <white>" + voucher.id());
                core.messages().sendRaw(ctx.sender(), "<gray>code: <white>" + voucher.code());
                core.messages().sendRaw(ctx.sender(), "<gray>actions: <white>" + voucher.actions());
                core.messages().sendRaw(ctx.sender(), "<gray>used: <white>" + voucher.used() + "/"
                        + (voucher.maxUses() < 0 ? "inf" : voucher.maxUses()));
            }));
        }

        private void delete(CommandCtx ctx) {
            String id = ctx.str(1);
            if (id == null) {
                ctx.raw("<red>Usage: /voucher delete <id>");
                return;
            }
            Player player = ctx.playerOrNull();
            // The deletion is wrapped in a Runnable so that the console path and the confirmed
            // player path run the same steps.
            Runnable work = () -> core.storage().vouchers().delete(id)
                    .thenRun(() -> core.scheduler().global(() -> core.messages().send(ctx.sender(), "voucher.deleted", "id", id)));
            // Players must confirm before deletion, while the console deletes at once.
            if (player != null) {
                core.confirmations().ask(player, "voucher.delete-confirm", work, "id", id);
            } else {
                work.run();
            }
        }

        /**
         * Returns the fallback for any text Integer.parseInt rejects, including null.
         */
        private static int parseInt(String raw, int fallback) {
            try {
                return Integer.parseInt(raw);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Only the subcommand word is completed; ids and flags get no suggestions.
            if (index == 0) {
                return List.of("create", "list", "info", "delete", "bulk");
            }
            return List.of();
        }
    }
}
