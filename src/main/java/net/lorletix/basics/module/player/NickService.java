package net.lorletix.basics.module.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.text.LegacyColors;
import net.lorletix.basics.core.text.WordFilterService;
import net.lorletix.basics.module.core.PlayerProfile;
import net.lorletix.basics.module.core.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The {@code /nick} system. A nickname is the name shown in chat and the tab
 * list.
 */
public final class NickService {

    private final ShadowCore core;

    /**
     * These defaults stay in force until configure gets a non-null config.
     */
    private boolean enabled = true;
    private int minLength = 3;
    private int maxLength = 16;
    private boolean allowSpaces;
    private String prefix = "";
    private boolean blockRealNames = true;
    private boolean unique = true;
    private List<String> blacklist = List.of();

    private static final Pattern PLAIN_ALLOWED = Pattern.compile("[A-Za-z0-9_]+");

    public NickService(ShadowCore core) {
        this.core = core;
    }

    void configure(ConfigFile config) {
        if (config == null) {
            return;
        }
        enabled = config.getBool("nick.enabled", true);
        minLength = config.getInt("nick.min-length", 3, 1, 32);
        maxLength = config.getInt("nick.max-length", 16, 1, 64);
        allowSpaces = config.getBool("nick.allow-spaces", false);
        prefix = config.getString("nick.prefix", "");
        blockRealNames = config.getBool("nick.block-real-names", true);
        unique = config.getBool("nick.unique", true);
        // Lowercased once here, so reject only has to lowercase the nick.
        blacklist = config.getStringList("nick.blacklist").stream().map(s -> s.toLowerCase(Locale.ROOT)).toList();
    }

    public boolean enabled() {
        return enabled;
    }

    public String prefix() {
        return prefix;
    }

