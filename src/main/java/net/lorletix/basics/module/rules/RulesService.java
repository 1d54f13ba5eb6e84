package net.lorletix.basics.module.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

public final class RulesService {

    private final ShadowCore core;

    /**
     * In the GUI {@code icon} becomes the item. The chat only has text, so {@code shortLine}
     * exists for the rule to be readable in one line too: {@link #chatLine()} solves it.
     */
    public record Rule(String id, String title, List<String> lines, Material icon, String shortLine) {

        public String chatLine() {
            return shortLine != null && !shortLine.isBlank() ? shortLine : title;
        }
    }

    public enum View { GUI, CHAT }

    private final List<Rule> rules = new ArrayList<>();

    private boolean enabled = true;
    private View defaultView = View.GUI;
    private String guiTitle = "&5&lRules";
    private int guiRows = 6;
    private Material defaultIcon = Material.PAPER;
    private Material filler = Material.BLACK_STAINED_GLASS_PANE;
    private String chatHeader = "";
    private String chatFooter = "";
    private boolean numbered = true;

    public RulesService(ShadowCore core) { this.core = core; }

    public boolean enabled() { return enabled && !rules.isEmpty(); }

    public List<Rule> rules() { return rules; }

    public View defaultView() { return defaultView; }

    public String guiTitle() { return guiTitle; }

    public int guiRows() { return guiRows; }

    public Material filler() { return filler; }

    public String chatHeader() { return chatHeader; }

    public String chatFooter() { return chatFooter; }

    public boolean numbered() { return numbered; }

    /**
     * Does not fail if the file is missing or incomplete: a missing file disables the rules, and
     * a rule whose icon does not parse is logged and gets the default icon.
     */
    public void load() {
        rules.clear();
        ConfigFile cfg = core.configs().get("rules.yml");
        if (cfg == null) {
            enabled = false;
            return;
        }

        enabled = cfg.getBool("enabled", true);
        defaultView = "CHAT".equalsIgnoreCase(cfg.getString("default-view", "GUI")) ? View.CHAT : View.GUI;
        guiTitle = cfg.getString("gui.title", "&5&lRules");
        // The rules sit between a top and a bottom row, so fewer than three rows would show none.
        guiRows = cfg.getInt("gui.rows", 6, 3, 6);
        defaultIcon = cfg.getMaterial("gui.default-icon", Material.PAPER);
        filler = cfg.getMaterial("gui.filler", Material.BLACK_STAINED_GLASS_PANE);
        chatHeader = cfg.getString("chat.header", "");
        chatFooter = cfg.getString("chat.footer", "");
        numbered = cfg.getBool("chat.numbered", true);

        ConfigurationSection root = cfg.section("rules");
        if (root == null) return;

        for (String id : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(id);
            if (sec == null) continue;

            List<String> lines = sec.getStringList("lines");

            String title = sec.getString("title", id);
            Material icon = defaultIcon;
            String raw = sec.getString("icon", null);
            if (raw != null) {
                Material parsed = Material.matchMaterial(raw.toUpperCase(Locale.ROOT));
                if (parsed == null) {
                    core.logger().warning("rules.yml: the rule '" + id + "' asks for the item '"
                            + raw + "', which does not exist; using " + defaultIcon + ".");
                } else {
                    icon = parsed;
                }
            }

            rules.add(new Rule(id.toLowerCase(Locale.ROOT), title, lines, icon, sec.getString("short", null)));
        }
    }
}
