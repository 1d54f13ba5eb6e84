package net.lorletix.basics.module.team;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** One team: its owner, its members with their role, and the open flag and tag. */
public final class Team {

    /** Saved by name in teams.yml. */
    public enum Role { OWNER, MEMBER }

    private final String id;
    private final String displayName;
    private UUID owner;
    private final long createdAt;
    private boolean open;
    private String tag;
    /** Insertion order, so the longest-standing member is the heir. */
    private final Map<UUID, Role> members = new LinkedHashMap<>();

    /** The owner is a member from the start; create, chat and leave rely on it. */
    public Team(String id, String displayName, UUID owner, long createdAt) {
        this.id = id;
        this.displayName = displayName;
        this.owner = owner;
        this.createdAt = createdAt;
        members.put(owner, Role.OWNER);
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public UUID owner() { return owner; }
    public long createdAt() { return createdAt; }
    public boolean open() { return open; }
    public void open(boolean value) { this.open = value; }
    /** Null when the team has no tag. */
    public String tag() { return tag; }
    public void tag(String value) { this.tag = value; }

    /** The live member map. */
    public Map<UUID, Role> members() { return members; }

    public void add(UUID player, Role role) {
        members.put(player, role);
    }

    public void remove(UUID player) {
        members.remove(player);
    }

    /** The member who takes over when the owner leaves: the first one who is not the owner. */
    public UUID heir() {
        for (UUID member : members.keySet()) {
            if (!member.equals(owner)) return member;
        }
        return null;
    }

    /** Makes another member the owner; the old owner, if still in the team, becomes a member. */
    public void transfer(UUID newOwner) {
        if (members.containsKey(owner)) members.put(owner, Role.MEMBER);
        members.put(newOwner, Role.OWNER);
        this.owner = newOwner;
    }
}