    /**
     * The raw nick as the player configured it (may contain MiniMessage tags),
     * or {@code null} when they have none.
     */
    public String raw(Player player) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) {
            return null;
        }
        String nick = profiles.of(player).nickname();
        // A blank stored nick counts as no nick at all.
        return nick == null || nick.isBlank() ? null : nick;
    }

    /**
     * The nick with every formatting tag stripped — what it actually reads as,
     * for length checks, blacklists and uniqueness.
     */
    public String plain(String nick) {
        return core.messages().plain(core.messages().parseUserText(nick));
    }

    /**
     * Validates a nickname the caller wants to set on {@code target}. Returns
     * the message key to show, or {@code null} when it is acceptable.
     */
    public String reject(CommandSender sender, Player target, String nick) {
        // `&`-codes are translated before stripping. So `&5&lCool` measures as "Cool": 4
        // characters, which passes the default minimum of 3.
        String plain = plain(LegacyColors.asWritten(nick));

        if (plain.isBlank()) {
            return "player.nick-empty";
        }

        if (!sender.hasPermission("shadowbasics.nick.bypass.length")) {
            if (plain.length() < minLength) {
                return "player.nick-too-short";
            }
            if (plain.length() > maxLength) {
                return "player.nick-too-long";
            }
        }

        // Spaces are skipped only for the character check. Length still counts them: "Hi there" is
        // 8.
        String check = allowSpaces ? plain.replace(" ", "") : plain;
        if (!sender.hasPermission("shadowbasics.nick.bypass.characters")
            && !PLAIN_ALLOWED.matcher(check).matches()) {
            return "player.nick-bad-characters";
        }

        if (!sender.hasPermission("shadowbasics.nick.bypass.blacklist")) {
            String lower = plain.toLowerCase(Locale.ROOT);
            for (String word : blacklist) {
                // Empty entries are skipped because every string contains the empty string, which
                // would reject every nick.
                if (!word.isEmpty() && lower.contains(word)) {
                    return "player.nick-blacklisted";
                }
            }
            // The shared word filter gates nicknames too.
            if (core.wordFilter().check(
                    WordFilterService.Surface.NICKNAME, plain).matched() != null) {
                return "player.nick-blacklisted";
            }
        }

        if (blockRealNames && !sender.hasPermission("shadowbasics.nick.bypass.impersonate")) {
            // A known account's name is taken, unless it is the target's own.
            if (!plain.equalsIgnoreCase(target.getName())
                && Bukkit.getOfflinePlayerIfCached(plain) != null) {
                return "player.nick-taken-real";
            }
        }

        if (unique && !sender.hasPermission("shadowbasics.nick.bypass.unique")) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                // The target is skipped, so setting the same nick again is not reported as taken.
                if (online.equals(target)) {
                    continue;
                }
                String other = raw(online);
                // Plain forms are compared, so `<red>Bob` and `bob` collide.
                if (other != null && plain(other).equalsIgnoreCase(plain)) {
                    return "player.nick-taken";
                }
            }
        }

        return null;
    }

    /** One parser per permission set, built once. */
    private final Map<Integer, MiniMessage> parsers = new ConcurrentHashMap<>();

    /**
     * Parses nickname input with MiniMessage, allowing only the formatting the
     * caller may use; without {@code shadowbasics.nick.hex} any RGB colour is
     * snapped to the nearest named colour. Returns the result as MiniMessage.
     */
    public String filterStyle(CommandSender sender, String nick) {
        // `&`-codes are translated first, so a nick can be `&5&lCool` as well as
        // `<blue>Cool`.
        Component parsed = parserFor(sender).deserialize(LegacyColors.asWritten(nick));
        if (!sender.hasPermission("shadowbasics.nick.hex")) {
            // Snapping runs on the parsed tree, so hex from any source is caught, both
            // `&`-translated and `<#...>` tags.
            parsed = snapToNamed(parsed);
        }
        // The stored form is always MiniMessage, whether the input used `&`-codes or tags.
        return MiniMessage.miniMessage().serialize(parsed);
    }

    private MiniMessage parserFor(CommandSender sender) {
        int mask = 0;
        if (sender.hasPermission("shadowbasics.nick.color")) mask |= 1;
        if (sender.hasPermission("shadowbasics.nick.gradient")) mask |= 2;
        if (sender.hasPermission("shadowbasics.nick.format")) mask |= 4;
        if (sender.hasPermission("shadowbasics.nick.magic")) mask |= 8;
        return parsers.computeIfAbsent(mask, NickService::build);
    }

    private static MiniMessage build(int mask) {
        TagResolver.Builder tags = TagResolver.builder();
        // Resets are always allowed.
        tags.resolver(StandardTags.reset());

        if ((mask & 1) != 0) {
            tags.resolver(StandardTags.color());
        }
        if ((mask & 2) != 0) {
            tags.resolvers(StandardTags.gradient(), StandardTags.rainbow(), StandardTags.transition());
        }
        if ((mask & 4) != 0) {
            tags.resolvers(
                StandardTags.decorations(TextDecoration.BOLD),
                StandardTags.decorations(TextDecoration.ITALIC),
                StandardTags.decorations(TextDecoration.UNDERLINED),
                StandardTags.decorations(TextDecoration.STRIKETHROUGH));
        }
        if ((mask & 8) != 0) {
            tags.resolver(StandardTags.decorations(TextDecoration.OBFUSCATED));
        }
        return MiniMessage.builder().tags(tags.build()).build();
    }

    /**
     * Replaces every RGB colour in the tree with the nearest named colour, so a
     * caller without {@code nick.hex} gets canonical chat colour back.
     */
    private static Component snapToNamed(Component component) {
        Component out = component;

        TextColor color = component.style().color();
        // Named colours are left as they are. Only RGB values are replaced.
        if (color != null && !(color instanceof NamedTextColor)) {
            out = out.color(NamedTextColor.nearestTo(color));
        }

        // Children are rebuilt recursively, because a colour can sit on any nested node and not
        // just the root.
        List<Component> children = component.children();
        if (children.isEmpty()) {
            return out;
        }

        List<Component> mapped = new ArrayList<>(children.size());
        for (Component child : children) {
            mapped.add(snapToNamed(child));
        }
        return out.children(mapped);
    }

    /**
     * Stores the raw nick and applies it.
     */
    public void set(Player player, String nick) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        // Without a profile service, nothing is stored or applied.
        if (profiles == null) {
            return;
        }
        PlayerProfile profile = profiles.of(player);
        profile.nickname(nick);
        apply(player);
    }

    public void clear(Player player) {
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) {
            return;
        }
        profiles.of(player).nickname(null);
        apply(player);
    }

    /** Applies the stored nick as the player's display name. */
    public void apply(Player player) {
        String nick = raw(player);
        if (nick == null) {
            // With no nick, the display name is reset to the real name, so clearing shows at once.
            player.displayName(Component.text(player.getName()));
            return;
        }
        // The prefix is added at apply time and never stored. A changed prefix reaches a player on
        // their next apply, such as their next join.
        Component name = core.messages().parseUserText(prefix + nick);
        player.displayName(name);
    }

    /**
     * The online player wearing this nick, or {@code null}. Falls back to an
     * exact real name so an un-nicked player can be found too.
     */
    public Player find(String plainNick) {
        // The first online match wins. Exact real names are only tried when no nick matched.
        for (Player online : Bukkit.getOnlinePlayers()) {
            String nick = raw(online);
            if (nick != null && plain(nick).equalsIgnoreCase(plainNick)) {
                return online;
            }
        }
        return Bukkit.getPlayerExact(plainNick);
    }
}
