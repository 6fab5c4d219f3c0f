/*
 * Builds strict JSON Schema object definitions and reads typed fields back out of a JsonObject.
 * Any value of the wrong shape throws IllegalArgumentException. A schema starts with object(),
 * gains fields through property() and marks them with required(). Input is first screened with
 * keys() and then read one field at a time with the typed getters.
 */
package com.welnenia.gui.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Set;

public final class AiJson {
    private AiJson() {}

    /**
     * Creates a schema that rejects undeclared keys. property() needs the empty properties object
     * made here, so it must be given a schema from this method.
     */
    public static JsonObject object() {
        var object = new JsonObject();
        object.addProperty("type", "object");
        object.add("properties", new JsonObject());
        object.addProperty("additionalProperties", false);
        return object;
    }

    /**
     * Returns the new property node so the caller can add more keywords to it.
     */
    public static JsonObject property(JsonObject schema, String name, String type, String description) {
        var property = new JsonObject();
        property.addProperty("type", type);
        property.addProperty("description", description);
        schema.getAsJsonObject("properties").add(name, property);
        return property;
    }

    /**
     * Each call replaces the required array left by an earlier call instead of adding to it.
     */
    public static void required(JsonObject schema, String... names) {
        var required = new JsonArray();
        for (var name : names) required.add(name);
        schema.add("required", required);
    }

    /**
     * Rejects only extra keys; a missing key is left for the field getter to report. Duplicate
     * names in allowed do no harm because Set.copyOf collapses them.
     */
    public static void keys(JsonObject input, String... allowed) {
        var set = Set.copyOf(Arrays.asList(allowed));
        for (var key : input.keySet()) if (!set.contains(key)) throw new IllegalArgumentException("Unknown field: " + key);
    }

    public static String string(JsonObject input, String key, int max) {
        var value = input.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("Expected string: " + key);
        var result = value.getAsString();
        if (result.length() > max) throw new IllegalArgumentException("Too long: " + key);
        return result;
    }

    public static String string(JsonObject input, String key) {
        return string(input, key, Integer.MAX_VALUE);
    }

    /**
     * An absent key returns defaultValue with no range check. A present null, string, fraction or
     * out-of-range number fails: 3.0 gives 3, while 3.5 makes intValueExact throw.
     */
    public static int integer(JsonObject input, String key, int defaultValue, int min, int max) {
        if (!input.has(key)) return defaultValue;
        try {
            var value = input.get(key);
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                throw new ArithmeticException();
            }
            var result = value.getAsBigDecimal().intValueExact();
            if (result < min || result > max) throw new ArithmeticException();
            return result;
        } catch (RuntimeException ignored) {
            throw new IllegalArgumentException("Expected integer " + key + " in [" + min + ", " + max + "]");
        }
    }

    /**
     * Accepts only a JSON boolean, so the string "true" is rejected.
     */
    public static boolean bool(JsonObject input, String key) {
        var value = input.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("Expected boolean: " + key);
        return value.getAsBoolean();
    }
}
