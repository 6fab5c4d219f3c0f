/*
 * Unit tests for the pieces the AI chat is built from, run against one shared ChatFixture, a local
 * HTTP server whose reply function and status each test sets. AiChatClient is checked twice: at
 * construction, where bad settings raise IllegalArgumentException with a message key, and in
 * complete(). There, streamed events in the two stream formats are joined into one message, tool
 * calls are rebuilt from fragments, and cut or broken replies map to a ResponseFailure. The
 * session test drives the editor's AiChatSession through refusal, stop, a project change, a retry
 * and a refused connection, polling its state on the Minecraft thread. The remaining tests cover
 * AiMarkdownView blocks, AiJson's strict input checks and schema builder, AiReasoning's request
 * fields per protocol and model, and AiClientRegistry paging.
 */
package com.welnenia.gui.ai;

import static com.welnenia.gui.ai.AiChatClient.ResponseFailure.CONTEXT_LIMIT;
import static com.welnenia.gui.ai.AiChatClient.ResponseFailure.INCOMPLETE;
import static com.welnenia.gui.ai.AiChatClient.ResponseFailure.OUTPUT_LIMIT;
import static com.welnenia.gui.ai.AiChatClient.ResponseFailure.TOOL_ARGUMENTS;
import static com.welnenia.gui.ai.ChatFixture.openaiText;
import static com.welnenia.gui.ai.ChatFixture.sse;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.lowdragmc.lowdraglib2.editor.project.IProjectType;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.welnenia.gui.ai.AiChatSession.State;
import com.welnenia.gui.editor.ViScriptEditor;
import com.welnenia.gui.settings.AiEditorSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.packs.GameDataFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the chat rests on: client checks and stream parsing, session states and retries, markdown, JSON input, reasoning, registry queries. */
class AiChatRulesTest {
    private static final ChatFixture FIXTURE = new ChatFixture();
    /**
     * One streamed tool-call chunk. The slots are the call index, the id as a JSON string or null,
     * the function object, and extra fields on the choice such as a finish_reason.
     */
    private static final String TOOL = "{\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":%d,\"id\":%s,\"function\":%s}]}%s}]}";

    @BeforeAll
    static void client() {
        if (Minecraft.getInstance() == null) new Minecraft();
        // Gives Platform a frozen registry from the game data; the registry queries and the
        // ClientLevel in the registry test read from it.
        Platform.setFrozenRegistry(GameDataFile.load().registryAccess());
    }

    @AfterAll
    static void close() {
        FIXTURE.close();
    }

    private static AiEditorSettings settings(String endpoint, String model, String key) {
        var settings = new AiEditorSettings();
        settings.setEndpoint(endpoint);
        settings.setModel(model);
        settings.setApiKey(key);
        // A one-second request timeout keeps a stalled fixture reply from holding a test up for
        // long.
        settings.setRequestTimeoutSeconds(1);
        return settings;
    }

    private static String rejected(AiEditorSettings settings) {
        // Returns only the message key of the constructor's IllegalArgumentException, which is
        // what the tests compare.
        return assertThrows(IllegalArgumentException.class, () -> new AiChatClient(settings)).getMessage();
    }

    /**
     * Sends a history of one user message "hi" with no tools. The fixture answers every path with
     * the same body. The key "sk-secret" is what the error test later expects to see masked.
     */
    private static JsonObject complete(String path, String reply) throws Exception {
        FIXTURE.reply = (p, body) -> reply;
        var history = new JsonArray();
        history.add(AiChatClient.message("user", "hi"));
        return new AiChatClient(settings(FIXTURE.url(path), "m", "sk-secret")).complete(history, new JsonArray());
    }

    private static AiChatClient.ResponseFailure failure(String path, String reply) {
        return assertThrows(AiChatClient.ResponseException.class, () -> complete(path, reply)).getFailure();
    }

    /**
     * The closing chunk of an OpenAI-style stream: an empty delta plus the given finish_reason.
     */
    private static String finish(String reason) {
        return "{\"choices\":[{\"delta\":{},\"finish_reason\":\"" + reason + "\"}]}";
    }

    private static String block(int index, String block) {
        return "{\"type\":\"content_block_start\",\"index\":" + index + ",\"content_block\":" + block + "}";
    }

    /**
     * Returns the accumulated arguments string of tool call number call in the reply message.
     */
    private static String json(JsonObject reply, int call) {
        return reply.getAsJsonArray("tool_calls").get(call).getAsJsonObject().getAsJsonObject("function").get("arguments").getAsString();
    }

