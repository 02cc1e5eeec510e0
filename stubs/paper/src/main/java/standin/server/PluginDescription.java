/*
 * Part of the plain stand-in server (not a real Paper server): reads a plugin's plugin.yml with
 * SnakeYAML (name, version, main, folia-supported, commands with aliases, usage and permission,
 * permissions with their defaults and children) and serves it as the plugin's PluginMeta.
 */
package standin.server;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads only name, version, main, description, api-version, folia-supported, authors, commands and
 * permissions. Keys such as depend, softdepend and load are ignored, and any name is accepted.
 * Paper's plugin.yml parser reads those keys and rejects names with characters other than letters,
 * digits, space, underscore, dot and dash. It also reports a bad file as
 * InvalidDescriptionException, where this gives IllegalArgumentException.
 */
final class PluginDescription implements PluginMeta {

    record CommandInfo(String name, String description, String usage, List<String> aliases,
                       String permission, String permissionMessage) {
    }

    record PermissionInfo(String node, String defaultValue, Map<String, Boolean> children) {
    }

    final String name;
    final String version;
    final String main;
    final String description;
    final String apiVersion;
    final boolean foliaSupported;
    final List<String> authors;
    final Map<String, CommandInfo> commands = new LinkedHashMap<>();
    final Map<String, PermissionInfo> permissions = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    PluginDescription(InputStream in) {
        Object loaded = new Yaml().load(in);
        if (!(loaded instanceof Map<?, ?> root)) throw new IllegalArgumentException("plugin.yml is not a YAML map");
        name = required(root, "name");
        version = required(root, "version");
        main = required(root, "main");
        description = str(root.get("description"));
        apiVersion = str(root.get("api-version"));
        foliaSupported = Boolean.parseBoolean(String.valueOf(root.get("folia-supported")));
        List<String> who = new ArrayList<>(list(root.get("authors")));
        if (root.get("author") != null) who.add(0, str(root.get("author")));
        authors = List.copyOf(who);
        if (root.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> {
                Map<String, Object> c = v instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                String cmd = String.valueOf(k).toLowerCase(Locale.ROOT);
                commands.put(cmd, new CommandInfo(cmd, str(c.get("description")), str(c.get("usage")),
                        list(c.get("aliases")).stream().map(a -> a.toLowerCase(Locale.ROOT)).toList(),
                        str(c.get("permission")), str(c.get("permission-message"))));
            });
        }
        if (root.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> {
                Map<String, Object> p = v instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (p.get("children") instanceof Map<?, ?> ch) {
                    ch.forEach((ck, cv) -> children.put(String.valueOf(ck), !"false".equals(String.valueOf(cv))));
                } else {
                    list(p.get("children")).forEach(c -> children.put(c, true));
                }
                String def = p.get("default") == null ? "op" : String.valueOf(p.get("default")).toLowerCase(Locale.ROOT);
                permissions.put(String.valueOf(k), new PermissionInfo(String.valueOf(k), def, children));
            });
        }
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    @Override public String getMainClass() { return main; }

    /** The command declared under this name or alias, or null. */
    CommandInfo command(String label) {
        String l = label.toLowerCase(Locale.ROOT);
        CommandInfo c = commands.get(l);
        if (c != null) return c;
        for (CommandInfo info : commands.values()) if (info.aliases().contains(l)) return info;
        return null;
    }

    private static String required(Map<?, ?> root, String key) {
        Object v = root.get(key);
        if (v == null) throw new IllegalArgumentException("plugin.yml has no '" + key + "'");
        return String.valueOf(v);
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static List<String> list(Object o) {
        if (o == null) return List.of();
        if (o instanceof List<?> l) return l.stream().map(String::valueOf).toList();
        return List.of(String.valueOf(o));
    }
}
