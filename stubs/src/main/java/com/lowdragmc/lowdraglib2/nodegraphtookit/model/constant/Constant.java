// Stand-in for NodeGraphTookit's Constant: a typed literal value (input literals, constant nodes, variable initial values).
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.constant;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.TypeHandle;
import com.mojang.serialization.Codec;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.jetbrains.annotations.Nullable;

public final class Constant {
    private final Type type;
    private final @Nullable TypeHandle typeHandle;
    private final @Nullable Codec<?> customCodec;
    private Object value;

    public Constant(Type type, @Nullable TypeHandle typeHandle, @Nullable Codec<?> customCodec, Object value) {
        this.type = type;
        this.typeHandle = typeHandle;
        this.customCodec = customCodec;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public @Nullable TypeHandle getTypeHandle() {
        return typeHandle;
    }

    @SuppressWarnings("unchecked")
    public @Nullable Codec<Object> getCustomCodec() {
        return (Codec<Object>) customCodec;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        if (!trySetValue(value)) throw new IllegalArgumentException("Value does not fit constant type " + type.getTypeName());
    }

    /** Stores the value when it is null or an instance of the constant's type. */
    public boolean trySetValue(Object value) {
        Type raw = type instanceof ParameterizedType p ? p.getRawType() : type;
        if (value != null && raw instanceof Class<?> c && !TypeHandle.boxed(c).isInstance(value)) return false;
        this.value = value;
        return true;
    }
}
