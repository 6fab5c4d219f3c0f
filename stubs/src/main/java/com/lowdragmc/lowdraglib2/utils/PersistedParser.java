// Stand-in for LDLib2's PersistedParser: (de)serialises @Persisted fields by reflection through any DynamicOps.
package com.lowdragmc.lowdraglib2.utils;

import com.google.gson.JsonElement;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A persisted object is a map of its @Persisted fields (key = field name; superclass fields first).
 * Values: primitives and boxes, String, enums (by name), UUID and ResourceLocation (as strings), NBT
 * tags and JSON elements (converted), collections (lists), nested IPersistedSerializable objects
 * (maps; decoded in place when the field already holds one) and any type with a static
 * {@code CODEC} field. Null values and types without a form are left out.
 */
public final class PersistedParser {
    private static final ClassValue<List<Field>> FIELDS = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            var result = new ArrayList<Field>();
            if (type.getSuperclass() != null) result.addAll(get(type.getSuperclass()));
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && persistedKey(field) != null) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
            return List.copyOf(result);
        }
    };

    /** The key a field is saved under, or null when it is not persisted. */
    public static @Nullable String persistedKey(Field field) {
        return field.isAnnotationPresent(Persisted.class) ? field.getName() : null;
    }

    /** A codec that encodes the persisted fields and decodes into a fresh {@code factory} instance. */
    public static <A> Codec<A> createCodec(Supplier<A> factory) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                try {
                    return DataResult.success(serialize(ops, input));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> String.valueOf(e.getMessage()));
                }
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                try {
                    A value = factory.get();
                    deserialize(ops, input, value, null);
                    return DataResult.success(Pair.of(value, input));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> String.valueOf(e.getMessage()));
                }
            }
        };
    }

    public static <T> T serialize(DynamicOps<T> ops, Object object) {
        Map<T, T> map = new LinkedHashMap<>();
        for (Field field : FIELDS.get(object.getClass())) {
            T value = encode(ops, field.getGenericType(), get(field, object));
            if (value != null) map.put(ops.createString(persistedKey(field)), value);
        }
        return ops.createMap(map);
    }

    /**
     * Writes the fields present in {@code data} into {@code object}; others keep their values. The
     * provider is not needed beyond the ops (which are registry-aware when made from it).
     */
    public static <T> void deserialize(DynamicOps<T> ops, T data, Object object, @Nullable HolderLookup.Provider provider) {
        for (Field field : FIELDS.get(object.getClass())) {
            var value = ops.get(data, persistedKey(field)).result();
            if (value.isEmpty()) continue;
            Object current = get(field, object);
            Object decoded = decode(ops, field.getGenericType(), value.get(), current);
            if (decoded != current) {
                try {
                    field.set(object, decoded);
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("Cannot write persisted field: " + field.getName(), e);
                }
            }
        }
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot read persisted field: " + field.getName(), e);
        }
    }

    /** Encodes one value of the declared type; null when the value is null or has no persisted form. */
    public static <T> @Nullable T encode(DynamicOps<T> ops, Type type, @Nullable Object value) {
        if (value == null) return null;
        if (value instanceof Boolean b) return ops.createBoolean(b);
        if (value instanceof Byte b) return ops.createByte(b);
        if (value instanceof Short s) return ops.createShort(s);
        if (value instanceof Integer i) return ops.createInt(i);
        if (value instanceof Long l) return ops.createLong(l);
        if (value instanceof Float f) return ops.createFloat(f);
        if (value instanceof Double d) return ops.createDouble(d);
        if (value instanceof String || value instanceof Character || value instanceof UUID || value instanceof ResourceLocation)
            return ops.createString(value.toString());
        if (value instanceof Enum<?> e) return ops.createString(e.name());
        if (value instanceof Tag tag) return NbtOps.INSTANCE.convertTo(ops, tag);
        if (value instanceof JsonElement json) return JsonOps.INSTANCE.convertTo(ops, json);
        if (value instanceof Collection<?> collection) {
            Type element = typeArgument(type, 0);
            var list = new ArrayList<T>();
            for (Object item : collection) {
                T encoded = encode(ops, element, item);
                if (encoded == null) return null;
                list.add(encoded);
            }
            return ops.createList(list.stream());
        }
        if (value instanceof IPersistedSerializable) return serialize(ops, value);
        Codec<Object> codec = staticCodec(value.getClass());
        if (codec == null && type instanceof Class<?> declared) codec = staticCodec(declared);
        if (codec == null) return null;
        return codec.encodeStart(ops, value).result().orElse(null);
    }

    /** Decodes one value of the declared type; {@code current} is filled in place for persisted objects. */
    @SuppressWarnings("unchecked")
    public static <T> Object decode(DynamicOps<T> ops, Type type, T data, @Nullable Object current) {
        Class<?> raw = rawClass(type);
        if (raw == boolean.class || raw == Boolean.class) return ok(ops.getBooleanValue(data), type);
        if ((raw.isPrimitive() && raw != char.class) || Number.class.isAssignableFrom(raw)) {
            Number n = ok(ops.getNumberValue(data), type);
            if (raw == byte.class || raw == Byte.class) return n.byteValue();
            if (raw == short.class || raw == Short.class) return n.shortValue();
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == long.class || raw == Long.class) return n.longValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            return n;
        }
        if (raw == String.class) return ok(ops.getStringValue(data), type);
        if (raw == char.class || raw == Character.class) {
            String s = ok(ops.getStringValue(data), type);
            if (s.length() != 1) throw new IllegalArgumentException("Not a character: " + s);
            return s.charAt(0);
        }
        if (raw.isEnum()) {
            String name = ok(ops.getStringValue(data), type);
            for (Object constant : raw.getEnumConstants()) if (((Enum<?>) constant).name().equals(name)) return constant;
            throw new IllegalArgumentException("Unknown " + raw.getSimpleName() + ": " + name);
        }
        if (raw == UUID.class) return UUID.fromString(ok(ops.getStringValue(data), type));
        if (raw == ResourceLocation.class) {
            String s = ok(ops.getStringValue(data), type);
            ResourceLocation id = ResourceLocation.tryParse(s);
            if (id == null) throw new IllegalArgumentException("Invalid id: " + s);
            return id;
        }
        if (Tag.class.isAssignableFrom(raw)) return requireType(raw, ops.convertTo(NbtOps.INSTANCE, data));
        if (JsonElement.class.isAssignableFrom(raw)) return requireType(raw, ops.convertTo(JsonOps.INSTANCE, data));
        if (Collection.class.isAssignableFrom(raw)) {
            Type element = typeArgument(type, 0);
            Collection<Object> result = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            if (!raw.isInterface() && !Modifier.isAbstract(raw.getModifiers())) result = (Collection<Object>) newInstance(raw);
            for (T item : ok(ops.getStream(data), type).toList()) result.add(decode(ops, element, item, null));
            return result;
        }
        if (IPersistedSerializable.class.isAssignableFrom(raw)) {
            Object target = raw.isInstance(current) ? current : newInstance(raw);
            deserialize(ops, data, target, null);
            return target;
        }
        Codec<Object> codec = staticCodec(raw);
        if (codec == null) throw new IllegalArgumentException("No persisted form for " + type.getTypeName());
        return codec.parse(ops, data).getOrThrow(message -> new IllegalArgumentException(String.valueOf(message)));
    }

    private static <R> R ok(DataResult<R> result, Type type) {
        return result.result().orElseThrow(() -> new IllegalArgumentException("Invalid value for " + type.getTypeName()));
    }

    private static Object requireType(Class<?> raw, Object value) {
        if (!raw.isInstance(value)) throw new IllegalArgumentException("Expected " + raw.getSimpleName());
        return value;
    }

    private static Object newInstance(Class<?> raw) {
        try {
            var constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + raw.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static @Nullable Codec<Object> staticCodec(Class<?> type) {
        try {
            Field field = type.getField("CODEC");
            return Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof Codec<?> codec ? (Codec<Object>) codec : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    static Class<?> rawClass(Type type) {
        if (type instanceof Class<?> c) return c;
        if (type instanceof ParameterizedType p) return rawClass(p.getRawType());
        if (type instanceof WildcardType w) return rawClass(w.getUpperBounds()[0]);
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        return type instanceof ParameterizedType p ? p.getActualTypeArguments()[index] : Object.class;
    }
}
