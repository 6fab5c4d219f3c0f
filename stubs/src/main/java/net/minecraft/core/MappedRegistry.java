// Stand-in for Minecraft's MappedRegistry (the registry implementation), small working replacement for this project.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private volatile Map<TagKey<T>, HolderSet.Named<T>> tags = Map.of();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Registration stays open at any time because this stub has no freezing step, whereas
     * Minecraft's MappedRegistry refuses new entries once it is frozen.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> id, T value) {
        if (byId.containsKey(id.location())) {
            throw new IllegalStateException("Duplicate registration " + id);
        }
        var holder = new Holder.Reference<>(id, value);
        byId.put(id.location(), holder);
        byValue.put(value, holder);
        return holder;
    }

    /** Replaces all tags of this registry; every holder learns the tags it belongs to. */
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        Map<TagKey<T>, HolderSet.Named<T>> bound = new LinkedHashMap<>();
        Map<Holder.Reference<T>, Set<TagKey<T>>> perHolder = new IdentityHashMap<>();
        byId.values().forEach(holder -> perHolder.put(holder, new LinkedHashSet<>()));
        newTags.forEach((tag, members) -> {
            bound.put(tag, new HolderSet.Named<>(List.copyOf(members)));
            members.forEach(member -> {
                if (member instanceof Holder.Reference<T> ref && perHolder.containsKey(ref)) perHolder.get(ref).add(tag);
            });
        });
        perHolder.forEach(Holder.Reference::bindTags);
        tags = Collections.unmodifiableMap(bound);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T get(ResourceLocation id) {
        var holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public ResourceLocation getKey(T value) {
        var holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return List.copyOf(byId.values()).stream();
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public Stream<TagKey<T>> getTagNames() {
        return tags.keySet().stream();
    }

    @Override
    public Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags() {
        return tags.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
    }

    @Override
    public Iterator<T> iterator() {
        return holders().map(Holder::value).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
