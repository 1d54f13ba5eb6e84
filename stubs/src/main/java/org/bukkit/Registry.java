// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;

import standin.server.Registries;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Enchantment> ENCHANTMENT = Registries.of(Enchantment.class);
    Registry<Sound> SOUNDS = Registries.of(Sound.class);

    T get(NamespacedKey key);
}
