/*
 * Four ways one viewer can see a vault, grouped by isOwner and isAdmin into two owner modes and
 * two admin modes; only ADMIN_READ_ONLY reports readOnly.
 */
package com.zentelio.litelegacy.cocovaults5.vault;

/** How a vault is presented to one viewer. */
public enum ViewMode {
    OWNER,
    OWNER_FROM_SELECTOR,
    ADMIN_EDIT,
    ADMIN_READ_ONLY;

    public boolean isOwner() {
        return this == OWNER || this == OWNER_FROM_SELECTOR;
    }

    public boolean isAdmin() {
        return this == ADMIN_EDIT || this == ADMIN_READ_ONLY;
    }

    public boolean readOnly() {
        return this == ADMIN_READ_ONLY;
    }
}
