/*
 * Holds chat settings read from config and per-player chat state that the chat listener and
 * commands query. configure rebuilds channels and formats from scratch and overwrites the filter
 * settings, keeping a previous value where a key falls back to it. The per-player maps (active
 * channel, reply partner, ignore set, last message) are concurrent because async chat, join/quit
 * and commands all touch them, and unload clears each of them. filter runs a fixed sequence of
 * checks, some of which record state (cooldown, last message) as a message passes them. Ignore
 * changes update memory first and then storage.
 */
package net.lorletix.basics.module.chat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.storage.model.Records;
import net.lorletix.basics.core.text.WordFilter;
import net.lorletix.basics.core.text.WordFilterService;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Format resolution, channel state and ignore list.
 *
 * <p>Format resolution order:
 * <ol>
 *   <li>{@code format.by-permission} — first matching permission node wins</li>
 *   <li>{@code format.by-group} — the sender's rank group</li>
 *   <li>the player's active {@linkplain Channel channel} format, if any</li>
 *   <li>{@code format.default}</li>
 * </ol>
 */
public final class ChatService {

    /** A chat channel; a non-negative radius makes it local. */
    public record Channel(String id, String display, String prefix, String command,
                          int radius, boolean crossWorld, String permission,
                          String emptyWarning, String format) {
    }

    /** The action taken by a moderation filter on a message. */
    public enum FilterAction {
        ALLOW, CENSOR, BLOCK, WARN
    }

    private final ShadowCore core;
    /**
     * Keyed by lowercase channel id; insertion order keeps the config's order for tab completion.
     */
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    /**
     * Player to chosen channel id; a missing entry means the default channel.
     */
    private final Map<UUID, String> activeChannel = new ConcurrentHashMap<>();
    /**
     * Filled in both directions by rememberReply, so either side of a conversation can reply.
     */
    private final Map<UUID, UUID> lastMessaged = new ConcurrentHashMap<>();
    private final Map<UUID, Set<UUID>> ignores = new ConcurrentHashMap<>();
    /**
     * Each player's last message that passed the repeat check, in its raw form before caps
     * lowering or censoring.
     */
    private final Map<UUID, String> recentMessages = new ConcurrentHashMap<>();

    private String defaultFormat = "<rank_prefix><white><name><rank_suffix><dark_gray>: <gray><message>";
    private String defaultChannel = "global";
    /**
     * Ordered permission/format pairs; formatFor returns the first whose permission the player
     * holds.
     */
    private List<Map.Entry<String, String>> formatsByPermission = new ArrayList<>();
    private final Map<String, String> formatsByGroup = new LinkedHashMap<>();
    private String colorPermission = "shadowbasics.chat.colors";

    private boolean nameInteractive = true;
    private List<String> nameHover = List.of();
    private String nameClick = "/msg <player> ";

    private Duration cooldown = Duration.ZERO;
    private boolean blockRepeats = true;
    private double repeatSimilarity = 0.85;
    private boolean capsEnabled = true;
    private double capsThreshold = 0.6;
    private int capsMinLength = 8;
    private boolean adsEnabled = true;
    private List<String> adWhitelist = List.of();
    private FilterAction adAction = FilterAction.BLOCK;
    private boolean mentionsEnabled = true;
    private String mentionFormat = "<yellow><bold>@<name></bold></yellow>";

    /**
     * Matches a dotted four-number address with an optional port, or a word followed by one of the
     * listed domain endings, ignoring case.
     */
    private static final Pattern IP_OR_DOMAIN = Pattern.compile(
            "((\\d{1,3}\\.){3}\\d{1,3}(:\\d+)?)|([a-zA-Z0-9-]+\\.(com|net|org|it|gg|io|me|xyz|tk|ml|club|shop|online|site|fun|top|live))",
            Pattern.CASE_INSENSITIVE);

    public ChatService(ShadowCore core) {
        this.core = core;
    }

