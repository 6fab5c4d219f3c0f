/*
 * A dev-only scenario that runs with a world loaded and tests how AiClientRegistry.query pages
 * through the item registry. The query takes a JSON argument object and a configured page cap, and
 * it answers with limit, entries, next_offset and has_more. It checks four things: a requested
 * limit above the cap is clipped, an omitted limit falls back to the cap, and a smaller valid
 * limit is kept. It also walks every page of a plain entry query, a tag name query and a tag
 * member query, and it checks that invalid limits throw. Expected lists are built straight from
 * BuiltInRegistries and sorted, so the paging checks require results in sorted id order.
 */
package com.welnenia.gui.editor.dev;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.welnenia.gui.ai.AiClientRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;

@LDLRegisterClient(
    name = "vsl_ai_registry_query",
    group = "welnenia",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY
)
public final class AiRegistryQueryScenario implements UIScenario {

    @Override
    public void configure(ScenarioOptions options) {
        options.requiresWorld(true).defaultTimeoutMs(15_000L).scenarioTimeoutMs(60_000L);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // The tag-based steps need the world's item tags, so this waits for a level to exist and
        // for the logs tag to be present.
        s.waitUntil("世界注册表标签已同步", ctx -> ctx.mc().level != null
                && BuiltInRegistries.ITEM.getTag(ItemTags.LOGS).isPresent())
            .step("超出配置的查询页大小自动裁剪", ctx -> {
                // With 256 requested and a cap of 64, the result should report limit 64 with 64
                // entries, next_offset 64 and has_more true; this relies on more than 64
                // "minecraft:" items existing.
                var args = arguments("entries", "minecraft:", 256);
                var first = AiClientRegistry.query(args, 64);
                ctx.check("请求 256 项时实际返回最多 64 项",
                    first.get("limit").getAsInt() == 64
                        && first.getAsJsonArray("entries").size() == 64
                        && first.get("next_offset").getAsInt() == 64
                        && first.get("has_more").getAsBoolean());
                // The second page reuses the same arguments at offset 64, so together the two
                // pages must equal sorted ids 0–63 and 64–127, with next_offset 128.
                args.addProperty("offset", first.get("next_offset").getAsInt());
                var second = AiClientRegistry.query(args, 64);
                var expectedEntries = BuiltInRegistries.ITEM.keySet().stream()
                    .map(Object::toString)
                    .filter(id -> id.startsWith("minecraft:"))
                    .sorted()
                    .toList();
                ctx.check("裁剪后的下一页不跳过条目",
                    ids(first.getAsJsonArray("entries")).equals(expectedEntries.subList(0, 64))
                        && ids(second.getAsJsonArray("entries")).equals(expectedEntries.subList(64, 128))
                        && second.get("next_offset").getAsInt() == 128);

                // Offset is dropped so the query restarts at zero, and limit is dropped to test
                // the fallback to the cap of 64.
                args.remove("offset");
                args.remove("limit");
                ctx.check("省略页大小时使用配置上限",
                    AiClientRegistry.query(args, 64).get("limit").getAsInt() == 64);

                // A limit of 2 is below the cap of 64, so it stays 2, giving 2 entries and
                // next_offset 2.
                args.addProperty("limit", 2);
                var small = AiClientRegistry.query(args, 64);
                ctx.check("较小的合法页大小保持原值",
                    small.get("limit").getAsInt() == 2
                        && small.getAsJsonArray("entries").size() == 2
                        && small.get("next_offset").getAsInt() == 2);
            })
            .step("完整遍历普通物品查询", ctx -> {
                // Uses a substring match on "minecraft:oak"; the requested 128 is clipped to a cap
                // of 3, so pages() sees limit 3 on every page.
                var expectedEntries = BuiltInRegistries.ITEM.keySet().stream()
                    .map(Object::toString)
                    .filter(id -> id.contains("minecraft:oak"))
                    .sorted()
                    .toList();
                ctx.check("普通条目分页不漏项不重复且正确结束",
                    pages(arguments("entries", "minecraft:oak", 128), 3, expectedEntries));
            })
            .step("完整遍历标签名称查询", ctx -> {
                // Tag names are filtered by substring and paged with a cap of 7.
                var expectedTags = BuiltInRegistries.ITEM.getTagNames()
                    .map(tag -> tag.location().toString())
                    .filter(id -> id.contains("minecraft:"))
                    .sorted()
                    .toList();
                ctx.check("标签列表分页不漏项不重复且正确结束",
                    pages(arguments("tags", "minecraft:", 128), 7, expectedTags));
            })
            .step("完整遍历原木标签成员", ctx -> {
                var expected = BuiltInRegistries.ITEM.getTag(ItemTags.LOGS).orElseThrow().stream()
                    .map(holder -> BuiltInRegistries.ITEM.getKey(holder.value()).toString())
                    .sorted()
                    .toList();
                // More than 7 logs members guarantees that the walk below crosses at least one
                // page boundary.
                ctx.check("标签成员夹具包含多页", expected.size() > 7);
                ctx.check("标签成员分页不漏项不重复且正确结束",
                    pages(arguments("entries", "#minecraft:logs", 128), 7, expected));
            })
            .step("无效页大小仍然拒绝", ctx -> {
                // Each of 0, -1, 1.5 and the JSON string "100" must throw
                // IllegalArgumentException; any one that returns normally clears the flag.
                boolean rejected = true;
                for (var limit : List.of("0", "-1", "1.5", "\"100\"")) {
                    var args = arguments("entries", "minecraft:", 1);
                    args.add("limit", JsonParser.parseString(limit));
                    try {
                        AiClientRegistry.query(args, 64);
                        rejected = false;
                    } catch (IllegalArgumentException ignored) {
                        // expected for an invalid page size
                    }
                }
                ctx.check("仅接受正整数页大小", rejected);
            });
    }

