// Stand-in server (not the real Paper server): starts the stand-in server with a plug-in, as Paper would.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.jar.JarFile;

import io.th0rgal.oraxen.OraxenPlugin;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import standin.economy.ShadowEconomyPlugin;
import standin.luckperms.LuckPermsPlugin;

/**
 * The server's part in starting a plug-in and no more: reads paper-plugin.yml, creates the main
 * class with its data folder and logger, loads the stand-in plug-ins it may depend on, enables
 * them and it, fires the COMMANDS lifecycle event, then runs console lines from stdin until
 * {@code stop} (or the end of input), which disables every plug-in.
 * <p>
 * Arguments, both optional: the plug-in jar (else paper-plugin.yml is taken from the class path)
 * and the server folder (default {@code run}; the plug-in's data folder is
 * {@code <folder>/plugins/<name>}).
 */
public final class Launcher {

    /** The stand-in plug-ins, by name; loaded and enabled before the plug-in, which looks them up in onEnable. */
    private static final Map<String, Class<? extends JavaPlugin>> STAND_INS = new LinkedHashMap<>();

    static {
        STAND_INS.put(ShadowEconomyPlugin.NAME, ShadowEconomyPlugin.class);
        STAND_INS.put(LuckPermsPlugin.NAME, LuckPermsPlugin.class);
        STAND_INS.put(PlaceholderAPIPlugin.NAME, PlaceholderAPIPlugin.class);
        STAND_INS.put(OraxenPlugin.NAME, OraxenPlugin.class);
    }

    /** The console lines a stand-in plug-in answers: the words after the first go to its handler. */
    private static final Map<String, Function<String[], String>> PLUGIN_LINES = Map.of(
            "eco", ShadowEconomyPlugin::console,
            "lp", LuckPermsPlugin::console,
            "papi", PlaceholderAPIPlugin::console,
            "oraxen", OraxenPlugin::console);

    private static final Map<String, String> USAGE = new LinkedHashMap<>();

    static {
        for (String usage : List.of("join <name> [ip]", "quit <name>", "tab <name> /<partial line>", "op <name>",
                "perm <name> <node> [true|false]", "menu <name>", "click <name> <slot> [left|right|shift]",
                "close <name>", "move <name> <x> <y> <z> [world]", "place <name> <material> <x> <y> <z>",
                "break <name> <x> <y> <z>", "sign <name> <x> <y> <z> <line1>|<line2>|<line3>|<line4>",
                "interact <name> <x> <y> <z> [left|right]", "interactentity <name> <entity id>", "damage <name> <amount>",
                "die <name> [killer]", "respawn <name>", "hand <name> <material> [amount]", "ping", "tick <n>",
                "where <name>", "screen <name>", "entities [world]", "block <world> <x> <y> <z>")) {
            USAGE.put(usage.split(" ")[0], usage);
        }
    }

    /** A console line that does not parse. */
    private static final class Usage extends RuntimeException {
        Usage() {
            super(null, null, false, false);
        }
    }

    private Launcher() {}

    public static void main(String[] args) throws IOException {
        File jar = null;
        File root = new File("run");
        for (String arg : args) {
            if (arg.endsWith(".jar")) jar = new File(arg);
            else root = new File(arg);
        }
        StandinServer server;
        try {
            server = boot(root, jar, System.out::println, true);
        } catch (IOException e) {
            System.err.println("Cannot start: " + e.getMessage());
            System.exit(1);
            return;
        }
        Thread stopper = new Thread(server::shutdown, "Server shutdown");
        // Ctrl-C stops the server as stop does, so onDisable still saves.
        Runtime.getRuntime().addShutdownHook(stopper);
        server.getLogger().info("Done. Console lines: see README; stop to stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.strip().equals("stop")) break;
            if (!line.isBlank()) run(server, line.stripLeading());
        }
        Runtime.getRuntime().removeShutdownHook(stopper);
        server.shutdown();
        System.exit(0);
    }