    public void configure(ConfigFile config) {
        // Cleared before reading, so channels and formats removed from config disappear; a null
        // config leaves them empty while the scalar settings keep their previous values.
        channels.clear();
        formatsByGroup.clear();
        formatsByPermission = new ArrayList<>();
        if (config == null) {
            return;
        }
        // The current value is the fallback, so a missing key keeps the last format in use.
        defaultFormat = config.getString("format.default", defaultFormat);
        colorPermission = config.getString("format.allow-formatting-permission", colorPermission);
        // Lowercased like the channel keys below, so "Global" finds the channel global.
        defaultChannel = config.getString("default-channel", "global").toLowerCase(Locale.ROOT);
        // Read as a raw list of maps; an entry missing either permission or format is skipped, and
        // both values are turned into strings.
        List<?> byPermission = config.raw().getList("format.by-permission");
        if (byPermission != null) {
            for (Object entry : byPermission) {
                if (entry instanceof Map<?, ?> map) {
                    Object permission = map.get("permission");
                    Object format = map.get("format");
                    if (permission != null && format != null) {
                        formatsByPermission.add(Map.entry(String.valueOf(permission), String.valueOf(format)));
                    }
                }
            }
        }
        ConfigurationSection groupSection = config.section("format.by-group");
        if (groupSection != null) {
            for (String group : groupSection.getKeys(false)) {
                String format = groupSection.getString(group);
                if (format != null && !format.isEmpty()) {
                    // Lowercased here because formatFor lowercases the group before looking it up.
                    formatsByGroup.put(group.toLowerCase(Locale.ROOT), format);
                }
            }
        }
        nameInteractive = config.getBool("name.interactive", true);
        nameHover = config.getStringList("name.hover");
        nameClick = config.getString("name.click", nameClick);
        ConfigurationSection channelSection = config.section("channels");
        if (channelSection != null) {
            for (String id : channelSection.getKeys(false)) {
                ConfigurationSection s = channelSection.getConfigurationSection(id);
                if (s == null) {
                    continue;
                }
                // Both the key and the stored id are lowercased, while the display name defaults
                // to the id as written; radius defaults to -1, which makes a channel global.
                channels.put(id.toLowerCase(Locale.ROOT), new Channel(
                        id.toLowerCase(Locale.ROOT),
                        s.getString("display-name", id),
                        s.getString("prefix", ""),
                        s.getString("command", id),
                        s.getInt("radius", -1),
                        s.getBoolean("cross-world", true),
                        s.getString("permission"),
                        s.getString("empty-warning"),
                        s.getString("format")));
            }
        }
        // A zero duration switches the cooldown check off in filter, and disabling it in config
        // forces zero.
        cooldown = config.getDuration("filters.cooldown.duration", Duration.ZERO);
        if (!config.getBool("filters.cooldown.enabled", true)) {
            cooldown = Duration.ZERO;
        }
        blockRepeats = config.getBool("filters.repeat.enabled", true);
        repeatSimilarity = config.getDouble("filters.repeat.similarity", 0.85);
        capsEnabled = config.getBool("filters.caps.enabled", true);
        capsThreshold = config.getDouble("filters.caps.threshold", 0.6);
        capsMinLength = config.getInt("filters.caps.min-length", 8, 1, 100);
        adsEnabled = config.getBool("filters.advertising.enabled", true);
        adWhitelist = config.getStringList("filters.advertising.whitelist");
        adAction = config.getEnum("filters.advertising.action", FilterAction.class, FilterAction.BLOCK);
        mentionsEnabled = config.getBool("mentions.enabled", true);
        mentionFormat = config.getString("mentions.format", mentionFormat);
    }

    public Map<String, Channel> channels() {
        return channels;
    }

    public Channel channelOf(Player player) {
        // Falls back to the default channel when the stored id is not a configured channel, for
        // example after a reload removed it; returns null if the default is missing too.
        String id = activeChannel.getOrDefault(player.getUniqueId(), defaultChannel);
        Channel channel = channels.get(id);
        return channel != null ? channel : channels.get(defaultChannel);
    }

    public void channel(Player player, String id) {
        // Lowercased so it matches the channel keys.
        activeChannel.put(player.getUniqueId(), id.toLowerCase(Locale.ROOT));
    }

    public boolean mentionsEnabled() { return mentionsEnabled; }
    public String mentionFormat() { return mentionFormat; }

    public String colorPermission() { return colorPermission; }
    public boolean nameInteractive() { return nameInteractive; }
    public List<String> nameHover() { return nameHover; }
    public String nameClick() { return nameClick; }

    /** Format for {@code player} given their rank group. */
    public String formatFor(Player player, String group) {
        // The permission list is checked in order, so a player holding two listed permissions gets
        // the earlier entry's format.
        for (Map.Entry<String, String> entry : formatsByPermission) {
            if (player.hasPermission(entry.getKey())) {
                return entry.getValue();
            }
        }
        // A null or empty group skips straight to the channel and default formats.
        if (group != null && !group.isEmpty()) {
            String byGroup = formatsByGroup.get(group.toLowerCase(Locale.ROOT));
            if (byGroup != null) {
                return byGroup;
            }
        }
        // The active channel's format applies only when no permission or group format matched.
        Channel channel = channelOf(player);
        if (channel != null && channel.format() != null && !channel.format().isEmpty()) {
            return channel.format();
        }
        return defaultFormat;
    }

    public void rememberReply(UUID from, UUID to) {
        // Stored both ways: after A messages B, A replies to B and B replies to A.
        lastMessaged.put(from, to);
        lastMessaged.put(to, from);
    }

    public UUID replyTarget(UUID player) {
        return lastMessaged.get(player);
    }

    public void loadIgnores(UUID player) {
        // Builds a concurrent set from the stored records and puts it in the map when the future
        // completes, replacing any set already there.
        core.storage().social().ignores(player).thenAccept(list -> {
            Set<UUID> set = ConcurrentHashMap.newKeySet();
            list.forEach(record -> set.add(record.ignored()));
            ignores.put(player, set);
        });
    }

    public void unload(UUID player) {
        ignores.remove(player);
        activeChannel.remove(player);
        recentMessages.remove(player);
        lastMessaged.remove(player);
    }

