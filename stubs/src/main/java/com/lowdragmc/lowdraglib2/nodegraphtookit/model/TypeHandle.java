// Stand-in for NodeGraphTookit's type handle: a port/constant value type with id, Java class, default and optional codec.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public final class TypeHandle {
    private final String identification;
    private final Class<?> type;
    private final Supplier<?> defaultValue;
    private final @Nullable Codec<?> codec;

    public TypeHandle(String identification, Class<?> type, Supplier<?> defaultValue, @Nullable Codec<?> codec) {
        this.identification = identification;
        this.type = type;
        this.defaultValue = defaultValue;
        this.codec = codec;
    }

    public String getIdentification() {
        return identification;
    }

    public Class<?> getType() {
        return type;
    }

    public Object createDefaultValue() {
        return defaultValue.get();
    }

    public @Nullable Codec<?> getCodec() {
        return codec;
    }

    /** True when a value of this type may flow into {@code target} (same id, or a Java subtype). */
    public boolean isAssignableTo(TypeHandle target) {
        return identification.equals(target.identification) || boxed(target.type).isAssignableFrom(boxed(type));
    }

    public static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    @Override
    public String toString() {
        return identification;
    }
}
