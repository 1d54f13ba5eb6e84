/*
 * Checks how the plugin works with other plugins and outside services on a booted test server: an
 * economy plugin charging for a command, ranks in chat and placeholders, placeholders from another
 * expansion, items from an item plugin inside a kit, outgoing webhooks and the plugin's own HTTP
 * status API. boot writes a kit file before the server starts and adds a paid /ping rule after it
 * starts, and several tests depend on both. The economy test replaces the shared server with a
 * rebooted one and ends by restoring the setting and the provider. The webhook test turns the API
 * off again in a finally block.
 */
package net.lorletix.basics.integration;

import static net.lorletix.basics.testing.TestServer.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.sun.net.httpserver.HttpServer;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.lorletix.basics.testing.ServerTest;
import net.lorletix.basics.testing.TestServer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The economy provider, ranks, placeholders, custom kit items, webhooks and the web API. */
final class IntegrationsTest extends ServerTest {

    @BeforeAll
    @Override
    protected void boot() throws Exception {
        // The kit file has to exist before super.boot() so the kit is there when the plugin
        // starts. Its second entry carries an amount of 3, which the kit test later expects as a
        // stack of three.
        write("kits/gems.yml", "display-name: Gems\npublic: true\ncooldown: 0\nitems:\n  - oraxen:ruby_sword\n  - oraxen:lucky_coin 3\n");
        super.boot();
        // Gives /ping a cost of 2.0 money, then reloads only that module so the rule applies
        // without a restart.
        server.set("modules/command-rules.yml", "rules.ping", Map.of("commands", List.of("ping"), "cost", Map.of("money", 2.0)));
        server.console("sb reload command-rules");
    }

    /**
     * Looks the plugin up by name on each call, so after the server is rebooted it returns the new
     * instance.
     */
    static Plugin economy() {
        return Bukkit.getPluginManager().getPlugin("ShadowEconomy");
    }

    @Test
    void costsGoThroughTheProviderAndAreFreeOrRefusedWithoutOne() throws Exception {
        server.join("Eco1");
        server.perm("Eco1", "shadowbasics.command.ping");
        // The balance is set to 5 and /ping costs 2, so 3.00 should remain. Waiting for the one
        // ping reply first makes sure the charge has happened before the balance is read.
        server.console("eco set Eco1 5");
        server.clear("Eco1");
        server.command("Eco1", "/ping");
        server.until(() -> server.received("Eco1").size() == 1);
        assertEquals(List.of("[server] Eco1 has 3.00 coins"), server.console("eco show Eco1"));
        // With the provider disabled and free-when-missing still at its default, the second /ping
        // runs free. Messages were not cleared in between, so both replies are listed.
        server.server().disable(economy());
        server.command("Eco1", "/ping");
        assertEquals(List.of("Ping of Eco1: 0 ms", "Ping of Eco1: 0 ms"), server.received("Eco1"));

        // Refused instead once economy.free-when-missing is false (read at start).
        server.set("config.yml", "economy.free-when-missing", false);
        // Closes the server and boots a new one from the same folder so the changed setting is
        // read. Players do not survive this, so the player joins again.
        server.close();
        server = TestServer.boot(folder);
        server.join("Eco1");
        server.server().disable(economy());
        server.clear("Eco1");
        server.command("Eco1", "/ping");
        server.until(() -> server.received("Eco1").size() == 1);
        assertEquals(List.of("You need 2.0 to do that."), server.received("Eco1"));
        // Puts back both the file value and the provider, so the tests that follow run with a
        // working economy.
        server.set("config.yml", "economy.free-when-missing", true);
        server.server().enable(economy());
    }

    @Test
    void ranksShowInChatStaffChatAndPlaceholders() {
        server.join("Rank1");
        server.join("Rank2");
        // The arguments give the group, its weight 100, a prefix carrying a color tag, and a
        // suffix. Received text is plain, so chat shows "[Admin] Rank1 *: hello".
        server.console("lp Rank1 group admin 100 \"<red>[Admin] \" \" <gray>*\"");
        // Only the sender holds the staffchat command. The reader needs only
        // shadowbasics.chat.staff to receive staff lines.
        server.perm("Rank1", "shadowbasics.command.staffchat", "shadowbasics.chat.staff");
        server.perm("Rank2", "shadowbasics.chat.staff");
        server.clear("Rank2");
        server.chat("Rank1", "hello");
        // Waiting for the chat line before sending staff chat fixes the order of the two received
        // lines.
        server.until(() -> server.received("Rank2").size() == 1);
        server.command("Rank1", "/staffchat hi staff");
        assertEquals(List.of("[Admin] Rank1 *: hello", "[Staff] [Admin] Rank1 *: hi staff"), server.received("Rank2"));
        assertEquals(List.of("[server] admin 100 Rank1"),
                server.console("papi Rank1 %shadowbasics_rank_group% %shadowbasics_rank_weight% %shadowbasics_player%"));
    }

