/*
 * Exposes an object's persisted fields as JSON. It reads them into JSON objects, derives a schema
 * with defaults, ranges, descriptions and enum values, and applies JSON patches back onto the
 * object. All access goes through the persisted keys and managed refs of the lowdraglib2 sync-data
 * system, using JSON and NBT ops built from the frozen registry. update reads the current state
 * and merges the patch, then writes it. It then re-reads the object to confirm each requested
 * value round-tripped and checks numeric ranges, writing back the saved NBT of the touched fields
 * if any check throws. Node-graph constants get the same check-write-verify sequence, and page
 * filters and slices JSON rows for paged listings.
 */
package com.welnenia.gui.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.configurator.annotation.ConfigNumber;
import com.lowdragmc.lowdraglib2.configurator.annotation.Configurable;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.constant.Constant;
import com.lowdragmc.lowdraglib2.syncdata.IManagedRef;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.ManagedFieldUtils;
import com.lowdragmc.lowdraglib2.syncdata.SyncValueHolder;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ManagedCodec;
import com.lowdragmc.lowdraglib2.syncdata.annotation.ReadOnlyManaged;
import com.lowdragmc.lowdraglib2.utils.PersistedParser;
import com.mojang.serialization.JsonOps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;

public final class AiStructuredData {
    private AiStructuredData() {
    }

    /**
     * Returns one JSON member per persisted field, keyed by its persisted key, and drops fields
     * whose encoding is null. Nested IPersistedSerializable values, bare or inside collections,
     * are read again recursively so their own persisted fields appear. Fields annotated with
     * ManagedCodec or ReadOnlyManaged keep their own encoding unchanged.
     */
    public static JsonObject read(Object object) {
        RegistryAccess provider = Platform.getFrozenRegistry();
        RegistryOps<JsonElement> ops = provider.createSerializationContext(JsonOps.INSTANCE);
        JsonObject result = new JsonObject();
        for (var field : fields(object)) {
            String key = PersistedParser.persistedKey(field);
            var managedKey = ManagedFieldUtils.createKey(field);
            JsonElement encoded = managedKey.createRef(object).readPersisted(ops);
            try {
                Object raw = field.get(object);
                if (!field.isAnnotationPresent(ManagedCodec.class) && !field.isAnnotationPresent(ReadOnlyManaged.class)) {
                    if (raw instanceof IPersistedSerializable) {
                        encoded = read(raw);
                    } else if (raw instanceof Collection<?> collection && encoded != null && encoded.isJsonArray()
                            && encoded.getAsJsonArray().size() == collection.size()) {
                        // The array is rebuilt only when the encoded array has exactly one entry
                        // per collection element, so index i lines up with iteration order. A
                        // 3-element list encoded as a 3-entry array is rebuilt, while a size
                        // mismatch keeps the plain encoding.
                        JsonArray full = new JsonArray();
                        int i = 0;
                        for (Object element : collection) {
                            full.add(element instanceof IPersistedSerializable ? read(element) : encoded.getAsJsonArray().get(i));
                            i++;
                        }
                        encoded = full;
                    }
                }
                if (encoded != null) result.add(key, encoded);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot read persisted field: " + key, e);
            }
        }
        return result;
    }

