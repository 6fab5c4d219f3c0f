// Stand-in for LDLib2's AutoRegistry: a registry filled from the classes annotated for it (found by AnnotationScanner).
package com.lowdragmc.lowdraglib2.registry;

import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegister;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.utils.AnnotationScanner;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Entries are discovered lazily on first use: every class with annotation {@code A} whose registry id
 * matches and which is a {@code V}; the value is made by the factory (for the two factories below a
 * supplier calling the no-arg constructor). Order is by entry name.
 */
public final class AutoRegistry<A extends Annotation, V, T> implements Iterable<AutoRegistry.Holder<A, V, T>> {
    public record Holder<A extends Annotation, V, T>(String name, A annotation, Class<? extends V> type, T value) {
    }

    private final String id;
    private final Class<A> annotation;
    private final Class<V> base;
    private final Function<A, String> registryOf, nameOf;
    private final BiFunction<A, Class<? extends V>, T> factory;
    private List<Holder<A, V, T>> holders;

    public AutoRegistry(String id, Class<A> annotation, Function<A, String> registryOf, Function<A, String> nameOf,
                        Class<V> base, BiFunction<A, Class<? extends V>, T> factory) {
        this.id = id;
        this.annotation = annotation;
        this.registryOf = registryOf;
        this.nameOf = nameOf;
        this.base = base;
        this.factory = factory;
    }

    public static <V> AutoRegistry<LDLRegister, V, Supplier<V>> ldlRegister(String id, Class<V> base) {
        return new AutoRegistry<>(id, LDLRegister.class, LDLRegister::registry, LDLRegister::name, base,
                (a, type) -> () -> create(type));
    }

    public static <V> AutoRegistry<LDLRegisterClient, V, Supplier<V>> ldlRegisterClient(String id, Class<V> base) {
        return new AutoRegistry<>(id, LDLRegisterClient.class, LDLRegisterClient::registry, LDLRegisterClient::name, base,
                (a, type) -> () -> create(type));
    }

    private synchronized List<Holder<A, V, T>> holders() {
        if (holders == null) {
            var found = new ArrayList<Holder<A, V, T>>();
            for (Class<?> type : AnnotationScanner.classesWith(annotation)) {
                A a = type.getAnnotation(annotation);
                if (!id.equals(registryOf.apply(a))) continue;
                if (!base.isAssignableFrom(type))
                    throw new IllegalStateException(type.getName() + " is registered in " + id + " but is not a " + base.getName());
                String name = nameOf.apply(a);
                if (found.stream().anyMatch(h -> h.name().equals(name)))
                    throw new IllegalStateException("Duplicate entry " + name + " in " + id);
                Class<? extends V> entry = type.asSubclass(base);
                found.add(new Holder<>(name, a, entry, factory.apply(a, entry)));
            }
            found.sort((x, y) -> x.name().compareTo(y.name()));
            holders = List.copyOf(found);
        }
        return holders;
    }

    public Optional<Holder<A, V, T>> get(String name) {
        return holders().stream().filter(h -> h.name().equals(name)).findFirst();
    }

    @Override
    public Iterator<Holder<A, V, T>> iterator() {
        return holders().iterator();
    }

    private static <V> V create(Class<? extends V> type) {
        try {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
