/* Stand-in for the Paper server API: runs a command; args exclude the label. */
package org.bukkit.command;

public interface CommandExecutor {
    /** False asks the server to show the usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
