// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.kyori.adventure.title.TitlePart;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A connected (or formerly connected) player. What it is sent is kept in lists and printed by
 * the server's output as {@code [name] text}, {@code [title name] text}, {@code [actionbar name] text}.
 */
public final class StandinPlayer extends StandinEntity.Living implements Player {

    private final String name;
    private final StandinInventory.Personal inventory = new StandinInventory.Personal(this);
    private final StandinInventory enderChest = new StandinInventory(this, 27, Component.text("Ender Chest"));
    private final StandinInventory crafting = new StandinInventory(this, 5, Component.text("Crafting"));
    private final Map<UUID, Set<Plugin>> hidden = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<Component> lines = new CopyOnWriteArrayList<>();
    private final List<String> actionBars = new CopyOnWriteArrayList<>();
    volatile InetSocketAddress address;
    volatile boolean online;
    volatile boolean playedBefore;
    /** Counts teleports, so a move can tell that one happened while its event ran. */
    volatile int teleports;
    private volatile StandinInventory.View openView;
    volatile ItemStack cursor;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile float flySpeed = 0.1f;
    private volatile float walkSpeed = 0.2f;
    private volatile float exp;
    private volatile int level;
    private volatile int foodLevel = 20;
    private volatile float saturation = 5f;
    private volatile boolean sleepingIgnored;
    private volatile Component displayName;
    private volatile Component playerListName;
    private volatile Component listHeader = Component.empty();
    private volatile Component listFooter = Component.empty();
    private volatile Scoreboard scoreboard;

    StandinPlayer(StandinServer server, String name, UUID uuid, Location at) {
        super(server, uuid, EntityType.PLAYER, at);
        this.name = name;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    // ---- what the client receives ----

    /** Every chat line this player received, as plain text. */
    public List<String> messages() { return messages; }

    /** Every action bar this player was shown, as plain text. */
    public List<String> actionBars() { return actionBars; }

    /** The tab list header and footer as plain text. */
    public String listHeader() { return Output.plain(listHeader); }

    public String listFooter() { return Output.plain(listFooter); }

    /** Every chat line this player received, as sent (with its click actions). */
    public List<Component> lines() { return lines; }

    public void clearReceived() {
        messages.clear();
        lines.clear();
        actionBars.clear();
    }

    @Override
    public void sendMessage(Component message) {
        String text = Output.plain(message);
        messages.add(text);
        lines.add(message);
        server.output.line(name, text);
    }

    @Override
    public void sendMessage(Component message, ChatType.Bound boundChatType) { sendMessage(message); }

    @SuppressWarnings("deprecation")
    @Override
    public void sendMessage(Identity source, Component message, MessageType type) { sendMessage(message); }

    @Override
    public void sendActionBar(Component message) {
        String text = Output.plain(message);
        actionBars.add(text);
        server.output.line("actionbar " + name, text);
    }

    @Override
    public void showTitle(Title title) {
        String text = Output.plain(title.title());
        String sub = Output.plain(title.subtitle());
        if (!sub.isEmpty()) text = text + " / " + sub;
        server.output.line("title " + name, text);
    }

    @Override
    public <T> void sendTitlePart(TitlePart<T> part, T value) {
        // TitlePart.TIMES and any other part are silently ignored here, though Paper applies them.
        // Each TITLE or SUBTITLE part is printed on its own, paired with an empty other half,
        // rather than merged with a part sent earlier.
        if (part == TitlePart.TITLE) showTitle(Title.title((Component) value, Component.empty()));
        else if (part == TitlePart.SUBTITLE) showTitle(Title.title(Component.empty(), (Component) value));
    }

    @Override
    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        listHeader = header;
        listFooter = footer;
    }

    @Override public void sendPlayerListHeader(Component header) { listHeader = header; }
    @Override public void sendPlayerListFooter(Component footer) { listFooter = footer; }

    private final List<Sound> sounds = new CopyOnWriteArrayList<>();

    /** Every sound this player was played, in order (the stand-in client has no speakers). */
    public List<Sound> sounds() { return sounds; }

