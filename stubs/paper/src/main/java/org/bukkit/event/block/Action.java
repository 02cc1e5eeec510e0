/* Stand-in for the Paper server API: the kind of click in a PlayerInteractEvent; PHYSICAL is stepping on a plate. */
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL }
