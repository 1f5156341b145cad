// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** An entity with eyes (XSeries plays sounds at them). */
public interface LivingEntity extends Entity {

    Location getEyeLocation();
}
