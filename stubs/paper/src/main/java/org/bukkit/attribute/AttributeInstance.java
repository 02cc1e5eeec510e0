/* Stand-in for the Paper server API: one attribute of an entity (implemented by the stand-in server). */
package org.bukkit.attribute;

public interface AttributeInstance {
    /** The value after modifiers. */
    double getValue();
}
