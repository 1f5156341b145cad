// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.permissions;

import java.util.Set;

/** Something that holds permissions. */
public interface Permissible {

    boolean isOp();

    boolean hasPermission(String name);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
