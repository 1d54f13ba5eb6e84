// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package io.papermc.paper.event.player;

import java.util.Set;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {

    private final Set<Audience> viewers;
    /**
     * Both fields are final and keep what the constructor got, unlike Paper's event, whose
     * listeners can swap in a new renderer or message.
     */
    private final ChatRenderer renderer;
    private final Component message;
    private boolean cancelled;

    AbstractChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer,
                      Component message) {
        super(player, async);
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
    }

    /** Who receives the message; changed in place. */
    public final Set<Audience> viewers() { return viewers; }
    public final ChatRenderer renderer() { return renderer; }
    public final Component message() { return message; }

    @Override
    public final boolean isCancelled() { return cancelled; }

    @Override
    public final void setCancelled(boolean cancel) { cancelled = cancel; }
}
