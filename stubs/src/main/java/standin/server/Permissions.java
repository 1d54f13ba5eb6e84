// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/**
 * Permissions as Bukkit works them out: a node set by an attachment has that value; any other
 * node is held by operators only (Bukkit's default for a node no plug-in declares).
 */
final class Permissions {

    private final Permissible owner;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private volatile boolean op;
    private volatile Map<String, PermissionAttachmentInfo> effective = Map.of();

    Permissions(Permissible owner) {
        this.owner = owner;
    }

    boolean isOp() { return op; }

    void setOp(boolean value) { op = value; }

    boolean has(String name) {
        PermissionAttachmentInfo info = effective.get(name.toLowerCase(Locale.ROOT));
        return info != null ? info.getValue() : op;
    }

    PermissionAttachment add(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment(plugin, owner);
        attachments.add(attachment);
        return attachment;
    }

    void recalculate() {
        Map<String, PermissionAttachmentInfo> map = new LinkedHashMap<>();
        for (PermissionAttachment a : attachments) {
            for (Map.Entry<String, Boolean> e : a.getPermissions().entrySet()) {
                map.put(e.getKey(), new PermissionAttachmentInfo(e.getKey(), e.getValue()));
            }
        }
        effective = map;
    }

    Set<PermissionAttachmentInfo> effective() { return new LinkedHashSet<>(effective.values()); }
}
