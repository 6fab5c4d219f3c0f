// Stand-in for LDLib2's ManagedFieldUtils: makes keys for managed fields and refs bound to an owner object.
package com.lowdragmc.lowdraglib2.syncdata;

import java.lang.reflect.Field;

public final class ManagedFieldUtils {
    public record FieldKey(Field field) {
        public IManagedRef createRef(Object owner) {
            field.setAccessible(true);
            return IManagedRef.of(field.getGenericType(), () -> {
                try {
                    return field.get(owner);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }, value -> {
                try {
                    field.set(owner, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    public static FieldKey createKey(Field field) {
        return new FieldKey(field);
    }
}
