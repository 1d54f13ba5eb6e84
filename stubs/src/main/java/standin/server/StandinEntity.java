// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;

/** An entity in a stand-in world, and the kinds of entity the plug-in spawns or meets. */
abstract class StandinEntity implements Entity, PermissionsHolder {

    private static final AtomicInteger IDS = new AtomicInteger();

    final StandinServer server;
    private final int id = IDS.incrementAndGet();
    private final UUID uuid;
    private final EntityType type;
    private final DataContainer data = new DataContainer();
    final Permissions permissions = new Permissions(this);
    volatile StandinWorld world;
    volatile double x;
    volatile double y;
    volatile double z;
    volatile float yaw;
    volatile float pitch;
    volatile boolean valid = true;
    private volatile Component customName;
    private volatile boolean customNameVisible;
    private volatile boolean invulnerable;
    private volatile boolean silent;
    private volatile boolean persistent = true;
    private volatile boolean visibleByDefault = true;
    private volatile int fireTicks;
    private volatile Pose pose = Pose.STANDING;

    StandinEntity(StandinServer server, UUID uuid, EntityType type, Location at) {
        this.server = server;
        this.uuid = uuid;
        this.type = type;
        place(at);
    }

    void place(Location at) {
        world = (StandinWorld) at.getWorld();
        x = at.getX();
        y = at.getY();
        z = at.getZ();
        yaw = at.getYaw();
        pitch = at.getPitch();
    }

