/* Stand-in for the Paper server API: a block in a world (implemented by the stand-in server). */
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
}
