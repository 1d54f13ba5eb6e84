// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.util.Set;

import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/** Permissible answered from one Permissions table: what the console and the entities share. */
interface PermissionsHolder extends Permissible {

    Permissions permissions();

    @Override default boolean isOp() { return permissions().isOp(); }
    @Override default void setOp(boolean value) { permissions().setOp(value); }
    @Override default boolean hasPermission(String name) { return permissions().has(name); }
    @Override default PermissionAttachment addAttachment(Plugin plugin) { return permissions().add(plugin); }
    @Override default void recalculatePermissions() { permissions().recalculate(); }
    @Override default Set<PermissionAttachmentInfo> getEffectivePermissions() { return permissions().effective(); }
}