    private static JsonObject arguments(String kind, String query, int limit) {
        var args = new JsonObject();
        args.addProperty("registry", "item");
        args.addProperty("kind", kind);
        args.addProperty("query", query);
        args.addProperty("limit", limit);
        return args;
    }

    // Walks every page and checks paging metadata, completeness and the empty tail page.
    private static boolean pages(
        JsonObject args,
        int pageLimit,
        List<String> expected
    ) {
        var collected = new ArrayList<String>();
        int offset = 0;
        // The bound gives slack for a final partial page; for example, 20 items with pageLimit 7
        // allows pages 0 to 3, which is four passes for three real pages. If has_more never turns
        // false in time, the walk fails.
        for (int page = 0; page <= expected.size() / pageLimit + 1; page++) {
            args.addProperty("offset", offset);
            var response = AiClientRegistry.query(args, pageLimit);
            var entries = response.getAsJsonArray("entries");
            int next = response.get("next_offset").getAsInt();
            // Each page must echo the cap as its limit, must not exceed it, and must advance
            // next_offset by exactly the number of entries returned.
            if (response.get("limit").getAsInt() != pageLimit
                || entries.size() > pageLimit
                || next != offset + entries.size()) {
                return false;
            }
            collected.addAll(ids(entries));
            boolean more = response.get("has_more").getAsBoolean();
            // has_more must be true exactly when next is still below the expected total.
            if (more != next < expected.size()) {
                return false;
            }
            if (!more) {
                // A query past the last page must come back empty, with has_more false and
                // next_offset unchanged; comparing the collected list in order with expected
                // catches any skipped or repeated ids.
                args.addProperty("offset", next);
                var tail = AiClientRegistry.query(args, pageLimit);
                return collected.equals(expected)
                    && tail.getAsJsonArray("entries").isEmpty()
                    && !tail.get("has_more").getAsBoolean()
                    && tail.get("next_offset").getAsInt() == next;
            }
            // Stops a walk that makes no progress, for example an empty page that still claims
            // more.
            if (next <= offset) {
                return false;
            }
            offset = next;
        }
        return false;
    }

    private static List<String> ids(JsonArray entries) {
        // Collects each entry's "id" string, keeping the response order.
        var ids = new ArrayList<String>();
        for (JsonElement entry : entries) {
            ids.add(entry.getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }
}
