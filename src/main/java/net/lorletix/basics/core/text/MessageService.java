package net.lorletix.basics.core.text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.config.ConfigService;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Every user-facing text goes through here: lang keys looked up in the viewer's language, then the
 * default locale, then en_US; templates in MiniMessage with legacy {@code &} codes accepted.
 *
 * <p>Arguments are flat name/value pairs filling {@code <name>} placeholders. A String (or any
 * other plain value) goes in as literal text, a Component as it is, a {@link #formatted} value is
 * parsed as markup, and null is empty. Lookups run on async threads too, so the loaded languages
 * are swapped as a whole on load.
 */
public final class MessageService {

    private static final String FALLBACK = "en_US";
    private static final String BUNDLED_FALLBACK = "lang/" + FALLBACK + ".yml";
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /** Player-typed text: colours and decorations only, nothing clickable or hidden. */
    private static final MiniMessage USER = MiniMessage.builder().tags(TagResolver.resolver(
            StandardTags.color(), StandardTags.decorations(), StandardTags.gradient(),
            StandardTags.rainbow(), StandardTags.transition(), StandardTags.reset())).build();
    private static final Pattern LINE_BREAK = Pattern.compile("\\n|<newline>|<br>");

    private final ConfigService configs;

    /** By lower-case tag, for lookups. */
    private volatile Map<String, LangFile> languages = Map.of();
    /** The same languages sorted by tag, as languages() lists them. */
    private volatile List<LangFile> ordered = List.of();
    /** The jar's en_US: the last link of the chain and the reference for completeness. */
    private volatile LangFile reference;
    private volatile String defaultLocale = FALLBACK;
    private volatile Function<CommandSender, String> localeResolver = sender -> null;

    public MessageService(ConfigService configs) {
        this.configs = configs;
    }

    /** Marks markup to be rendered when passed as a placeholder value (rank prefixes, display names). */
    public static Object formatted(String markup) {
        return new Formatted(markup == null ? "" : markup);
    }

    private record Formatted(String markup) {
    }

    /**
     * A sound by its key ({@code block.note_block.bass}, namespaced or not) or its constant name
     * ({@code UI_BUTTON_CLICK}); null when blank or unknown.
     */
    public static Sound soundOf(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String raw = name.trim();
        if (raw.contains(".") || raw.contains(":")) {
            NamespacedKey key = NamespacedKey.fromString(raw.toLowerCase(Locale.ROOT));
            return key == null ? null : Registry.SOUNDS.get(key);
        }
        // Key parts hold underscores of their own (note_block), so the constant name is compared
        // with each key written the same way rather than turned back into a key.
        String wanted = raw.toUpperCase(Locale.ROOT);
        for (Sound sound : Registry.SOUNDS) {
            if (sound.getKey().getKey().replace('.', '_').toUpperCase(Locale.ROOT).equals(wanted)) {
                return sound;
            }
        }
        return null;
    }

    /**
     * Re-reads every {@code lang/*.yml} (rescanning the folder, so a file written by /sb lang export
     * counts at once), the default locale and the {@code &k} setting from config.yml.
     */
    public void load() {
        configs.refresh("lang");
        ConfigFile main = configs.main();
        LegacyColors.configure(main == null ? null : main.getString("messages.obfuscated", null));

        List<LangFile> loaded = new ArrayList<>();
        for (ConfigFile file : configs.allIn("lang/")) {
            loaded.add(LangFile.of(file));
        }
        loaded.sort(Comparator.comparing(LangFile::tag));
        Map<String, LangFile> byTag = new LinkedHashMap<>();
        for (LangFile lang : loaded) {
            byTag.put(lang.tag().toLowerCase(Locale.ROOT), lang);
        }
        YamlConfiguration bundled = configs.doctor().loadBundled(BUNDLED_FALLBACK);
        reference = bundled == null ? null : LangFile.of(FALLBACK, bundled);
        languages = Map.copyOf(byTag);
        ordered = List.copyOf(loaded);

        String configured = main == null ? FALLBACK : main.getString("messages.default-locale", FALLBACK);
        LangFile chosen = byTag.get(configured.toLowerCase(Locale.ROOT));
        defaultLocale = chosen == null ? configured : chosen.tag();
    }

    /** Logs each language that lacks keys of this build's English file; those show in English. */
    public void reportOutdated() {
        for (LangFile lang : ordered) {
            List<String> missing = missingKeys(lang.tag());
            if (!missing.isEmpty()) {
                Bukkit.getLogger().warning("[ShadowBasics] lang/" + lang.tag() + ".yml lacks " + missing.size()
                        + " message(s), shown in English instead; /sb lang check " + lang.tag() + " lists them.");
            }
        }
    }

    public List<LangFile> languages() {
        return ordered;
    }

    public String defaultLocale() {
        return defaultLocale;
    }

    /** The language with this tag, in any case; null when none is loaded. */
    public LangFile language(String tag) {
        return tag == null ? null : languages.get(tag.toLowerCase(Locale.ROOT));
    }

    /** Percentage (rounded down) of the English keys this language has; 0 for an unknown tag. */
    public int completeness(String tag) {
        List<String> all = referenceKeys();
        if (all.isEmpty()) {
            return 100;
        }
        return (int) ((all.size() - missingKeys(tag).size()) * 100L / all.size());
    }

    /** English keys this language lacks, sorted; all of them for an unknown tag. */
    public List<String> missingKeys(String tag) {
        LangFile lang = language(tag);
        List<String> missing = new ArrayList<>();
        for (String key : referenceKeys()) {
            if (lang == null || !lang.has(key)) {
                missing.add(key);
            }
        }
        missing.sort(null);
        return missing;
    }

    private List<String> referenceKeys() {
        LangFile ref = reference != null ? reference : language(FALLBACK);
        return ref == null ? List.of() : List.copyOf(ref.keys());
    }

    /** Whether a render without a chosen language would find this key. */
    public boolean has(String key) {
        return lookup(null, key) != null;
    }

    /** Returns the viewer's chosen tag, or null for the default locale. */
    public void localeResolver(Function<CommandSender, String> resolver) {
        this.localeResolver = resolver == null ? sender -> null : resolver;
    }

    /** The viewer's language as a Locale, for number and money formats. */
    public Locale localeOf(CommandSender viewer) {
        String tag = viewer == null ? null : localeResolver.apply(viewer);
        LangFile lang = language(tag);
        String chosen = lang != null ? lang.tag() : defaultLocale;
        return Locale.forLanguageTag(chosen.replace('_', '-'));
    }

    public void send(CommandSender to, String key, Object... args) {
        to.sendMessage(render(to, key, args));
    }

    /** Sends a template written in the code or a config file, not a lang key. */
    public void sendRaw(CommandSender to, String template, Object... args) {
        to.sendMessage(parse(template, args));
    }

    public Component render(CommandSender viewer, String key, Object... args) {
        Object value = lookup(viewer, key);
        if (value == null) {
            // A key no file has shows as itself, so the gap is visible without breaking the caller.
            return Component.text(key);
        }
        if (value instanceof List<?> lines) {
            return parse(String.join("\n", stringsOf(lines)), args);
        }
        return parse((String) value, args);
    }

    /** One component per line: a list value line by line, a text split at its line breaks. */
    public List<Component> renderLines(CommandSender viewer, String key, Object... args) {
        Object value = lookup(viewer, key);
        if (value == null) {
            return List.of(Component.text(key));
        }
        List<String> lines = value instanceof List<?> list ? stringsOf(list)
                : List.of(LINE_BREAK.split((String) value, -1));
        List<Component> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            out.add(parse(line, args));
        }
        return out;
    }

    /** Renders a template; unknown tags such as {@code <message>} stay as literal text. */
    public Component parse(String template, Object... args) {
        return MINI.deserialize(LegacyColors.toMiniMessage(template == null ? "" : template), resolverOf(args));
    }

    public List<Component> parseLines(String template) {
        List<Component> out = new ArrayList<>();
        for (String line : LINE_BREAK.split(template == null ? "" : template, -1)) {
            out.add(parse(line));
        }
        return out;
    }

    public String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Text a player typed (chat with the colour permission, nicks): styles only, legacy codes as written. */
    public Component parseUserText(String userText) {
        return USER.deserialize(LegacyColors.asWritten(userText == null ? "" : userText));
    }

    /** Typed text made safe to embed in a MiniMessage string: its tags are escaped. */
    public String sanitizeUserText(String userText) {
        return MINI.escapeTags(userText == null ? "" : userText);
    }

    private Object lookup(CommandSender viewer, String key) {
        Map<String, LangFile> langs = languages;
        String chosen = viewer == null ? null : localeResolver.apply(viewer);
        for (String tag : new String[]{chosen, defaultLocale, FALLBACK}) {
            LangFile lang = tag == null ? null : langs.get(tag.toLowerCase(Locale.ROOT));
            if (lang != null && lang.has(key)) {
                return lang.get(key);
            }
        }
        // A key deleted from the disk copy of en_US still has the shipped text.
        LangFile ref = reference;
        return ref == null ? null : ref.get(key);
    }

    private static List<String> stringsOf(List<?> list) {
        List<String> out = new ArrayList<>(list.size());
        for (Object line : list) {
            out.add(String.valueOf(line));
        }
        return out;
    }

    private TagResolver resolverOf(Object[] args) {
        if (args == null || args.length == 0) {
            return TagResolver.empty();
        }
        // A single ready array passed through another varargs call arrives wrapped once more.
        if (args.length == 1 && args[0] instanceof Object[] inner) {
            args = inner;
        }
        TagResolver.Builder builder = TagResolver.builder();
        for (int i = 0; i + 1 < args.length; i += 2) {
            try {
                builder.tag(String.valueOf(args[i]).toLowerCase(Locale.ROOT), tagOf(args[i + 1]));
            } catch (IllegalArgumentException e) {
                // A name MiniMessage cannot address cannot appear in a template either.
            }
        }
        return builder.build();
    }

    private Tag tagOf(Object value) {
        if (value instanceof Component component) {
            return Tag.selfClosingInserting(component);
        }
        if (value instanceof Formatted formatted) {
            return Tag.selfClosingInserting(parse(formatted.markup()));
        }
        // Plain values are escaped and pre-processed, so they read literally and also fill
        // placeholders inside tag arguments such as <click:run_command:'/lang <tag>'>.
        String text = value == null ? "" : String.valueOf(value);
        return Tag.preProcessParsed(MINI.escapeTags(text));
    }
}
