package net.lorletix.basics.core.storage;

import java.util.Map;
import java.util.UUID;

import net.lorletix.basics.core.storage.repo.Repositories;

/**
 * Contract every storage implementation fulfils. StorageService holds one instance, and
 * StorageMigrator copies data from one instance to another.
 */
public interface StorageBackend {

    String id();

    String describe();

    /**
     * May throw. StorageService calls this once, right after building the backend.
     */
    void initialize() throws Exception;

    void shutdown();

    boolean isReady();

    /** Forces pending writes out to the underlying storage. */
    void flush();

    Repositories.PlayerRepository players();

    Repositories.HomeRepository homes();

    Repositories.WarpRepository warps();

    Repositories.KitRepository kits();

    Repositories.VipRepository vip();

    Repositories.AuditRepository audit();

    Repositories.PunishmentRepository punishments();

    Repositories.MailRepository mail();

    Repositories.SocialRepository social();

    Repositories.RewardRepository rewards();

    Repositories.VoucherRepository vouchers();

    Repositories.CooldownRepository cooldowns();

    Repositories.StatRepository stats();

    Repositories.HologramRepository holograms();

    /**
     * Free-form key/value details. StorageService.diagnostics() returns this map as is.
     */
    Map<String, Object> diagnostics();

    /** Releases data held for a player. No-op by default. */
    default void unload(UUID owner) {
    }
}
