// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.permissions;

/** One permission node a permissible holds, with its value. */
public class PermissionAttachmentInfo {

    private final String permission;
    private final boolean value;

    /**
     * Takes no permissible or attachment and lets a null permission through; Bukkit's constructor
     * rejects it.
     */
    public PermissionAttachmentInfo(String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() {
        return permission;
    }

    public boolean getValue() {
        return value;
    }
}