    /**
     * Collects non-static fields that have a persisted key, starting at the runtime class and
     * walking up the superclass chain, so subclass fields come before inherited ones. Each field
     * is made accessible for the reflective get calls in read and validateRanges.
     */
    private static List<Field> fields(Object object) {
        List<Field> result = new ArrayList<>();
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && PersistedParser.persistedKey(field) != null) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }

    /**
     * Starts from a schema inferred from the current values, so each property's default is the
     * present value. It then enriches top-level properties: a ConfigNumber range becomes minimum
     * and maximum, a Configurable name is translated into a description, and enum fields list
     * every constant.
     */
    public static JsonObject schema(Object object) {
        JsonObject result = infer(read(object));
        for (var field : fields(object)) {
            // infer creates "properties" for an object through AiJson.object(). A field that read
            // omitted has no property here and is skipped.
            JsonObject property = result.getAsJsonObject("properties").getAsJsonObject(PersistedParser.persistedKey(field));
            if (property == null) continue;
            ConfigNumber number = field.getAnnotation(ConfigNumber.class);
            if (number != null) {
                property.addProperty("minimum", number.range()[0]);
                property.addProperty("maximum", number.range()[1]);
            }
            Configurable configurable = field.getAnnotation(Configurable.class);
            if (configurable != null) property.addProperty("description", Component.translatable(configurable.name()).getString());
            if (field.getType().isEnum()) {
                JsonArray values = new JsonArray();
                for (Object constant : field.getType().getEnumConstants()) {
                    var ops = Platform.getFrozenRegistry().createSerializationContext(JsonOps.INSTANCE);
                    // Each constant is encoded through a temporary SyncValueHolder of the field's
                    // generic type, not by its Java name.
                    values.add(new SyncValueHolder<>("value", field.getGenericType(), constant).ref.readPersisted(ops));
                }
                property.add("enum", values);
            }
        }
        return result;
    }

    /**
     * Derives a schema from an example value. Objects recurse per member, and arrays take their
     * item schema from the first element only; an empty array gets an empty item schema.
     * Primitives map to boolean, number or string, and every level carries a copy of the value as
     * its default. A JSON null yields a schema with only a default.
     */
    private static JsonObject infer(JsonElement value) {
        JsonObject schema = new JsonObject();
        if (value.isJsonObject()) {
            schema = AiJson.object();
            for (var entry : value.getAsJsonObject().entrySet()) {
                schema.getAsJsonObject("properties").add(entry.getKey(), infer(entry.getValue()));
            }
        } else if (value.isJsonArray()) {
            schema.addProperty("type", "array");
            schema.add("items", value.getAsJsonArray().isEmpty() ? new JsonObject() : infer(value.getAsJsonArray().get(0)));
        } else if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            schema.addProperty("type", primitive.isBoolean() ? "boolean" : primitive.isNumber() ? "number" : "string");
        }
        schema.add("default", value.deepCopy());
        return schema;
    }

    /**
     * Applies a partial JSON patch. merge rejects unknown top-level keys before anything is
     * written. For each top-level key of changes, changed holds that field's whole merged value.
     * So the patch {"a":{"b":1}} writes all of "a" with only "b" replaced.
     */
    public static void update(Object object, JsonObject changes) {
        JsonObject merged = read(object);
        merge(merged, changes, "");
        RegistryAccess provider = Platform.getFrozenRegistry();
        JsonObject changed = new JsonObject();
        for (String key : changes.keySet()) changed.add(key, merged.get(key));
        // The changed fields' stored values, put back when the decoding or a check below fails.
        var nbt = provider.createSerializationContext(NbtOps.INSTANCE);
        var saved = new LinkedHashMap<IManagedRef, Tag>();
        for (var field : fields(object)) {
            if (!changed.has(PersistedParser.persistedKey(field))) continue;
            var ref = ManagedFieldUtils.createKey(field).createRef(object);
            saved.put(ref, ref.readPersisted(nbt));
        }
        // ReadOnlyManaged fields are written directly as NBT through their ref and then removed
        // from changed, so the deserialize call below only handles the remaining fields.
        for (var field : fields(object)) {
            String key = PersistedParser.persistedKey(field);
            if (changed.has(key) && field.isAnnotationPresent(ReadOnlyManaged.class)) {
                var ref = ManagedFieldUtils.createKey(field).createRef(object);
                var original = ref.readPersisted(nbt);
                var value = JsonOps.INSTANCE.convertTo(nbt, changed.remove(key));
                // Converting JSON to NBT can give the uid a numeric tag type different from the
                // stored one, so restoreUidType reapplies the stored types before the write.
                if (original instanceof CompoundTag old && value instanceof CompoundTag updated &&
                        old.contains("uid") && updated.contains("uid")) updated.put("uid", restoreUidType(updated.get("uid"), old.get("uid")));
                ref.writePersisted(nbt, value);
            }
        }
        // The checks below run after the object has been written. When they throw, the saved
        // values are written back.
        try {
            PersistedParser.deserialize(provider.createSerializationContext(JsonOps.INSTANCE), changed, object, provider);
            // Re-reading compares every requested value, nested ones included, with what the
            // object now encodes. This catches values that decoded without error but came out
            // different.
            requireMatches(changes, read(object), "");
            // Range checks use the live field values and recurse only into nested objects that the
            // patch names.
            validateRanges(object, changes, "");
        } catch (RuntimeException exception) {
            // Writes back the snapshot of every field named in changes, not only the one that
            // failed.
            saved.forEach((ref, tag) -> ref.writePersisted(nbt, tag));
            throw exception;
        }
    }

    /** Gives numeric tags in {@code value} the tag types of the matching entries in {@code template}. */
    private static Tag restoreUidType(Tag value, Tag template) {
        // For example, a template IntTag with the value DoubleTag 7.0 gives IntTag 7. A numeric
        // template type outside the listed cases returns the value unchanged.
        if (value instanceof NumericTag number && template instanceof NumericTag) {
            return switch (template.getId()) {
                case Tag.TAG_BYTE -> ByteTag.valueOf(number.getAsByte());
                case Tag.TAG_SHORT -> ShortTag.valueOf(number.getAsShort());
                case Tag.TAG_INT -> IntTag.valueOf(number.getAsInt());
                case Tag.TAG_LONG -> LongTag.valueOf(number.getAsLong());
                case Tag.TAG_FLOAT -> FloatTag.valueOf(number.getAsFloat());
                case Tag.TAG_DOUBLE -> DoubleTag.valueOf(number.getAsDouble());
                default -> value;
            };
        }
        // Compounds are fixed in place, key by key. Keys absent from the template, and tags that
        // are neither numeric nor compound, stay as they are.
        if (value instanceof CompoundTag object &&
                template instanceof CompoundTag old) {
            for (String key : object.getAllKeys()) {
                if (old.contains(key)) object.put(key, restoreUidType(object.get(key), old.get(key)));
            }
        }
        return value;
    }

    /**
     * Walks only the fields whose keys appear in the patch. path builds a dotted prefix for the
     * error message. Bounds are inclusive: with range {0, 10}, the values 0 and 10 pass and a
     * current value of 12 throws "Out of range: " plus the key.
     */
    private static void validateRanges(Object object, JsonObject value, String path) {
        for (Field field : fields(object)) {
            String key = PersistedParser.persistedKey(field);
            if (!value.has(key)) continue;
            try {
                Object current = field.get(object);
                ConfigNumber range = field.getAnnotation(ConfigNumber.class);
                if (range != null && current instanceof Number number &&
                        (number.doubleValue() < range.range()[0] || number.doubleValue() > range.range()[1])) {
                    throw new IllegalArgumentException("Out of range: " + path + key);
                }
                if (current instanceof IPersistedSerializable && value.get(key).isJsonObject()) {
                    validateRanges(current, value.getAsJsonObject(key), path + key + ".");
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Deep-merges patch into target in place. An unknown key is an error only at the top level,
     * where path is empty; unknown nested keys are copied in. Objects on both sides merge
     * recursively. Any other pair must pass requireShape, and the patch value then replaces the
     * old one wholesale, so arrays are replaced rather than merged.
     */
    private static void merge(JsonObject target, JsonObject patch, String path) {
        for (var entry : patch.entrySet()) {
            String key = entry.getKey();
            if (!target.has(key)) {
                if (path.isEmpty()) throw new IllegalArgumentException("Unknown persisted field: " + key);
                target.add(key, entry.getValue().deepCopy());
                continue;
            }
            JsonElement before = target.get(key);
            JsonElement after = entry.getValue();
            if (before.isJsonObject() && after.isJsonObject()) {
                merge(before.getAsJsonObject(), after.getAsJsonObject(), path + key + ".");
            } else {
                requireShape(before, after, path + key);
                target.add(key, after.deepCopy());
            }
        }
    }

    /**
     * A null replacement is always rejected, while a null old value accepts any non-null
     * replacement. Otherwise the object, array and primitive kinds must agree, and primitives must
     * agree on boolean, number or string, so 3 cannot replace "3". Numbers must also stay finite
     * as doubles, which rejects a literal too large for a double.
     */
    private static void requireShape(JsonElement before, JsonElement after, String path) {
        if (after == null || after.isJsonNull()) throw new IllegalArgumentException("Null field: " + path);
        if (before.isJsonNull()) return;
        if (before.isJsonObject() != after.isJsonObject() || before.isJsonArray() != after.isJsonArray() ||
                before.isJsonPrimitive() != after.isJsonPrimitive()) {
            throw new IllegalArgumentException("Wrong field type: " + path);
        }
        if (before.isJsonPrimitive()) {
            JsonPrimitive a = before.getAsJsonPrimitive(), b = after.getAsJsonPrimitive();
            if (a.isBoolean() != b.isBoolean() || a.isNumber() != b.isNumber() || a.isString() != b.isString()) {
                throw new IllegalArgumentException("Wrong field type: " + path);
            }
            if (b.isNumber() && !Double.isFinite(b.getAsDouble())) {
                throw new IllegalArgumentException("Non-finite field: " + path);
            }
        }
    }

    /**
     * Checks the re-encoded value against the request. Objects compare only the requested keys, so
     * extra keys in actual are ignored. Arrays need equal length and are compared index by index.
     * Numbers compare by BigDecimal value, so 1 matches 1.0, and any other values must be equal. A
     * missing or null actual value fails.
     */
    private static void requireMatches(JsonElement requested, JsonElement actual, String path) {
        if (actual == null || actual.isJsonNull()) {
            throw new IllegalArgumentException("Cannot decode field: " + path);
        }
        if (requested.isJsonObject()) {
            if (!actual.isJsonObject()) throw new IllegalArgumentException("Cannot decode object: " + path);
            for (var e : requested.getAsJsonObject().entrySet()) {
                requireMatches(e.getValue(), actual.getAsJsonObject().get(e.getKey()), path + e.getKey() + ".");
            }
        } else if (requested.isJsonArray()) {
            if (!actual.isJsonArray() || requested.getAsJsonArray().size() != actual.getAsJsonArray().size()) {
                throw new IllegalArgumentException("Cannot decode array: " + path);
            }
            for (int i = 0; i < requested.getAsJsonArray().size(); i++) {
                requireMatches(requested.getAsJsonArray().get(i), actual.getAsJsonArray().get(i), path + i + ".");
            }
        } else if (requested.isJsonPrimitive() && actual.isJsonPrimitive() &&
                requested.getAsJsonPrimitive().isNumber() && actual.getAsJsonPrimitive().isNumber()) {
            if (requested.getAsBigDecimal().compareTo(actual.getAsBigDecimal()) != 0) {
                throw new IllegalArgumentException("Invalid numeric field value: " + path);
            }
        } else if (!requested.equals(actual)) {
            throw new IllegalArgumentException("Invalid field value: " + path);
        }
    }

    /**
     * Describes a node constant as {"type", "value"}. The type is the type handle's identification
     * when one is present, otherwise the Java type name. The value uses the constant's custom
     * codec if it has one, otherwise the persisted encoding of its type. A null encoding throws,
     * so a returned result always has a value.
     */
    public static JsonObject constant(Constant constant) {
        JsonObject result = new JsonObject();
        result.addProperty("type", constant.getTypeHandle() == null ? constant.getType().getTypeName() : constant.getTypeHandle().getIdentification());
        var ops = Platform.getFrozenRegistry().createSerializationContext(JsonOps.INSTANCE);
        JsonElement value;
        if (constant.getCustomCodec() != null) {
            value = constant.getCustomCodec().encodeStart(ops, constant.getValue()).getOrThrow(IllegalArgumentException::new);
        } else {
            value = new SyncValueHolder<>("value", constant.getType(), constant.getValue()).ref.readPersisted(ops);
        }
        if (value == null || value.isJsonNull()) throw new IllegalArgumentException("Unserializable node constant");
        result.add("value", value);
        return result;
    }

    public static void setConstant(Constant constant, JsonElement value) {
        // The current encoded value fixes the allowed shape, so a constant that holds a number
        // cannot be set from a string.
        JsonElement before = constant(constant).get("value");
        requireShape(before, value, "constant");
        var ops = Platform.getFrozenRegistry().createSerializationContext(JsonOps.INSTANCE);
        Object decoded;
        if (constant.getCustomCodec() != null) {
            decoded = constant.getCustomCodec().parse(ops, value).getOrThrow(IllegalArgumentException::new);
        } else {
            // Without a codec, the value is decoded by writing the JSON into a temporary holder of
            // the constant's type and reading the holder's value back.
            var holder = new SyncValueHolder<>("value", constant.getType(), null);
            holder.ref.writePersisted(ops, value);
            decoded = holder.getValue();
        }
        Object previous = constant.getValue();
        // A null decode or a rejected trySetValue throws here. The restore below only covers the
        // round-trip check.
        if (decoded == null || !constant.trySetValue(decoded)) {
            throw new IllegalArgumentException("Invalid node constant");
        }
        // Encodes the stored value again, so a value that decodes without error but changes along
        // the way is still rejected, and the previous value is put back.
        try {
            requireMatches(value, constant(constant).get("value"), "constant");
        } catch (IllegalArgumentException exception) {
            constant.trySetValue(previous);
            throw exception;
        }
    }

    /**
     * Builds the argument schema for a paged read tool. sections becomes the description text of
     * the section argument.
     */
    public static JsonObject readSchema(String sections) {
        JsonObject root = AiJson.object();
        AiJson.property(root, "offset", "integer", "Zero-based page offset.");
        AiJson.property(root, "limit", "integer", "Maximum entries per page.");
        AiJson.property(root, "section", "string", sections);
        AiJson.property(root, "query", "string", "Case-insensitive ID or name filter. Omit for all entries.");
        return root;
    }

    /**
     * Keeps rows whose whole JSON text, keys included, contains the query case-insensitively, then
     * returns the slice from offset up to offset+limit. An absent query becomes empty and matches
     * every row. For example, 25 matches with offset 20 and limit 10 give 5 entries, total 25,
     * has_more false and next_offset 25.
     */
    public static JsonObject page(JsonArray rows, JsonObject arguments, int offset, int limit) {
        String query = arguments.has("query") ? AiJson.string(arguments, "query").toLowerCase(Locale.ROOT) : "";
        JsonArray filtered = new JsonArray();
        for (JsonElement row : rows) {
            if (row.toString().toLowerCase(Locale.ROOT).contains(query)) filtered.add(row);
        }
        JsonArray entries = new JsonArray();
        // The long casts keep offset + limit from overflowing int, for example when limit is
        // Integer.MAX_VALUE.
        for (int i = offset; i < Math.min(filtered.size(), (long) offset + limit); i++) entries.add(filtered.get(i));
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        result.addProperty("total", filtered.size());
        result.addProperty("has_more", (long) offset + entries.size() < filtered.size());
        result.addProperty("next_offset", (long) offset + entries.size());
        return result;
    }
}