    /**
     * Only the sound is kept. The location, volume and pitch are dropped, so callers can check
     * which sounds played and in what order, but not where or how loud.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { sounds.add(sound); }

    // ---- identity and connection ----

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public InetSocketAddress getAddress() { return online ? address : null; }
    // The stand-in client sits in the same process.
    @Override public int getPing() { return 0; }
    @Override public Component displayName() { return displayName != null ? displayName : Component.text(name); }
    @Override public void displayName(Component displayName) { this.displayName = displayName; }
    @Override public void playerListName(Component name) { playerListName = name; }
    @Override public Component playerListName() { return playerListName != null ? playerListName : Component.text(name); }
    @Override public void kick(Component message) { server.kick(this, message); }
    @Override public boolean performCommand(String command) { return server.commandMap.dispatch(this, command); }
    @Override public boolean isSneaking() { return false; }
    @Override public boolean isValid() { return online && super.isValid(); }

    // ---- movement ----

    @Override
    public boolean teleport(Location location) { return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    /** Fires PlayerTeleportEvent; an open window is closed first, as in Paper. */
    @Override
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        server.requireMainThread("Player teleport");
        if (!online || location.getWorld() == null) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), location.clone(), cause);
        server.pluginManager.callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        if (openView != null) closeInventory();
        StandinWorld from = world;
        boolean moved = super.teleport(event.getTo());
        if (moved) teleports++;
        if (moved && from != world) server.pluginManager.callEvent(new PlayerChangedWorldEvent(this, from));
        return moved;
    }

    void moveTo(Location to) {
        place(to);
    }

    @Override
    public void setHealth(double health) {
        boolean wasAlive = this.health > 0;
        super.setHealth(health);
        if (wasAlive && health <= 0 && online) server.kill(this);
    }

    // ---- game state ----

    @Override public GameMode getGameMode() { return gameMode; }

    /** Creative and spectator may fly; survival and adventure may not. */
    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
        boolean fly = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        allowFlight = fly;
        if (!fly) flying = false;
        if (mode == GameMode.SPECTATOR) flying = true;
    }

    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    @Override public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    @Override public void setFlySpeed(float value) { flySpeed = checkSpeed(value); }
    @Override public void setWalkSpeed(float value) { walkSpeed = checkSpeed(value); }
    @Override public float getWalkSpeed() { return walkSpeed; }

    private static float checkSpeed(float value) {
        if (value < -1f || value > 1f) throw new IllegalArgumentException(value + " is not between -1 and 1");
        return value;
    }

    @Override public float getExp() { return exp; }
    @Override public void setExp(float exp) { this.exp = exp; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }

    private static int pointsForLevel(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    /** Adds experience points, levelling up as the game does. */
    @Override
    public synchronized void giveExp(int amount) {
        float points = exp * pointsForLevel(level) + amount;
        while (points >= pointsForLevel(level)) {
            points -= pointsForLevel(level);
            level++;
        }
        exp = Math.max(0, points / pointsForLevel(level));
    }

    @Override public int getFoodLevel() { return foodLevel; }
    @Override public void setFoodLevel(int value) { foodLevel = value; }
    @Override public void setSaturation(float value) { saturation = value; }
    @Override public void setSleepingIgnored(boolean isSleeping) { sleepingIgnored = isSleeping; }

    @Override
    public Scoreboard getScoreboard() { return scoreboard; }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        if (!(scoreboard instanceof StandinScoreboards.Board)) throw new IllegalArgumentException("Not a stand-in scoreboard");
        this.scoreboard = scoreboard;
    }

    // ---- visibility ----

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        if (entity != this) hidden.computeIfAbsent(entity.getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    @Override public boolean canSee(Entity entity) { return !hidden.containsKey(entity.getUniqueId()); }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        Set<Plugin> by = hidden.get(entity.getUniqueId());
        if (by != null && by.remove(plugin) && by.isEmpty()) hidden.remove(entity.getUniqueId());
    }

    // ---- inventories ----

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }

    /** The open window, or the player's own crafting view when none is open. */
    @Override
    public InventoryView getOpenInventory() {
        StandinInventory.View view = openView;
        return view != null ? view : new StandinInventory.View(crafting, this);
    }

    boolean hasWindowOpen() { return openView != null; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired here, so no listener can cancel or watch the opening.
        // Paper fires that event and returns null when it is cancelled.
        server.requireMainThread("Opening an inventory");
        if (openView != null) closeInventory();
        StandinInventory top = (StandinInventory) inventory;
        StandinInventory.View view = new StandinInventory.View(top, this);
        top.viewerList().add(this);
        openView = view;
        return view;
    }

    @Override
    public InventoryView openWorkbench(Location location, boolean force) {
        // The location and force are ignored, and a 10-slot crafting window always opens. Paper,
        // when force is false and no crafting table stands at the location, opens nothing and
        // returns null.
        return openInventory(new StandinInventory(null, 10, Component.text("Crafting")));
    }

    /** Fires InventoryCloseEvent, then puts the item on the cursor back into the inventory. */
    @Override
    public void closeInventory() {
        StandinInventory.View view = openView;
        if (view == null) return;
        server.pluginManager.callEvent(new InventoryCloseEvent(view));
        ((StandinInventory) view.getTopInventory()).viewerList().remove(this);
        if (openView == view) openView = null;
        ItemStack held = cursor;
        cursor = null;
        if (held != null) {
            for (ItemStack left : inventory.addItem(held).values()) world.dropItemNaturally(getLocation(), left);
        }
    }

    @Override
    public String toString() { return "StandinPlayer{" + name + "}"; }
}