    @Test
    void otherPluginsPlaceholdersFillTheMotdAndTabList() {
        // Registers an expansion under the identifier quiz. For "answer" it returns 42, for "who"
        // it returns the player's name when a player is given, and for anything else it returns
        // null.
        new PlaceholderExpansion() {
            @Override public String getIdentifier() { return "quiz"; }
            @Override public String getAuthor() { return "test"; }
            @Override public String getVersion() { return "1"; }
            @Override public String onRequest(OfflinePlayer player, String params) {
                return params.equals("answer") ? "42" : params.equals("who") && player != null ? player.getName() : null;
            }
        }.register();
        // Centering is turned off so the MOTD line can be compared exactly as written.
        server.set("modules/motd.yml", "motd.messages.welcome.lines", List.of("%quiz_answer% is the answer"), "motd.center", false);
        server.set("modules/tablist.yml", "tablist.header", List.of("Hi %quiz_who%, %shadowbasics_max_players% slots"));
        server.console("sb reload");
        server.join("Papi1");
        // Forty ticks pass after the join so the tab list header has been filled before it is
        // read.
        server.ticks(40);
        assertEquals("42 is the answer", server.server().clients().ping().motd().get(0));
        // The header mixes the other expansion's placeholder with one from this plugin that reads
        // the server's player limit.
        assertEquals("Hi Papi1, " + Bukkit.getMaxPlayers() + " slots", server.server().player("Papi1").listHeader());
    }

    @Test
    void oraxenItemsInAKitAreGivenAsThePluginMakesThem() {
        Player p = server.join("Kit1");
        server.perm("Kit1", "shadowbasics.command.kit");
        // Settling before clearing keeps join messages out of the received list.
        server.settle();
        server.clear("Kit1");
        server.command("Kit1", "/kit gems");
        server.until(() -> !server.received("Kit1").isEmpty());
        assertEquals(List.of("You claimed the kit Gems."), server.received("Kit1"));
        // Items made by the item plugin carry their id under this persistent data key. Each
        // non-empty slot becomes "TYPE xAMOUNT name id", for example "EMERALD x3 Lucky Coin
        // lucky_coin".
        NamespacedKey id = new NamespacedKey("oraxen", "id");
        List<String> got = new java.util.ArrayList<>();
        for (ItemStack item : p.getInventory().getContents()) {
            // Unused inventory slots come back as null or as empty stacks, and both are skipped.
            if (item == null || item.isEmpty()) continue;
            got.add(item.getType() + " x" + item.getAmount() + " " + plain(item.getItemMeta().displayName()) + " "
                    + item.getItemMeta().getPersistentDataContainer().get(id, PersistentDataType.STRING));
        }
        assertEquals(List.of("DIAMOND_SWORD x1 Ruby Sword ruby_sword", "EMERALD x3 Lucky Coin lucky_coin"), got);
    }

    @Test
    void punishmentsReachTheWebhookAndTheWebApiAnswersWithItsToken() throws Exception {
        CompletableFuture<String> posted = new CompletableFuture<>();
        // Port 0 gives a free port. The /hook handler completes the future with the request body,
        // then answers 204 with no body (length -1).
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", exchange -> {
            posted.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        hook.start();
        int port;
        // Opens a loopback socket on port 0 to learn a free port, then closes it so the plugin's
        // API can bind to that port.
        try (ServerSocket free = new ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        try {
            // Points the punishments webhook channel at the local hook server and enables the API
            // on the chosen port with a bearer token.
            server.set("config.yml", "web.webhooks.enabled", true,
                    "web.webhooks.channels.punishments", "http://127.0.0.1:" + hook.getAddress().getPort() + "/hook",
                    "web.api.enabled", true, "web.api.port", port, "web.api.token", "s3cret");
            // The test relies on this reload to apply the web settings before the ban is issued.
            server.console("sb reload lang");
            server.join("Web1");
            server.console("ban Web1 Griefing");
            // The ban is posted off the main thread. until returns true once the future completes.
            assertTrue(server.until(posted::isDone));
            String body = posted.get();
            // Only the start of the JSON is fixed. The fields are then checked with contains, so
            // their order does not matter.
            assertTrue(body.startsWith("{\"channel\":\"punishments\",\"content\":\"[punishments] "), body);
            for (String field : List.of("\"type\":\"BAN\"", "\"player\":\"Web1\"", "\"actor\":\"CONSOLE\"", "\"reason\":\"Griefing\"",
                    "\"duration\":\"permanent\"")) {
                assertTrue(body.contains(field), body);
            }

            HttpClient http = HttpClient.newHttpClient();
            URI status = URI.create("http://127.0.0.1:" + port + "/status");
            // A request without an Authorization header is refused with 401.
            assertEquals(401, http.send(HttpRequest.newBuilder(status).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
            // The authorized request is awaited through server.until rather than a blocking send,
            // so the server keeps advancing while the status is built.
            CompletableFuture<HttpResponse<String>> answer = http.sendAsync(HttpRequest.newBuilder(status)
                    .header("Authorization", "Bearer s3cret").build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(server.until(answer::isDone));
            assertEquals(200, answer.get().statusCode());
            // The pattern accepts any version string and any module and player counts, but it
            // requires the tablist module to be reported as ENABLED.
            assertTrue(answer.get().body().matches("\\{\"name\":\"ShadowBasics\",\"version\":\"[^\"]+\",\"modulesEnabled\":\\d+,"
                    + "\"modulesTotal\":\\d+,\"modules\":\\{.*\"tablist\":\"ENABLED\".*},\"playersOnline\":\\d+}"), answer.get().body());
        } finally {
            // Stops the hook server and turns the API off again, then reloads so later tests do
            // not find the port still bound.
            hook.stop(0);
            server.set("config.yml", "web.api.enabled", false);
            server.console("sb reload lang");
        }
    }
}
