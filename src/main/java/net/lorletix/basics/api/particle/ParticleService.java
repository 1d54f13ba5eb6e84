package net.lorletix.basics.api.particle;

import java.util.Set;

import org.bukkit.Location;

/**
 * Backend-agnostic particle attach handle. Effects are identified by a caller-chosen {@code id} so they can
 * be removed deterministically; {@link #detachAll(String)} is the bulk teardown.
 */
public interface ParticleService {

    /** Whether a particle backend is available. */
    boolean isAvailable();

    /** Attaches the particle effect {@code effectId} to {@code loc} under {@code id}. */
    boolean attach(String id, Location loc, String effectId);

    /** As {@link #attach(String, Location, String)} with a {@code variant}. */
    boolean attach(String id, Location loc, String effectId, String variant);

    /** Detaches the effect {@code id}. */
    boolean detach(String id);

    /** Detaches every effect whose id starts with {@code prefix} and returns how many were removed. */
    int detachAll(String prefix);

    /** Whether an effect with {@code id} is currently attached. */
    boolean isAttached(String id);

    /** Plays the one-shot particle effect {@code effectId} once at {@code loc}. */
    boolean burst(Location loc, String effectId);

    /** As {@link #burst(Location, String)} with a {@code variant}. */
    boolean burst(Location loc, String effectId, String variant);

    /** Every effect id the provider exposes. */
    Set<String> effectIds();
}
