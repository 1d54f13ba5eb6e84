// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit.permissions;

import java.util.Set;

import org.bukkit.plugin.Plugin;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
    PermissionAttachment addAttachment(Plugin plugin);
    void recalculatePermissions();
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
