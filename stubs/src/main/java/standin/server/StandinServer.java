// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.imageio.ImageIO;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.CachedServerIcon;

/**
 * The stand-in server: worlds, players, plug-ins, events, scheduler, services, scoreboards and
 * commands, all in memory. Start one with {@link #start}; {@link #clients()} acts for connected
 * clients. Under the root: {@code plugins/<name>} for plug-ins, {@code <world>} per world, and
 * {@code players.yml}, who has played, under which name, and where each left.
 */
public final class StandinServer implements Server {

    static final String MINECRAFT_VERSION = "1.21.10";

    final Output output;
    private final File root;
    private final Logger logger;
    final StandinScheduler scheduler;
    final StandinPluginManager pluginManager = new StandinPluginManager(this);
    final StandinServices services = new StandinServices(this);
    final CommandMap commandMap = new CommandMap(this);
    private final StandinScoreboards scoreboards = new StandinScoreboards();
    private final StandinConsole console;
    private final Map<String, StandinWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandinWorld> unloadedWorlds = new LinkedHashMap<>();
    private final Map<UUID, StandinPlayer> known = new LinkedHashMap<>();
    private final Clients clients = new Clients(this);
    private volatile int maxPlayers = 20;
    /** Who has played here and where each was when they left, kept across starts as Paper keeps it. */
    private final File leftFile;
    private final YamlConfiguration left;

    private StandinServer(File root, Consumer<String> sink, boolean autoTick) {
        this.root = root.getAbsoluteFile();
        this.output = new Output(sink);
        this.console = new StandinConsole(output);
        this.logger = newLogger("Minecraft", "");
        this.scheduler = new StandinScheduler(this, autoTick);
        this.leftFile = new File(this.root, "players.yml");
        this.left = leftFile.isFile() ? YamlConfiguration.loadConfiguration(leftFile) : new YamlConfiguration();
    }

    /**
     * Starts a server whose folders live under root and whose every line (messages, titles,
     * action bars, log) goes to sink. With autoTick the main thread ticks 20 times a second;
     * without it, time only passes through {@link #runTicks}.
     */
    public static StandinServer start(File root, Consumer<String> sink, boolean autoTick) {
        StandinServer server = new StandinServer(root, sink, autoTick);
        Bukkit.setServer(server);
        server.createWorld(new WorldCreator("world"));
        return server;
    }