    public boolean ignoresPlayer(UUID owner, UUID other) {
        Set<UUID> set = ignores.get(owner);
        return set != null && set.contains(other);
    }

    public void addIgnore(UUID owner, UUID other, String name) {
        // Creates the player's set when none is loaded, then records the ignore in storage with
        // the other player's name and the current time.
        ignores.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet()).add(other);
        core.storage().social().addIgnore(
                new Records.IgnoreRecord(owner, other, name, System.currentTimeMillis()));
    }

    public void removeIgnore(UUID owner, UUID other) {
        Set<UUID> set = ignores.get(owner);
        if (set != null) {
            set.remove(other);
        }
        core.storage().social().removeIgnore(owner, other);
    }

    public Set<UUID> ignoresOf(UUID owner) {
        // Returns an empty immutable set when nothing is loaded, otherwise the live set held in
        // the map.
        return ignores.getOrDefault(owner, Set.of());
    }

    /** Outcome of running a chat message through the filter pipeline. */
    public record FilterResult(boolean blocked, String message, String reasonKey) {
        static FilterResult pass(String message) { return new FilterResult(false, message, null); }
        static FilterResult block(String reasonKey) { return new FilterResult(true, null, reasonKey); }
    }

    /**
     * Runs a message through cooldown, repeat, caps, advertising and word filters.
     *
     * @return the (possibly censored) message, or the reason it was blocked
     */
    public FilterResult filter(Player player, String raw) {
        // The bypass permission skips every check below, including the word filter.
        if (player.hasPermission("shadowbasics.chat.bypass-filter")) {
            return FilterResult.pass(raw);
        }
        String message = raw;

        // The cooldown restarts before the later checks run, so a message they block still starts
        // a new wait.
        if (!cooldown.isZero()) {
            long left = core.cooldowns().remaining("chat", player.getUniqueId());
            if (left > 0) {
                return FilterResult.block("chat.too-fast");
            }
            core.cooldowns().set("chat", player.getUniqueId(), cooldown);
        }

        if (blockRepeats) {
            String previous = recentMessages.get(player.getUniqueId());
            // Compared against the previous raw message: "hello there" then "hello therf" match 10
            // of 11 positions, about 0.91, which blocks at the default 0.85.
            if (previous != null && similarity(previous, message) >= repeatSimilarity) {
                return FilterResult.block("chat.repeat");
            }
            recentMessages.put(player.getUniqueId(), message);
        }

        // Counts uppercase against all letters and, at or above the threshold, lowers everything
        // after the first character: "HELLO WORLD!!" has 10 of 10 letters upper (1.0 at least 0.6)
        // and becomes "Hello world!!".
        if (capsEnabled && message.length() >= capsMinLength) {
            long upper = message.chars().filter(Character::isUpperCase).count();
            long letters = message.chars().filter(Character::isLetter).count();
            if (letters > 0 && (double) upper / letters >= capsThreshold) {
                message = message.substring(0, 1) + message.substring(1).toLowerCase(Locale.ROOT);
            }
        }

        // BLOCK stops the message, WARN tells the sender but lets it through, and ALLOW or CENSOR
        // pass it unchanged here.
        if (adsEnabled && looksLikeAdvertising(message)) {
            if (adAction == FilterAction.BLOCK) {
                return FilterResult.block("chat.no-advertising");
            }
            if (adAction == FilterAction.WARN) {
                core.messages().send(player, "chat.no-advertising");
            }
        }

        // The word filter sees the text after caps lowering, and a censored version replaces the
        // message only when it reports a change.
        WordFilter.Result words = core.wordFilter().check(WordFilterService.Surface.CHAT, message);
        if (words.blocked()) {
            return FilterResult.block("chat.blocked-word");
        }
        if (words.changed()) {
            message = words.message();
        }
        return FilterResult.pass(message);
    }

    /**
     * Every match is tested; one match whose lowercase text contains no whitelist entry is enough
     * to count as advertising.
     */
    private boolean looksLikeAdvertising(String message) {
        Matcher matcher = IP_OR_DOMAIN.matcher(message);
        while (matcher.find()) {
            String found = matcher.group().toLowerCase(Locale.ROOT);
            boolean allowed = false;
            for (String white : adWhitelist) {
                if (found.contains(white.toLowerCase(Locale.ROOT))) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed) {
                return true;
            }
        }
        return false;
    }

    /** Naive similarity in [0,1] by positional character match — adequate for repeat spam. */
    static double similarity(String a, String b) {
        // Equal strings, including two empty ones, score 1.0 without the loop.
        if (a.equals(b)) {
            return 1.0;
        }
        int max = Math.max(a.length(), b.length());
        if (max == 0) {
            return 1.0;
        }
        // Characters are compared only at the same index, divided by the longer length: "abcd" and
        // "abxd" give 3/4 = 0.75, while "xabcd" and "abcd" give 0/5 because every position is
        // shifted.
        int same = 0;
        int min = Math.min(a.length(), b.length());
        for (int i = 0; i < min; i++) {
            if (a.charAt(i) == b.charAt(i)) {
                same++;
            }
        }
        return (double) same / max;
    }
}
