/*
 * Enables the teams feature: onEnable builds one TeamService, applies its config, loads teams.yml,
 * publishes the service for other modules and registers /team. A reload re-applies the config and
 * reloads the same service object rather than building a new one. TeamCommand routes each
 * subcommand to a handler, which first checks membership or ownership through the member and owned
 * helpers, and then asks the service to change and save state. Size checks depend on whether the
 * team owner is online, because only then does the VIP size perk apply.
 */
package net.lorletix.basics.module.team;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.module.ModuleContext;
import net.lorletix.basics.core.text.MessageService;
import net.lorletix.basics.core.text.WordFilterService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * <b>teams</b>: player teams kept in {@code teams.yml}, with invitations and team chat. Chat
 * reaches the team through ChatModule, which looks the service up.
 */
public final class TeamModule implements net.lorletix.basics.core.module.Module {

    /**
     * Null until onEnable runs, and onReload relies on that.
     */
    private TeamService teams;

    @Override
    public String id() {
        return "teams";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        // Configure comes before load and publish comes last, so the service other modules find
        // has its settings and teams in place.
        teams = new TeamService(context.core());
        teams.configure(context.config());
        teams.load();
        context.publish(TeamService.class, teams);
        context.command("team", new TeamCommand(context.core(), teams));
    }

    @Override
    public void onReload(ModuleContext context) {
        // A reload that arrives before onEnable finds no service and does nothing.
        if (teams == null) return;
        teams.configure(context.config());
        // teams.yml has just been re-read; every change is saved at once, so memory holds
        // nothing the file lacks.
        teams.load();
    }

    /** {@code /team create|disband|invite|accept|join|leave|chat|info|tag|open}. */
    static final class TeamCommand extends ShadowCommand {

        /**
         * Offered as the first argument when tab-completing, and returned unfiltered by the
         * partial text.
         */
        private static final List<String> SUBS = List.of(
                "create", "disband", "invite", "accept", "join", "leave", "chat", "info", "tag", "open");

        private final TeamService teams;

        TeamCommand(ShadowCore core, TeamService teams) {
            super(core, "team");
            this.teams = teams;
            description("Create, join and talk to a team");
            permission("shadowbasics.command.team");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // This check runs before the switch, so a disabled feature answers every input, even
            // an unknown subcommand, with teams.disabled instead of the usage text.
            if (!teams.enabled()) throw ctx.fail("teams.disabled");
            Player player = ctx.player();
            // A missing first argument becomes "", which falls through to the usage message.
            switch (ctx.str(0, "").toLowerCase(Locale.ROOT)) {
                case "create" -> create(ctx, player);
                case "disband" -> disband(ctx, player);
                case "invite" -> invite(ctx, player);
                case "accept", "join" -> join(ctx, player);
                case "leave" -> leave(ctx, player);
                case "chat" -> chat(ctx, player);
                case "info" -> info(ctx, player);
                case "tag" -> tag(ctx, player);
                case "open" -> open(ctx, player);
                default -> ctx.msg("teams.usage");
            }
        }

        private void create(CommandCtx ctx, Player player) {
            // Membership is checked before the missing-name check, so a player already in a team
            // hears that first.
            if (teams.of(player) != null) throw ctx.fail("teams.already-in-one");
            if (!ctx.has(1)) throw ctx.fail("teams.create-usage");
            String name = ctx.str(1);
            String reject = teams.rejectName(player, name);
            // rejectName returns a message key, or null when the name is acceptable, and the
            // rejected name fills that message.
            if (reject != null) throw ctx.fail(reject, "name", name);
            Team team = teams.create(player, name);
            ctx.msg("teams.created", "team", shown(team));
        }

