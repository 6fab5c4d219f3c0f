// Stand-in for LDLib2's SyncValueHolder: a named, typed value with a ref to read/write it in persisted form.
package com.lowdragmc.lowdraglib2.syncdata;

import java.lang.reflect.Type;

public final class SyncValueHolder<T> {
    private T value;
    public final IManagedRef ref;

    @SuppressWarnings("unchecked")
    /** The name only labels the value; it is not kept. */
    public SyncValueHolder(String name, Type type, T value) {
        this.value = value;
        this.ref = IManagedRef.of(type, () -> this.value, v -> this.value = (T) v);
    }

    public T getValue() {
        return value;
    }
}
