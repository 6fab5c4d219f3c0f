/*
 * Defines an abstract UI test scenario that drives a domain editor through a full AI tool round
 * trip against a local HTTP fixture speaking the OpenAI chat-completions shape. Subclasses supply
 * the editor, the read_editor arguments, the edit_project arguments and the checks, while define
 * fixes the order: open and configure, validate, send a prompt, preview, discard, send again,
 * apply, undo and redo. The scenario context carries the shared state between steps under string
 * keys: the editor, the fixture, the pre-edit and post-edit NBT snapshots, the undo stack size and
 * the last click point. The fixture answers each request by its count, so it must be reset before
 * the second prompt replays the same sequence.
 */
package com.welnenia.gui.editor.dev;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.uitest.ElementBounds;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.sun.net.httpserver.HttpServer;
import com.welnenia.gui.ai.AiChatSession;
import com.welnenia.gui.editor.ViScriptEditor;
import com.welnenia.gui.settings.AiEditorSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/// 通过本地协议夹具驱动领域编辑器完成 AI 工具往返的场景基类
public abstract class AiAdapterScenario implements UIScenario
{
    /// 创建待测的领域编辑器实例
    protected abstract ViScriptEditor createEditor(TestContext context);

    /// 返回每次请求依次执行的只读参数
    protected abstract List<JsonObject> reads(TestContext context);

    /// 返回两轮共享的 edit_project 参数
    protected abstract JsonObject edits(TestContext context);

    /// 验证注册表与错误请求约束
    protected abstract void verifyValidation(TestContext context);

    /// 验证工具参数已经形成预期的领域草稿
    protected abstract void verifyEdited(TestContext context);

    /// 验证放弃或撤销后领域状态已恢复，默认不做额外检查
    protected void verifyRestored(TestContext context) {}

    /// 配置场景所需的世界、缩放、超时与标签
    @Override
    public void configure(ScenarioOptions options)
    {
        // The 90-second scenario limit has to cover two full AI rounds, each of several HTTP
        // exchanges, on top of the per-step 15-second default.
        options.requiresWorld(true).guiScale(2).defaultTimeoutMs(15_000).scenarioTimeoutMs(90_000).tags("ui", "ai_adapter");
    }

