/* Stand-in for the Paper server API: entity attributes. */
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH }
