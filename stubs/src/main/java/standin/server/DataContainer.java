// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Tagged values kept on an entity, item or block. */
final class DataContainer implements PersistentDataContainer {

    final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // Keeps the complex value itself, so the type's primitive conversions never run, unlike
        // Bukkit, which stores the primitive form and converts back on get.
        values.put(Objects.requireNonNull(key), type.getComplexType().cast(Objects.requireNonNull(value)));
    }

    @Override
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The value at " + key + " is not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    @Override
    public synchronized boolean isEmpty() { return values.isEmpty(); }

    synchronized DataContainer copy() {
        DataContainer copy = new DataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public synchronized boolean equals(Object o) { return o instanceof DataContainer d && d.values.equals(values); }

    @Override
    public synchronized int hashCode() { return values.hashCode(); }
}
