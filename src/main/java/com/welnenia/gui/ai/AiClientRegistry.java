/*
 * Answers a paged lookup of one game registry from JSON arguments, returning either matching
 * entries or tag names as a JSON object. query resolves the registry ID, checks paging and kind,
 * and then either hands off to queryTags or walks the sorted keys itself. Both paths page the same
 * way: matches are counted in sorted order, the first offset matches are skipped, at most limit
 * rows are emitted, and has_more and next_offset tell the caller where to resume.
 */
package com.welnenia.gui.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class AiClientRegistry {
    private AiClientRegistry() {}

    public static JsonObject query(JsonObject arguments, int pageLimit) {
        AiJson.keys(arguments, "registry","kind","query","offset","limit");
        var raw = AiJson.string(arguments, "registry", 128);
        // A bare path gets the minecraft namespace, so "item" resolves like "minecraft:item";
        // tryParse yields null on a malformed ID, which the next line turns into an error.
        var id = ResourceLocation.tryParse(raw.contains(":") ? raw : "minecraft:" + raw);
        if (id == null) throw new IllegalArgumentException("Invalid registry ID");
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(id);
        var level = Minecraft.getInstance().level;
        // Built-in registries are tried first; only if none matches are the loaded level's
        // registries searched, so with no level loaded only built-in registries are found.
        if (registry == null && level != null) registry = level.registryAccess().registries()
                .filter(entry -> entry.key().location().equals(id)).map(entry -> entry.value()).findFirst().orElse(null);
        if (registry == null) throw new IllegalArgumentException("Registry unavailable on this client: " + id);
        int offset = AiJson.integer(arguments, "offset", 0, 0, 1_000_000);
        // The caller's limit is capped by pageLimit: asking for 500 with a pageLimit of 100 gives
        // 100.
        int limit = Math.min(AiJson.integer(arguments, "limit", pageLimit, 1, Integer.MAX_VALUE), pageLimit);
        // The query is lower-cased and display names are lower-cased before matching, while keys
        // are matched in their own form.
        var query = arguments.has("query") ? AiJson.string(arguments, "query", 128).toLowerCase(Locale.ROOT) : "";
        var kind = arguments.has("kind") ? AiJson.string(arguments, "kind", 16) : "entries";
        if (kind.equals("tags")) return queryTags(registry, id, query, offset, limit);
        if (!kind.equals("entries")) throw new IllegalArgumentException("Unknown registry query kind: " + kind);
        var data = new JsonArray();
        int matched = 0;
        // Sorting by the string form gives the same order on every call, so an offset from one
        // page lines up with the next.
        for (var key : registry.keySet().stream().sorted(Comparator.comparing(ResourceLocation::toString)).toList()) {
            var value = registry.get(key);
            var display = value instanceof Item item ? item.getDescription().getString() :
                    value instanceof Block block ? block.getName().getString() : key.toString();
            // A query starting with "#" keeps only entries carrying exactly that tag, for example
            // "#minecraft:logs", instead of a substring match.
            if (query.startsWith("#")) {
                var tag = query.substring(1);
                if (registry.getHolder(key).stream().flatMap(holder -> holder.tags())
                        .noneMatch(candidate -> candidate.location().toString().equals(tag))) continue;
            } else if (!key.toString().contains(query) && !display.toLowerCase(Locale.ROOT).contains(query)) continue;
            if (matched++ < offset) continue;
            // The count is raised before this check, so one match past the page is counted: with
            // offset 20 and limit 10, the 31st match makes matched 31 and breaks, giving has_more
            // true; with exactly 30 matches it stays 30 and has_more is false.
            if (data.size() == limit) break;
            var entry = new JsonObject();
            entry.addProperty("id", key.toString());
            entry.addProperty("name", display);
            var tags = new JsonArray();
            // At most 64 tags are listed per entry.
            registry.getHolder(key).ifPresent(holder -> holder.tags().limit(64).forEach(tag -> tags.add(tag.location().toString())));
            entry.add("tags", tags);
            data.add(entry);
        }
        var result = new JsonObject();
        result.addProperty("registry", id.toString());
        result.addProperty("limit", limit);
        result.add("entries", data);
        result.addProperty("has_more", matched > offset + limit);
        result.addProperty("next_offset", offset + data.size());
        return result;
    }

    /**
     * Lists tag names rather than entries; a leading "#" is dropped from the query, so "#logs" and
     * "logs" search alike, and paging follows the same count-then-break scheme as query.
     */
    private static <T> JsonObject queryTags(Registry<T> registry, ResourceLocation id, String query, int offset, int limit) {
        var data = new JsonArray();
        var search = query.startsWith("#") ? query.substring(1) : query;
        int matched = 0;
        for (var tag : registry.getTagNames().sorted(Comparator.comparing(key -> key.location().toString())).toList()) {
            // Because of the short-circuit, tags that do not match are never counted toward the
            // offset.
            if (!tag.location().toString().contains(search) || matched++ < offset) continue;
            if (data.size() == limit) break;
            var entry = new JsonObject();
            entry.addProperty("id", tag.location().toString());
            // The tag name came from this registry's getTagNames, which is what orElseThrow relies
            // on.
            HolderSet.Named<T> members = registry.getTag(tag).orElseThrow();
            entry.addProperty("count", members.size());
            var sample = new JsonArray();
            // Up to 16 members are sampled; holders without a key are skipped, so the sample can
            // hold fewer than 16 even when count is larger.
            members.stream().limit(16).forEach(holder -> holder.unwrapKey().ifPresent(key -> sample.add(key.location().toString())));
            entry.add("sample", sample);
            entry.addProperty("members_truncated", members.size() > 16);
            data.add(entry);
        }
        var result = new JsonObject();
        result.addProperty("registry", id.toString());
        result.addProperty("kind", "tags");
        result.addProperty("limit", limit);
        result.add("entries", data);
        result.addProperty("has_more", matched > offset + limit);
        result.addProperty("next_offset", offset + data.size());
        return result;
    }
}
