package net.lorletix.basics.core.text;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * Every lang key the code sends must have an English text, since en_US.yml is the last fallback:
 * a key it lacks reaches the player as the bare key.
 */
class LangKeysTest {

    /** A messaging call, up to the end of its statement or the start of a lambda body. */
    private static final Pattern CALL = Pattern.compile("\\b(?:msg|fail|send|render|renderLines|has|ask|request"
            + "|notify|reply|broadcast|cancel|block|askValue|button|pair)\\s*\\(([^;{]*)");
    /** Methods that hand a key back to their caller (nick and team name checks). */
    private static final Pattern RETURNED = Pattern.compile("\\breturn\\s+(\"[^\"]*\")\\s*;");
    private static final Pattern KEY = Pattern.compile("\"([a-z][a-z0-9_-]*(?:\\.[a-z0-9_-]+)+)\"");
    /** VipMenu builds vip.perk.<suffix> from this map of perk id to suffix. */
    private static final Pattern PERK = Pattern.compile("Map\\.entry\\(\"([^\"]+)\",\\s*\"([a-z0-9_-]+)\"\\)");

    @Test
    void everyKeyUsedInTheCodeHasAnEnglishText() throws IOException {
        Map<String, String> used = new TreeMap<>();
        Map<String, String> perkSuffixes = new TreeMap<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                String source = Files.readString(file).replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*", "");
                collect(CALL.matcher(source), file, used);
                collect(RETURNED.matcher(source), file, used);
                if (file.endsWith("VipMenu.java")) {
                    for (Matcher m = PERK.matcher(source); m.find(); ) {
                        perkSuffixes.put(m.group(1), m.group(2));
                        used.putIfAbsent("vip.perk." + m.group(2), file.getFileName().toString());
                    }
                }
            }
        }
        // The perks the shipped tiers list are shown through the same vip.perk.<suffix> keys.
        Path vips = Path.of("src/main/resources/vips");
        try (Stream<Path> tiers = Files.isDirectory(vips) ? Files.walk(vips) : Stream.empty()) {
            for (Path tier : (Iterable<Path>) tiers.filter(p -> p.toString().endsWith(".yml"))::iterator) {
                Map<?, ?> perks;
                try (Reader in = Files.newBufferedReader(tier)) {
                    perks = (Map<?, ?>) ((Map<?, ?>) new Yaml().load(in)).get("perks");
                }
                Set<String> ids = new TreeSet<>();
                for (Object kind : perks == null ? Set.of() : perks.values()) {
                    if (kind != null) {
                        flatten("", kind, ids);
                    }
                }
                for (String id : ids) {
                    used.putIfAbsent("vip.perk." + perkSuffixes.getOrDefault(id, id.replace('.', '-')),
                            tier.getFileName().toString());
                }
            }
        }
        Set<String> english = new TreeSet<>();
        try (Reader in = Files.newBufferedReader(Path.of("src/main/resources/lang/en_US.yml"))) {
            flatten("", new Yaml().load(in), english);
        }
        used.keySet().removeAll(english);
        assertTrue(used.isEmpty(), "keys missing from lang/en_US.yml (key=first caller): " + used);
    }

    private static void collect(Matcher call, Path file, Map<String, String> used) {
        while (call.find()) {
            for (Matcher key = KEY.matcher(call.group(1)); key.find(); ) {
                // Permission nodes passed as values, e.g. "perm", "shadowbasics.admin.reload".
                if (!key.group(1).startsWith("shadowbasics.")) {
                    used.putIfAbsent(key.group(1), file.getFileName().toString());
                }
            }
        }
    }

    private static void flatten(String prefix, Object node, Set<String> out) {
        if (node instanceof Map<?, ?> map) {
            map.forEach((k, v) -> flatten(prefix + k + (v instanceof Map ? "." : ""), v, out));
        } else {
            out.add(prefix);
        }
    }
}
