// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package io.papermc.paper.event.player;

import java.util.Set;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class AsyncChatEvent extends AbstractChatEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    /**
     * Paper's constructor also takes the original message and a signed message; this one has
     * neither.
     */
    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer,
                          Component message) {
        super(async, player, viewers, renderer, message);
    }
}
