package net.lorletix.basics.module.team;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.text.MessageService;
import net.lorletix.basics.core.text.WordFilterService;
import net.lorletix.basics.core.ui.SpyService;
import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;
import net.lorletix.basics.module.moderation.ModerationService;
import net.lorletix.basics.module.vip.VipService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Owns the set of teams and which player is in which. Persistence is {@code teams.yml}
 * under the {@code teams:} root, rewritten in full on every membership change.
 *
 * <p>On top of the membership this service keeps two pieces of session state:
 * <ul>
 *   <li><b>Invitations</b> in memory only. They expire after {@code invite-timeout} and
 *       are not persisted.</li>
 *   <li><b>The team-chat latch</b>, stored in the player profile.</li>
 * </ul>
 */
public final class TeamService {

    /** An outstanding invitation. */
    public record Invite(String team, UUID from, long expiresAt) {
    }

    private final ShadowCore core;
    /**
     * Keyed by the lower-case id. Insertion order is kept, so save() writes teams in the order
     * they were loaded or created.
     */
    private final Map<String, Team> teams = new LinkedHashMap<>();
    /**
     * Reverse index from player to team id. Every membership change below updates it together with
     * Team.members(), and disband, leave and load rely on the two agreeing.
     */
    private final Map<UUID, String> byPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, Invite> invites = new ConcurrentHashMap<>();

    private boolean enabled = true;
    private int maxSize = 8;
    private int minNameLength = 3;
    private int maxNameLength = 16;
    private long inviteMillis = 120_000;
    private boolean allowTags = true;

    public TeamService(ShadowCore core) {this.core = core;}

    void configure(ConfigFile cfg) {
        if (cfg == null) {
            return;
        }
        this.enabled = cfg.getBool("enabled", true);
        this.maxSize = cfg.getInt("max-size", 8, 2, 200);
        this.minNameLength = cfg.getInt("name.min-length", 3, 1, 32);
        this.maxNameLength = cfg.getInt("name.max-length", 16, 1, 48);
        // Floor of 5000 ms: a configured timeout of 1 s still gives a 5 s window.
        this.inviteMillis = Math.max(5000, cfg.getDuration("invite-timeout", Duration.ofMinutes(2)).toMillis());
        this.allowTags = cfg.getBool("allow-tags", true);
    }

    public boolean enabled() {
        return enabled;
    }

    /** The configured maximum size — see {@link #maxSizeFor(Player)} for the VIP-adjusted one. */
    public int maxSize() {
        return maxSize;
    }

    public boolean allowTags() {
        return allowTags;
    }


    // --- lookup --------------------------------------------------------------------------------

    public Map<String, Team> all() {
        return teams;
    }

    public Team byId(String id) {
        // Lower-cased here because ids are stored lower-case. A null id yields null instead of
        // failing.
        return id == null ? null : teams.get(id.toLowerCase(Locale.ROOT));
    }

    public Team of(UUID player) {
        String id = byPlayer.get(player);
        return id == null ? null : teams.get(id);
    }

    public Team of(Player player) {
        return of(player.getUniqueId());
    }

    /**
     * The maximum team size for this player, including a VIP multiplier.
     */
    public int maxSizeFor(Player player) {
        var vip = core.serviceOrNull(VipService.class);
        if (vip == null) {
            return maxSize;
        }
        double multiplier = vip.multiplier(player.getUniqueId(), "teams.size-multiplier", 1.0);
        // A multiplier of 1.0 or less is ignored, so VIP status can only raise the limit. With a
        // base of 8, 1.5 gives 12 and 1.3 gives round(10.4) = 10.
        return multiplier <= 1.0 ? maxSize : (int) Math.round(maxSize * multiplier);
    }


    // --- creation ------------------------------------------------------------------------------

    /**
     * The message key telling the player why this name is unusable, or {@code null} if it works.
     * <p>Names caught by the word filter are rejected as well.
     */
    public String rejectName(CommandSender sender, String name) {
        // Length, character set and collision checks use the lower-cased id, so "Foo" and "foo"
        // count as the same name. The word filter sees the name as typed.
        String id = name.toLowerCase(Locale.ROOT);
        if (id.length() < minNameLength) {
            return "teams.name-too-short";
        }
        if (id.length() > maxNameLength) {
            return "teams.name-too-long";
        }
        // Runs after lower-casing, so upper-case letters in the typed name are accepted.
        if (!id.matches("[a-z0-9_-]+")) {
            return "teams.name-bad-characters";
        }
        if (teams.containsKey(id)) {
            return "teams.name-taken";
        }
        if (core.wordFilter().check(WordFilterService.Surface.NICKNAME, name).matched() != null) {
            return "teams.name-blocked";
        }
        return null;
    }

