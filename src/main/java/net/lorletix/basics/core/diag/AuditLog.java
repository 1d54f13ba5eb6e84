package net.lorletix.basics.core.diag;

import net.lorletix.basics.core.storage.StorageService;
import net.lorletix.basics.core.storage.model.Records;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Who did what to whom, written through the storage's audit repository. Silent while disabled
 * ({@code core.audit-log}) and while storage is down (safe mode), when the repository is absent.
 */
public final class AuditLog {

    private final StorageService storage;
    private volatile boolean enabled = true;

    public AuditLog(StorageService storage) {
        this.storage = storage;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** A null actor is the console (or the plugin acting on its own, e.g. warn escalation). */
    public void record(CommandSender actor, String action, String target, String detail) {
        if (!enabled || !storage.isReady()) return;
        String actorName = actor == null ? "CONSOLE" : actor.getName();
        // Cut to the audit_log column widths; a whole mail can be longer than the detail column.
        storage.audit().record(new Records.AuditEntry(
                actor instanceof Player player ? player.getUniqueId() : null,
                cut(actorName, 32), cut(action, 64), cut(target, 64), cut(detail, 512),
                System.currentTimeMillis()));
    }

    private static String cut(String text, int max) {
        return text == null || text.length() <= max ? text : text.substring(0, max);
    }
}
