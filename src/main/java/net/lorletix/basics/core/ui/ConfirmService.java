package net.lorletix.basics.core.ui;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.basics.ShadowCore;

import org.bukkit.entity.Player;

/**
 * Asks a player to confirm an action with {@code /confirm} (or cancel it with
 * {@code /confirm cancel}). One question per player is pending at a time; a new question
 * replaces the old one, and an unanswered one expires.
 */
public final class ConfirmService {

    /** How long a question waits for its answer. */
    private static final Duration EXPIRY = Duration.ofSeconds(60);

    private record Pending(Runnable onConfirm, Runnable onCancel, long expiresAt) {
        boolean expired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }

    /** Built on a partly constructed core: only stored here. */
    private final ShadowCore core;
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public ConfirmService(ShadowCore core) {
        this.core = core;
    }

    /** Sends the question {@code key} with its args and the confirm/cancel buttons. */
    public void ask(Player player, String key, Runnable onConfirm, Object... args) {
        ask(player, key, onConfirm, null, args);
    }

    /** As above; {@code onCancel} runs when the player cancels. */
    public void ask(Player player, String key, Runnable onConfirm, Runnable onCancel, Object... args) {
        // Questions nobody answered are dropped here, so the map does not keep them forever.
        pending.values().removeIf(Pending::expired);
        // A replaced question is dropped without its onCancel: running it (a menu reopening, say)
        // would hide the new question.
        pending.put(player.getUniqueId(), new Pending(onConfirm, onCancel,
                System.currentTimeMillis() + EXPIRY.toMillis()));
        core.messages().send(player, key, args);
        player.sendMessage(ChatButtons.pair(core, player, "/confirm", "/confirm cancel",
                "confirm.hover-confirm", "confirm.hover-cancel"));
    }

    /** Runs the pending action; false (and a message) when nothing is pending. */
    public boolean confirm(Player player) {
        Pending entry = take(player);
        if (entry == null) return false;
        // Removed before it runs, so the action may ask a new question (WorldCommands does).
        entry.onConfirm().run();
        return true;
    }

    /** Drops the pending question and runs its onCancel; false when nothing is pending. */
    public boolean cancel(Player player) {
        Pending entry = take(player);
        if (entry == null) return false;
        core.messages().send(player, "confirm.cancelled");
        if (entry.onCancel() != null) entry.onCancel().run();
        return true;
    }

    private Pending take(Player player) {
        Pending entry = pending.remove(player.getUniqueId());
        if (entry == null || entry.expired()) {
            core.messages().send(player, "confirm.nothing-pending");
            return null;
        }
        return entry;
    }
}
