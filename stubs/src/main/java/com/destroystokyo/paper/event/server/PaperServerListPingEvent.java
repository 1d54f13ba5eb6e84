// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package com.destroystokyo.paper.event.server;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.HandlerList;
import org.bukkit.event.server.ServerListPingEvent;

public class PaperServerListPingEvent extends ServerListPingEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private final List<ListedPlayerInfo> listedPlayers = new ArrayList<>();
    private boolean hidePlayers;
    private String version;

    public PaperServerListPingEvent(InetAddress address, Component motd, int numPlayers, int maxPlayers) {
        super(address, motd, numPlayers, maxPlayers);
        this.version = org.bukkit.Bukkit.getMinecraftVersion();
    }

    /** The version name shown when the client is outdated or the count is hidden. */
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    /** The names shown when hovering the player count; changed in place. */
    public List<ListedPlayerInfo> getListedPlayers() { return listedPlayers; }
    public boolean shouldHidePlayers() { return hidePlayers; }
    public void setHidePlayers(boolean hidePlayers) { this.hidePlayers = hidePlayers; }

    public record ListedPlayerInfo(String name, UUID id) {
    }
}