    @Override public int getEntityId() { return id; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }
    @Override public World getWorld() { return world; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public String getName() {
        Component name = customName;
        if (name != null) return Output.plain(name);
        String raw = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
    }

    /** Moves the entity, between worlds too. */
    @Override
    public boolean teleport(Location location) {
        if (!valid || location.getWorld() == null) return false;
        StandinWorld from = world;
        StandinWorld to = (StandinWorld) location.getWorld();
        if (from != to) {
            from.removeEntity(this);
            place(location);
            to.addEntity(this);
        } else {
            place(location);
        }
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        return teleportAsync(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause) {
        Location target = location.clone();
        return server.scheduler.onMain(() -> teleport(target, cause));
    }

    /**
     * The cause is ignored here and this method fires no event, whereas Paper passes the cause to
     * the PlayerTeleportEvent it fires when a player teleports.
     */
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) { return teleport(location); }

    @Override
    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            if (e == this) continue;
            Location l = e.getLocation();
            // Other entities are tested as points against a box around this entity's position,
            // whereas Paper inflates this entity's bounding box and tests it against the other
            // entities' boxes.
            if (Math.abs(l.getX() - x) <= dx && Math.abs(l.getY() - y) <= dy && Math.abs(l.getZ() - z) <= dz) out.add(e);
        }
        return out;
    }

    @Override public boolean isValid() { return valid && !isDead(); }
    @Override public boolean isDead() { return !valid; }

    @Override
    public void remove() {
        valid = false;
        world.removeEntity(this);
    }

    @Override public Component customName() { return customName; }
    @Override public void customName(Component customName) { this.customName = customName; }
    @Override public void setCustomNameVisible(boolean flag) { customNameVisible = flag; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean flag) { invulnerable = flag; }
    @Override public void setSilent(boolean flag) { silent = flag; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }
    @Override public void setPose(Pose pose, boolean fixed) { this.pose = pose; }

    @Override public Permissions permissions() { return permissions; }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + getName() + ", id=" + id + "}"; }

    /** A new entity of the type, of the class that type has in Paper. */
    static StandinEntity create(StandinServer server, EntityType type, Location at) {
        // Only displays, interactions, mannequins, items and four tameable animals get their own
        // classes. Armor stands are plain Living objects rather than ArmorStand, other living
        // types are generic mobs, and the rest are Plain, whereas Paper gives each type its own
        // interface.
        return switch (type) {
            case TEXT_DISPLAY -> new TextDisplayImpl(server, at);
            case INTERACTION -> new InteractionImpl(server, at);
            case MANNEQUIN -> new MannequinImpl(server, at);
            case ITEM -> new ItemImpl(server, at, new ItemStack(org.bukkit.Material.STONE));
            case CAT, HORSE, PARROT, WOLF -> new TameableImpl(server, type, at);
            case ARMOR_STAND -> new Living(server, UUID.randomUUID(), type, at);
            case PLAYER, UNKNOWN -> throw new IllegalArgumentException("Cannot spawn " + type);
            default -> type.isAlive() ? new MobImpl(server, type, at) : new Plain(server, type, at);
        };
    }

    static EntityType typeOf(Class<? extends Entity> clazz) {
        if (clazz == TextDisplay.class) return EntityType.TEXT_DISPLAY;
        if (clazz == Interaction.class) return EntityType.INTERACTION;
        if (clazz == Mannequin.class) return EntityType.MANNEQUIN;
        // Only these three classes map to a type here, whereas Paper's spawn by class accepts any
        // spawnable entity class.
        throw new IllegalArgumentException("The stand-in cannot spawn " + clazz.getSimpleName());
    }

    static final class Plain extends StandinEntity {
        Plain(StandinServer server, EntityType type, Location at) {
            super(server, UUID.randomUUID(), type, at);
        }
    }

    /** Health with a max-health attribute of 20. */
    static class Living extends StandinEntity implements LivingEntity {
        // No modifiers exist in the stand-in, so the value is the base.
        private final AttributeInstance maxHealth = () -> 20;
        volatile double health = 20;
        volatile Player killer;
        private volatile int noDamageTicks;
        private volatile boolean collidable = true;

        Living(StandinServer server, UUID uuid, EntityType type, Location at) {
            super(server, uuid, type, at);
        }

        @Override public double getHealth() { return health; }

        @Override
        public void setHealth(double health) {
            if (health < 0 || health > maxHealth.getValue()) {
                throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue() + ", not " + health);
            }
            this.health = health;
        }

        @Override public boolean isDead() { return !valid || health <= 0; }

        @Override
        public AttributeInstance getAttribute(Attribute attribute) {
            // Every attribute but MAX_HEALTH gives null here, and max health is fixed at 20 for
            // every type. In Paper, each entity type has its own attributes and its own max
            // health, for example 10 for a cow.
            return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
        }

        @Override public Player getKiller() { return killer; }
        @Override public void setNoDamageTicks(int ticks) { noDamageTicks = ticks; }
        // Nothing in the stand-in gives potion effects, so there are none to list or remove.
        @Override public Collection<PotionEffect> getActivePotionEffects() { return List.of(); }
        @Override public void removePotionEffect(PotionEffectType type) {}
        @Override public void setCollidable(boolean collidable) { this.collidable = collidable; }
        // Nothing picks items up in the stand-in world.
        @Override public void setCanPickupItems(boolean pickup) {}

        /**
         * Every living entity here has the same eye height, whereas in Paper the eye height
         * depends on the entity type and its pose.
         */
        double eyeHeight() { return 1.62; }

        @Override
        public Location getEyeLocation() { return getLocation().add(0, eyeHeight(), 0); }

        /** The first solid block along the line of sight. */
        @Override
        public Block getTargetBlockExact(int maxDistance) {
            Location eye = getEyeLocation();
            double yawRad = Math.toRadians(eye.getYaw());
            double pitchRad = Math.toRadians(eye.getPitch());
            double dx = -Math.sin(yawRad) * Math.cos(pitchRad);
            double dy = -Math.sin(pitchRad);
            double dz = Math.cos(yawRad) * Math.cos(pitchRad);
            for (double d = 0; d <= maxDistance; d += 0.05) {
                int bx = (int) Math.floor(eye.getX() + dx * d);
                int by = (int) Math.floor(eye.getY() + dy * d);
                int bz = (int) Math.floor(eye.getZ() + dz * d);
                if (by < world.getMinHeight() || by >= world.getMaxHeight()) return null;
                // Any non-air block stops the ray here, fluids included. Paper ignores fluids for
                // this call and tests the shapes of the blocks rather than whole cells.
                if (!world.typeAt(bx, by, bz).isAir()) return world.getBlockAt(bx, by, bz);
            }
            return null;
        }
    }

    static class MobImpl extends Living implements Mob {
        private volatile LivingEntity target;

        MobImpl(StandinServer server, EntityType type, Location at) {
            super(server, UUID.randomUUID(), type, at);
        }

        @Override public LivingEntity getTarget() { return target; }
        @Override public void setTarget(LivingEntity target) { this.target = target; }
    }

    static final class TameableImpl extends MobImpl implements Tameable {
        TameableImpl(StandinServer server, EntityType type, Location at) {
            super(server, type, at);
        }

        // Nothing tames animals in the stand-in.
        @Override public boolean isTamed() { return false; }
    }

    static final class MannequinImpl extends Living implements Mannequin {
        private volatile ResolvableProfile profile;
        private volatile Component description;
        private volatile boolean immovable;

        MannequinImpl(StandinServer server, Location at) {
            super(server, UUID.randomUUID(), EntityType.MANNEQUIN, at);
        }

        @Override public void setProfile(ResolvableProfile profile) { this.profile = profile; }
        @Override public void setDescription(Component description) { this.description = description; }
        @Override public void setImmovable(boolean immovable) { this.immovable = immovable; }
    }

    abstract static class DisplayImpl extends StandinEntity implements Display {
        private volatile Billboard billboard = Billboard.FIXED;
        private volatile float viewRange = 1f;
        private volatile Transformation transformation = new Transformation(new org.joml.Vector3f(),
                new org.joml.Quaternionf(), new org.joml.Vector3f(1, 1, 1), new org.joml.Quaternionf());

        DisplayImpl(StandinServer server, EntityType type, Location at) {
            super(server, UUID.randomUUID(), type, at);
        }

        @Override public void setBillboard(Billboard billboard) { this.billboard = billboard; }
        @Override public void setViewRange(float range) { viewRange = range; }
        @Override public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    }

    static final class TextDisplayImpl extends DisplayImpl implements TextDisplay {
        private volatile Component text = Component.empty();
        private volatile int lineWidth = 200;
        private volatile Color background;
        private volatile boolean defaultBackground;
        private volatile boolean shadowed;
        private volatile boolean seeThrough;
        private volatile TextAlignment alignment = TextAlignment.CENTER;

        TextDisplayImpl(StandinServer server, Location at) {
            super(server, EntityType.TEXT_DISPLAY, at);
        }

        @Override public Component text() { return text; }
        @Override public void text(Component text) { this.text = text == null ? Component.empty() : text; }
        @Override public void setLineWidth(int width) { lineWidth = width; }
        @Override public void setBackgroundColor(Color color) { background = color; }
        @Override public void setDefaultBackground(boolean defaultBackground) { this.defaultBackground = defaultBackground; }
        @Override public void setShadowed(boolean shadow) { shadowed = shadow; }
        @Override public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
        @Override public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }

        @Override
        public String getName() { return customName() != null ? super.getName() : Output.plain(text); }
    }

    static final class InteractionImpl extends StandinEntity implements Interaction {
        private volatile float width = 1f;
        private volatile float height = 1f;
        private volatile boolean responsive;

        InteractionImpl(StandinServer server, Location at) {
            super(server, UUID.randomUUID(), EntityType.INTERACTION, at);
        }

        @Override public void setInteractionWidth(float width) { this.width = width; }
        @Override public void setInteractionHeight(float height) { this.height = height; }
        @Override public void setResponsive(boolean response) { responsive = response; }
    }

    static final class ItemImpl extends StandinEntity implements Item {
        private final ItemStack stack;

        ItemImpl(StandinServer server, Location at, ItemStack stack) {
            super(server, UUID.randomUUID(), EntityType.ITEM, at);
            this.stack = stack.clone();
        }

        @Override
        public String getName() { return customName() != null ? super.getName() : stack.getType().name(); }

        @Override
        public ItemStack getItemStack() { return stack.clone(); }
    }
}
