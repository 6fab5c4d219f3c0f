/*
 * Checks the registry knowledge provider against a real booted server: a granted context can list
 * types, page through item searches, fetch single entries and read tags, and each rule violation
 * yields a fixed error text. One host is booted for the whole class, the provider is found by its
 * ID through AiToolService, and queries run on the server thread unless a test means to break that
 * rule.
 */
package com.welnenia.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistryKnowledgeProviderTest {
    private static Main.Host host;
    private static AiKnowledgeProvider provider;
    /**
     * Holds only REGISTRY_READ; tests that need a refusal build their own context.
     */
    private static AiAccessContext granted;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        host = Main.boot(dir);
        provider = (AiKnowledgeProvider) AiToolService.find(RegistryKnowledgeProvider.ID).orElseThrow();
        granted = new AiAccessContext(host.server().overworld(), Set.of(AiCapability.REGISTRY_READ));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static AiQueryRequest request(String op, String type, String id, String query, String cursor, int limit) {
        // Fills only op, type, id, query text, cursor and limit; the other request fields stay
        // empty or false.
        return new AiQueryRequest(op, type, id, "", query, "", cursor, limit, false);
    }

    /** Runs the query on the server thread, as the tool does. */
    private static AiQueryResult query(AiQueryRequest request, AiAccessContext context) {
        // submit hands the call to the server thread and join waits for it, so the provider's
        // server-thread check passes.
        return host.server().submit(() -> provider.query(request, context)).join();
    }

    private static AiQueryResult query(String op, String type, String id, String query, String cursor, int limit) {
        return query(request(op, type, id, query, cursor, limit), granted);
    }

    private static List<String> strings(AiQueryResult result, String key) {
        // Asserts success with the provider's error text as the message, so a refused query shows
        // why.
        assertTrue(result.success(), result.error());
        return result.entries().stream().map(entry -> entry.getString(key)).toList();
    }

    @Test
    void queriesTypesListGetTagsAndTag() {
        assertTrue(strings(query("types", "", "", "", "", 128), "type")
                .containsAll(List.of("item", "block", "biome", "structure", "enchantment")));

        List<String> names = new ArrayList<>();
        String cursor = "";
        int pages = 0;
        // Follows nextCursor until it comes back empty: 16 matches at 3 per page arrive as 3, 3,
        // 3, 3, 3 and 1, which is the 6 pages asserted below.
        do {
            AiQueryResult page = query("list", "item", "", "oak", cursor, 3);
            assertTrue(page.entries().size() <= 3);
            names.addAll(strings(page, "display_name"));
            cursor = page.nextCursor();
            pages++;
        } while (!cursor.isEmpty());
        assertEquals(16, names.size());
        assertEquals(6, pages);
        assertEquals(List.of("Dark Oak Leaves", "Dark Oak Log"), names.subList(0, 2));
        assertTrue(names.contains("Oak Boat"));
        // The search text matches inside longer names, so the dark and stripped logs come back
        // along with the oak log itself.
        assertEquals(List.of("minecraft:dark_oak_log", "minecraft:oak_log", "minecraft:stripped_dark_oak_log",
                "minecraft:stripped_oak_log"), strings(query("list", "item", "", "Oak Log", "", 128), "id"));

        CompoundTag stone = query("get", "item", "minecraft:stone", "", "", 1).entries().getFirst();
        assertEquals("Stone", stone.getString("display_name"));
        assertEquals("block.minecraft.stone", stone.getString("translation_key"));
        assertEquals(64, stone.getInt("max_stack_size"));
        CompoundTag sword = query("get", "item", "minecraft:diamond_sword", "", "", 1).entries().getFirst();
        assertEquals(1, sword.getInt("max_stack_size"));
        assertEquals(1561, sword.getInt("max_damage"));
        assertEquals("minecraft:stone",
                query("get", "block", "minecraft:stone", "", "", 1).entries().getFirst().getString("item_id"));

        AiQueryResult tags = query("tags", "item", "", "logs", "", 128);
        CompoundTag logs = tags.entries().stream()
                .filter(tag -> tag.getString("id").equals("minecraft:logs")).findFirst().orElseThrow();
        List<String> members = strings(query("tag", "item", "minecraft:logs", "", "", 128), "id");
        // The entry_count reported by "tags" must equal the number of members "tag" returns for
        // the same tag.
        assertEquals(logs.getInt("entry_count"), members.size());
        assertTrue(members.containsAll(List.of("minecraft:oak_log", "minecraft:crimson_stem")));
        assertTrue(strings(query("list", "biome", "", "forest", "", 128), "id").contains("minecraft:birch_forest"));
    }

    private static void refused(String error, AiQueryResult result) {
        assertFalse(result.success());
        assertEquals(error, result.error());
    }

    @Test
    void refusesWhatTheRulesForbid() {
        AiQueryRequest stone = request("get", "item", "minecraft:stone", "", "", 1);
        refused("Registry access is not granted",
                query(stone, new AiAccessContext(host.server().overworld(), Set.of())));
        // Called straight from the test thread, not through query, to trip the server-thread rule.
        refused("Registry queries require the server thread", provider.query(stone, granted));
        // 257 characters is over the allowed query length.
        refused("Query input is too long", query("list", "item", "", "o".repeat(257), "", 3));
        refused("Unknown registry type", query("list", "nope:nothing", "", "", "", 3));
        refused("Unsupported registry operation", query("delete", "item", "", "", "", 3));
        refused("Registry entry was not found", query("get", "item", "minecraft:nothing", "", "", 1));
        refused("Invalid or stale cursor; restart the query", query("list", "item", "", "oak", "not a cursor", 3));

        String cursor = query("list", "item", "", "oak", "", 3).nextCursor();
        // A cursor is tied to the query that produced it: reusing the "oak" cursor for "birch" is
        // refused, while the same cursor still works for "oak".
        refused("Invalid or stale cursor; restart the query", query("list", "item", "", "birch", cursor, 3));
        assertTrue(query("list", "item", "", "oak", cursor, 3).success());
        host.run("reload");
        // After a reload the old cursor is stale even for the same query, but a fresh query
        // without a cursor succeeds.
        refused("Invalid or stale cursor; restart the query", query("list", "item", "", "oak", cursor, 3));
        assertTrue(query("list", "item", "", "oak", "", 3).success());
    }
}
