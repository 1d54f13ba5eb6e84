package net.lorletix.basics.core.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorletix.basics.core.config.ConfigFile;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One loaded language: {@code lang/<tag>.yml}, its messages flattened to dotted keys. A value is
 * a string, or a list of strings for multi-line texts such as lore.
 */
public final class LangFile {

    /** Header fields of every lang file; they are not messages. */
    private static final Set<String> META = Set.of("locale", "name", "authors", "config-version");

    private final String tag;
    private final String displayName;
    private final Map<String, Object> messages;

    private LangFile(String tag, String displayName, Map<String, Object> messages) {
        this.tag = tag;
        this.displayName = displayName;
        this.messages = messages;
    }

    /**
     * The tag is the file name (lang/fr_FR.yml is fr_FR), since that is what /lang shows and the
     * profile stores; the {@code name} field is the display name.
     */
    static LangFile of(ConfigFile file) {
        String fileName = file.file().getName();
        return of(fileName.substring(0, fileName.length() - ".yml".length()), file.raw());
    }

    static LangFile of(String tag, YamlConfiguration yaml) {
        Map<String, Object> messages = new LinkedHashMap<>();
        for (String key : yaml.getKeys(true)) {
            if (META.contains(key) || yaml.isConfigurationSection(key)) {
                continue;
            }
            Object value = yaml.get(key);
            if (value instanceof List<?> list) {
                List<String> lines = new ArrayList<>();
                for (Object line : list) {
                    lines.add(String.valueOf(line));
                }
                messages.put(key, List.copyOf(lines));
            } else if (value != null) {
                messages.put(key, String.valueOf(value));
            }
        }
        String name = yaml.getString("name");
        return new LangFile(tag, name == null || name.isBlank() ? tag : name,
                Collections.unmodifiableMap(messages));
    }

    public String tag() {
        return tag;
    }

    public String displayName() {
        return displayName;
    }

    /** Number of message keys. */
    public int size() {
        return messages.size();
    }

    boolean has(String key) {
        return messages.containsKey(key);
    }

    /** A String, a List of Strings, or null when the key is absent. */
    Object get(String key) {
        return messages.get(key);
    }

    Set<String> keys() {
        return messages.keySet();
    }
}
