/*
 * Keeps pending teleport requests per target player, each with an absolute expiry time. send
 * checks and appends a request, messages both players and gives the target clickable accept and
 * deny commands. answer picks one request, removes it, and then either reports a denial or moves
 * one player through TeleportService. No timer removes expired requests: send, answer and
 * pendingFor purge a target's list whenever they touch it. clear drops every request a player
 * received and every request they sent.
 */
package net.lorletix.basics.module.teleport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.ui.ChatButtons;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Pending tpa/tpahere requests with expiry and interactive accept/deny buttons.
 */
public final class TpaService {

    /** A pending request. */
    public record Request(UUID from, UUID to, boolean here, long expiresAt) {
        /**
         * Uses a strict comparison, so a request still counts at exactly its expiry millisecond.
         */
        public boolean expired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }

    private final ShadowCore core;
    private final TeleportService teleport;
    /**
     * Each list keeps requests in the order they were added, so the last element is always the
     * newest; answer relies on this when no name is given.
     */
    private final Map<UUID, List<Request>> incoming = new ConcurrentHashMap<>(); // keyed by target
    /**
     * Both limits keep these defaults when the constructor gets no config.
     */
    private Duration expiry = Duration.ofSeconds(60);
    private int maxPending = 5;

    public TpaService(ShadowCore core, TeleportService teleport, ConfigFile config) {
        this.core = core;
        this.teleport = teleport;
        if (config != null) {
            expiry = config.getDuration("requests.expire", Duration.ofSeconds(60));
            maxPending = config.getInt("requests.max-pending", 5, 1, 50);
        }
    }

    public boolean send(Player from, Player to, boolean here) {
        if (from.equals(to)) {
            core.messages().send(from, "teleport.self-request");
            return false;
        }
        // computeIfAbsent creates the target's list even if this send is then refused, so an empty
        // list can stay in the map until clear removes it.
        List<Request> list = incoming.computeIfAbsent(to.getUniqueId(), k -> new ArrayList<>());
        purge(list);
        // The check counts only live requests because purge ran first. With maxPending 5 and five
        // unexpired requests, a sixth sender gets target-busy.
        if (list.size() >= maxPending) {
            core.messages().send(from, "teleport.target-busy", "player", to.getName());
            return false;
        }
        // Only one live request is allowed per sender and target, whatever its here flag, so a
        // /tpahere cannot stack on a pending /tpa.
        for (Request r : list) {
            if (r.from().equals(from.getUniqueId())) {
                core.messages().send(from, "teleport.already-requested", "player", to.getName());
                return false;
            }
        }
        // The stored expiry is absolute: with the default 60 seconds it is the current millis plus
        // 60000.
        list.add(new Request(from.getUniqueId(), to.getUniqueId(), here,
                System.currentTimeMillis() + expiry.toMillis()));

        core.messages().send(from, "teleport.request-sent", "player", to.getName(),
                "time", TimeUtil.format(expiry));
        core.messages().send(to, here ? "teleport.request-here-received" : "teleport.request-received",
                "player", from.getName(), "time", TimeUtil.format(expiry));
        // The buttons carry the requester's current name, which answer later matches
        // case-insensitively against online players.
        to.sendMessage(ChatButtons.pair(core, to,
                "/tpaccept " + from.getName(), "/tpdeny " + from.getName(),
                "teleport.hover-accept", "teleport.hover-deny"));
        to.playSound(to.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.5f, 1.6f);
        return true;
    }

    /** Resolves an incoming request. {@code fromName} null picks the most recent. */
    public boolean answer(Player target, String fromName, boolean accept) {
        List<Request> list = incoming.get(target.getUniqueId());
        if (list == null) {
            core.messages().send(target, "teleport.no-requests");
            return false;
        }
        purge(list);
        if (list.isEmpty()) {
            core.messages().send(target, "teleport.no-requests");
            return false;
        }

        Request chosen = null;
        if (fromName != null) {
            for (Request r : list) {
                // The match goes through the requester's online name, so a request from a player
                // who is offline cannot be picked by name and yields no-requests.
                Player f = Bukkit.getPlayer(r.from());
                if (f != null && f.getName().equalsIgnoreCase(fromName)) {
                    chosen = r;
                    break;
                }
            }
        } else {
            // Taking the last element gives the most recent request, because send always appends.
            chosen = list.get(list.size() - 1);
        }
        if (chosen == null) {
            core.messages().send(target, "teleport.no-requests");
            return false;
        }

        // The request is removed before the online check, so a request from an offline requester
        // is used up and cannot be answered again.
        list.remove(chosen);
        Player from = Bukkit.getPlayer(chosen.from());
        if (from == null) {
            core.messages().send(target, "teleport.requester-offline");
            return false;
        }

        if (!accept) {
            core.messages().send(target, "teleport.request-denied-you", "player", from.getName());
            core.messages().send(from, "teleport.request-denied", "player", target.getName());
            return true;
        }

        core.messages().send(target, "teleport.request-accepted-you", "player", from.getName());
        core.messages().send(from, "teleport.request-accepted", "player", target.getName());

        // A here request means the requester asked the target to come to them, so the target
        // moves; otherwise the requester moves to the target.
        if (chosen.here()) {
            teleport.teleport(target, from.getLocation(), teleport.defaults());
        } else {
            teleport.teleport(from, target.getLocation(), teleport.defaults());
        }
        return true;
    }

    public List<Request> pendingFor(UUID player) {
        List<Request> list = incoming.get(player);
        if (list == null) return List.of();
        purge(list);
        // Returns the stored list itself after purging, so changes a caller makes to it change the
        // pending requests.
        return list;
    }

    /**
     * Removes the player's incoming list, then strips requests they sent from every other target's
     * list.
     */
    public void clear(UUID player) {
        incoming.remove(player);
        for (List<Request> list : incoming.values()) {
            list.removeIf(r -> r.from().equals(player));
        }
    }

    /**
     * Removes through the iterator so the list can be changed while it is walked.
     */
    private void purge(List<Request> list) {
        Iterator<Request> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().expired()) it.remove();
        }
    }
}
