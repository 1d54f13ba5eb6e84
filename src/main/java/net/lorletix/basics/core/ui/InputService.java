package net.lorletix.basics.core.ui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.lorletix.basics.ShadowCore;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Asks a player to type a value: the next chat line (or {@code /input <text>}) is the answer and
 * never reaches the chat; {@code /input cancel} gives up.
 */
public final class InputService implements Listener {

    private record Prompt(Consumer<String> onValue, Runnable onCancel) {
    }

    /** Built on a partly constructed core: only stored here. */
    private final ShadowCore core;
    private final Map<UUID, Prompt> pending = new ConcurrentHashMap<>();

    public InputService(ShadowCore core) {
        this.core = core;
    }

    /**
     * Closes the open inventory (nobody can type with one open), sends {@code promptKey} with
     * its args and waits. The answer runs {@code onValue} on the player's scheduler; a cancel
     * runs {@code onCancel}. A new request replaces a pending one without cancelling it.
     */
    public void request(Player player, String promptKey, Consumer<String> onValue, Runnable onCancel,
                        Object... args) {
        pending.put(player.getUniqueId(), new Prompt(onValue, onCancel));
        player.closeInventory();
        core.messages().send(player, promptKey, args);
        core.messages().send(player, "input.hint");
    }

    /** Hands {@code text} to the pending prompt; false when none is pending. */
    public boolean answer(Player player, String text) {
        Prompt prompt = pending.remove(player.getUniqueId());
        if (prompt == null) return false;
        // Chat arrives off the main thread, and the callbacks write files and open menus.
        core.scheduler().entity(player, () -> prompt.onValue().accept(text));
        return true;
    }

    /** Drops the pending prompt and runs its onCancel; false when none is pending. */
    public boolean cancel(Player player) {
        Prompt prompt = pending.remove(player.getUniqueId());
        if (prompt == null) return false;
        core.messages().send(player, "input.cancelled");
        if (prompt.onCancel() != null) core.scheduler().entity(player, prompt.onCancel());
        return true;
    }

    /**
     * Below the chat module's HIGH handler, which skips cancelled lines, and regardless of
     * earlier cancels: the answer is never chat, so a mute does not block it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (!pending.containsKey(player.getUniqueId())) return;
        event.setCancelled(true);
        answer(player, core.messages().plain(event.message()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pending.remove(event.getPlayer().getUniqueId());
    }
}
