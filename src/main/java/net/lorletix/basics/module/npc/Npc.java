package net.lorletix.basics.module.npc;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

/**
 * One NPC as npcs.yml describes it. The live mannequin is NpcService's business.
 *
 * <p>The pose, the description and the click lists are never null: a freshly created NPC
 * has none of them set, and the service uses them straight away.</p>
 */
public final class Npc {

    private final String id;
    private final Location location;
    private String displayName;
    private String skin;
    private boolean lookAtPlayers = true;
    private boolean immovable = true;
    private String permission;
    private String pose = "STANDING";
    private final List<String> description = new ArrayList<>();
    private final List<String> leftClick = new ArrayList<>();
    private final List<String> rightClick = new ArrayList<>();

    public Npc(String id, Location location, String displayName) {
        this.id = id;
        this.location = location;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public Location location() {
        return location;
    }

    public String displayName() {
        return displayName;
    }

    public void displayName(String displayName) {
        this.displayName = displayName;
    }

    /** The player name whose skin it wears, or null for the default look. */
    public String skin() {
        return skin;
    }

    public void skin(String skin) {
        this.skin = skin;
    }

    public boolean lookAtPlayers() {
        return lookAtPlayers;
    }

    public void lookAtPlayers(boolean lookAtPlayers) {
        this.lookAtPlayers = lookAtPlayers;
    }

    public boolean immovable() {
        return immovable;
    }

    public void immovable(boolean immovable) {
        this.immovable = immovable;
    }

    /** The node needed to use it, or null for everyone. */
    public String permission() {
        return permission;
    }

    public void permission(String permission) {
        this.permission = permission;
    }

    public String pose() {
        return pose;
    }

    public void pose(String pose) {
        this.pose = pose == null ? "STANDING" : pose;
    }

    public List<String> description() {
        return description;
    }

    public void description(List<String> lines) {
        description.clear();
        if (lines != null) description.addAll(lines);
    }

    /** Actions run on a left click; the live list. */
    public List<String> leftClick() {
        return leftClick;
    }

    /** Actions run on a right click; the live list. */
    public List<String> rightClick() {
        return rightClick;
    }
}