    /**
     * Nothing is validated here. Callers are expected to have passed rejectName first, because an
     * existing id would be replaced in the map.
     */
    public Team create(Player owner, String name) {
        String id = name.toLowerCase(Locale.ROOT);
        // The display name keeps its original case and only the id is lower-cased.
        Team team = new Team(id, name, owner.getUniqueId(), System.currentTimeMillis());
        teams.put(id, team);
        byPlayer.put(owner.getUniqueId(), id);
        save();
        return team;
    }

    /** Dissolves the team, drops all memberships — including the chat latches — and its invitations, and saves. */
    public void disband(Team team) {
        // Only the index and the chat latches are cleared. The Team object keeps its member map.
        for (UUID member : new ArrayList<>(team.members().keySet())) {
            byPlayer.remove(member);
            Player online = Bukkit.getPlayer(member);
            if (online != null) {
                // Only online members are unlatched. An offline member's profile flag stays set,
                // but chatLatched reports false because of() no longer finds a team.
                setChatLatched(online, false);
            }
        }
        teams.remove(team.id());
        // Pending invitations to the dissolved team are dropped, so they cannot lead into a team
        // that no longer exists.
        invites.values().removeIf(invite -> invite.team().equals(team.id()));
        save();
    }


    // --- membership ----------------------------------------------------------------------------

    public void join(Team team, Player player) {
        // Neither team size nor an existing membership elsewhere is checked here.
        team.add(player.getUniqueId(), Team.Role.MEMBER);
        byPlayer.put(player.getUniqueId(), team.id());
        // A player holds at most one invitation, and joining consumes it even if it came from
        // another team.
        invites.remove(player.getUniqueId());
        save();
    }

    /**
     * Removes a player from the team. The chat latch goes with them.
     *
     * <p>An emptied team is removed. If the owner leaves, ownership passes to the team's heir.
     */
    public void leave(Team team, UUID player) {
        team.remove(player);
        byPlayer.remove(player);
        Player online = Bukkit.getPlayer(player);
        if (online != null) {
            setChatLatched(online, false);
        }

        // Checked after removal. When the last member leaves, the team is removed with its pending
        // invitations, as in disband, and no transfer is attempted.
        if (team.members().isEmpty()) {
            teams.remove(team.id());
            invites.values().removeIf(invite -> invite.team().equals(team.id()));
        } else if (player.equals(team.owner())) {
            UUID heir = team.heir();
            // Ownership moves only if the team names an heir.
            if (heir != null) {
                team.transfer(heir);
            }
        }
        save();
    }


    // --- invitations ---------------------------------------------------------------------------

    public void invite(Team team, Player from, Player target) {
        // One invitation per target. A new one replaces the previous one, even if it is for a
        // different team.
        invites.put(target.getUniqueId(), new Invite(team.id(), from.getUniqueId(), System.currentTimeMillis() + inviteMillis));
    }

    /**
     * The invitation outstanding for this player, if any. An expired one counts as none.
     */
    public Invite inviteOf(UUID player) {
        Invite invite = invites.get(player);
        if (invite == null) {
            return null;
        }
        // Expiry is checked lazily and an expired entry is removed only when read. At exactly
        // expiresAt the invitation is still valid.
        if (invite.expiresAt() < System.currentTimeMillis()) {
            invites.remove(player);
            return null;
        }
        return invite;
    }

    public void clearInvite(UUID player) {
        invites.remove(player);
    }


    // --- chat ----------------------------------------------------------------------------------

    /**
     * Does this player's plain chat currently go to their team instead of the room?
     *
     * <p>No team, or the module disabled: no latch.
     */
    public boolean chatLatched(Player player) {
        // The membership check stops a stale TEAM_CHAT flag, for example one left by an offline
        // disband, from routing chat.
        if (!enabled || of(player) == null) {
            return false;
        }
        var profiles = core.serviceOrNull(ProfileService.class);
        return profiles != null && profiles.of(player).flag(PlayerProfile.Flag.TEAM_CHAT);
    }

    public void setChatLatched(Player player, boolean on) {
        var profiles = core.serviceOrNull(ProfileService.class);
        // Without the profile service, the latch cannot be stored and this call does nothing.
        if (profiles == null) {
            return;
        }
        profiles.of(player).flag(PlayerProfile.Flag.TEAM_CHAT, on);

        // Two latches cannot be active at once — one statement has exactly one audience.
        if (on) {
            // Only switching on clears staff chat. Switching off leaves it unchanged.
            profiles.of(player).flag(PlayerProfile.Flag.STAFF_CHAT, false);
        }
    }

