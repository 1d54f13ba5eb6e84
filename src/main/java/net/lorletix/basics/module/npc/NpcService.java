package net.lorletix.basics.module.npc;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.persistence.PersistentDataType;

/**
 * Owns the live mannequin NPCs and keeps them in the world.
 *
 * <h2>How an NPC is kept alive</h2>
 * A mannequin is spawned non persistent, so when its chunk unloads the entity is gone.
 * On each tick any NPC whose entity is missing is spawned fresh from its saved location.
 * If the chunk is not loaded it is skipped and tried again on the next pass, so no chunk
 * is ever loaded here.
 *
 * <h2>Threading</h2>
 * Fetching a skin is a network call, so it runs in the async lane first and only touches
 * the entity on the global lane.
 */
public final class NpcService {

    private final ShadowCore core;
    private final NamespacedKey key;
    /**
     * Insertion ordered, so save writes NPCs in the order they were created or loaded. Keys are
     * always lower-cased ids, which is why byId lowers its argument too.
     */
    private final Map<String, Npc> npcs = new LinkedHashMap<>();
    /** Live entity per NPC id. */
    private final Map<String, UUID> entities = new ConcurrentHashMap<>();

    private boolean enabled = true;
    private double lookRange = 6.0;

    public NpcService(ShadowCore core) {
        this.core = core;
        // This tag on each spawned mannequin is what of() and sweep() read to tie an entity back
        // to its NPC.
        this.key = new NamespacedKey(core.plugin(), "npc_id");
    }

    /**
     * Read the module settings file.
     *
     * @param config the module settings file, or null when it is absent
     */
    void configure(ConfigFile config) {
        // With no file the current values stay, which on first use are enabled and a range of 6.0.
        if (config == null) return;
        this.enabled = config.getBool("enabled", true);
        this.lookRange = config.getDouble("look-range", 6.0);
    }

    public boolean enabled() {
        return enabled;
    }

    public double lookRange() {
        return lookRange;
    }

    public Map<String, Npc> all() {
        return npcs;
    }

    public Npc byId(String id) {
        return id == null ? null : npcs.get(id.toLowerCase(Locale.ROOT));
    }

    /** The NPC that owns this entity, read straight off its persistent data. */
    public Npc of(Entity entity) {
        String id = entity.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        return id == null ? null : byId(id);
    }

    /** Create, persist and immediately spawn an NPC at the given spot. */
    public Npc create(String id, Location where, String displayName) {
        // The id is lower-cased so any spelling finds it later. A second create with the same id
        // replaces the map entry, and spawn despawns the entity still recorded under that id.
        Npc npc = new Npc(id.toLowerCase(Locale.ROOT), where.clone(), displayName);
        npcs.put(npc.id(), npc);
        spawn(npc);
        save();
        return npc;
    }

    /** Delete an NPC and its entity. */
    public void remove(Npc npc) {
        despawn(npc);
        npcs.remove(npc.id());
        save();
    }

    /**
     * Put the NPC in the world, if its chunk is loaded, replacing any entity it already has.
     * This is the single place a mannequin gets created.
     */
    public void spawn(Npc npc) {
        Location where = npc.location();
        if (where == null || where.getWorld() == null) return;
        // Shifting by 4 turns block coordinates into chunk coordinates. x 37 is chunk 2, and x -1
        // is chunk -1 because the shift rounds toward negative infinity.
        if (!where.getWorld().isChunkLoaded(where.getBlockX() >> 4, where.getBlockZ() >> 4)) {
            return; // Not loaded. The next tick pass gets it once it is.
        }
        // Despawn before spawning so one id never ends up with two mannequins.
        despawn(npc);
        Mannequin mannequin = (Mannequin) where.getWorld().spawnEntity(where, EntityType.MANNEQUIN);
        mannequin.getPersistentDataContainer().set(key, PersistentDataType.STRING, npc.id());
        apply(npc, mannequin);
        // Recorded only after a spawn. tick treats a missing or invalid UUID here as gone and
        // calls spawn again.
        entities.put(npc.id(), mannequin.getUniqueId());
    }

