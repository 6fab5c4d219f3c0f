// Stand-in for DataFixerUpper's DynamicOps (a data format for codecs), small working replacement for this project.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Primitive, list and map access for one data format. Numbers keep their Java type where the format
 * can (createInt gives an int tag in NBT, for example).
 */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> elements);

    /** Keys must be strings of this format. */
    T createMap(Map<T, T> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /** Value stored under {@code key} in a map, or an error when absent or not a map. */
    default DataResult<T> get(T input, String key) {
        return getMapValues(input).flatMap(entries -> entries
                .filter(pair -> getStringValue(pair.getFirst()).result().filter(key::equals).isPresent())
                .findFirst().map(pair -> DataResult.success(pair.getSecond()))
                .orElseGet(() -> DataResult.error(() -> "No key " + key + " in " + input)));
    }

    /** Copies a value of this format into another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);

    /** Shared conversion used by the formats: walks the value by its shape. */
    default <U> U convertGeneric(DynamicOps<U> outOps, T input) {
        var map = getMapValues(input);
        if (map.isSuccess()) {
            Map<U, U> out = new LinkedHashMap<>();
            map.getOrThrow().forEach(pair -> out.put(convertTo(outOps, pair.getFirst()), convertTo(outOps, pair.getSecond())));
            return outOps.createMap(out);
        }
        var list = getStream(input);
        if (list.isSuccess()) {
            return outOps.createList(list.getOrThrow().map(element -> convertTo(outOps, element)));
        }
        var string = getStringValue(input);
        if (string.isSuccess()) return outOps.createString(string.getOrThrow());
        var number = getNumberValue(input);
        if (number.isSuccess()) return outOps.createNumeric(number.getOrThrow());
        var bool = getBooleanValue(input);
        if (bool.isSuccess()) return outOps.createBoolean(bool.getOrThrow());
        return outOps.empty();
    }
}
