// Stand-in server (not the real Paper server): the in-memory server behind the Paper API stand-in.
package standin.server;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;

/** The keyed constants (sounds, attributes, enchantments) and the registries that list them. */
public final class Registries {

    private Registries() {}

    private record SoundImpl(NamespacedKey key) implements Sound {
        @Override
        public NamespacedKey getKey() { return key; }

        @Override
        public String toString() { return key.asString(); }
    }

    private record AttributeImpl(NamespacedKey key) implements Attribute {
        @Override
        public NamespacedKey getKey() { return key; }
    }

    private static final class EnchantmentImpl extends Enchantment {
        private final NamespacedKey key;
        private final int maxLevel;

        EnchantmentImpl(NamespacedKey key, int maxLevel) {
            this.key = key;
            this.maxLevel = maxLevel;
        }

        @Override
        public NamespacedKey getKey() { return key; }

        @Override
        public int getMaxLevel() { return maxLevel; }

        @Override
        public String toString() { return "Enchantment[" + key + "]"; }
    }

    public static Sound sound(String key) { return new SoundImpl(NamespacedKey.minecraft(key)); }

    public static Attribute attribute(String key) { return new AttributeImpl(NamespacedKey.minecraft(key)); }

    /**
     * The maximum level is whatever the caller passes, whereas Paper reads it from the server's
     * enchantment data.
     */
    public static Enchantment enchantment(String key, int maxLevel) {
        return new EnchantmentImpl(NamespacedKey.minecraft(key), maxLevel);
    }

    /** A registry of the public constants the given type declares, read on first use. */
    public static <T extends Keyed> Registry<T> of(Class<T> type) { return new ConstantRegistry<>(type); }

    /**
     * Unlike Paper's server-backed registries, this one lists only the non-null public static
     * fields of the given type, keyed by each value's own key.
     */
    private static final class ConstantRegistry<T extends Keyed> implements Registry<T> {
        private final Class<T> type;
        private volatile Map<NamespacedKey, T> entries;

        ConstantRegistry(Class<T> type) {
            this.type = type;
        }

        // Read lazily: the constants are not yet set while their own class is initialising.
        private Map<NamespacedKey, T> entries() {
            Map<NamespacedKey, T> map = entries;
            if (map != null) return map;
            map = new LinkedHashMap<>();
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || !type.isAssignableFrom(field.getType())) continue;
                try {
                    T value = type.cast(field.get(null));
                    if (value != null) map.put(value.getKey(), value);
                } catch (IllegalAccessException ignored) {
                    // public fields only
                }
            }
            entries = map;
            return map;
        }

        @Override
        public T get(NamespacedKey key) { return key == null ? null : entries().get(key); }

        @Override
        public Iterator<T> iterator() { return entries().values().iterator(); }
    }
}
