// Stand-in for DataFixerUpper's Codec (two-way conversion through DynamicOps), small working replacement for this project.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

public interface Codec<A> {
    /** Encodes {@code input}; {@code prefix} is the value to extend (usually {@code ops.empty()}). */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    /** Decodes a value, returning it with the remaining input. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    /** Codec of one primitive kind, from a reader and a writer of the format. */
    interface Primitive<A> extends Codec<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);

        <T> T write(DynamicOps<T> ops, A value);

        @Override
        default <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(write(ops, input));
        }

        @Override
        default <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(value -> Pair.of(value, ops.empty()));
        }
    }

    Codec<Boolean> BOOL = new Primitive<>() {
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
        public <T> T write(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }
    };
    Codec<Double> DOUBLE = new Primitive<>() {
        public <T> DataResult<Double> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::doubleValue); }
        public <T> T write(DynamicOps<T> ops, Double value) { return ops.createDouble(value); }
    };
}