    @Test
    void clientChecksEndpointModelAndKey() {
        // The rejected cases, in order: wrong scheme, user info, a query, a fragment, an empty
        // host, and not a URL at all. The endpoint is passed as the assertion message so a failure
        // names the case.
        for (var endpoint : List.of("ftp://host/v1", "http://user@host/v1", "http://host/v1?a=1", "http://host/v1#top", "http:///v1", "no url"))
            assertEquals("welnenia.ai.error.endpoint", rejected(settings(endpoint, "m", "")), endpoint);
        assertEquals("welnenia.ai.error.model", rejected(settings("http://host/v1", " ", "")));
        // A key containing a space is rejected, while a blank key passes the checks above.
        assertEquals("welnenia.ai.error.key", rejected(settings("http://host/v1", "m", "sk one")));
        // An https endpoint with a trailing slash and a key without spaces is accepted.
        assertDoesNotThrow(() -> new AiChatClient(settings("https://host/v1/", "m", "sk-1")));
    }

    @Test
    void streamsJoinEventsAndToolCallFragments() throws Exception {
        // One event's data lines join with a newline; comments and other fields are skipped; nothing after [DONE] is read.
        var text = complete("/openai", ": ping\n\nevent: chunk\ndata: {\"choices\":[{\"delta\":\ndata: {\"content\":\"Hel\"}}]}\n\n"
                + sse("{\"choices\":[{\"delta\":{\"content\":\"lo\"}}]}", "[DONE]", "{\"choices\":[{\"delta\":{\"content\":\"!\"}}]}"));
        // The first event's two data lines join into {"choices":[{"delta":\n{"content":"Hel"}}]},
        // which gives "Hel". The next event adds "lo", and reading stops at [DONE], so the "!"
        // after it is dropped.
        assertEquals("Hello", text.get("content").getAsString());
        // Fragments arrive for index 1 first and then for index 0 in two parts. The continuation's
        // null id keeps "a", and "{\"offset\":" + "2}" concatenate to {"offset":2}. In the result
        // the calls sit by index rather than by arrival order, so call 0 holds the offset and call
        // 1 has id "b".
        var calls = complete("/openai", sse(TOOL.formatted(1, "\"b\"", "{\"name\":\"query_registry\",\"arguments\":\"{}\"}", ""),
                TOOL.formatted(0, "\"a\"", "{\"name\":\"read_editor\",\"arguments\":\"{\\\"offset\\\":\"}", ""),
                TOOL.formatted(0, "null", "{\"arguments\":\"2}\"}", ",\"finish_reason\":\"tool_calls\"")));
        assertEquals("{\"offset\":2}", json(calls, 0));
        assertEquals("b", calls.getAsJsonArray("tool_calls").get(1).getAsJsonObject().get("id").getAsString());
        // The tool_use block starts with input {}, yet the result is just the two partial_json
        // pieces concatenated: {"registry": + "item"}.
        var anthropic = complete("/anthropic", sse(block(0, "{\"type\":\"tool_use\",\"id\":\"t\",\"name\":\"query_registry\",\"input\":{}}"),
                "{\"type\":\"content_block_delta\",\"index\":0,\"delta\":{\"type\":\"input_json_delta\",\"partial_json\":\"{\\\"registry\\\":\"}}",
                "{\"type\":\"content_block_delta\",\"index\":0,\"delta\":{\"type\":\"input_json_delta\",\"partial_json\":\"\\\"item\\\"}\"}}",
                "{\"type\":\"content_block_stop\",\"index\":0}", "{\"type\":\"message_stop\"}"));
        assertEquals("{\"registry\":\"item\"}", json(anthropic, 0));
    }

