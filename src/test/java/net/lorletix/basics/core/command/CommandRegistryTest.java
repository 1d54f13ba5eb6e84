/*
 * Starts one StandinServer for the whole class with two plug-ins: Other, which registers /heal
 * through the commands lifecycle event, and then ShadowBasics. ShadowBasics gets a homes.yml that
 * renames the home command and gives it the aliases house and spawn, plus a config.yml with
 * migration.coexist on. The three tests share that single boot and the captured LOG. Each sends
 * commands as one player through type, which clears the player's messages first. They check that
 * only the configured labels answer, that the alias taken by /spawn is logged and removed from the
 * file, and that /heal stays with the other plug-in.
 */
package net.lorletix.basics.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import net.kyori.adventure.text.Component;
import net.lorletix.basics.ShadowBasicsPlugin;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandinServer;

/**
 * /home renamed to /casa in modules/homes.yml with an alias that belongs to /spawn, and
 * coexist mode on while another plug-in, started first, already answers /heal.
 */
final class CommandRegistryTest {

    /** The other plug-in: it answers /heal. */
    public static final class OtherPlugin extends JavaPlugin {
        @Override
        public void onEnable() {
            // Registers /heal with no description and no aliases; its reply text is what the
            // coexist test compares against.
            getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> event.registrar().register(
                    "heal", "", List.of(), (source, args) -> source.getSender().sendMessage(Component.text("Healed by Other"))));
        }
    }

    @TempDir
    static Path dir;
    static Path folder;
    static StandinServer server;
    /**
     * A thread-safe list, so the server's log callback can append while the tests read it, without
     * locking.
     */
    static final List<String> LOG = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void boot() throws IOException {
        folder = dir.resolve("plugins/ShadowBasics");
        Files.createDirectories(folder.resolve("modules"));
        Files.writeString(folder.resolve("config.yml"), "migration:\n  coexist: true\n");
        // Starts from the shipped homes.yml so every other setting keeps its value, then appends a
        // commands block naming the command Casa with the aliases house and spawn.
        try (InputStream shipped = CommandRegistryTest.class.getClassLoader().getResourceAsStream("modules/homes.yml")) {
            Files.writeString(folder.resolve("modules/homes.yml"), new String(shipped.readAllBytes(), StandardCharsets.UTF_8)
                    + "\ncommands:\n  home:\n    name: Casa\n    aliases: [house, spawn]\n");
        }
        server = StandinServer.start(dir.toFile(), LOG::add, false);
        // Other is loaded and enabled before ShadowBasics, so its /heal already exists when
        // ShadowBasics decides what to register in coexist mode.
        JavaPlugin other = server.loadPlugin(OtherPlugin.class, "Other", "1", server.pluginFolder("Other"), null);
        JavaPlugin sb = server.loadPlugin(ShadowBasicsPlugin.class, "ShadowBasics", "1", folder.toFile(), null);
        server.enable(other);
        server.enable(sb);
        // Fired after both plug-ins are enabled, so both command handlers run with everything
        // already loaded.
        server.fireCommandsEvent();
        server.clients().join("Rita", null);
        // The player holds the home, spawn and heal nodes, so a refused command in these tests
        // comes from registration and not from a permission check.
        for (String node : new String[]{"home", "spawn", "heal"}) {
            server.clients().permission("Rita", "shadowbasics.command." + node, true);
        }
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    /**
     * Clears the inbox first and returns a copy, so each call yields only the replies to that one
     * line.
     */
    private static List<String> type(String line) {
        server.player("Rita").clearReceived();
        server.clients().command("Rita", line);
        return List.copyOf(server.player("Rita").messages());
    }

    @Test
    void renamedCommandAnswersOnlyUnderItsConfiguredLabels() {
        List<String> none = List.of("You have no homes yet. Set one with /sethome.");
        assertEquals(none, type("/casa"));
        assertEquals(none, type("/house"));
        // Neither the old label nor /h is registered any more, so the server's unknown-command
        // text is the first line received.
        assertEquals("Unknown or incomplete command, see below for error", type("/home").get(0));
        assertEquals("Unknown or incomplete command, see below for error", type("/h").get(0));
    }

    @Test
    void deadAliasIsReportedAndPrunedFromTheModuleFile() throws IOException {
        assertTrue(LOG.contains("[WARNING] [ShadowBasics] Command conflict: /spawn (alias of /casa) belongs to /spawn,"
                + " so it never reaches /casa."), () -> String.join("\n", LOG));
        assertTrue(LOG.contains("[INFO] [ShadowBasics] /spawn belongs to /spawn, so it has been removed from the aliases"
                + " of /casa in modules/homes.yml. Nothing changes for players: /spawn already went to /spawn."));
        // Reads the file back from disk to show that the pruned alias list was written there.
        YamlConfiguration homes = YamlConfiguration.loadConfiguration(folder.resolve("modules/homes.yml").toFile());
        assertEquals(List.of("house"), homes.getStringList("commands.home.aliases"));
        assertTrue(homes.getBoolean("enabled"), "the rest of the file is kept");
    }

    @Test
    void coexistLeavesACommandToThePluginThatAlreadyHasIt() {
        assertTrue(LOG.contains("[INFO] [ShadowBasics] Coexist: /heal left to the plugin that already provides it."));
        assertEquals(List.of("Healed by Other"), type("/heal"));
        // Coexist also leaves no namespaced fallback: /shadowbasics:heal is unknown.
        assertEquals("Unknown or incomplete command, see below for error", type("/shadowbasics:heal").get(0));
    }
}