    /** Bring a mannequin into line with what the NPC now says it should be. */
    public void apply(Npc npc, Mannequin mannequin) {
        mannequin.customName(core.messages().parse(npc.displayName()));
        mannequin.setCustomNameVisible(true);
        mannequin.setImmovable(npc.immovable());
        mannequin.setInvulnerable(true);
        // Not saved with the chunk, so the tick respawn is the only thing that brings a mannequin
        // back. No saved copy can then sit beside the fresh one.
        mannequin.setPersistent(false);
        mannequin.setSilent(true);
        // An empty description leaves whatever description the mannequin already has.
        if (!npc.description().isEmpty()) {
            // The description lines are joined into one component, one line each.
            Component text = null;
            for (String line : npc.description()) {
                Component rendered = core.messages().parse(line);
                // Lines ["a", "b"] become a, newline, b. The first line gets no leading newline.
                text = text == null ? rendered : text.append(Component.newline()).append(rendered);
            }
            mannequin.setDescription(text);
        }
        try {
            // Pose names match in any case: "sitting" becomes SITTING.
            mannequin.setPose(Pose.valueOf(npc.pose().toUpperCase(Locale.ROOT)), true);
        } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
            // Unknown or unsupported pose. Keep the current pose rather than refuse to spawn.
        }
        if (npc.skin() != null && !npc.skin().isBlank()) {
            applySkin(npc, mannequin);
        }
    }

    /** Look up a skin and wear it, without ever blocking the main thread. */
    private void applySkin(Npc npc, Mannequin mannequin) {
        String wanted = npc.skin();
        // Capture the UUID, not the entity, so the async lambda never touches it. It is looked up
        // again on the global lane.
        UUID entityId = mannequin.getUniqueId();
        core.scheduler().async(() -> {
            PlayerProfile profile = Bukkit.createProfile(wanted);
            boolean ok;
            try {
                // complete(true) waits on the network, which is why this runs in the async lane.
                // Any exception counts as a failed lookup.
                ok = profile.complete(true);
            } catch (Exception e) {
                ok = false;
            }
            if (!ok || !profile.hasProperty("textures")) {
                core.logger().warning("NPC " + npc.id() + ": could not fetch the skin of '"
                        + wanted + "'. The name may be wrong, or Mojang may be unreachable.");
                return;
            }
            // Back on the global lane to touch the entity.
            ResolvableProfile resolvable = ResolvableProfile.resolvableProfile(profile);
            core.scheduler().global(() -> {
                org.bukkit.entity.Entity entity = Bukkit.getEntity(entityId);
                // The mannequin may have been removed or replaced while the skin was fetched. A
                // stale UUID finds nothing and the skin is dropped.
                if (entity instanceof Mannequin live && live.isValid()) {
                    live.setProfile(resolvable);
                }
            });
        });
    }

    /** Remove this NPCs entity if it is alive, and forget the mapping. */
    public void despawn(Npc npc) {
        // Once the mapping is gone, the next tick sees no entity and respawns it, unless the NPC
        // has also left npcs.
        UUID id = entities.remove(npc.id());
        if (id == null) return;
        org.bukkit.entity.Entity entity = Bukkit.getEntity(id);
        if (entity != null) entity.remove();
    }

    /** Drop every live NPC entity. */
    public void despawnAll() {
        for (Npc npc : npcs.values()) despawn(npc);
    }

    // ----- The tick: respawn what vanished, and do the looking -----

    public void tick() {
        for (Npc npc : npcs.values()) {
            UUID id = entities.get(npc.id());
            org.bukkit.entity.Entity entity = id == null ? null : Bukkit.getEntity(id);

            // isValid also turns away an entity that is still found but dead or removed.
            if (entity != null && entity.isValid()) {
                if (npc.lookAtPlayers() && entity instanceof Mannequin mannequin) {
                    lookAtNearest(npc, mannequin);
                }
                continue;
            }
            // Gone. Put it back when we can.
            spawn(npc);
        }
    }

    /** Turn the mannequin to face the closest player within range. */
    private void lookAtNearest(Npc npc, Mannequin mannequin) {
        Player closest = null;
        // Squared distances avoid a square root. A range of 6 gives a bound of 36, and only
        // players strictly nearer count.
        double best = lookRange * lookRange;
        for (Player player : mannequin.getWorld().getPlayers()) {
            double distance = player.getLocation().distanceSquared(mannequin.getLocation());
            if (distance < best) {
                best = distance;
                closest = player;
            }
        }
        if (closest == null) return;
        Location at = mannequin.getLocation();
        Location eye = closest.getEyeLocation();
        double dx = eye.getX() - at.getX();
        double dz = eye.getZ() - at.getZ();
        // Yaw 0 faces +Z and turns clockwise, hence atan2(-dx, dz). A player due east (dx 1, dz 0)
        // gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Pitch is held at 0, so the mannequin turns but never looks up or down.
        mannequin.setRotation(yaw, 0f);
    }

    // ----- Load and save -----

    /** Read every NPC out of npcs.yml. A single bad entry skips only itself. */
    public void load() {
        // Cleared first, so a reload drops NPCs no longer in the file. Their entities are not
        // despawned here.
        npcs.clear();
        ConfigFile file = core.configs().get("npcs.yml");
        if (file == null) return;
        ConfigurationSection root = file.section("npcs");
        if (root == null) return;

        for (String id : root.getKeys(false)) {
            ConfigurationSection node = root.getConfigurationSection(id);
            if (node == null) continue;
            try {
                // An empty or unknown world name finds no world, and the entry is skipped with a
                // warning.
                World world = Bukkit.getWorld(node.getString("world", ""));
                if (world == null) {
                    core.logger().warning("npcs.yml: the NPC '" + id
                            + "' is in a world that is not loaded; it will not appear.");
                    continue;
                }
                Location where = new Location(world,
                        node.getDouble("x"), node.getDouble("y"), node.getDouble("z"),
                        (float) node.getDouble("yaw"), (float) node.getDouble("pitch"));
                // The name defaults to the id as written in the file, before lower-casing.
                Npc npc = new Npc(id.toLowerCase(Locale.ROOT), where, node.getString("name", id));
                npc.skin(node.getString("skin", null));
                npc.lookAtPlayers(node.getBoolean("look-at-players", true));
                npc.immovable(node.getBoolean("immovable", true));
                npc.permission(node.getString("permission", null));
                npc.pose(node.getString("pose", "STANDING"));
                npc.description(node.getStringList("description"));
                npc.leftClick().addAll(node.getStringList("left-click"));
                npc.rightClick().addAll(node.getStringList("right-click"));
                npcs.put(npc.id(), npc);
            } catch (Exception e) {
                core.logger().warning("npcs.yml: the NPC '" + id
                        + "' could not be read and was skipped: " + e.getMessage());
            }
        }
    }

    /** Write every NPC back to npcs.yml. */
    public void save() {
        ConfigFile file = core.configs().get("npcs.yml");
        if (file == null) return;
        // The section is cleared and rewritten, so removed NPCs vanish from the file. Entries of a
        // world that is not loaded were never read in, so they stay for when it is.
        ConfigurationSection old = file.section("npcs");
        for (String id : old == null ? java.util.Set.<String>of() : old.getKeys(false)) {
            if (Bukkit.getWorld(old.getString(id + ".world", "")) != null) file.set("npcs." + id, null);
        }
        for (Npc npc : npcs.values()) {
            String path = "npcs." + npc.id();
            Location where = npc.location();
            // A location without a world is written as "world".
            file.set(path + ".world", where.getWorld() == null ? "world" : where.getWorld().getName());
            file.set(path + ".x", where.getX());
            file.set(path + ".y", where.getY());
            file.set(path + ".z", where.getZ());
            file.set(path + ".yaw", where.getYaw());
            file.set(path + ".pitch", where.getPitch());
            file.set(path + ".name", npc.displayName());
            file.set(path + ".skin", npc.skin());
            file.set(path + ".look-at-players", npc.lookAtPlayers());
            file.set(path + ".immovable", npc.immovable());
            file.set(path + ".permission", npc.permission());
            file.set(path + ".pose", npc.pose());
            file.set(path + ".description", npc.description());
            file.set(path + ".left-click", npc.leftClick());
            file.set(path + ".right-click", npc.rightClick());
        }
        file.save();
    }

    /**
     * Find and remove every mannequin in the world with our key on it that is not one we
     * are tracking.
     *
     * @return how many entities were removed
     */
    public int sweep(World world) {
        int removed = 0;
        for (org.bukkit.entity.Entity entity : world.getEntities()) {
            if (entity.getType() != EntityType.MANNEQUIN) continue;
            String id = entity.getPersistentDataContainer().get(key, PersistentDataType.STRING);
            if (id == null) continue;
            // Only tagged entities that are no longer tracked go. A tracked NPC's live mannequin
            // is kept.
            if (entities.containsValue(entity.getUniqueId())) continue;
            entity.remove();
            removed++;
        }
        return removed;
    }

    public List<String> ids() {
        return new ArrayList<>(npcs.keySet());
    }
}
