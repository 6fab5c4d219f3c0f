// Stand-in for NeoForge's DeferredHolder (a registered entry, made on first use).
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * First get() runs the factory here; NeoForge's holder reads its registry entry instead.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private final Supplier<? extends T> factory;
    private volatile T value;

    DeferredHolder(ResourceLocation id, Supplier<? extends T> factory) {
        this.id = id;
        this.factory = factory;
    }

    @Override
    public T get() {
        T result = value;
        if (result == null) {
            synchronized (this) {
                if (value == null) {
                    value = factory.get();
                    DeferredRegister.record(id, value);
                }
                result = value;
            }
        }
        return result;
    }
}
