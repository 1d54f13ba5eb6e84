package net.lorletix.basics.module.hologram;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;

/**
 * One hologram: its parsed state next to the raw values of its config section.
 *
 * <p>The raw map is the whole document of the entry as it is written back to the file, so a
 * change that must survive a save goes into raw as well as into the parsed field.</p>
 */
final class Hologram {

    /**
     * How the lines look.
     *
     * @param background        the text background, null for none
     * @param defaultBackground the client's default grey background instead of {@code background}
     * @param lineSpacing       blocks between two lines at scale 1
     * @param updateInterval    how often the lines are rendered again, for placeholders
     */
    record Style(Display.Billboard billboard, float scale, float viewRange, Color background,
                 boolean defaultBackground, boolean textShadow, boolean seeThrough,
                 TextDisplay.TextAlignment alignment, double lineSpacing, Duration updateInterval,
                 int lineWidth) {
    }

    private final String id;
    private final Map<String, Object> raw;

    private String world;
    private double x;
    private double y;
    private double z;
    private List<String> lines = new ArrayList<>();
    private Style style;
    private String showIf;
    private List<String> clickActions = new ArrayList<>();
    private double clickRadius = 1.0;
    /** Off unless the file says so: one shared copy is cheaper than one per viewer. */
    private boolean perPlayer;
    /** The plugin that created it through the API, or null for a hologram from the file. */
    private String owner;

    Hologram(String id, Map<String, Object> raw) {
        this.id = id;
        this.raw = raw;
    }

    String id() {
        return id;
    }

    /** The live section document, not a copy. */
    Map<String, Object> raw() {
        return raw;
    }

    void position(String world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    String world() {
        return world;
    }

    double x() {
        return x;
    }

    double y() {
        return y;
    }

    double z() {
        return z;
    }

    void lines(List<String> lines) {
        this.lines = lines == null ? new ArrayList<>() : lines;
    }

    List<String> lines() {
        return lines;
    }

    void style(Style style) {
        this.style = style;
    }

    Style style() {
        return style;
    }

    void showIf(String condition) {
        this.showIf = condition;
    }

    /** The condition a viewer must pass to see it, or null for everyone. */
    String showIf() {
        return showIf;
    }

    void clickActions(List<String> actions) {
        this.clickActions = actions == null ? new ArrayList<>() : actions;
    }

    List<String> clickActions() {
        return clickActions;
    }

    void clickRadius(double radius) {
        this.clickRadius = radius;
    }

    double clickRadius() {
        return clickRadius;
    }

    void perPlayer(boolean perPlayer) {
        this.perPlayer = perPlayer;
    }

    /** True when each viewer gets a copy rendered for them (their own placeholders). */
    boolean perPlayer() {
        return perPlayer;
    }

    void own(String owner) {
        this.owner = owner;
    }

    String owner() {
        return owner;
    }

    /** Owned holograms live in memory only and belong to another plugin. */
    boolean owned() {
        return owner != null;
    }
}
