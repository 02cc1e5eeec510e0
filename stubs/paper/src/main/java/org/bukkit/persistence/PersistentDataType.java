/* Stand-in for the Paper server API: the value types a PersistentDataContainer stores. */
package org.bukkit.persistence;

/**
 * Unlike Bukkit's interface, this stub class has only two types and no primitive conversion.
 */
public final class PersistentDataType<P, C> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(Integer.class);

    private final Class<C> type;

    @SuppressWarnings("unchecked")
    private PersistentDataType(Class<?> type) { this.type = (Class<C>) type; }

    public Class<C> getComplexType() { return type; }
    @Override public String toString() { return type.getSimpleName(); }
}
