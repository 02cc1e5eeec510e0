/* Stand-in for the Paper server API: typed custom data on an item, by NamespacedKey; reading a value with another type than it was stored with throws IllegalArgumentException. */
package org.bukkit.persistence;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public PersistentDataContainer() {}

    /** A copy of another container. */
    public PersistentDataContainer(PersistentDataContainer other) { values.putAll(other.values); }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || value == null) throw new IllegalArgumentException("key and value must not be null");
        values.put(key, type.getComplexType().cast(value));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getComplexType().isInstance(v)) {
            throw new IllegalArgumentException(key + " holds a " + v.getClass().getSimpleName() + ", not a " + type);
        }
        return type.getComplexType().cast(v);
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C v = get(key, type);
        return v == null ? defaultValue : v;
    }

    /** Whether the key holds a value of this type. */
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public void remove(NamespacedKey key) { values.remove(key); }
    public Set<NamespacedKey> getKeys() { return Collections.unmodifiableSet(values.keySet()); }
    public boolean isEmpty() { return values.isEmpty(); }
    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
