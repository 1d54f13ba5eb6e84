/*
 * Serves a small JSON status report over HTTP with the JDK's built-in server. configure copies the
 * settings into volatile fields, and start reads them to bind the server, so settings changed
 * after start only apply on the next start. Each request runs handle on a single worker thread.
 * handle checks the path, then the method, then the Authorization header, then asks the global
 * scheduler to build the body and waits for it. start, stop and isRunning share server, executor
 * and boundTo under the instance lock.
 */
package net.lorletix.basics.integration.web;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.module.ModuleState;

import org.bukkit.Bukkit;

/**
 * A read-only status answer over HTTP on the JDK's built-in server: version, module states and
 * players online, the same facts as {@code /sb status}. {@code GET /} or {@code GET /status}
 * answers JSON. Off unless {@code web.api.enabled}; bound to {@code web.api.bind} (loopback by
 * default) and {@code web.api.port}. With {@code web.api.token} set, requests must carry
 * {@code Authorization: Bearer <token>}.
 */
public final class WebApiServer {

    private final ShadowCore core;
    /**
     * Written by configure and read by start and, for the token, by the request thread in
     * authorised.
     */
    private volatile boolean enabled;
    private volatile String bind = "127.0.0.1";
    private volatile int port = 8765;
    private volatile String token = "";

    private HttpServer server;
    private ExecutorService executor;
    /**
     * The "bind:port" string of the running server, or null when stopped; start compares against
     * it to decide whether to rebind.
     */
    private String boundTo;

    public WebApiServer(ShadowCore core) {
        this.core = core;
    }

    public void configure(ConfigFile main) {
        enabled = main.getBool("web.api.enabled", false);
        bind = main.getString("web.api.bind", "127.0.0.1");
        port = main.getInt("web.api.port", 8765, 1, 65535);
        token = main.getString("web.api.token", "");
    }

    /**
     * Starts listening when enabled. Safe to call again: a running server is kept, or moved when
     * the bind address or port changed.
     */
    public synchronized void start() {
        if (!enabled) return;
        String address = bind + ":" + port;
        if (server != null) {
            // A changed address gives a different string: moving from 8765 to 8766 stops the old
            // server and binds a new one.
            if (address.equals(boundTo)) return;
            stop();
        }
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress(bind, port), 0);
            created.createContext("/", this::handle);
            // One daemon thread, so requests are answered one at a time and the thread never keeps
            // the JVM alive.
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "ShadowBasics-WebApi");
                t.setDaemon(true);
                return t;
            });
            created.setExecutor(executor);
            created.start();
            // Set only after created.start() succeeds, so a failed start leaves isRunning false;
            // when moving, the old server is already stopped by then.
            server = created;
            boundTo = address;
            core.logger().info("Web API listening on http://" + address + "/status");
        } catch (IOException | RuntimeException e) {
            // The executor may already exist when the failure comes later, so it is shut down and
            // cleared here.
            if (executor != null) executor.shutdownNow();
            executor = null;
            core.logger().warning("Web API could not listen on " + address + ": " + e.getMessage());
        }
    }

    /** Stops listening and frees the port. */
    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
        boundTo = null;
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Closing the exchange on every return path releases the connection even after an early
        // error answer.
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            // An unknown path gets 404 before the method or token is checked, so a 401 is only
            // ever sent for the status paths.
            if (!path.equals("/") && !path.equals("/status")) {
                answer(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"method not allowed\"}");
                return;
            }
            if (!authorised(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            String body;
            try {
                // Module states and the player list belong to the main thread.
                CompletableFuture<String> status = new CompletableFuture<>();
                // If status() throws, the future never completes, so get times out after 5 seconds
                // and the caller gets 503.
                core.scheduler().global(() -> status.complete(status()));
                body = status.get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                answer(exchange, 503, "{\"error\":\"server busy\"}");
                return;
            }
            answer(exchange, 200, body);
        }
    }

    private boolean authorised(String header) {
        String expected = token;
        if (expected == null || expected.isEmpty()) return true;
        // "Bearer abc " yields "abc"; a missing header or another scheme yields "", which never
        // equals a non-empty token.
        String given = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        return MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    private String status() {
        StringJoiner modules = new StringJoiner(",", "{", "}");
        for (Map.Entry<String, ModuleState> e : core.modules().states().entrySet()) {
            // Each module becomes a "name":"STATE" pair, with the state taken from the enum
            // constant's name.
            modules.add(WebhookService.quote(e.getKey()) + ":" + WebhookService.quote(e.getValue().name()));
        }
        return "{\"name\":\"ShadowBasics\""
                + ",\"version\":" + WebhookService.quote(core.version())
                + ",\"modulesEnabled\":" + core.modules().enabledCount()
                + ",\"modulesTotal\":" + core.modules().totalCount()
                + ",\"modules\":" + modules
                + ",\"playersOnline\":" + Bukkit.getOnlinePlayers().size()
                + "}";
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The body is fully encoded first, so its exact byte length can be sent as a fixed content
        // length.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