        private void disband(CommandCtx ctx, Player player) {
            Team team = owned(ctx, player);
            // The runnable runs only if the player confirms later, so it holds the Team object
            // found now and checks identity, not just the id.
            core.confirmations().ask(player, "teams.disband-confirm", () -> {
                // Gone already (left, or disbanded from another prompt): nothing to do.
                if (teams.byId(team.id()) != team) return;
                // The members are notified before disband while the team still holds its member
                // list.
                teams.notify(team, "teams.disbanded", "team", shown(team));
                teams.disband(team);
            }, "team", shown(team));
        }

        private void invite(CommandCtx ctx, Player player) {
            Team team = owned(ctx, player);
            if (!ctx.has(1)) throw ctx.fail("teams.invite-usage");
            Player target = ctx.onlinePlayer(1);
            if (target.equals(player)) throw ctx.fail("teams.invite-self");
            if (teams.of(target) != null) throw ctx.fail("teams.target-in-team", "player", target.getName());
            int limit = sizeLimit(team);
            // Only current members are counted, not pending invites; with a limit of 5 and 5
            // members the invite fails.
            if (team.members().size() >= limit) throw ctx.fail("teams.full", "max", String.valueOf(limit));
            teams.invite(team, player, target);
            ctx.msg("teams.invite-sent", "player", target.getName());
            core.messages().send(target, "teams.invited", "player", player.getName(), "team", shown(team));
        }

        /** {@code accept} takes the pending invitation; {@code join <team>} an open or inviting team. */
        private void join(CommandCtx ctx, Player player) {
            if (teams.of(player) != null) throw ctx.fail("teams.already-in-one");
            TeamService.Invite invite = teams.inviteOf(player.getUniqueId());
            Team team;
            if (ctx.has(1)) {
                team = teams.byId(ctx.str(1));
                if (team == null) throw ctx.fail("teams.unknown", "team", ctx.str(1));
                // Only a pending invite naming this exact team lets a player into a closed team,
                // and an invite from another team does not.
                boolean invited = invite != null && invite.team().equals(team.id());
                if (!team.open() && !invited) throw ctx.fail("teams.not-open", "team", shown(team));
            } else {
                // A pending invite whose team has since been disbanded gives null from byId and
                // ends as teams.no-invite.
                team = invite == null ? null : teams.byId(invite.team());
                if (team == null) throw ctx.fail("teams.no-invite");
            }
            int limit = sizeLimit(team);
            // The size is checked again at join time because the team may have filled up after the
            // invite was sent.
            if (team.members().size() >= limit) throw ctx.fail("teams.full", "max", String.valueOf(limit));
            teams.join(team, player);
            teams.notify(team, "teams.joined", "player", player.getName(), "team", shown(team));
        }

        private void leave(CommandCtx ctx, Player player) {
            Team team = member(ctx, player);
            // This is read before leave, which can hand ownership to the heir.
            boolean wasOwner = player.getUniqueId().equals(team.owner());
            teams.leave(team, player.getUniqueId());
            ctx.msg("teams.you-left", "team", shown(team));
            // When the last member has left, no one is left to notify.
            if (team.members().isEmpty()) return;
            teams.notify(team, "teams.left", "player", player.getName());
            // Say owner A leaves and heir B takes over: wasOwner is true, owner() is now B, and
            // the team hears that B is the new owner.
            if (wasOwner && !player.getUniqueId().equals(team.owner())) {
                teams.notify(team, "teams.new-owner", "player", nameOf(team.owner()));
            }
        }

        /** No message toggles the latch; a message goes to the team once. */
        private void chat(CommandCtx ctx, Player player) {
            // The returned team is not used; the call only rejects players who are not in a team.
            member(ctx, player);
            // Text from the second argument onward; a bare "/team chat" leaves it blank and
            // toggles the latch instead.
            String message = ctx.rest(1);
            if (!message.isBlank()) {
                teams.sendTeamChat(player, message);
                return;
            }
            boolean on = !teams.chatLatched(player);
            teams.setChatLatched(player, on);
            ctx.msg(on ? "teams.chat-on" : "teams.chat-off");
        }

