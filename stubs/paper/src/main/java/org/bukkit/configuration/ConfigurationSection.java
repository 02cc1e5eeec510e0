/* Stand-in for the Paper server API: a tree of configuration values addressed by dotted paths ("a.b.c"); nested maps are sections and keys keep insertion order. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected ConfigurationSection() {}

    /** This section's own keys, or with deep every path below it. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection s) {
                for (String sub : s.getKeys(true)) keys.add(key + "." + sub);
            }
        });
        return keys;
    }

    public boolean contains(String path) { return get(path) != null; }

    /** The value or section at the path, or null; "" is this section. */
    public Object get(String path) { return get(path, null); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        String[] parts = path.split("\\.", -1);
        ConfigurationSection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.values.get(parts[i]) instanceof ConfigurationSection next)) return def;
            s = next;
        }
        Object v = s.values.get(parts[parts.length - 1]);
        return v == null ? def : v;
    }

    /** Creates sections along the path as needed; null removes the value; a Map becomes a section. */
    public void set(String path, Object value) {
        if (path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        String[] parts = path.split("\\.", -1);
        ConfigurationSection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = s.values.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection();
                s.values.put(parts[i], next);
            }
            s = (ConfigurationSection) next;
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            s.values.remove(last);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = new ConfigurationSection();
            map.forEach((k, v) -> {
                if (v != null) section.set(String.valueOf(k), v);
            });
            s.values.put(last, section);
        } else {
            s.values.put(last, value);
        }
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    /** The section at the path, or null when there is none (or a plain value is there). */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isList(String path) { return get(path) instanceof List; }

    /** The list's strings, numbers and booleans as text; empty when there is no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
            }
        }
        return out;
    }

    public String getString(String path) { return getString(path, null); }

    /** Strings, numbers and booleans as text; def for anything else or nothing. */
    public String getString(String path, String def) {
        Object v = get(path);
        return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character ? v.toString() : def;
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return getLong(path, 0L); }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    /** Plain nested maps of this section, for writing out. */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toPlainMap() : v));
        return out;
    }

    /** Removes every value. */
    protected void clear() { values.clear(); }

    @Override public String toString() { return getClass().getSimpleName() + toPlainMap(); }
}