    /**
     * Starts a server under root with the stand-in plug-ins and the plug-in that paper-plugin.yml
     * names (read from the jar, or from the class path when jar is null), all enabled and their
     * commands registered. Every line the server shows goes to sink.
     */
    public static StandinServer boot(File root, File jar, Consumer<String> sink, boolean autoTick) throws IOException {
        ClassLoader loader = Launcher.class.getClassLoader();
        Map<String, Object> descriptor;
        if (jar != null) {
            loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, loader);
            try (JarFile file = new JarFile(jar)) {
                var entry = file.getJarEntry("paper-plugin.yml");
                if (entry == null) throw new IOException(jar + " holds no paper-plugin.yml");
                descriptor = read(file.getInputStream(entry));
            }
        } else {
            InputStream in = loader.getResourceAsStream("paper-plugin.yml");
            if (in == null) throw new IOException("No paper-plugin.yml on the class path");
            descriptor = read(in);
        }
        // Only name, version and main are read from the descriptor; keys Paper acts on, such as
        // bootstrapper, loader and dependencies, are ignored here.
        String name = field(descriptor, "name");
        String version = field(descriptor, "version");
        Class<? extends JavaPlugin> main;
        try {
            main = Class.forName(field(descriptor, "main"), true, loader).asSubclass(JavaPlugin.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("The main class of " + name + " is not a JavaPlugin on the class path: " + e.getMessage());
        }

        StandinServer server = StandinServer.start(root, sink, autoTick);
        List<JavaPlugin> plugins = new ArrayList<>();
        for (Map.Entry<String, Class<? extends JavaPlugin>> standIn : STAND_INS.entrySet()) {
            plugins.add(server.loadPlugin(standIn.getValue(), standIn.getKey(), "stand-in",
                    server.pluginFolder(standIn.getKey()), null));
        }
        plugins.add(server.loadPlugin(main, name, version, server.pluginFolder(name), null));
        for (JavaPlugin plugin : plugins) server.enable(plugin);
        server.fireCommandsEvent();
        return server;
    }

