// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a listener method that handles the event type of its one parameter. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    /** Whether the handler is skipped for an event that is already cancelled. */
    boolean ignoreCancelled() default false;
}
