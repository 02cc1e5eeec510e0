/*
 * Part of the plain stand-in server (not a real Paper server): the console as a command sender,
 * named CONSOLE, with every permission; what the plugin sends it is printed as "[CONSOLE] text".
 */
package standin.server;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;

final class ConsoleSender implements CommandSender {

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void sendMessage(Component message) { Output.send("CONSOLE", message); }
    @SuppressWarnings("deprecation")
    @Override public void sendMessage(Identity source, Component message, MessageType type) { Output.send("CONSOLE", message); }
    @Override public void sendActionBar(Component message) { Output.send("CONSOLE action bar", message); }
    @Override public String toString() { return "CONSOLE"; }
}