    /// 定义预览、放弃、应用、撤销与重做的完整往返流程
    @Override
    public final void define(ScenarioBuilder s)
    {
        // Confirmation is required so a finished tool turn stops in the PENDING preview state
        // instead of applying directly; the later discard and apply buttons depend on that.
        s.openScreen("打开领域编辑器", ctx ->
        {
            ViScriptEditor editor = createEditor(ctx);
            ctx.put("ai-editor", editor);
            var server = new Fixture(reads(ctx), edits(ctx));
            ctx.put("ai-fixture", server);
            var settings = AiEditorSettings.of(editor);
            settings.setEnabled(true);
            settings.setAllowProjectEdit(true);
            settings.setRequireConfirmation(true);
            settings.setApiProtocol("openai");
            settings.setEndpoint(server.endpoint());
            settings.setModel("fixture");
            settings.setApiKey("test-only");
            settings.setMaxContextEntries(64);
            return new ModularUIScreen(ModularUI.of(UI.of(editor)), Component.empty());
        }).awaitModularUI()
        .step("验证注册表与错误请求约束", this::verifyValidation)
        .step("通过真实 AI 会话发起编辑", ctx ->
        {
            // The snapshot and undo stack size are taken before sending, so every later check
            // compares against the project as it was before any AI edit.
            ctx.put("ai-before", snapshot(editor(ctx)));
            ctx.put("ai-history", editor(ctx).historyView.getUndoStack().size());
            session(ctx).send("Apply the fixture edits");
        })
        .waitUntil("工具调用完成并显示待确认预览", ctx -> !session(ctx).isBusy())
        .step("检查预览与读取结果", ctx ->
        {
            // The failure detail joins the turn state, the activity text and the fixture's
            // collected tool errors, so a failed run shows why the adapter did not reach PENDING.
            ctx.check("成功进入待应用状态", turn(ctx).getState() == AiChatSession.State.PENDING, "PENDING", turn(ctx).getState() + " / " + turn(ctx).getActivity() + " / " + fixture(ctx).errors);
            // Throwing stops the scenario here, because every later step assumes a pending preview
            // exists.
            if (turn(ctx).getState() != AiChatSession.State.PENDING)
                throw new IllegalStateException("Adapter tool failed: " + fixture(ctx).errors + " / " + turn(ctx).getActivity());
            ctx.check("主编辑器显示预览按钮", session(ctx).isPreviewing() && ctx.count("#vsl_ai_editor_apply") == 1);
            // A preview must not touch history; only the apply step may add an entry.
            ctx.check("预览未增加历史", editor(ctx).historyView.getUndoStack().size() == (int) ctx.get("ai-history"));
            // With N read arguments the fixture records exactly N read results, one for each
            // read_editor call, so a count mismatch means a read call was skipped or repeated.
            ctx.check("服务收到所有读取结果且无工具错误", fixture(ctx).readResults.size() == reads(ctx).size() && !fixture(ctx).failed);
            ctx.check("工具 Schema 提供领域读取分区", fixture(ctx).sawReadSchema);
            verifyEdited(ctx);
            // This first draft snapshot is replaced after the second round, which is the one that
            // is actually applied.
            ctx.put("ai-after", snapshot(editor(ctx)));
        })
        .screenshot("domain_ai_preview")
        .hover("#vsl_ai_editor_discard")
        .step("按下放弃", ctx -> press(ctx, "#vsl_ai_editor_discard"))
        .step("释放放弃", AiAdapterScenario::release)
        .step("验证放弃恢复完整工程", ctx ->
        {
            // Discarding must restore the whole serialized project, compared tag for tag with the
            // pre-edit snapshot.
            ctx.check("放弃恢复快照", snapshot(editor(ctx)).equals(ctx.get("ai-before")));
            ctx.check("放弃没有增加历史", editor(ctx).historyView.getUndoStack().size() == (int) ctx.get("ai-history"));
            verifyRestored(ctx);
            // Resetting sets the request counter back to zero and clears the recorded results, so
            // the second prompt gets the same read and edit calls from the start.
            fixture(ctx).reset();
            session(ctx).send("Apply again");
        })
        .waitUntil("第二轮工具调用完成", ctx -> !session(ctx).isBusy())
        .check("第二轮仍能预览", ctx -> session(ctx).isPreviewing() && turn(ctx).getState() == AiChatSession.State.PENDING)
        .step("记录本轮实际草稿", ctx -> ctx.put("ai-after", snapshot(editor(ctx))))
        .hover("#vsl_ai_editor_apply")
        .step("按下应用", ctx -> press(ctx, "#vsl_ai_editor_apply"))
        .step("释放应用", AiAdapterScenario::release)
        .step("验证应用与撤销", ctx ->
        {
            // Applying must add exactly one undo entry for the whole turn, however many tool calls
            // built the draft.
            ctx.check("一轮只产生一条历史", editor(ctx).historyView.getUndoStack().size() == (int) ctx.get("ai-history") + 1);
            ctx.check("应用保留完整草稿", snapshot(editor(ctx)).equals(ctx.get("ai-after")));
            editor(ctx).historyView.undo();
            ctx.check("撤销恢复完整工程", snapshot(editor(ctx)).equals(ctx.get("ai-before")));
            verifyRestored(ctx);
            // Redo has to bring back the applied draft unchanged, which proves the single history
            // entry holds every change.
            editor(ctx).historyView.redo();
            ctx.check("重做恢复全部修改", snapshot(editor(ctx)).equals(ctx.get("ai-after")));
        })
        .ticks(3)
        .step("重做后的领域视图仍一致", this::verifyEdited)
        .screenshot("domain_ai_applied")
        .closeScreen()
        .teardown("关闭本地协议夹具与会话", ctx ->
        {
            // The instanceof checks skip cleanup for any key that was never stored, for example
            // when opening the screen failed before the fixture was created.
            if (ctx.get("ai-editor") instanceof ViScriptEditor editor) editor.getAiChat().getSession().dispose();
            if (ctx.get("ai-fixture") instanceof Fixture fixture) fixture.close();
        });
    }

    protected static ViScriptEditor editor(TestContext ctx) { return ctx.get("ai-editor"); }
    protected static List<JsonObject> readResults(TestContext ctx) { return fixture(ctx).readResults; }
    /**
     * Lets subclasses write tool arguments as JSON text; the input must parse to an object, or
     * getAsJsonObject throws.
     */
    protected static JsonObject json(String json) { return JsonParser.parseString(json).getAsJsonObject(); }

    /**
     * Press and release are split into separate steps so the UI handles the mouse-down before the
     * mouse-up; the center is stored so the release lands on the same point.
     */
    private static void press(TestContext ctx, String selector)
    {
        ElementBounds bounds = ctx.query(selector).one().bounds();
        ctx.put("ai-click-x", bounds.centerX());
        ctx.put("ai-click-y", bounds.centerY());
        ctx.input().mouseDown(bounds.centerX(), bounds.centerY(), 0);
    }

    private static void release(TestContext ctx) { ctx.input().mouseUp((float) ctx.get("ai-click-x"), (float) ctx.get("ai-click-y"), 0); }

    /**
     * The serialized tag is copied so a stored snapshot stays separate from the project and can
     * later be compared with equals.
     */
    private static CompoundTag snapshot(ViScriptEditor editor) { return editor.getCurrentProject().serializeNBT(Platform.getFrozenRegistry()).copy(); }

