package net.lorletix.basics.module.player;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.text.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * {@code /nick} — change the name shown in chat and the tab list. It changes
 * the display name only. {@code /nick off} (or {@code reset} / {@code clear} /
 * {@code none}) removes it.
 *
 * <p>Someone other than the sender can be nicked with
 * {@code shadowbasics.command.nick.other}; the sender is still the one any
 * nick-permission bypass is checked against.
 */
public final class NickCommand extends ShadowCommand {

    private final NickService nicks;

    NickCommand(ShadowCore core, NickService nicks) {
        super(core, "nick");
        this.nicks = nicks;
        aliases("nickname");
        description("Change the name shown in chat and the tab list");
        permission("shadowbasics.command.nick");
        cooldown("nick", Duration.ofSeconds(5));
        audited();
    }

    @Override
    protected void run(CommandCtx ctx) {
        if (!nicks.enabled()) {
            throw ctx.fail("player.nick-disabled");
        }
        if (!ctx.has(0)) {
            throw ctx.fail("player.nick-usage");
        }

        // `/nick <player> <name>` only when those are really separate tokens AND an
        // actual player carries the first. A nickname is a free string that may
        // contain spaces, so a lone `/nick Hello there` must never be read as
        // "<player> <nick>" — the first token just isn't an online name.
        Player target = ctx.playerOrNull();
        int nameFrom = 0;
        // Only a second token can make the first one a player name. `/nick Steve` alone is always
        // a nick for the sender, even when a player named Steve is online.
        Player named = ctx.size() > 1 ? Bukkit.getPlayerExact(ctx.str(0)) : null;

        if (named != null) {
            // The permission is checked only after a player matched. Without it, `/nick Steve
            // rocks` with Steve online fails instead of falling back to a nick for the sender.
            if (!ctx.sender().hasPermission("shadowbasics.command.nick.other")) {
                throw ctx.fail("command.no-permission",
                    "perm", "shadowbasics.command.nick.other");
            }
            target = named;
            nameFrom = 1;
        }

        // Reached when the sender is not a player and the first token named nobody online.
        if (target == null) {
            throw ctx.fail("command.players-only");
        }

        String raw = ctx.rest(nameFrom);

        // The whole remaining text must equal a keyword, in any case. "Off" clears, but "off duty"
        // becomes a nick.
        if (isClearing(raw)) {
            nicks.clear(target);
            if (target.equals(ctx.sender())) {
                ctx.msg("player.nick-cleared");
            } else {
                ctx.msg("player.nick-cleared-other", "player", target.getName());
                core.messages().send(target, "player.nick-cleared");
            }
            return;
        }

        // Bypass permissions come from the sender, while real-name and uniqueness checks exclude
        // the target.
        String reason = nicks.reject(ctx.sender(), target, raw);
        // The nick keeps the styling the caller is allowed to show. A tag the caller may not use
        // stays in it as literal text, so the rules also run on what would be stored.
        String stored = nicks.filterStyle(ctx.sender(), raw);
        if (reason == null) reason = nicks.reject(ctx.sender(), target, stored);
        if (reason != null) {
            // Limits are re-read here only to fill the message. They use the same keys, defaults
            // and bounds as NickService.configure.
            throw ctx.fail(reason,
                "min", String.valueOf(minLength()),
                "max", String.valueOf(maxLength()),
                "nick", raw);
        }

        nicks.set(target, stored);

        // Echo what the target will actually see, not what they typed.
        Object[] vars = {
            "nick", MessageService.formatted(nicks.prefix() + stored),
            "player", target.getName()
        };

        // The target gets its own message only when someone else set the nick.
        if (target.equals(ctx.sender())) {
            ctx.msg("player.nick-set", vars);
        } else {
            ctx.msg("player.nick-set-other", vars);
            core.messages().send(target, "player.nick-set", vars);
        }
    }

    private boolean isClearing(String raw) {
        String lower = raw.toLowerCase(Locale.ROOT);
        return lower.equals("off") || lower.equals("reset") || lower.equals("clear") || lower.equals("none");
    }

    private int minLength() {
        // Without a player module config this shows the default 3, matching NickService's starting
        // value.
        return core.configs().module("player") == null
            ? 3 : core.configs().module("player").getInt("nick.min-length", 3, 1, 32);
    }

    private int maxLength() {
        return core.configs().module("player") == null
            ? 16 : core.configs().module("player").getInt("nick.max-length", 16, 1, 64);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int arg, String partial) {
        // Only the first argument completes. "off" is always offered; player names only with
        // nick.other.
        if (arg != 0) {
            return List.of();
        }
        List<String> out = new ArrayList<>(List.of("off"));
        if (ctx.sender().hasPermission("shadowbasics.command.nick.other")) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                out.add(p.getName());
            }
        }
        return out;
    }

    /**
     * {@code /realname <nick>} — find out which account is behind a nickname.
     */
    public static final class RealNameCommand extends ShadowCommand {

        private final NickService nicks;

        RealNameCommand(ShadowCore core, NickService nicks) {
            super(core, "realname");
            this.nicks = nicks;
            aliases("whois");
            description("Show which account is behind a nickname");
            permission("shadowbasics.command.realname");
        }

        @Override
        protected void run(CommandCtx ctx) {
            if (!ctx.has(0)) {
                throw ctx.fail("player.realname-usage");
            }

            // The whole line, since a nick may hold spaces.
            String query = ctx.rest(0);
            // Nicks are matched before exact real names, so a nick that spells another player's
            // name resolves to its wearer.
            Player found = nicks.find(query);

            if (found == null) {
                throw ctx.fail("command.player-not-found", "player", query);
            }

            // Without a nick, the real name fills the nick slot too.
            String nick = nicks.raw(found);
            ctx.msg("player.realname",
                "player", found.getName(),
                "nick", nick == null
                    ? found.getName()
                    : MessageService.formatted(nicks.prefix() + nick));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int arg, String partial) {
            if (arg != 0) {
                return List.of();
            }
            // Offer the nicks people are wearing, and real names for the rest.
            List<String> out = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                String nick = nicks.raw(p);
                // Plain text is offered because find compares plain text. A styled nick like
                // `<red>Bob` completes as "Bob".
                out.add(nick == null ? p.getName() : nicks.plain(nick));
            }
            return out;
        }
    }
}