    private static Map<String, Object> read(InputStream in) throws IOException {
        try (in) {
            Object yaml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
            if (!(yaml instanceof Map<?, ?> map)) throw new IOException("paper-plugin.yml is not a map");
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(String.valueOf(k), v));
            return out;
        }
    }

    private static String field(Map<String, Object> descriptor, String key) throws IOException {
        Object value = descriptor.get(key);
        if (value == null || value.toString().isBlank()) throw new IOException("paper-plugin.yml has no " + key);
        return value.toString();
    }

    // ---- console lines (DESIGN.md, "The start") ----

    /** Runs one console line; answers that are not messages to someone print as {@code [server] text}. */
    public static void run(StandinServer server, String line) {
        Clients clients = server.clients();
        String[] w = line.split(" +");
        String verb = w[0].toLowerCase(Locale.ROOT);
        try {
            if (line.startsWith("/")) {
                clients.console(line.substring(1));
            } else if (w[0].length() > 1 && w[0].endsWith(":")) {
                String name = w[0].substring(0, w[0].length() - 1);
                String text = line.substring(w[0].length()).strip();
                if (text.startsWith("/")) clients.command(name, text);
                else clients.chat(name, text);
            } else if (PLUGIN_LINES.containsKey(verb)) {
                String[] rest = Arrays.copyOfRange(w, 1, w.length);
                say(server, server.callOnMain(() -> PLUGIN_LINES.get(verb).apply(rest)));
            } else if (USAGE.containsKey(verb)) {
                clientLine(server, clients, verb, w, line);
            } else {
                clients.console(line);
            }
        } catch (Usage e) {
            say(server, "Usage: " + USAGE.get(verb));
        } catch (IllegalArgumentException | IllegalStateException e) {
            say(server, e.getMessage());
        } catch (RuntimeException e) {
            say(server, "Failed: " + e);
        }
    }

    private static void clientLine(StandinServer server, Clients clients, String verb, String[] w, String line) {
        switch (verb) {
            case "join" -> clients.join(word(w, 1), w.length > 2 ? w[2] : null);
            case "quit" -> clients.quit(word(w, 1));
            case "tab" -> {
                // The partial line keeps its trailing space: "/home " asks for the first argument.
                String[] parts = line.split(" +", 3);
                if (parts.length < 3 || parts[2].isEmpty()) throw new Usage();
                List<String> offered = clients.tab(parts[1], parts[2]);
                say(server, offered.isEmpty() ? "(no suggestions)" : String.join(", ", offered));
            }
            case "op" -> clients.op(word(w, 1), true);
            case "perm" -> clients.permission(word(w, 1), word(w, 2), w.length < 4 || bool(w[3]));
            case "menu" -> say(server, server.callOnMain(() -> menu(server, word(w, 1))));
            case "screen" -> say(server, server.callOnMain(() -> screen(server, word(w, 1))));
            case "click" -> clients.click(word(w, 1), number(w, 2), w.length < 4 ? ClickType.LEFT : switch (w[3].toLowerCase(Locale.ROOT)) {
                case "left" -> ClickType.LEFT;
                case "right" -> ClickType.RIGHT;
                case "shift" -> ClickType.SHIFT_LEFT;
                default -> throw new Usage();
            });
            case "close" -> clients.close(word(w, 1));
            case "move" -> {
                Location at = clients.move(word(w, 1), decimal(w, 2), decimal(w, 3), decimal(w, 4), w.length > 5 ? w[5] : null);
                say(server, w[1] + " is at " + place(at));
            }
            case "place" -> {
                Material material = material(w, 2);
                done(server, clients.place(w[1], material, number(w, 3), number(w, 4), number(w, 5)));
            }
            case "break" -> done(server, clients.breakBlock(word(w, 1), number(w, 2), number(w, 3), number(w, 4)));
            case "sign" -> {
                int x = number(w, 2), y = number(w, 3), z = number(w, 4);
                // The text after the coordinates, split at '|' into the four lines.
                String[] parts = line.split(" +", 6);
                String text = parts.length > 5 ? parts[5] : "";
                done(server, clients.sign(w[1], x, y, z, text.split("\\|", -1)));
            }
            case "interact" -> done(server, clients.interact(word(w, 1), number(w, 2), number(w, 3), number(w, 4),
                    w.length < 6 ? Action.RIGHT_CLICK_BLOCK : switch (w[5].toLowerCase(Locale.ROOT)) {
                        case "left" -> Action.LEFT_CLICK_BLOCK;
                        case "right" -> Action.RIGHT_CLICK_BLOCK;
                        default -> throw new Usage();
                    }));
            case "interactentity" -> done(server, clients.interactEntity(word(w, 1), word(w, 2)));
            case "damage" -> done(server, clients.damage(word(w, 1), decimal(w, 2)));
            case "die" -> clients.die(word(w, 1), w.length > 2 ? w[2] : null);
            case "respawn" -> say(server, w[1] + " respawned at " + place(clients.respawn(word(w, 1))));
            case "hand" -> clients.hand(word(w, 1), material(w, 2), w.length > 3 ? number(w, 3) : 1);
            case "ping" -> ping(server, clients.ping());
            case "tick" -> clients.tick(number(w, 1));
            case "where" -> say(server, server.callOnMain(() -> where(server, word(w, 1))));
            case "entities" -> say(server, server.callOnMain(() -> entities(server, w.length > 1 ? w[1] : null)));
            case "block" -> say(server, server.callOnMain(() -> block(server, word(w, 1), number(w, 2), number(w, 3), number(w, 4))));
            default -> throw new Usage();
        }
    }

    private static void say(StandinServer server, String text) {
        server.output.line("server", text);
    }

    private static void done(StandinServer server, boolean happened) {
        if (!happened) say(server, "(cancelled)");
    }

    private static String word(String[] w, int i) {
        if (i >= w.length || w[i].isEmpty()) throw new Usage();
        return w[i];
    }

    private static int number(String[] w, int i) {
        try {
            return Integer.parseInt(word(w, i));
        } catch (NumberFormatException e) {
            throw new Usage();
        }
    }

    private static double decimal(String[] w, int i) {
        try {
            return Double.parseDouble(word(w, i));
        } catch (NumberFormatException e) {
            throw new Usage();
        }
    }

    private static boolean bool(String word) {
        if (!word.equalsIgnoreCase("true") && !word.equalsIgnoreCase("false")) throw new Usage();
        return Boolean.parseBoolean(word);
    }

    private static Material material(String[] w, int i) {
        Material material = Material.matchMaterial(word(w, i));
        if (material == null) throw new IllegalArgumentException("No material " + w[i]);
        return material;
    }

    private static String place(Location at) {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f", at.getWorld().getName(), at.getX(), at.getY(), at.getZ());
    }

    /** The open window: title, then each non-empty slot with material, amount, name and lore. */
    private static String menu(StandinServer server, String name) {
        StandinPlayer player = server.clients().online(name);
        if (!player.hasWindowOpen()) return name + " has no window open";
        Inventory top = player.getOpenInventory().getTopInventory();
        StringBuilder out = new StringBuilder(Output.plain(player.getOpenInventory().title()))
                .append(" (").append(top.getSize()).append(" slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.isEmpty()) continue;
            out.append("\n  ").append(slot).append(": ").append(item.getType()).append(" x").append(item.getAmount());
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            if (meta != null && meta.hasDisplayName()) out.append(" \"").append(Output.plain(meta.displayName())).append('"');
            if (meta != null && meta.hasLore()) {
                for (Component lore : meta.lore()) out.append(" | ").append(Output.plain(lore));
            }
        }
        return out.toString();
    }

    /**
     * What the player's client shows: the tab list (header, the names it lists ordered by their
     * team on the player's scoreboard, then by name, each inside its team's prefix and suffix,
     * and the footer) and the sidebar (title, then rows).
     */
    private static String screen(StandinServer server, String name) {
        StandinPlayer player = server.clients().online(name);
        StandinScoreboards.Board board = (StandinScoreboards.Board) player.getScoreboard();
        StringBuilder out = new StringBuilder(name + "'s screen");
        if (!player.listHeader().isEmpty()) out.append("\n  header: ").append(player.listHeader().replace("\n", "\n  header: "));
        List<Player> listed = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (player.canSee(p)) listed.add(p);
        listed.sort(Comparator.comparing((Player p) -> board.teamOf(p.getName()))
                .thenComparing(p -> p.getName().toLowerCase(Locale.ROOT)));
        for (Player p : listed) out.append("\n  list: ").append(board.decorate(p.getName(), Output.plain(p.playerListName())));
        if (!player.listFooter().isEmpty()) out.append("\n  footer: ").append(player.listFooter().replace("\n", "\n  footer: "));
        List<String> sidebar = board.sidebar();
        out.append("\n  sidebar: ").append(sidebar.isEmpty() ? "(none)" : String.join("\n    ", sidebar));
        return out.toString();
    }

    private static String where(StandinServer server, String name) {
        Player player = server.clients().online(name);
        return name + ": " + place(player.getLocation()) + ", health " + player.getHealth() + ", food "
                + player.getFoodLevel() + ", " + player.getGameMode();
    }

    private static String entities(StandinServer server, String worldName) {
        List<World> worlds = new ArrayList<>();
        if (worldName == null) {
            worlds.addAll(server.getWorlds());
        } else {
            World world = server.getWorld(worldName);
            if (world == null) throw new IllegalArgumentException("No world " + worldName);
            worlds.add(world);
        }
        List<String> lines = new ArrayList<>();
        for (World world : worlds) {
            for (Entity e : world.getEntities()) {
                String label = e instanceof Player p ? p.getName()
                        : e instanceof TextDisplay t ? Output.plain(t.text()).replace('\n', '/')
                        : e.customName() != null ? Output.plain(e.customName()) : "";
                lines.add("#" + e.getEntityId() + " " + e.getType() + (label.isEmpty() ? "" : " \"" + label + "\"")
                        + " at " + place(e.getLocation()));
            }
        }
        return lines.isEmpty() ? "(no entities)" : String.join("\n", lines);
    }

    private static String block(StandinServer server, String worldName, int x, int y, int z) {
        StandinWorld world = (StandinWorld) server.getWorld(worldName);
        if (world == null) throw new IllegalArgumentException("No world " + worldName);
        StandinWorld.Cell cell = world.peekCell(x, y, z);
        Material type = world.typeAt(x, y, z);
        StringBuilder out = new StringBuilder(worldName + " " + x + " " + y + " " + z + ": " + type);
        if (StandinBlock.isSign(type)) {
            for (Component text : cell.front) out.append(" | ").append(Output.plain(text));
        }
        return out.toString();
    }

    private static void ping(StandinServer server, Clients.Ping ping) {
        if (ping == null) {
            say(server, "(no answer: the ping was cancelled)");
            return;
        }
        for (String motd : ping.motd()) say(server, "motd: " + motd);
        say(server, "players " + ping.online() + "/" + ping.max()
                + (ping.hidePlayers() ? " (hidden)" : " " + ping.listed()) + ", version " + ping.version()
                + ", icon " + (ping.icon() ? "set" : "none"));
    }
}