    @Test
    void cutOrBrokenRepliesFailWithTheirReason() {
        // finish_reason "length" means the output was cut, so it maps to OUTPUT_LIMIT; a
        // context-window finish maps to CONTEXT_LIMIT.
        assertEquals(OUTPUT_LIMIT, failure("/openai", sse(finish("length"))));
        assertEquals(CONTEXT_LIMIT, failure("/openai", sse(finish("model_context_window_exceeded"))));
        // Content with no finish_reason before the stream ends counts as INCOMPLETE, and arguments
        // of "{" that do not parse as JSON give TOOL_ARGUMENTS.
        assertEquals(INCOMPLETE, failure("/openai", sse("{\"choices\":[{\"delta\":{\"content\":\"half\"}}]}")));
        assertEquals(TOOL_ARGUMENTS, failure("/openai", sse(TOOL.formatted(0, "\"a\"", "{\"name\":\"x\",\"arguments\":\"{\"}", ",\"finish_reason\":\"tool_calls\""))));
        // Anthropic-style: stop_reason max_tokens maps to OUTPUT_LIMIT, and a block that starts
        // but is never stopped before message_stop is INCOMPLETE.
        assertEquals(OUTPUT_LIMIT, failure("/anthropic", sse("{\"type\":\"message_delta\",\"delta\":{\"stop_reason\":\"max_tokens\"}}", "{\"type\":\"message_stop\"}")));
        assertEquals(INCOMPLETE, failure("/anthropic", sse(block(0, "{\"type\":\"tool_use\",\"id\":\"t\",\"name\":\"x\",\"input\":{}}"), "{\"type\":\"message_stop\"}")));
        // The 401 is set inside try/finally so the shared fixture returns to 200 even when the
        // assertion fails.
        FIXTURE.status = 401;
        try {
            // In the expected message the server's text follows the status, its newline is
            // flattened to a space and the API key is replaced by ***.
            assertEquals("HTTP 401: bad key ***", assertThrows(IOException.class, () -> complete("/openai", "{\"error\":{\"message\":\"bad\\nkey sk-secret\"}}")).getMessage());
        } finally {
            FIXTURE.status = 200;
        }
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Evaluates the condition on the Minecraft thread through submit(...).get(), up to 200
        // times 25 ms apart (about 5 seconds). On timeout it returns quietly and the following
        // assertions report the failure.
        for (int i = 0; i < 200 && !Minecraft.getInstance().submit(condition::getAsBoolean).get(); i++) Thread.sleep(25);
    }

