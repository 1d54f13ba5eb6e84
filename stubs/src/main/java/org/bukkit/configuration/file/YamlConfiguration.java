// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** YAML on SnakeYAML, keeping key order, block and inline comments, and the header. */
public class YamlConfiguration extends FileConfiguration {

    /** Exposes SafeConstructor's protected node handling. */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) { return constructObject(node); }

        void flatten(MappingNode node) { flattenMapping(node); }
    }

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private final DumperOptions dumperOptions = new DumperOptions();
    private final LoaderOptions loaderOptions = new LoaderOptions();
    private final Representer representer;
    private final Yaml yaml;

    public YamlConfiguration() {
        dumperOptions.setProcessComments(true);
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setSplitLines(false);
        loaderOptions.setProcessComments(true);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        representer = new Representer(dumperOptions);
        representer.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yaml = new Yaml(new Constructor(loaderOptions), representer, dumperOptions, loaderOptions);
    }

    public YamlConfigurationOptions options() { return options; }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (Exception e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Constructor constructor = new Constructor(loaderOptions);
        Node root;
        try {
            root = yaml.compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        // The keys and header are cleared before the top-level type is checked. A document whose
        // root is a scalar or a list therefore throws with the configuration already emptied,
        // whereas Bukkit clears only after the root has proved to be a map.
        for (String key : getKeys(false)) set(key, null);
        options.setHeader(List.of());
        if (root == null) return;
        if (!(root instanceof MappingNode map)) throw new InvalidConfigurationException("Top level is not a Map.");
        // The header is the comment block above the first key, up to its last blank line.
        List<CommentLine> top = map.getValue().isEmpty() ? map.getBlockComments()
                : map.getValue().get(0).getKeyNode().getBlockComments();
        if (top != null) {
            int blank = -1;
            for (int i = 0; i < top.size(); i++) if (top.get(i).getCommentType() == CommentType.BLANK_LINE) blank = i;
            if (blank >= 0 && !map.getValue().isEmpty()) {
                options.setHeader(lines(top.subList(0, blank)));
                map.getValue().get(0).getKeyNode().setBlockComments(new ArrayList<>(top.subList(blank + 1, top.size())));
            }
        }
        // Comments after the last key are never read here, so they are lost on a load and save
        // round trip. Bukkit keeps them as a footer in its options.
        read(map, this, constructor);
    }

    private static void read(MappingNode node, ConfigurationSection section, Constructor constructor) {
        constructor.flatten(node);
        for (NodeTuple tuple : node.getValue()) {
            Node keyNode = tuple.getKeyNode();
            String key = String.valueOf(constructor.construct(keyNode));
            Node value = tuple.getValueNode();
            while (value instanceof AnchorNode anchor) value = anchor.getRealNode();
            if (value instanceof MappingNode child) {
                read(child, section.createSection(key), constructor);
            } else {
                section.set(key, constructor.construct(value));
            }
            section.setComments(key, lines(keyNode.getBlockComments()));
            boolean block = value instanceof MappingNode || value instanceof SequenceNode;
            section.setInlineComments(key, lines(block ? keyNode.getInLineComments() : value.getInLineComments()));
        }
    }

    @Override
    public String saveToString() {
        MappingNode node = write(this);
        if (node.getValue().isEmpty()) {
            // Nothing but the header: written as comment lines alone.
            StringBuilder text = new StringBuilder();
            for (String line : options.getHeader()) text.append(line == null ? "" : line.isEmpty() ? "#" : "# " + line).append('\n');
            return text.toString();
        }
        List<CommentLine> header = comments(options.getHeader(), CommentType.BLOCK);
        if (!header.isEmpty()) {
            header.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            Node first = node.getValue().get(0).getKeyNode();
            List<CommentLine> all = new ArrayList<>(header);
            if (first.getBlockComments() != null) all.addAll(first.getBlockComments());
            first.setBlockComments(all);
        }
        StringWriter out = new StringWriter();
        yaml.serialize(node, out);
        return out.toString();
    }

    private MappingNode write(ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Node key = representer.represent(entry.getKey());
            Node value = entry.getValue() instanceof ConfigurationSection child
                    ? write(child) : representer.represent(entry.getValue());
            key.setBlockComments(comments(section.getComments(entry.getKey()), CommentType.BLOCK));
            List<CommentLine> inline = comments(section.getInlineComments(entry.getKey()), CommentType.IN_LINE);
            if (value instanceof MappingNode || value instanceof SequenceNode) key.setInLineComments(inline);
            else value.setInLineComments(inline);
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    // A blank line reads as null, a comment as its text without the space after '#'.
    private static List<String> lines(List<CommentLine> comments) {
        List<String> out = new ArrayList<>();
        if (comments == null) return out;
        for (CommentLine c : comments) {
            if (c.getCommentType() == CommentType.BLANK_LINE) {
                out.add(null);
            } else {
                String v = c.getValue();
                out.add(v.startsWith(" ") ? v.substring(1) : v);
            }
        }
        return out;
    }

    private static List<CommentLine> comments(List<String> lines, CommentType type) {
        List<CommentLine> out = new ArrayList<>();
        for (String line : lines) {
            if (line == null) {
                out.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            } else {
                out.add(new CommentLine(null, null, line.isEmpty() ? line : " " + line, type));
            }
        }
        return out;
    }
}
