/*
 * Serves /rtp by picking random points in a ring around a configured centre. Each point's chunk is
 * loaded asynchronously, then the surface there is checked on the region scheduler, until a safe
 * spot turns up or the attempts run out. A repeating global task fills a per-world queue of such
 * spots ahead of time, so a command usually takes one from the queue and only searches live when
 * it is empty. Every location, queued or fresh, is handed to TeleportService with the RTP cooldown
 * and cost.
 */
package net.lorletix.basics.module.teleport;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;

import net.lorletix.basics.ShadowCore;
import net.lorletix.basics.core.command.CommandCtx;
import net.lorletix.basics.core.command.ShadowCommand;
import net.lorletix.basics.core.config.ConfigFile;
import net.lorletix.basics.core.util.LocationUtil;
import net.lorletix.basics.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * {@code /rtp [world]} — random teleport.
 *
 * <p>The expensive part is finding a tenable place: each candidate needs its chunk loaded
 * asynchronously before {@code highestAt} plus {@link LocationUtil#isSafe} can check it. We
 * therefore keep a small buffer of already vetted locations per world ({@link #cache}) and
 * refill it in the background.
 */
public final class RtpCommand extends ShadowCommand {

    private final TeleportService teleport;
    /**
     * A first-in, first-out queue of checked locations per world: the timer appends at the tail
     * and run() takes from the head, so each stored spot is used at most once.
     */
    private final Map<String, Deque<Location>> cache = new ConcurrentHashMap<>();
    private final Random random = new Random();
    /**
     * World names with a background search in flight; a name is added before findCandidate and
     * removed in its callback whether or not a spot was found, so at most one prefill search runs
     * per world.
     */
    private final Set<String> searching = ConcurrentHashMap.newKeySet();
    /**
     * Worlds allowed for RTP; when the list is left empty, every world is allowed (see allowed()).
     */
    private final List<String> worlds = new ArrayList<>();

    private int minRadius = 500;
    private int maxRadius = 10_000;
    private int centerX;
    private int centerZ;
    private int cacheSize = 20;
    private int maxAttempts = 20;
    private Duration rtpCooldown = Duration.ofMinutes(5);
    private BigDecimal cost = BigDecimal.ZERO;

    public RtpCommand(ShadowCore core, TeleportService teleport, ConfigFile cfg) {
        super(core, "rtp");
        this.teleport = teleport;
        aliases("wild", "randomtp");
        description("Teleport to a random safe location");
        permission("shadowbasics.command.rtp");
        playerOnly();

        if (cfg != null) {
            minRadius = cfg.getInt("rtp.min-radius", 500, 0, 10_000_000);
            maxRadius = cfg.getInt("rtp.max-radius", 10_000, 1, 10_000_000);
            centerX = cfg.getInt("rtp.center.x", 0);
            centerZ = cfg.getInt("rtp.center.z", 0);
            // A cache size of 0 makes startPrefill return at once, so every /rtp then searches
            // live; the centre coordinates are read without bounds.
            cacheSize = cfg.getInt("rtp.cache.size-per-world", 20, 0, 200);
            maxAttempts = cfg.getInt("rtp.max-attempts", 20, 1, 200);
            rtpCooldown = cfg.getDuration("rtp.cooldown", Duration.ofMinutes(5));
            cost = cfg.getDecimal("rtp.cost.amount", BigDecimal.ZERO);
            worlds.addAll(cfg.getStringList("rtp.worlds"));
        }
        // The cooldown is the teleport service's own (passed in the options): it starts only after
        // a successful move and honours the bypass.
        startPrefill(core);
    }

    /** Prefills the location buffer in the background so that RTP is typically fast. */
    private void startPrefill(ShadowCore core) {
        if (cacheSize <= 0) {
            return;
        }
        core.scheduler().globalTimer(() -> {
            for (World world : Bukkit.getWorlds()) {
                if (!allowed(world.getName())) {
                    continue;
                }
                // The callback below captures this same deque, so a found spot lands in the queue
                // that run() later looks up by world name.
                Deque<Location> queue = cache.computeIfAbsent(world.getName(), k -> new ConcurrentLinkedDeque<>());
                if (queue.size() >= cacheSize) {
                    continue;
                }
                if (!searching.add(world.getName())) {
                    continue; // A search is already running for this world.
                }
                // Only 4 attempts per background search, so one timer round adds at most one
                // location per world; the queue grows over several rounds until it reaches
                // cacheSize.
                findCandidate(world, 4, candidate -> {
                    searching.remove(world.getName());
                    if (candidate != null) {
                        queue.addLast(candidate);
                    }
                });
            }
        }, 100L, 40L);
    }

    private boolean allowed(String worldName) {
        return worlds.isEmpty() || worlds.contains(worldName);
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        World world = ctx.has(0) ? Bukkit.getWorld(ctx.str(0)) : player.getWorld();
        if (world == null) {
            throw ctx.fail("world.unknown", "world", ctx.str(0));
        }
        if (!allowed(world.getName())) {
            throw ctx.fail("teleport.rtp-disabled-world", "world", world.getName());
        }

        Deque<Location> queue = cache.get(world.getName());
        // The queue is missing when prefill is off or has not yet reached this world, and empty
        // when all stored spots have been taken; either way a live search follows.
        Location target = queue == null ? null : queue.pollFirst();
        if (target != null) {
            send(player, target);
            return;
        }

        ctx.msg("teleport.rtp-searching");
        // The callback fires later, after async chunk loading, so the player may have logged off
        // by then; an offline player is dropped without a message.
        findCandidate(world, maxAttempts, found -> {
            if (!player.isOnline()) {
                return;
            }
            if (found == null) {
                core.messages().send(player, "teleport.rtp-failed");
                return;
            }
            send(player, found);
        });
    }

    private void send(Player player, Location target) {
        teleport.teleport(player, target, teleport.withOverrides(null, rtpCooldown, cost, "rtp"));
    }

    /**
     * Attempts to find a safe location — on failure it calls back with {@code null}.
     */
    private void findCandidate(World world, int attempts, Consumer<Location> callback) {
        attempt(world, attempts, callback);
    }

    private void attempt(World world, int left, Consumer<Location> callback) {
        // left counts the attempts still allowed. Each failure recurses from inside the async
        // callbacks with left - 1 rather than looping, and the chain ends by calling the callback
        // with a spot or, after the last failure, with null.
        if (left <= 0) {
            callback.accept(null);
            return;
        }
        double angle = random.nextDouble() * Math.PI * 2;
        // With radii 500 and 10000 the distance is 500 plus up to 9500; if maxRadius is below
        // minRadius, Math.max keeps the span at 1, so every point sits just past minRadius.
        double distance = minRadius + random.nextDouble() * Math.max(1, maxRadius - minRadius);
        // The int cast truncates toward zero while x >> 4 floors, so block x = -17 falls in chunk
        // -2, where -17 / 16 would give -1.
        int x = (int) (centerX + Math.cos(angle) * distance);
        int z = (int) (centerZ + Math.sin(angle) * distance);

        world.getChunkAtAsync(x >> 4, z >> 4, true).whenComplete((chunk, error) -> {
            if (error != null || chunk == null) {
                attempt(world, left - 1, callback);
                return;
            }
            // The surface lookup runs on the region scheduler for that location.
            core.scheduler().region(new Location(world, x, 64, z), () -> {
                Location feet = LocationUtil.highestAt(world, x, z, 0f, 0f);
                // Rejects a missing surface, a surface within two blocks of the world floor (with
                // a floor at -64, any Y of -62 or lower), and any spot isSafe refuses; each
                // rejection costs one attempt.
                if (feet == null || feet.getBlockY() <= world.getMinHeight() + 2 || !LocationUtil.isSafe(feet, null, 2, true)) {
                    attempt(world, left - 1, callback);
                    return;
                }
                callback.accept(feet);
            });
        });
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int idx, String partial) {
        if (idx != 0) {
            return List.of();
        }
        // Only worlds that pass allowed() are offered, in the order Bukkit lists them.
        List<String> names = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            if (allowed(world.getName())) {
                names.add(world.getName());
            }
        }
        return names;
    }

    private String describeCooldown() {
        return TimeUtil.format(rtpCooldown).toLowerCase(Locale.ROOT);
    }
}