    @Test
    void sessionRefusesStopsAndFollowsTheProject() throws Exception {
        var editor = new ViScriptEditor();
        var session = editor.getAiChat().getSession();
        var settings = AiEditorSettings.of(editor);
        settings.setEnabled(false);
        // The disabled check comes before prompt validation, since "hi" is a valid prompt.
        assertEquals("welnenia.ai.error.disabled", assertThrows(IllegalStateException.class, () -> session.send("hi")).getMessage());
        settings.setEnabled(true);
        settings.setModel("m");
        assertEquals("welnenia.ai.error.prompt", assertThrows(IllegalArgumentException.class, () -> session.send(" \n")).getMessage());
        settings.setEndpoint("file:///tmp");
        // The endpoint is only validated at send time, so a file: URL gives the endpoint key here.
        assertEquals("welnenia.ai.error.endpoint", assertThrows(IllegalArgumentException.class, () -> session.send("hi")).getMessage());
        settings.setEndpoint(FIXTURE.url("/openai"));
        // The latch keeps every fixture reply blocked, so the first request stays in flight until
        // countDown.
        var release = new CountDownLatch(1);
        FIXTURE.reply = (path, body) -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return openaiText("late");
        };
        session.send("one");
        // A second send while a turn is pending is refused with the pending key.
        assertEquals("welnenia.ai.error.pending", assertThrows(IllegalStateException.class, () -> session.send("two")).getMessage());
        // stop() frees the session at once, without waiting for the blocked server, so isBusy() is
        // already false on the next line.
        session.stop();
        var first = session.getTurns().getFirst();
        assertFalse(session.isBusy());
        session.send("three");
        // Loading a different project while "three" is still pending makes that turn fail with
        // project_changed.
        editor.loadProject(new IProject() {
            public IProjectType getProjectType() { return null; }
            public CompoundTag serializeNBT(HolderLookup.Provider provider) { return new CompoundTag(); }
            public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) { }
        }, null);
        // Releasing the latch lets both blocked replies return "late". The asserts below show it
        // lands in neither turn.
        release.countDown();
        await(() -> !session.isBusy());
        assertEquals(State.STOPPED, first.getState());
        // A stopped turn keeps an empty answer rather than taking the reply that arrived after
        // stop().
        assertEquals("", first.getAnswer());
        assertEquals(State.FAILED, session.getTurns().get(1).getState());
        assertEquals("welnenia.ai.error.project_changed", session.getTurns().get(1).getError());
        var rounds = new AtomicInteger();
        // Only the first round gets a length-cut reply; every later round answers "whole".
        FIXTURE.reply = (path, body) -> rounds.getAndIncrement() == 0 ? sse(finish("length")) : openaiText("whole");
        session.send("cut off once");
        await(() -> !session.isBusy());
        var retried = session.getTurns().getLast();
        // After one cut reply the turn is retried and ends ANSWERED with "whole", and its activity
        // list holds one entry.
        assertEquals(List.of(State.ANSWERED, "whole", 1), List.of(retried.getState(), retried.getAnswer(), retried.getActivity().size()));
        var messages = FIXTURE.last().getAsJsonArray("messages");
        // The retried request's history ends with a system message.
        assertEquals("system", messages.get(messages.size() - 1).getAsJsonObject().get("role").getAsString());
        // Binds a free port and closes it right away, leaving a port with nothing listening, so
        // the next send fails to connect.
        try (var closed = new java.net.ServerSocket(0)) {
            settings.setEndpoint("http://127.0.0.1:" + closed.getLocalPort());
        }
        session.send("refused");
        await(() -> !session.isBusy());
        assertEquals("welnenia.ai.error.connection", session.getTurns().getLast().getError());
    }

    /**
     * Collects the text of every TextElement in pre-order, the element itself first.
     */
    private static List<String> texts(UIElement element) {
        var out = new ArrayList<String>();
        if (element instanceof TextElement text) out.add(text.getText().getString());
        element.getChildren().forEach(child -> out.addAll(texts(child)));
        return out;
    }

    @Test
    void markdownBecomesOneElementPerBlock() {
        // A heading, a two-line paragraph with bold and a link, a bullet item, an ordered "3)"
        // item, a quote, a rule, a fenced java block and a table whose last row has an extra cell
        // and a pipe inside backticks.
        var view = new AiMarkdownView("# Title\nplain **bold** [link](http://x)\nsame paragraph\n\n- item\n3) third\n> quote\n---\n"
                + "```java\ncode | here\n```\n| a | b |\n|---|:---:|\n| 1 | `x|y` | extra |");
        // The 8 blocks are: heading 0, paragraph 1, bullet 2, ordered item 3, quote 4, rule 5,
        // code block 6 and table 7.
        assertEquals(8, view.getChildren().size());
        assertTrue(view.getChildren().getFirst().hasClass("vsl_ai_markdown_heading"));
        assertTrue(view.getChildren().get(6).hasClass("vsl_ai_code_block"));
        assertTrue(view.getChildren().get(7).hasClass("vsl_ai_markdown_table"));
        // In the text, bold markers go, a link reads "text (url)" and paragraph lines keep their
        // newline. "-" becomes "•" and "3)" becomes "3.". The code block shows its language label
        // and then the code. The table drops the extra cell, and a backticked pipe does not split
        // a cell.
        assertEquals(List.of("Title", "plain bold link (http://x)\nsame paragraph", "• item", "3. third", "quote", "java", "code | here",
                "a", "b", "1", "x|y"), texts(view));
        // a rule with trailing spaces still ends the paragraph; a separator without a header line does not
        assertEquals(2, new AiMarkdownView("para\n--- ").getChildren().size());
        // Without a blank line and a header row, "|---|" stays plain paragraph text.
        assertEquals(List.of("para\nnext line\n|---|"), texts(new AiMarkdownView("para\nnext line\n|---|")));
        // ids keep their underscores, and a star between spaces is no emphasis
        assertEquals(List.of("minecraft:iron_ingot, 5 * 3 * 2 and it"), texts(new AiMarkdownView("minecraft:iron_ingot, 5 * 3 * 2 and _it_")));
    }

    @Test
    void toolInputIsCheckedStrictly() {
        // Values of each JSON type, including a whole number written as 2.0, a boolean written as
        // the string "true" and an explicit null.
        var input = JsonParser.parseString("{\"s\":\"abc\",\"n\":2.0,\"f\":1.5,\"b\":true,\"t\":\"true\",\"z\":null}").getAsJsonObject();
        assertEquals("abc", AiJson.string(input, "s", 3));
        // 2.0 counts as the integer 2 within 0..5, while a missing key returns the default 9 even
        // though 9 lies outside that range.
        assertEquals(2, AiJson.integer(input, "n", 0, 0, 5));
        assertEquals(9, AiJson.integer(input, "missing", 9, 0, 5));
        assertTrue(AiJson.bool(input, "b"));
        // Passes because every key in the input is among the allowed ones.
        AiJson.keys(input, "s", "n", "f", "b", "t", "z");
        // Each case must throw. They are, in order: "abc" over a maximum length of 2, a number
        // read as a string, 1.5 as an integer, a string as an integer, null as an integer, 2 below
        // a minimum of 3, the string "true" as a boolean, and keys present beyond the single
        // allowed "s".
        for (Runnable bad : List.<Runnable>of(() -> AiJson.string(input, "s", 2), () -> AiJson.string(input, "n", 9),
                () -> AiJson.integer(input, "f", 0, 0, 5), () -> AiJson.integer(input, "s", 0, 0, 5), () -> AiJson.integer(input, "z", 0, 0, 5),
                () -> AiJson.integer(input, "n", 0, 3, 5), () -> AiJson.bool(input, "t"), () -> AiJson.keys(input, "s")))
            assertThrows(IllegalArgumentException.class, bad::run);
        var schema = AiJson.object();
        AiJson.property(schema, "q", "string", "query");
        AiJson.required(schema, "q");
        // The schema built by object, property and required comes with additionalProperties set to
        // false.
        assertEquals("{\"type\":\"object\",\"properties\":{\"q\":{\"type\":\"string\",\"description\":\"query\"}},"
                + "\"additionalProperties\":false,\"required\":[\"q\"]}", schema.toString());
    }

    @Test
    void reasoningEffortFollowsTheProtocol() {
        var openai = new JsonObject();
        // The "default" effort adds nothing to the request, while "high" adds reasoning_effort in
        // the OpenAI-style body.
        AiReasoning.apply(openai, false, "m", "default");
        assertEquals("{}", openai.toString());
        AiReasoning.apply(openai, false, "m", "high");
        assertEquals("{\"reasoning_effort\":\"high\"}", openai.toString());
        var anthropic = JsonParser.parseString("{\"output_config\":{\"format\":\"x\"}}").getAsJsonObject();
        // Anthropic-style effort goes into the existing output_config and keeps its format field.
        AiReasoning.apply(anthropic, true, "m", "max");
        assertEquals("{\"output_config\":{\"format\":\"x\",\"effort\":\"max\"}}", anthropic.toString());
        // Effort names are case-sensitive: "HIGH" is rejected while "high" was accepted above.
        assertEquals("welnenia.ai.error.reasoning_effort", assertThrows(IllegalArgumentException.class, () -> AiReasoning.apply(openai, false, "m", "HIGH")).getMessage());
        assertEquals("welnenia.ai.error.reasoning_anthropic_level", assertThrows(IllegalArgumentException.class, () -> AiReasoning.apply(anthropic, true, "m", "none")).getMessage());
        // The model name is matched without regard to case. "GLM-5.3-Air" with "medium" fails the
        // level rule, and "glm-5.3" on the Anthropic protocol fails the protocol rule.
        assertEquals("welnenia.ai.error.reasoning_glm_level", assertThrows(IllegalArgumentException.class, () -> AiReasoning.apply(openai, false, "GLM-5.3-Air", "medium")).getMessage());
        assertEquals("welnenia.ai.error.reasoning_glm_protocol", assertThrows(IllegalArgumentException.class, () -> AiReasoning.apply(anthropic, true, "glm-5.3", "high")).getMessage());
    }

    @Test
    void registryQueriesPageTagsAndWorldRegistries() {
        // A tag query given with a leading "#" and a limit argument of 64.
        var tags = AiClientRegistry.query(JsonParser.parseString("{\"registry\":\"item\",\"kind\":\"tags\",\"query\":\"#minecraft:logs\"}").getAsJsonObject(), 64);
        var logs = tags.getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals("minecraft:logs", logs.get("id").getAsString());
        // The tag's sample holds at most 16 members, or its whole count when that is smaller.
        assertEquals(Math.min(16, logs.get("count").getAsInt()), logs.getAsJsonArray("sample").size());
        var biome = JsonParser.parseString("{\"registry\":\"worldgen/biome\",\"query\":\"forest\",\"limit\":1}").getAsJsonObject();
        // With no client level loaded, a worldgen registry cannot be queried.
        assertThrows(IllegalArgumentException.class, () -> AiClientRegistry.query(biome, 64));
        var mc = Minecraft.getInstance();
        // A ClientLevel built from the frozen registry supplies the world registries for this
        // query.
        mc.level = new ClientLevel(Platform.getFrozenRegistry());
        try {
            var page = AiClientRegistry.query(biome, 64);
            assertEquals("minecraft:birch_forest", page.getAsJsonArray("entries").get(0).getAsJsonObject().get("id").getAsString());
            // With limit 1 only the first match, birch_forest, comes back, and has_more reports
            // the other forest biomes.
            assertTrue(page.get("has_more").getAsBoolean());
        } finally {
            // Resets the level in finally so other tests never see a loaded world.
            mc.level = null;
        }
        // An unknown kind, the page field and an id with a space and capitals are each rejected.
        // The input is passed as the message so a failure names the case.
        for (var bad : List.of("{\"registry\":\"item\",\"kind\":\"values\"}", "{\"registry\":\"item\",\"page\":1}", "{\"registry\":\"Bad Id\"}"))
            assertThrows(IllegalArgumentException.class, () -> AiClientRegistry.query(JsonParser.parseString(bad).getAsJsonObject(), 64), bad);
    }
}
