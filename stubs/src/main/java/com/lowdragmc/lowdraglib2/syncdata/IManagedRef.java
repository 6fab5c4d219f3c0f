// Stand-in for LDLib2's managed-field ref: reads/writes one value in its persisted form through any DynamicOps.
package com.lowdragmc.lowdraglib2.syncdata;

import com.lowdragmc.lowdraglib2.utils.PersistedParser;
import com.mojang.serialization.DynamicOps;

import java.lang.reflect.Type;
import java.util.function.Consumer;
import java.util.function.Supplier;

public interface IManagedRef {
    /** The encoded value, or null when the value is null or its type has no persisted form. */
    <T> T readPersisted(DynamicOps<T> ops);

    <T> void writePersisted(DynamicOps<T> ops, T value);

    static IManagedRef of(Type type, Supplier<Object> getter, Consumer<Object> setter) {
        return new IManagedRef() {
            @Override
            public <T> T readPersisted(DynamicOps<T> ops) {
                return PersistedParser.encode(ops, type, getter.get());
            }

            @Override
            public <T> void writePersisted(DynamicOps<T> ops, T value) {
                setter.accept(PersistedParser.decode(ops, type, value, getter.get()));
            }
        };
    }
}