    /** A logger whose records reach the sink as {@code [LEVEL] prefix text}. */
    Logger newLogger(String name, String prefix) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.setLevel(Level.ALL);
        SimpleFormatter formatter = new SimpleFormatter();
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() < Level.INFO.intValue()) return;
                String text = prefix + formatter.formatMessage(record);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text = text + "\n" + trace.toString().stripTrailing();
                }
                output.line(record.getLevel().getName(), text);
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }

    // ---- the server's side of a plug-in's life ----

    /**
     * Creates the plug-in's main class with its name, version, data folder and logger (a logger
     * printing {@code [INFO] [name] text} when null), as Paper's loader does; not yet enabled.
     */
    public <T extends JavaPlugin> T loadPlugin(Class<T> main, String name, String version, File dataFolder,
                                               Logger pluginLogger) {
        Logger log = pluginLogger != null ? pluginLogger : newLogger(name, "[" + name + "] ");
        PluginSetup setup = new PluginSetup(new PluginSetup.Meta(name, version, main.getName()),
                dataFolder.getAbsoluteFile(), log);
        try {
            T plugin = setup.create(main);
            pluginManager.add(setup);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + main.getName(), e.getCause() != null ? e.getCause() : e);
        }
    }

    /** The data folder a plug-in gets by default: plugins/&lt;name&gt; under the root. */
    public File pluginFolder(String name) { return new File(new File(root, "plugins"), name); }

    public void enable(Plugin plugin) { callOnMain(() -> { pluginManager.enablePlugin(plugin); return null; }); }

    public void disable(Plugin plugin) { callOnMain(() -> { pluginManager.disablePlugin(plugin); return null; }); }

    /**
     * Fires Paper's COMMANDS lifecycle event for every enabled plug-in; each one's commands are
     * registered afresh, as they are on a reload.
     */
    public void fireCommandsEvent() {
        callOnMain(() -> {
            for (PluginSetup setup : pluginManager.setups()) {
                if (!setup.enabled()) continue;
                commandMap.unregisterAll(setup.plugin());
                setup.lifecycleImpl().fireCommands(commandMap.registrar(setup.plugin()));
            }
            return null;
        });
    }

    /** Disables the plug-ins (last loaded first), keeps where the online players leave, and stops the threads. */
    public void shutdown() {
        callOnMain(() -> {
            List<PluginSetup> setups = new ArrayList<>();
            for (PluginSetup setup : pluginManager.setups()) setups.add(0, setup);
            for (PluginSetup setup : setups) {
                pluginManager.disablePlugin(setup.plugin());
                setup.forget();
            }
            for (Player p : getOnlinePlayers()) keepWhereLeft((StandinPlayer) p);
            return null;
        });
        scheduler.shutdown();
        HandlerList.unregisterAll();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    // ---- for a launcher or a test ----

    /** What clients do: join, chat, type commands, click, move, ... */
    public Clients clients() { return clients; }

    /** Runs the job on the main thread and waits for its result. */
    public <T> T callOnMain(Callable<T> job) { return scheduler.callOnMain(job); }

    /** Runs n ticks at once (tasks due in them run). */
    public void runTicks(int n) { scheduler.runTicks(n); }

    /** A player who has joined at some time (online or not), by name; null if none. */
    public synchronized StandinPlayer player(String name) {
        for (StandinPlayer p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Every line the console received, as plain text. */
    public List<String> consoleMessages() { return console.messages(); }

    /** The particles lately drawn in a world, oldest first, as "PARTICLE x y z [#rrggbb]". */
    public List<String> particles(String world) { return ((StandinWorld) getWorld(world)).drawn(); }

    synchronized void remember(StandinPlayer player) { known.put(player.getUniqueId(), player); }

    /** Writes the player's name and where it leaves to players.yml under the root, so a later start knows it has played. */
    synchronized void keepWhereLeft(StandinPlayer player) {
        Location at = player.getLocation();
        left.set(player.getUniqueId() + ".name", player.getName());
        // The world last, so a name with spaces survives the split in leftAt.
        left.set(player.getUniqueId() + ".at", at.getX() + " " + at.getY() + " " + at.getZ() + " " + at.getYaw()
                + " " + at.getPitch() + " " + at.getWorld().getName());
        try {
            left.save(leftFile);
        } catch (IOException e) {
            logger.warning("Could not save " + leftFile + ": " + e.getMessage());
        }
    }

    /**
     * Where the player was when it last left this server folder (the first world's spawn when that
     * world is not loaded); null for a player who never played here.
     */
    synchronized Location leftAt(UUID id) {
        String[] at = left.getString(id + ".at", "").split(" ", 6);
        if (at.length < 6) return null;
        World world = getWorld(at[5]);
        if (world == null) return defaultSpawn();
        return new Location(world, Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(at[2]),
                Float.parseFloat(at[3]), Float.parseFloat(at[4]));
    }

    void requireMainThread(String what) {
        if (!scheduler.isMainThread()) throw new IllegalStateException(what + " must happen on the main thread");
    }

    void tickWorlds() {
        for (World world : getWorlds()) ((StandinWorld) world).tick();
    }

    /** Sends the text to every online player and the console. */
    void broadcast(Component message) {
        for (Player p : getOnlinePlayers()) p.sendMessage(message);
        console.sendMessage(message);
    }

    /** The player dies: PlayerDeathEvent, drops (unless kept), the death message. */
    void kill(StandinPlayer player) {
        requireMainThread("A player's death");
        player.health = 0;
        StandinWorld world = (StandinWorld) player.getWorld();
        boolean keep = world.rule(GameRule.KEEP_INVENTORY, false);
        List<ItemStack> drops = new ArrayList<>();
        if (!keep) for (ItemStack item : player.getInventory().getContents()) if (item != null) drops.add(item.clone());
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, Component.text(player.getName() + " died"));
        event.setKeepInventory(keep);
        player.closeInventory();
        pluginManager.callEvent(event);
        if (!event.getKeepInventory()) {
            player.getInventory().clear();
            for (ItemStack item : event.getDrops()) world.dropItemNaturally(player.getLocation(), item);
        }
        if (event.deathMessage() != null) broadcast(event.deathMessage());
    }

    /** Disconnects the player with a message, firing PlayerQuitEvent. */
    void kick(StandinPlayer player, Component message) {
        requireMainThread("Kicking a player");
        if (!player.online) return;
        output.line("kick " + player.getName(), Output.plain(message));
        disconnect(player);
    }

    /** The player leaves: the open window closes, PlayerQuitEvent fires, the quit message is shown. */
    void disconnect(StandinPlayer player) {
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player,
                Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        player.online = false;
        keepWhereLeft(player);
        ((StandinWorld) player.getWorld()).removeEntity(player);
        if (event.quitMessage() != null) broadcast(event.quitMessage());
    }

    // ---- org.bukkit.Server ----

    @Override public Logger getLogger() { return logger; }
    @Override public String getVersion() { return "stand-in (MC: " + MINECRAFT_VERSION + ")"; }
    @Override public String getMinecraftVersion() { return MINECRAFT_VERSION; }
    @Override public int getMaxPlayers() { return maxPlayers; }

    @Override
    public synchronized Collection<? extends Player> getOnlinePlayers() {
        List<Player> out = new ArrayList<>();
        for (StandinPlayer p : known.values()) if (p.online) out.add(p);
        return out;
    }

    @Override
    public synchronized Player getPlayer(UUID id) {
        StandinPlayer p = known.get(id);
        return p != null && p.online ? p : null;
    }

    /** An exact name first, else the online name that starts with it and is closest in length. */
    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        String lower = name.toLowerCase(Locale.ROOT);
        int delta = Integer.MAX_VALUE;
        for (Player p : getOnlinePlayers()) {
            if (!p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) continue;
            int d = Math.abs(p.getName().length() - lower.length());
            if (d < delta) {
                found = p;
                delta = d;
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** A player who joined before, in this run or an earlier one, by name; null when the server has never seen the name. */
    @Override
    public synchronized OfflinePlayer getOfflinePlayerIfCached(String name) {
        StandinPlayer p = player(name);
        if (p != null) return p;
        for (String id : left.getKeys(false)) {
            if (name.equalsIgnoreCase(left.getString(id + ".name"))) return getOfflinePlayer(UUID.fromString(id));
        }
        return null;
    }

    /** A player by id; one the server never saw has no name and has not played before. */
    @Override
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        StandinPlayer p = known.get(id);
        if (p != null) return p;
        String name = left.getString(id + ".name");
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOnline() { return false; }
            @Override public boolean hasPlayedBefore() { return name != null; }
            @Override public Player getPlayer() { return null; }
        };
    }

    @Override
    public Entity getEntity(UUID uuid) {
        for (World world : getWorlds()) {
            Entity e = ((StandinWorld) world).entity(uuid);
            if (e != null) return e;
        }
        return null;
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) { return commandMap.dispatch(sender, commandLine); }
    @Override public PluginCommand getPluginCommand(String name) { return commandMap.pluginCommand(name); }
    @Override public double[] getTPS() { return scheduler.tps(); }
    @Override public double getAverageTickTime() { return scheduler.averageTickMillis(); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }

    @Override
    public synchronized World getWorld(String name) { return worlds.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public synchronized World getWorld(UUID uid) {
        for (StandinWorld w : worlds.values()) if (w.uid().equals(uid)) return w;
        return null;
    }

    @Override public synchronized List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override public File getWorldContainer() { return root; }

    /**
     * Loads the named world: one unloaded with saving comes back as it was, any other is a new
     * flat world. Its folder is made under the root.
     */
    @Override
    public synchronized World createWorld(WorldCreator creator) {
        String key = creator.name().toLowerCase(Locale.ROOT);
        StandinWorld world = worlds.get(key);
        if (world != null) return world;
        File folder = new File(root, creator.name());
        world = folder.isDirectory() ? unloadedWorlds.remove(key) : null;
        if (world == null) {
            world = new StandinWorld(this, creator.name(), World.Environment.NORMAL, creator.name().hashCode());
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            logger.warning("Could not create the folder of world " + creator.name());
        }
        worlds.put(key, world);
        return world;
    }

    /** Refused for the first world and for a world with players in it. */
    @Override
    public synchronized boolean unloadWorld(World world, boolean save) {
        if (!(world instanceof StandinWorld w) || worlds.get(w.getName().toLowerCase(Locale.ROOT)) != w) return false;
        if (getWorlds().get(0) == w || !w.getPlayers().isEmpty()) return false;
        worlds.remove(w.getName().toLowerCase(Locale.ROOT));
        if (save) unloadedWorlds.put(w.getName().toLowerCase(Locale.ROOT), w);
        return true;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandinInventory(owner, size, title);
    }

    /** A 64x64 PNG as the ping shows it. */
    @Override
    public CachedServerIcon loadServerIcon(File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        if (image == null) throw new IOException("Not an image: " + file);
        return loadServerIcon(image);
    }

    @Override
    public CachedServerIcon loadServerIcon(BufferedImage image) throws Exception {
        if (image.getWidth() != 64 || image.getHeight() != 64) throw new IllegalArgumentException("Must be 64 pixels wide and 64 pixels high");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", png);
        String data = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        return new Icon(data);
    }

    /**
     * A profile by name. There is no account service here: completing it finds the id of a
     * player who joined this server, and no profile has skin textures.
     */
    @Override
    public PlayerProfile createProfile(String name) {
        return new PlayerProfile() {
            private volatile UUID id;

            @Override public String getName() { return name; }
            @Override public UUID getId() { return id; }

            @Override
            public boolean complete(boolean textures) {
                StandinPlayer known = player(name);
                if (known != null) id = known.getUniqueId();
                return id != null;
            }

            @Override public boolean hasProperty(String property) { return false; }
        };
    }

    /** A server icon as a data URL. */
    record Icon(String data) implements CachedServerIcon {
    }

    Location defaultSpawn() { return getWorlds().get(0).getSpawnLocation(); }
}
