package net.lorletix.basics.api.hologram;

import java.util.List;

import org.bukkit.Location;

/**
 * Backend-agnostic, id-based hologram handle.
 *
 * <p>Two lifecycles: the <b>batch</b> {@code create}/{@code update}/{@code move}/{@code remove} methods, which can be
 * {@linkplain #removeAll(String) bulk-removed by prefix}, and the <b>persistent</b>
 * {@code createPersistent}/{@code deletePersistent} methods.
 */
public interface HologramService {

    /** The API version this instance was built against; a caller checks compatibility before use. */
    int apiVersion();

    /** Whether a hologram backend is available. */
    boolean isAvailable();

    /** Provider id for diagnostics. */
    String provider();

    /** Creates the hologram {@code id} at {@code loc} showing {@code lines}. Returns true on success. */
    boolean create(String id, Location loc, List<String> lines);

    /** Replaces the lines of hologram {@code id}. */
    boolean update(String id, List<String> lines);

    /** Moves hologram {@code id} to {@code loc}. */
    boolean move(String id, Location loc);

    /** Removes hologram {@code id}. */
    boolean remove(String id);

    /** Whether a hologram with {@code id} currently exists. */
    boolean exists(String id);

    /** Removes every hologram whose id starts with {@code prefix} and returns how many were removed. */
    int removeAll(String prefix);

    /** Ids of every batch hologram. */
    List<String> ownedIds();

    /** Creates a <b>persistent</b> hologram. */
    boolean createPersistent(String id, Location loc, List<String> lines);

    /** Removes a persistent hologram. */
    boolean deletePersistent(String id);

    /** All known persistent hologram ids. */
    List<String> persistentIds();
}