    /**
     * Sends a statement from the sender to all online teammates and reports it to spies.
     */
    public void sendTeamChat(Player player, String rawMessage) {
        Team team = of(player);
        if (team == null) {
            core.messages().send(player, "teams.not-in-one");
            return;
        }
        // A muted player is not allowed to say anything — team chat is no backdoor around it.
        var moderation = core.serviceOrNull(ModerationService.class);
        // The mute check runs before the filter, so a muted player gets the mute message and never
        // the filter message.
        if (moderation != null && moderation.muteOf(player.getUniqueId()).isPresent()) {
            core.messages().send(player, "moderation.muted-command", "time", "");
            return;
        }

        // Team chat goes through the word filter unless the player may bypass it.
        String send = rawMessage;
        if (!player.hasPermission("shadowbasics.chat.bypass-filter")) {
            var verdict = core.wordFilter().check(WordFilterService.Surface.TEAM_CHAT, send);
            if (verdict.blocked()) {
                core.messages().send(player, "chat.blocked-word");
                return;
            }
            // The filter's rewritten text replaces what the player typed.
            if (verdict.changed()) {
                send = verdict.message();
            }
        }

        // One argument array is built once and shared by every recipient and the spy report.
        Object[] args = ShadowCore.args(core.rankArgs(player.getUniqueId()),
                "player", player.getName(), "team", MessageService.formatted(team.displayName()), "message", send);

        // The sender is a member, so they receive their own message and are listed here too.
        List<CommandSender> heard = new ArrayList<>();
        for (UUID member : team.members().keySet()) {
            Player online = Bukkit.getPlayer(member);
            if (online == null) {
                continue;
            }
            core.messages().send(online, "teams.chat", args);
            heard.add(online);
        }
        core.spy().report(SpyService.Channel.TEAM, args, heard.toArray(new CommandSender[0]));
    }

    /**
     * Notifies all teammates who are currently online.
     */
    public void notify(Team team, String key, Object... placeholders) {
        for (UUID member : team.members().keySet()) {
            Player online = Bukkit.getPlayer(member);
            if (online != null) {
                core.messages().send(online, key, placeholders);
            }
        }
    }


    // --- persistence ---------------------------------------------------------------------------

    /** Loads the teams from {@code teams.yml}. Entries that cannot be read are skipped with a warning. */
    public void load() {
        // Both maps are cleared first, so a missing file or missing root leaves no teams at all.
        teams.clear();
        byPlayer.clear();

        ConfigFile cfg = core.configs().get("teams.yml");
        if (cfg == null) {
            return;
        }
        ConfigurationSection section = cfg.section("teams");
        if (section == null) {
            return;
        }

        for (String id : section.getKeys(false)) {
            ConfigurationSection node = section.getConfigurationSection(id);
            if (node == null) {
                continue;
            }
            try {
                // A missing owner reads as "", which fails UUID parsing and skips the whole team.
                UUID owner = UUID.fromString(node.getString("owner", ""));
                Team team = new Team(id.toLowerCase(Locale.ROOT), node.getString("name", id), owner, node.getLong("created", 0));
                team.open(node.getBoolean("open", false));
                team.tag(node.getString("tag", null));

                ConfigurationSection members = node.getConfigurationSection("members");
                if (members != null) {
                    for (String raw : members.getKeys(false)) {
                        UUID member = UUID.fromString(raw);
                        // An unknown role name throws, and the whole team is skipped, not just
                        // that member.
                        Team.Role role = Team.Role.valueOf(members.getString(raw, "MEMBER").toUpperCase(Locale.ROOT));
                        team.add(member, role);
                    }
                }
                // The owner is always an owner, even if someone has edited the YAML.
                team.add(owner, Team.Role.OWNER);

                teams.put(team.id(), team);
                // The index is built from each team's own members. A player listed in two teams
                // ends up pointing at the one loaded later.
                for (UUID member : team.members().keySet()) {
                    byPlayer.put(member, team.id());
                }
            } catch (Exception e) {
                // The catch is per team, so one bad entry does not stop the others from loading.
                core.logger().warning("teams.yml: the team '" + id + "' could not be read and was skipped: " + e.getMessage());
            }
        }
    }

    /**
     * Writes all teams to {@code teams.yml}.
     */
    public void save() {
        ConfigFile cfg = core.configs().get("teams.yml");
        if (cfg == null) {
            return;
        }

        // A full rewrite of the teams root.
        cfg.set("teams", null);
        // Because the root was cleared just before, teams no longer in the map disappear from the
        // file.
        for (Team team : teams.values()) {
            String path = "teams." + team.id();
            cfg.set(path + ".name", team.displayName());
            cfg.set(path + ".owner", team.owner().toString());
            cfg.set(path + ".created", team.createdAt());
            cfg.set(path + ".open", team.open());
            cfg.set(path + ".tag", team.tag());
            for (var entry : team.members().entrySet()) {
                // The role is written by enum name and read back through valueOf after
                // upper-casing.
                cfg.set(path + ".members." + entry.getKey(), entry.getValue().name());
            }
        }
        // Called after every membership change, so each join, leave or disband writes the whole
        // file.
        cfg.save();
    }
}
