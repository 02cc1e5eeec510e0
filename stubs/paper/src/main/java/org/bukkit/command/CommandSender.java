/* Stand-in for the Paper server API: whoever runs a command, a player or the console (implemented by the stand-in server); messages come from Audience. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
}