        private void info(CommandCtx ctx, Player player) {
            // With an argument, any team can be inspected by id, even by non-members; the failure
            // message then names the id that was not found.
            Team team = ctx.has(1) ? teams.byId(ctx.str(1)) : teams.of(player);
            if (team == null) {
                throw ctx.has(1) ? ctx.fail("teams.unknown", "team", ctx.str(1)) : ctx.fail("teams.not-in-one");
            }
            List<String> names = new ArrayList<>();
            // Names follow the member map's order.
            for (UUID member : team.members().keySet()) names.add(nameOf(member));
            ctx.msg("teams.info",
                    "team", shown(team),
                    "tag", team.tag() == null ? "-" : team.tag(),
                    "owner", nameOf(team.owner()),
                    "size", String.valueOf(team.members().size()),
                    "max", String.valueOf(sizeLimit(team)),
                    "state", core.messages().render(player, team.open() ? "teams.state-open" : "teams.state-closed"),
                    "members", String.join(", ", names));
        }

        private void tag(CommandCtx ctx, Player player) {
            if (!teams.allowTags()) throw ctx.fail("teams.tags-disabled");
            Team team = owned(ctx, player);
            String value = ctx.str(1, "");
            // "off", in any case, is tested before the pattern because it would also pass as a
            // three-letter tag.
            if (value.equalsIgnoreCase("off")) {
                team.tag(null);
                teams.save();
                teams.notify(team, "teams.tag-cleared");
                return;
            }
            // "ABC123" passes; "ABCDEFG" (seven characters) and "a-b" fail.
            if (!value.matches("[A-Za-z0-9]{1,6}")) throw ctx.fail("teams.tag-invalid");
            // Tags are names too, so the same word filter applies as to team names.
            if (core.wordFilter().check(WordFilterService.Surface.NICKNAME, value).matched() != null) {
                throw ctx.fail("teams.name-blocked");
            }
            team.tag(value);
            teams.save();
            teams.notify(team, "teams.tag-set", "tag", value);
        }

        private void open(CommandCtx ctx, Player player) {
            Team team = owned(ctx, player);
            // Each call flips the flag and saves right away; there is no explicit on or off
            // argument.
            team.open(!team.open());
            teams.save();
            ctx.msg(team.open() ? "teams.opened" : "teams.closed");
        }

        private Team member(CommandCtx ctx, Player player) {
            Team team = teams.of(player);
            if (team == null) throw ctx.fail("teams.not-in-one");
            return team;
        }

        /** The player's team, when they own it. */
        private Team owned(CommandCtx ctx, Player player) {
            Team team = member(ctx, player);
            // Because member runs first, a player in no team gets teams.not-in-one rather than
            // teams.not-owner.
            if (!player.getUniqueId().equals(team.owner())) throw ctx.fail("teams.not-owner");
            return team;
        }

        /** The owner's VIP size perk counts while they are online (VIP grants are held only then). */
        private int sizeLimit(Team team) {
            Player owner = Bukkit.getPlayer(team.owner());
            // An offline owner returns null from getPlayer, so the team falls back to the base
            // maxSize.
            return owner == null ? teams.maxSize() : teams.maxSizeFor(owner);
        }

        private static Object shown(Team team) {
            // The display name is passed as a formatted placeholder value, not as plain text.
            return MessageService.formatted(team.displayName());
        }

        private static String nameOf(UUID player) {
            // Players the server has never seen have no name, so their UUID string is shown.
            String name = Bukkit.getOfflinePlayer(player).getName();
            return name == null ? player.toString() : name;
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) return SUBS;
            if (index != 1) return List.of();
            return switch (ctx.str(0, "").toLowerCase(Locale.ROOT)) {
                case "invite" -> {
                    List<String> names = new ArrayList<>();
                    for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName());
                    yield names;
                }
                // Team ids are copied into a new list rather than exposing the map's key view.
                case "join", "accept", "info" -> new ArrayList<>(teams.all().keySet());
                case "tag" -> List.of("off");
                default -> List.of();
            };
        }
    }
}
