package net.lorletix.basics.testing;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lorletix.basics.ShadowBasicsPlugin;
import net.lorletix.basics.ShadowCore;

import org.bukkit.event.inventory.ClickType;

import standin.server.Launcher;
import standin.server.StandinPlayer;
import standin.server.StandinServer;

/**
 * The stand-in server booted in-process as the launcher boots it (stand-in plug-ins, then the
 * plug-in from paper-plugin.yml, COMMANDS fired), on a temporary folder. Time passes only
 * through {@link #ticks}, so tests run the same every time.
 */
public final class TestServer implements AutoCloseable {

    private final StandinServer server;
    private final List<String> output = new CopyOnWriteArrayList<>();

    private TestServer(Path folder) throws IOException {
        server = Launcher.boot(folder.toFile(), null, output::add, false);
    }

    /** Boots with the plug-in's data folder at {@code <folder>/plugins/ShadowBasics}. */
    public static TestServer boot(Path folder) throws IOException {
        return new TestServer(folder);
    }

    public StandinServer server() { return server; }

    public ShadowBasicsPlugin plugin() {
        return (ShadowBasicsPlugin) server.getPluginManager().getPlugin("ShadowBasics");
    }

    public ShadowCore core() { return plugin().core(); }

    public StandinPlayer join(String name) { return server.clients().join(name, null); }

    /**
     * Joins the players, lets their data load and the first-join move to spawn (5 ticks later)
     * happen, then clears what they received, join messages included.
     */
    public void arrive(String... names) {
        for (String name : names) join(name);
        settle();
        ticks(6);
        for (String name : names) clear(name);
    }

    /** The player's open window as the console line "menu" prints it: title, then one line a filled slot. */
    public List<String> menu(String player) {
        return console("menu " + player).stream().map(line -> line.substring("[server] ".length())).toList();
    }

    /** Grants the permission nodes to the player; a name without a dot stands for shadowbasics.command.<name>. */
    public void perm(String player, String... nodes) {
        for (String node : nodes) server.clients().permission(player, node.contains(".") ? node : "shadowbasics.command." + node, true);
    }

    /** As {@link #perm}, and lifts the teleport warm-up and cooldown, so each teleport lands at once. */
    public void permNoWait(String player, String... nodes) {
        perm(player, nodes);
        perm(player, "shadowbasics.bypass.tp-warmup", "shadowbasics.bypass.tp-cooldown");
    }

    /** Joins the player holding the nodes (see {@link #perm}), with nothing received yet. */
    public StandinPlayer joinWith(String name, String... nodes) {
        StandinPlayer player = join(name);
        perm(name, nodes);
        clear(name);
        return player;
    }

    /** The player types the command line (with or without '/'). */
    public void command(String player, String line) { server.clients().command(player, line); }

    public void chat(String player, String text) { server.clients().chat(player, text); }

    /** A click on a raw slot of the player's open window; false when the click was cancelled. */
    public boolean click(String player, int slot, ClickType type) { return server.clients().click(player, slot, type); }

    public void ticks(int n) { server.runTicks(n); }

    /**
     * Lets queued storage work finish and the main-thread work it hands back run: the storage
     * thread is one FIFO queue, so a read joined here waits for everything queued before it.
     */
    public void settle() {
        for (int i = 0; i < 4; i++) {
            core().storage().players().allIds().join();
            ticks(1);
        }
    }

    /**
     * Ticks until the condition holds, for work on async threads that answers through the main
     * thread (imports, migrations); false when it still fails after ten seconds.
     */
    public boolean until(java.util.function.BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            ticks(1);
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** The player types the line; returns what it received once storage work and its ticks are done. */
    public List<String> run(String player, String line) {
        clear(player);
        command(player, line);
        settle();
        return received(player);
    }

    /** Every message the player received, as plain text. */
    public List<String> received(String player) { return new ArrayList<>(server.player(player).messages()); }

    public void clear(String player) { server.player(player).clearReceived(); }

    /** Runs a console line (README, "Start") and returns the lines it printed, e.g. "[console] text". */
    public List<String> console(String line) {
        int before = output.size();
        Launcher.run(server, line);
        // A copy first: other threads (storage, pools) may print while the sub-list is read.
        List<String> all = log();
        return new ArrayList<>(all.subList(before, all.size()));
    }

    /** Every line the server printed: log, messages, titles, action bars. */
    public List<String> log() { return new ArrayList<>(output); }

    /** Sets path/value pairs in a settings file of the data folder (e.g. "modules/motd.yml") and saves it. */
    public void set(String file, Object... pathsAndValues) {
        var config = core().configs().get(file);
        for (int i = 0; i < pathsAndValues.length; i += 2) config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        config.save();
    }

    /** A component as the plain text a client shows. */
    public static String plain(net.kyori.adventure.text.Component text) {
        return text == null ? "" : net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(text);
    }

    /** Disables the plug-ins (onDisable) and stops the server. */
    @Override
    public void close() { server.shutdown(); }
}