    private static AiChatSession session(TestContext ctx) { return editor(ctx).getAiChat().getSession(); }

    /**
     * The newest turn is the one produced by the latest send; getLast throws if no turn exists
     * yet.
     */
    private static AiChatSession.Turn turn(TestContext ctx) { return session(ctx).getTurns().getLast(); }

    private static Fixture fixture(TestContext ctx) { return ctx.get("ai-fixture"); }

    /// 按请求顺序依次下发 read_editor 与 edit_project 工具调用的本地 OpenAI 协议夹具
    private static final class Fixture implements AutoCloseable
    {
        /**
         * Bound to loopback on port 0, so the system picks a free port, and endpoint reads the
         * port back.
         */
        private final HttpServer server;
        private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
        private final List<JsonObject> reads, readResults = new CopyOnWriteArrayList<>();
        private final JsonObject edits;
        /**
         * Counts handled requests since creation or the last reset and picks the reply: for N
         * reads, requests 0 to N-1 get read_editor calls, request N gets edit_project, and later
         * ones get a plain text answer.
         */
        private volatile int request;
        /**
         * failed is set by any tool result with an error field; sawReadSchema holds whether the
         * most recently seen read_editor schema offers a section property.
         */
        private volatile boolean failed, sawReadSchema;
        private final List<String> errors = new CopyOnWriteArrayList<>();

        private Fixture(List<JsonObject> reads, JsonObject edits)
        {
            this.reads = reads;
            this.edits = edits;
            try
            {
                this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.setExecutor(executor);
                server.createContext("/chat/completions", exchange ->
                {
                    JsonObject input = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    for (var tool : input.getAsJsonArray("tools"))
                    {
                        JsonObject function = tool.getAsJsonObject().getAsJsonObject("function");
                        // If several tools are named read_editor, the last one decides the flag.
                        if (function.get("name").getAsString().equals("read_editor")) sawReadSchema = function.getAsJsonObject("parameters").getAsJsonObject("properties").has("section");
                    }
                    JsonArray messages = input.getAsJsonArray("messages");
                    if (!messages.isEmpty())
                    {
                        var last = messages.get(messages.size() - 1).getAsJsonObject();
                        // Only a trailing tool message is the result of the call this fixture sent
                        // in the previous reply.
                        if (last.get("role").getAsString().equals("tool"))
                        {
                            JsonObject result = JsonParser.parseString(last.get("content").getAsString()).getAsJsonObject();
                            if (result.has("error"))
                            {
                                failed = true;
                                errors.add(result.toString());
                            }
                            // Results arriving on requests 1 to N answer the N read calls; the
                            // edit_project result arrives on request N+1 and is only checked for
                            // errors. With two reads: request 1 and request 2 add results, request
                            // 3 does not.
                            if (request <= reads.size()) readResults.add(result);
                        }
                    }
                    JsonObject message = new JsonObject();
                    message.addProperty("role", "assistant");
                    message.addProperty("content", "");
                    if (request <= reads.size())
                    {
                        JsonObject call = new JsonObject();
                        // The call id carries the request number, for example fixture-0 for the
                        // first read.
                        call.addProperty("id", "fixture-" + request);
                        call.addProperty("type", "function");
                        JsonObject function = new JsonObject();
                        function.addProperty("name", request < reads.size() ? "read_editor" : "edit_project");
                        function.addProperty("arguments", (request < reads.size() ? reads.get(request) : edits).toString());
                        call.add("function", function);
                        JsonArray calls = new JsonArray();
                        calls.add(call);
                        message.add("tool_calls", calls);
                    }
                    else message.addProperty("content", "Fixture edits staged.");
                    // The counter advances only after the reply has been chosen, so the next
                    // request sees the following step.
                    request++;
                    JsonObject choice = new JsonObject();
                    choice.add("message", message);
                    // finish_reason tells the client whether to run tool calls and come back, or
                    // to end the turn.
                    choice.addProperty("finish_reason", message.has("tool_calls") ? "tool_calls" : "stop");
                    JsonArray choices = new JsonArray();
                    choices.add(choice);
                    JsonObject body = new JsonObject();
                    body.add("choices", choices);
                    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    // The declared length is the exact UTF-8 byte count, matching the body written
                    // next.
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                    exchange.close();
                });
                server.start();
            }
            catch (IOException exception) { throw new IllegalStateException(exception); }
        }

        private String endpoint() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
        private void reset() { request = 0; readResults.clear(); errors.clear(); sawReadSchema = false; failed = false; }
        /**
         * Stopping with delay 0 does not wait for exchanges in progress, and shutdownNow
         * interrupts any virtual threads still handling them.
         */
        @Override public void close() { server.stop(0); executor.shutdownNow(); }
    }
}
