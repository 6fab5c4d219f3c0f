// Stand-in for Minecraft's RegistryAccess (a set of registries, e.g. one world's), small working replacement for this project.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    Stream<RegistryEntry<?>> registries();

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
    }

    /** Immutable set of registries, looked up by registry key. */
    final class Frozen implements RegistryAccess {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        public Frozen(List<? extends Registry<?>> registries) {
            // In this stub a later registry with the same key silently replaces the earlier one;
            // Minecraft's immutable registry access throws on duplicate keys.
            registries.forEach(registry -> this.registries.put(registry.key(), registry));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }

        @Override
        public Stream<RegistryEntry<?>> registries() {
            return registries.values().stream().map(Frozen::entry);
        }

        private static <T> RegistryEntry<T> entry(Registry<T> registry) {
            return new RegistryEntry<>(registry.key(), registry);
        }
    }
}
