// Stand-in for NeoForge's DeferredRegister (a mod's entries for one registry, made when the mod bus registers).
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

import org.jetbrains.annotations.Nullable;

public class DeferredRegister<T> {
    private static final Map<ResourceLocation, Object> BY_ID = new ConcurrentHashMap<>();
    private static final Map<Object, ResourceLocation> IDS = new ConcurrentHashMap<>();
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<ResourceLocation, DeferredHolder<T, ?>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        DeferredHolder<T, I> holder = new DeferredHolder<>(id, factory);
        if (entries.putIfAbsent(id, holder) != null) throw new IllegalArgumentException("Duplicate registration " + id);
        return holder;
    }

    /** Makes every entry now (the mod bus registration phase). */
    public void register(IEventBus modBus) {
        entries.values().forEach(DeferredHolder::get);
    }

    static void record(ResourceLocation id, Object value) {
        BY_ID.put(id, value);
        IDS.put(value, id);
    }

    /** Stand-in lookup: the id an entry was registered under (used to save attachments). */
    @Nullable
    public static ResourceLocation getRegisteredId(Object value) {
        return IDS.get(value);
    }

    /** Stand-in lookup: the entry registered under an id. */
    @Nullable
    public static Object getRegistered(ResourceLocation id) {
        return BY_ID.get(id);
    }
}
