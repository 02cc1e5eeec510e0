/* Stand-in for the Paper server API: both a command executor and a tab completer. */
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
