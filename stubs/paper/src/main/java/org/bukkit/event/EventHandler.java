/* Stand-in for the Paper server API: marks a listener method taking one event parameter. */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;
    /** Skip the handler when the event is already cancelled. */
    boolean ignoreCancelled() default false;
}
