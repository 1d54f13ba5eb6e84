// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.event.server;

import java.net.InetAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.util.CachedServerIcon;

public class ServerListPingEvent extends ServerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private final InetAddress address;
    private Component motd;
    private int numPlayers;
    private int maxPlayers;
    private CachedServerIcon icon;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    public ServerListPingEvent(InetAddress address, Component motd, int numPlayers, int maxPlayers) {
        super(true);
        this.address = address;
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public InetAddress getAddress() { return address; }
    public Component motd() { return motd; }
    public void motd(Component motd) { this.motd = motd; }
    public int getNumPlayers() { return numPlayers; }
    public void setNumPlayers(int numPlayers) { this.numPlayers = numPlayers; }
    public int getMaxPlayers() { return maxPlayers; }
    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }
    public CachedServerIcon getServerIcon() { return icon; }
    /**
     * Stores the icon in this stub; the base class in Paper throws UnsupportedOperationException
     * unless the server's own subclass supports icons.
     */
    public void setServerIcon(CachedServerIcon icon) { this.icon = icon; }
}
