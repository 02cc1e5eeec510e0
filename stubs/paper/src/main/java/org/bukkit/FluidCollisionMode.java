/* Stand-in for the Paper server API: whether ray traces stop at fluids. */
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
