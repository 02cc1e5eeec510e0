/*
 * Part of the plain stand-in server (not a real Paper server): who may do what. Per player, a value
 * set with the console verb "perm" wins; then a granted parent permission's children; then the
 * plugin.yml default (op: operators only, true: everyone, false: nobody, not op: non-operators);
 * a node plugin.yml does not declare is for operators only. The console has every permission.
 * Operators are kept in ops.txt in the server folder.
 */
package standin.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;

public final class Permissions {

    private final Path opsFile;
    private final Map<String, PluginDescription.PermissionInfo> declared;
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Boolean>> explicit = new ConcurrentHashMap<>();

    Permissions(Path serverDir, Map<String, PluginDescription.PermissionInfo> declared) {
        this.opsFile = serverDir.resolve("ops.txt");
        this.declared = declared;
        try {
            if (Files.exists(opsFile)) {
                for (String line : Files.readAllLines(opsFile)) {
                    if (!line.isBlank()) ops.add(line.trim().toLowerCase(Locale.ROOT));
                }
            }
        } catch (IOException e) {
            Output.line("[server] WARNING: could not read " + opsFile + ": " + e);
        }
    }

    /** Whether this sender (a player or the console) has the permission. */
    public static boolean has(CommandSender sender, String node) {
        if (sender == null) return false;
        if (sender instanceof ConsoleSender) return true;
        StandinServer server = StandinServer.get();
        if (server == null) return false;
        Boolean value = server.permissions().resolve(sender.getName(), node, 0);
        return value != null ? value : isOp(sender.getName());
    }

    /** Whether the player with this name is an operator. */
    public static boolean isOp(String name) {
        StandinServer server = StandinServer.get();
        return server != null && name != null && server.permissions().ops.contains(name.toLowerCase(Locale.ROOT));
    }

    void setOp(String name, boolean op) throws IOException {
        if (op) ops.add(name.toLowerCase(Locale.ROOT)); else ops.remove(name.toLowerCase(Locale.ROOT));
        Files.createDirectories(opsFile.toAbsolutePath().getParent());
        Files.write(opsFile, new TreeSet<>(ops));
    }

    void set(String name, String node, boolean value) {
        explicit.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>()).put(node, value);
    }

    private Boolean resolve(String name, String node, int depth) {
        Map<String, Boolean> own = explicit.get(name.toLowerCase(Locale.ROOT));
        if (own != null && own.containsKey(node)) return own.get(node);
        if (depth < 16) {
            for (PluginDescription.PermissionInfo parent : declared.values()) {
                Boolean child = parent.children().get(node);
                if (child == null) continue;
                Boolean granted = resolve(name, parent.node(), depth + 1);
                if (granted == null ? isOp(name) : granted) return child;
            }
        }
        PluginDescription.PermissionInfo info = declared.get(node);
        if (info == null) return null;
        return switch (info.defaultValue()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "not operator", "!operator" -> !isOp(name);
            default -> isOp(name);
        };
    }
}
