/*
 * Runs a loopback HTTP server that streams scripted OpenAI-style and Anthropic-style replies, and
 * drives AiChatClient against it to check timeouts, progress reporting, output budgets, reasoning
 * settings, history round-trips, error reasons and cancellation. define starts verify on the
 * fixture's virtual-thread executor, waits for that future, joins it to surface any failure, and
 * then reads one AtomicBoolean per stage from the shared Fixture. verify runs its stages in a
 * fixed order and sets each flag only after that stage's require calls pass, so the first failure
 * leaves every later flag false. The server picks its script from the request path prefix, which
 * client() builds from the stage name, and it records each POST body by path so stages can inspect
 * what the client sent.
 */
package com.welnenia.gui.editor.dev;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welnenia.gui.ai.AiChatClient;
import com.welnenia.gui.settings.AiEditorSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 启动一个本机 HTTP 夹具，验证 AI 对话客户端在长思考、慢速正文、慢工具参数、
 * 只有心跳、完全空闲、模型最大输出以及 OpenAI/Anthropic 两种流格式下的行为。
 * 第一轮模型完整回复会进入第二轮请求，用来检查思考内容与签名的回传。
 */
@LDLRegisterClient(name = "vsl_ai_chat_protocol", group = "welnenia",
        registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public final class AiChatProtocolScenario implements UIScenario {
    /**
     * No world is needed because every request goes to the loopback fixture. The 45-second
     * scenario limit has to cover all stages in sequence, several of which deliberately take more
     * than two seconds each.
     */
    @Override
    public void configure(ScenarioOptions options) {
        options.requiresWorld(false).defaultTimeoutMs(30_000).scenarioTimeoutMs(45_000);
    }

    @Override
    public void define(ScenarioBuilder scenario) {
        // The wait step only polls isDone. The following step's join rethrows the
        // CompletionException from verify, so a failed stage fails the scenario at that step
        // instead of only leaving its flags false.
        scenario.step("启动流式协议夹具", context -> {
            var server = new Fixture();
            context.put("server", server);
            // verify runs on the fixture's executor rather than the scenario thread, so
            // Fixture.close, through shutdownNow, can also interrupt it if it is still running.
            var task = CompletableFuture.runAsync(() -> verify(server), server.executor);
            context.put("future", task);
        }).waitUntil("协议检查完成", context -> ((CompletableFuture<?>) context.get("future")).isDone())
                .step("核对协议检查结果", context -> ((CompletableFuture<?>) context.get("future")).join())
                .check("持续思考超过超时长度仍成功且进度可见", context -> ((Fixture) context.get("server")).longStreamPassed.get())
                .check("界面处理正文耗时不会误判为网络停滞", context -> ((Fixture) context.get("server")).slowConsumerPassed.get())
                .check("慢速工具参数持续进展不会误判超时", context -> ((Fixture) context.get("server")).slowToolPassed.get())
                .check("只有心跳的请求会按停滞超时结束", context -> ((Fixture) context.get("server")).heartbeatPassed.get())
                .check("输出预算使用模型最大值且长回复和大量工具不被本地截断", context -> ((Fixture) context.get("server")).unlimitedPassed.get())
                .check("推理强度按协议传递且默认不附加参数", context -> ((Fixture) context.get("server")).reasoningSettingsPassed.get())
                .check("OpenAI 思考字段保留回传且不显示给玩家", context -> ((Fixture) context.get("server")).reasoningRoundtripPassed.get())
                .check("完全无数据时在一秒空闲后结束", context -> ((Fixture) context.get("server")).idlePassed.get())
                .check("两种协议的工具参数分片和签名回传正确", context -> ((Fixture) context.get("server")).protocolPassed.get())
                .check("不完整流没有被当成完整回复", context -> ((Fixture) context.get("server")).truncatedPassed.get())
                .check("输出截断与无效工具参数有明确原因", context -> ((Fixture) context.get("server")).toolFailurePassed.get())
                .check("等待流数据时可以停止", context -> ((Fixture) context.get("server")).cancelPassed.get())
                .teardown("关闭协议夹具", context -> {
                    // The pattern match covers a start step that failed before the fixture was
                    // stored, for example when the server could not bind.
                    if (context.get("server") instanceof Fixture server) {
                        server.close();
                    }
                });
    }

    private static void verify(Fixture fixture) {
        try {
            var baseHistory = new JsonArray();
            // One user message. It is deep-copied, never mutated, because later stages reuse it.
            baseHistory.add(AiChatClient.message("user", "fixture"));
            var longContent = new StringBuilder();
            var longStart = System.nanoTime();
            var longProgress = new AiChatClient.RequestProgress();
            // The request runs on another thread so that this thread can sample progress while the
            // stream is still open. Only visible text is appended to longContent.
            var longRequest = CompletableFuture.supplyAsync(() -> {
                try {
                    return client(fixture, "long", 1)
                            .complete(baseHistory, new JsonArray(), longContent::append, longProgress);
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }, fixture.executor);
            // The first chunk carries two visible characters, so a count above two while in
            // REASONING shows that reasoning text itself is being counted. Sampling every 20 ms
            // against 300 ms gaps between reasoning chunks gives many chances to observe it.
            boolean sawReasoning = false;
            while (!longRequest.isDone()) {
                sawReasoning |= longProgress.getPhase() == AiChatClient.Phase.REASONING && longProgress.getCharacters() > 2;
                Thread.sleep(20);
            }
            var longReply = longRequest.join();
            // The script sleeps 8 × 300 ms = 2.4 s, more than twice the 1 s timeout, yet the
            // request must succeed. Only the visible pieces 开始 and 完成 may reach the consumer.
            require(System.nanoTime() - longStart > 2_000_000_000L && longContent.toString().equals("开始完成"),
                    "long streaming content");
            // 79 = 2 visible (开始) + 56 reasoning (8 × "hidden ") + 19 tool-argument characters
            // ({"registry":"item"}) + 2 visible (完成). Both idle counters must read zero once the
            // stream has ended.
            require(sawReasoning && longProgress.getCharacters() == 79 && longProgress.elapsedSeconds() >= 2
                            && longProgress.dataIdleSeconds() == 0 && longProgress.progressIdleSeconds() == 0,
                    "reasoning progress and timing");
            // The reasoning never reached the consumer but must stay in the returned message under
            // reasoning_content, so that it can be sent back in the next turn.
            require(longReply.get("reasoning_content").getAsString().equals("hidden ".repeat(8)),
                    "hidden reasoning preserved");
            // The arguments arrive in two pieces with a chunk whose id and function are null
            // between them. The joined string must be exactly the 19-character JSON.
            require(longReply.getAsJsonArray("tool_calls").get(0).getAsJsonObject()
                            .getAsJsonObject("function").get("arguments").getAsString().equals("{\"registry\":\"item\"}"),
                    "fragmented arguments");
            fixture.longStreamPassed.set(true);
            var slowConsumerContent = new StringBuilder();
            var firstDelivery = new AtomicBoolean(true);
            var slowConsumerStart = System.nanoTime();
            // Reuses the long script but blocks the first visible delivery for 1.5 s, longer than
            // the 1 s timeout. The stage shows that time spent inside the consumer is not counted
            // as network silence.
            var slowConsumerReply = client(fixture, "long", 1).complete(
                    baseHistory, new JsonArray(), visibleContent -> {
                        if (firstDelivery.getAndSet(false)) {
                            try {
                                Thread.sleep(1_500);
                            } catch (InterruptedException e) {
                                // The interrupt flag is restored before wrapping, so code further
                                // up can still see that the thread was interrupted.
                                Thread.currentThread().interrupt();
                                throw new CompletionException(e);
                            }
                        }
                        slowConsumerContent.append(visibleContent);
                    }, new AiChatClient.RequestProgress());
            // The reply's content must equal what the consumer received, which confirms that the
            // delay dropped nothing.
            require(System.nanoTime() - slowConsumerStart > 2_000_000_000L
                    && slowConsumerContent.toString().equals("开始完成")
                    && slowConsumerReply.get("content").getAsString().equals("开始完成"),
                    "slow visible-text consumer");
            fixture.slowConsumerPassed.set(true);
            // Copied so baseHistory keeps its single message for later stages.
            var protocolHistory = baseHistory.deepCopy();
            // longReply, with its reasoning_content and tool_calls, becomes the assistant turn. It
            // is followed by a tool result answering query-1, the id the long script gave its
            // call.
            protocolHistory.add(longReply);
            var followup = AiChatClient.message("tool", "{}");
            followup.addProperty("tool_call_id", "query-1");
            protocolHistory.add(followup);
            // This overload takes no consumer and no progress object; only the recorded request
            // body is checked afterwards.
            client(fixture, "openai-roundtrip", 2).complete(protocolHistory, new JsonArray());
            // Index 1 is the replayed assistant turn after the single user message. Its
            // reasoning_content must be sent back unchanged, eight copies of "hidden ".
            require(fixture.requests.get("/openai-roundtrip/v1/chat/completions").getAsJsonArray("messages")
                            .get(1).getAsJsonObject().get("reasoning_content").getAsString()
                            .equals("hidden ".repeat(8)),
                    "reasoning roundtrip");
            fixture.reasoningRoundtripPassed.set(true);
            // Both protocols get the same script: eight fragments 300 ms apart, 2.4 s in all
            // against a 1 s timeout. The fragments join to {"registry":"item"}, 19 characters, so
            // progress must end in TOOL_ARGUMENTS with exactly 19 and no progress idle time.
            for (String slow : new String[] {"slow-tool", "anthropic-slow-tool"}) {
                var slowProgress = new AiChatClient.RequestProgress();
                var slowStart = System.nanoTime();
                var slowReply = client(fixture, slow, 1)
                        .complete(baseHistory, new JsonArray(), ignored -> {}, slowProgress);
                require(System.nanoTime() - slowStart > 2_000_000_000L
                                && slowProgress.getPhase() == AiChatClient.Phase.TOOL_ARGUMENTS
                                && slowProgress.getCharacters() == 19
                                && slowProgress.progressIdleSeconds() == 0,
                        "slow tool progress: " + slow);
                require(slowReply.getAsJsonArray("tool_calls").get(0).getAsJsonObject()
                                .getAsJsonObject("function").get("arguments").getAsString()
                                .equals("{\"registry\":\"item\"}"),
                        "slow tool arguments: " + slow);
            }
            fixture.slowToolPassed.set(true);
            var heartbeatProgress = new AiChatClient.RequestProgress();
            var heartbeatStart = System.nanoTime();
            // Pings every 250 ms keep data arriving, so dataIdleSeconds stays zero. No content is
            // ever counted, though, so the client must fail with no_progress near the 1 s timeout
            // and before 1.9 s.
            try {
                client(fixture, "heartbeat", 1).complete(baseHistory, new JsonArray(), ignored -> {}, heartbeatProgress);
                // Reaching this line means complete returned normally. IllegalStateException is
                // not an IOException, so it skips the catch below and fails verify through the
                // outer catch.
                throw new IllegalStateException("Expected heartbeat-only timeout");
            } catch (IOException expectedTimeout) {
                require(expectedTimeout.getMessage().equals("welnenia.ai.error.no_progress")
                                && System.nanoTime() - heartbeatStart < 1_900_000_000L
                                && heartbeatProgress.dataIdleSeconds() == 0
                                && heartbeatProgress.getCharacters() == 0,
                        "heartbeat-only deadline");
            }
            fixture.heartbeatPassed.set(true);
            // Budget and reasoning-setting checks run here, between the timing stages, and use
            // their own paths; baseHistory is not used by either.
            verifyUnlimited(fixture);
            fixture.unlimitedPassed.set(true);
            verifyReasoningSettings(fixture);
            fixture.reasoningSettingsPassed.set(true);
            // The idle script sends headers and then nothing for 3 s. With a 1 s timeout the
            // client must throw HttpTimeoutException, and within 1.9 s, well before the server
            // would finish.
            var idleStart = System.nanoTime();
            try {
                client(fixture, "idle", 1).complete(baseHistory, new JsonArray());
                throw new IllegalStateException("Expected idle timeout");
            } catch (HttpTimeoutException expectedIdle) {
                require(System.nanoTime() - idleStart < 1_900_000_000L, "idle deadline");
            }
            fixture.idlePassed.set(true);
            // Cleared so that the visible text of the Anthropic first turn can be checked on its
            // own.
            longContent.setLength(0);
            // One client serves both Anthropic turns, so the second request goes to the same
            // /anthropic path and reaches the replay check in the handler.
            var claude = client(fixture, "anthropic", 2);
            // The first turn streams a thinking block, a text block and tool_use call-1. Only the
            // text block may reach the consumer, so "private thinking" must not appear.
            var firstTurn = claude.complete(baseHistory, new JsonArray(), longContent::append);
            require(longContent.toString().equals("可见正文") && !longContent.toString().contains("private thinking"),
                    "thinking hidden");
            var claudeHistory = baseHistory.deepCopy();
            claudeHistory.add(firstTurn);
            var claudeFollowup = AiChatClient.message("tool", "{}");
            claudeFollowup.addProperty("tool_call_id", "call-1");
            claudeHistory.add(claudeFollowup);
            // The second request carries the first turn back. The handler sets signatureRoundtrip
            // only if the thinking text, its signature and the assembled tool input all came back
            // in the replayed content.
            var finalClaudeTurn = claude.complete(claudeHistory, new JsonArray());
            require(finalClaudeTurn.get("content").getAsString().equals("完成") && fixture.signatureRoundtrip.get(),
                    "signed thinking roundtrip");
            fixture.protocolPassed.set(true);
            for (String failure : new String[] {"anthropic-limit", "openai-limit", "anthropic-json-limit",
                    "openai-json-limit", "anthropic-bad-tool", "openai-bad-tool",
                    "anthropic-context-limit", "format"}) {
                // Maps each path to the reason suffix it must produce: format → format,
                // anthropic-context-limit → context_limit, openai-bad-tool → tool_arguments, and
                // openai-json-limit or anthropic-limit → output_limit. format is tested first and
                // context-limit before bad-tool, so each path picks exactly one reason.
                var expectedReason = failure.equals("format") ? "format"
                        : failure.contains("context-limit") ? "context_limit"
                        : failure.endsWith("bad-tool") ? "tool_arguments" : "output_limit";
                try {
                    // Empty history and tools are enough, because the reply is fixed by the path
                    // alone.
                    client(fixture, failure, 2).complete(new JsonArray(), new JsonArray());
                    throw new IllegalStateException("Expected tool response rejection: " + failure);
                } catch (IOException rejectedTool) {
                    require(rejectedTool.getMessage().equals("welnenia.ai.error.response." + expectedReason),
                            failure + " reports " + rejectedTool.getMessage());
                }
            }
            fixture.toolFailurePassed.set(true);
            try {
                // The truncated script sends one content chunk without a finish_reason and then
                // closes. This must be reported as incomplete rather than returned as a reply.
                client(fixture, "truncated", 2).complete(new JsonArray(), new JsonArray());
                throw new IllegalStateException("Expected truncated stream");
            } catch (IOException expectedTruncation) {
                require(expectedTruncation.getMessage().equals("welnenia.ai.error.response.incomplete"),
                        "truncated stream rejected");
            }
            fixture.truncatedPassed.set(true);
            var cancelled = new AtomicBoolean();
            var cancelWorker = Thread.ofVirtual().start(() -> {
                try {
                    // A 10 s timeout is far longer than the server's 3 s hold, so only the
                    // interrupt can end the call early. An IOException leaves cancelled false and
                    // fails the check below.
                    client(fixture, "cancel", 10).complete(new JsonArray(), new JsonArray());
                } catch (InterruptedException expected) {
                    cancelled.set(true);
                } catch (IOException ignored) {
                }
            });
            // Waits up to 2 s for the handler to write its marker and set cancelStarted. The
            // further 100 ms lets the interrupt arrive while the client waits on the open stream,
            // which is the situation the cancellation check names.
            var openDeadline = System.nanoTime() + 2_000_000_000L;
            while (!fixture.cancelStarted.get() && System.nanoTime() < openDeadline) {
                Thread.sleep(10);
            }
            Thread.sleep(100);
            cancelWorker.interrupt();
            cancelWorker.join(2_000);
            // The worker must have exited within the 2 s join window, and by way of
            // InterruptedException.
            require(!cancelWorker.isAlive() && cancelled.get(), "stream cancellation");
            fixture.cancelPassed.set(true);
        } catch (Exception exception) {
            // Every failure is wrapped, so the CompletableFuture completes exceptionally and the
            // join step in define reports it.
            throw new CompletionException(exception);
        }
    }

    private static AiChatClient client(Fixture fixture, String path, int timeout) {
        // Stages that do not test reasoning settings use the fixture model and the default effort.
        return client(fixture, path, timeout, "fixture", "default");
    }

    private static AiChatClient client(Fixture fixture, String path, int timeout,
                                       String model, String reasoningEffort) {
        var settings = new AiEditorSettings();
        // With port 51234 and path "long", an OpenAI-style request lands at
        // /long/v1/chat/completions. Stages use that full path as the key into requests.
        settings.setEndpoint("http://127.0.0.1:" + fixture.server.getAddress().getPort() + "/" + path + "/v1");
        // Any path beginning with "anthropic" selects the Anthropic protocol, so the server's
        // prefix checks and the client's protocol stay in step.
        settings.setApiProtocol(path.startsWith("anthropic") ? "anthropic" : "openai");
        settings.setModel(model);
        settings.setReasoningEffort(reasoningEffort);
        // The timeout is in seconds. Most stages use 1 or 2 s so the timing checks finish quickly,
        // and 10 s is used where a large body or an interrupt must end the call before the timeout
        // does.
        settings.setRequestTimeoutSeconds(timeout);
        return new AiChatClient(settings);
    }

    private static void verifyReasoningSettings(Fixture fixture) throws IOException, InterruptedException {
        // On the OpenAI protocol, default must omit reasoning_effort, and low or max must be sent
        // verbatim.
        for (var effort : new String[] {"default", "low", "max"}) {
            client(fixture, "effort-" + effort, 2, "fixture", effort).complete(new JsonArray(), new JsonArray());
            var sent = fixture.requests.get("/effort-" + effort + "/v1/chat/completions");
            require(effort.equals("default") ? !sent.has("reasoning_effort")
                            : sent.get("reasoning_effort").getAsString().equals(effort),
                    "OpenAI effort: " + effort);
            // No Anthropic-only field, output_config or thinking, may leak into an OpenAI request.
            require(!sent.has("output_config") && !sent.has("thinking"), "OpenAI request has no Anthropic fields");
        }
        // On the Anthropic protocol the effort goes under output_config.effort. Default omits
        // output_config, and no thinking field is ever added implicitly.
        for (var effort : new String[] {"default", "high"}) {
            client(fixture, "anthropic-effort-" + effort, 2, "fixture", effort).complete(new JsonArray(), new JsonArray());
            var sent = fixture.requests.get("/anthropic-effort-" + effort + "/v1/messages");
            require(effort.equals("default") ? !sent.has("output_config")
                            : sent.getAsJsonObject("output_config").get("effort").getAsString().equals("high"),
                    "Anthropic effort: " + effort);
            require(!sent.has("reasoning_effort") && !sent.has("thinking"), "No implicit thinking mode");
        }
        // Model glm-5.3 accepts low over the OpenAI protocol, and it is sent as reasoning_effort.
        client(fixture, "effort-glm", 2, "glm-5.3", "low").complete(new JsonArray(), new JsonArray());
        require(fixture.requests.get("/effort-glm/v1/chat/completions").get("reasoning_effort").getAsString().equals("low"),
                "GLM effort");
        // glm-5.3 with medium over OpenAI and with high over Anthropic must both throw
        // IllegalArgumentException. The diagnostic ends in level for the first and protocol for
        // the second.
        for (var rejected : new String[] {"effort-invalid-glm", "anthropic-effort-invalid-glm"}) {
            var anthropic = rejected.startsWith("anthropic");
            try {
                client(fixture, rejected, 2, "glm-5.3", anthropic ? "high" : "medium")
                        .complete(new JsonArray(), new JsonArray());
                throw new IllegalStateException("Expected GLM effort rejection");
            } catch (IllegalArgumentException expected) {
                require(expected.getMessage().equals("welnenia.ai.error.reasoning_glm_" + (anthropic ? "protocol" : "level")),
                        "GLM effort diagnostic");
                // Only POST bodies are recorded, so an absent key shows that no completion request
                // was sent for the rejected path.
                require(fixture.requests.keySet().stream().noneMatch(path -> path.startsWith("/" + rejected + "/")),
                        "Rejected before network");
            }
        }
    }

    private static void verifyUnlimited(Fixture fixture) throws IOException, InterruptedException {
        // Both protocols must return 70,000 visible characters, 20 tools and 2,100,000 characters
        // of hidden reasoning whole, with no local truncation.
        for (var path : new String[] {"unlimited", "anthropic-unlimited"}) {
            var streamedText = new StringBuilder();
            var reply = client(fixture, path, 10).complete(new JsonArray(), new JsonArray(), streamedText::append);
            require(streamedText.length() == 70_000 && reply.get("content").getAsString().equals(streamedText.toString()),
                    "long visible content: " + path);
            var calls = reply.getAsJsonArray("tool_calls");
            require(calls.size() == 20, "more than sixteen tools: " + path);
            // Each tool's arguments are {"padding":"ppp…"} with 70,000 p's, 70,014 characters in
            // all, so the last call exceeds the 64,000 bound only if nothing was cut.
            require(calls.get(19).getAsJsonObject().getAsJsonObject("function")
                    .get("arguments").getAsString().length() > 64_000, "large tool arguments: " + path);
            if (path.startsWith("anthropic")) {
                require(reply.getAsJsonArray("anthropic_content").get(0).getAsJsonObject()
                        .get("thinking").getAsString().length() == 2_100_000, "large hidden Anthropic block");
            } else {
                require(reply.get("reasoning_content").getAsString().length() == 2_100_000, "large hidden OpenAI block");
            }
        }
        // The OpenAI-style request must carry neither max_tokens nor max_completion_tokens,
        // leaving the output budget to the service.
        var openai = fixture.requests.get("/unlimited/v1/chat/completions");
        require(!openai.has("max_tokens") && !openai.has("max_completion_tokens"),
                "OpenAI uses service output default");
        // 196,608 is the max_tokens the fixture's GET handler reports as model metadata, so the
        // Anthropic request must use that figure.
        require(fixture.requests.get("/anthropic-unlimited/v1/messages").get("max_tokens").getAsInt() == 196_608,
                "Anthropic uses Models API maximum");
        // The GET handler reports 196,608 for this path too, yet the request for glm-5.3 must
        // carry 131,072 (128 × 1024).
        client(fixture, "anthropic-effort-glm", 2, "glm-5.3", "default").complete(new JsonArray(), new JsonArray());
        require(fixture.requests.get("/anthropic-effort-glm/v1/messages").get("max_tokens").getAsInt() == 131_072,
                "GLM-5.3 uses published 128K maximum");
        // For the no-models path the GET handler answers 404, and the request must then omit
        // max_tokens entirely.
        client(fixture, "anthropic-effort-no-models", 2).complete(new JsonArray(), new JsonArray());
        require(!fixture.requests.get("/anthropic-effort-no-models/v1/messages").has("max_tokens"),
                "Compatibility API without metadata uses its own default");
    }

    /**
     * The IllegalStateException carries the stage description. Both verify's outer catch and the
     * server handler let it propagate.
     */
    private static void require(boolean condition, String description) {
        if (!condition) {
            throw new IllegalStateException(description);
        }
    }

    /**
     * Owns the loopback HttpServer and the virtual-thread executor that runs both the handlers and
     * verify. The flags are AtomicBooleans because verify and the handlers write them on those
     * threads while scenario steps read them on another.
     */
    private static final class Fixture implements AutoCloseable {
        private final HttpServer server;
        private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
        /**
         * Holds the last POST body per request path. Repeated paths such as /long overwrite
         * earlier entries, and GET requests return before being recorded.
         */
        private final Map<String, JsonObject> requests = new ConcurrentHashMap<>();
        private final AtomicBoolean longStreamPassed = new AtomicBoolean();
        private final AtomicBoolean slowConsumerPassed = new AtomicBoolean();
        private final AtomicBoolean slowToolPassed = new AtomicBoolean();
        private final AtomicBoolean heartbeatPassed = new AtomicBoolean();
        private final AtomicBoolean unlimitedPassed = new AtomicBoolean();
        private final AtomicBoolean reasoningSettingsPassed = new AtomicBoolean();
        private final AtomicBoolean reasoningRoundtripPassed = new AtomicBoolean();
        private final AtomicBoolean idlePassed = new AtomicBoolean();
        private final AtomicBoolean protocolPassed = new AtomicBoolean();
        private final AtomicBoolean truncatedPassed = new AtomicBoolean();
        private final AtomicBoolean toolFailurePassed = new AtomicBoolean();
        private final AtomicBoolean cancelPassed = new AtomicBoolean();
        /**
         * Set by the cancel handler after it writes its marker, so verify knows the stream is open
         * before it interrupts.
         */
        private final AtomicBoolean cancelStarted = new AtomicBoolean();
        /**
         * Set by the handler during the second Anthropic turn, from the content it finds replayed.
         */
        private final AtomicBoolean signatureRoundtrip = new AtomicBoolean();

        private Fixture() {
            try {
                // 夹具只监听本机回环地址上的临时端口。
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                // Each exchange runs on its own virtual thread, so the sleeping scripts do not
                // hold up one another.
                server.setExecutor(executor);
                server.createContext("/", exchange -> {
                    // try-with-resources closes the exchange on every exit, which ends the
                    // response. The client therefore sees end of stream whenever a script returns
                    // or throws.
                    try (exchange) {
                        if (exchange.getRequestMethod().equals("GET")) {
                            // 模型元数据请求：no-models 路径返回 404，其余路径报告最大输出。
                            exchange.getResponseHeaders().set("Content-Type", "application/json");
                            // The 404 still carries the same body, so only the status marks the
                            // no-models case.
                            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("no-models") ? 404 : 200, 0);
                            write(exchange, "{\"max_tokens\":196608}");
                            return;
                        }
                        var request = JsonParser.parseString(
                                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                        // Every POST must ask for streaming, including the paths that answer with
                        // plain JSON. Otherwise the handler throws before the request is recorded.
                        require(request.get("stream").getAsBoolean(), "stream enabled");
                        var path = exchange.getRequestURI().getPath();
                        requests.put(path, request);
                        // 这些路径返回非流式 JSON，用来检查输出上限、上下文上限与格式错误的诊断。
                        if (path.startsWith("/anthropic-json-limit") || path.startsWith("/anthropic-context-limit")
                                || path.startsWith("/openai-json-limit") || path.startsWith("/format")) {
                            // format returns choices as a string rather than an array. The
                            // Anthropic paths return an empty content with stop_reason max_tokens
                            // or model_context_window_exceeded, and openai-json-limit returns
                            // finish_reason length with unfinished text.
                            var body = path.startsWith("/format") ? "{\"choices\":\"sensitive response fixture\"}"
                                    : path.startsWith("/anthropic") ? "{\"stop_reason\":\""
                                    + (path.contains("context-limit") ? "model_context_window_exceeded"
                                    : "max_tokens") + "\",\"content\":[]}"
                                    : "{\"choices\":[{\"finish_reason\":\"length\",\"message\":{\"role\":\"assistant\",\"content\":\"unfinished\"}}]}";
                            exchange.getResponseHeaders().set("Content-Type", "application/json");
                            exchange.sendResponseHeaders(200, 0);
                            write(exchange, body);
                            return;
                        }
                        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
                        // A response length of 0 selects chunked transfer, so each script can keep
                        // writing for as long as it needs.
                        exchange.sendResponseHeaders(200, 0);
                        if (path.startsWith("/unlimited") || path.startsWith("/anthropic-unlimited")) {
                            var anthropic = path.startsWith("/anthropic");
                            var thinking = "h".repeat(2_100_000);
                            var content = "t".repeat(70_000);
                            if (anthropic) {
                                // The Anthropic order is thinking at index 0, text at index 1,
                                // then the tools from index 2 onward.
                                block(exchange, 0, "{\"type\":\"thinking\",\"thinking\":\"\"}");
                                delta(exchange, 0, "{\"type\":\"thinking_delta\",\"thinking\":\"" + thinking + "\"}");
                                data(exchange, "{\"type\":\"content_block_stop\",\"index\":0}");
                                block(exchange, 1, "{\"type\":\"text\",\"text\":\"" + content + "\"}");
                                data(exchange, "{\"type\":\"content_block_stop\",\"index\":1}");
                            } else {
                                // The OpenAI form sends all reasoning and visible text in one
                                // chunk of over 2,170,000 characters.
                                openai(exchange, "{\"reasoning_content\":\"" + thinking + "\","
                                        + "\"content\":\"" + content + "\"}", false);
                            }
                            // Twenty calls, more than sixteen, each carrying 70,000 characters of
                            // padding.
                            for (int i = 0; i < 20; i++) {
                                var arguments = new JsonObject();
                                arguments.addProperty("padding", "p".repeat(70_000));
                                if (anthropic) {
                                    var block = new JsonObject();
                                    block.addProperty("type", "tool_use");
                                    block.addProperty("id", "call-" + i);
                                    block.addProperty("name", "query_registry");
                                    block.add("input", arguments);
                                    // In Anthropic form each tool's input is already complete in
                                    // its start event, so no input_json_delta follows.
                                    block(exchange, i + 2, block.toString());
                                    data(exchange, "{\"type\":\"content_block_stop\",\"index\":" + (i + 2) + "}");
                                } else {
                                    var function = new JsonObject();
                                    function.addProperty("name", "query_registry");
                                    function.addProperty("arguments", arguments.toString());
                                    var tool = new JsonObject();
                                    tool.addProperty("index", i);
                                    tool.addProperty("id", "call-" + i);
                                    tool.add("function", function);
                                    var calls = new JsonArray();
                                    calls.add(tool);
                                    var blockDelta = new JsonObject();
                                    blockDelta.add("tool_calls", calls);
                                    // In OpenAI form each call gets its own index and sends its
                                    // full arguments string in a single chunk.
                                    openai(exchange, blockDelta.toString(), false);
                                }
                            }
                            if (anthropic) {
                                data(exchange, "{\"type\":\"message_stop\"}");
                            } else {
                                openai(exchange, "{}", true);
                            }
                        } else if (path.startsWith("/anthropic-limit") || path.startsWith("/anthropic-bad-tool")) {
                            // Both paths stream the unfinished arguments {"operations":[ and
                            // differ only in stop_reason. max_tokens must map to output_limit,
                            // while tool_use leaves the invalid arguments as the reported reason.
                            block(exchange, 0, "{\"type\":\"tool_use\",\"id\":\"unfinished\","
                                    + "\"name\":\"edit_project\",\"input\":{}}");
                            delta(exchange, 0, "{\"type\":\"input_json_delta\",\"partial_json\":"
                                    + "\"{\\\"operations\\\":[\"}");
                            data(exchange, "{\"type\":\"content_block_stop\",\"index\":0}");
                            data(exchange, "{\"type\":\"message_delta\",\"delta\":{\"stop_reason\":\""
                                    + (path.startsWith("/anthropic-limit") ? "max_tokens" : "tool_use") + "\"}}");
                            data(exchange, "{\"type\":\"message_stop\"}");
                        } else if (path.startsWith("/openai-limit") || path.startsWith("/openai-bad-tool")) {
                            // The arguments stop at "{", and finish_reason is length for the limit
                            // case or tool_calls for the bad-tool case. The stream then closes.
                            data(exchange, "{\"choices\":[{\"delta\":{\"tool_calls\":"
                                    + "[{\"index\":0,\"id\":\"unfinished\",\"function\":"
                                    + "{\"name\":\"edit_project\",\"arguments\":\"{\"}}]},"
                                    + "\"finish_reason\":\""
                                    + (path.startsWith("/openai-limit") ? "length" : "tool_calls")
                                    + "\"}]}");
                        } else if (path.startsWith("/long")) {
                            // The long script sends visible text first, then eight reasoning
                            // chunks 300 ms apart, then the tool call in fragments, and finishes
                            // with more visible text.
                            openai(exchange, "{\"content\":\"开始\"}", false);
                            for (int i = 0; i < 8; i++) {
                                Thread.sleep(300);
                                openai(exchange, "{\"reasoning_content\":\"hidden \"}", false);
                            }
                            openai(exchange, "{\"tool_calls\":[{\"index\":0,\"id\":\"query-1\","
                                    + "\"function\":{\"name\":\"query_registry\","
                                    + "\"arguments\":\"{\\\"registry\\\":\"}}]}", false);
                            // A fragment with null id and null function must leave the call
                            // already being built untouched.
                            openai(exchange, "{\"tool_calls\":[{\"index\":0,\"id\":null,"
                                    + "\"function\":null}]}", false);
                            // The final chunk completes the arguments and adds visible text in the
                            // same delta, with finish_reason stop.
                            openai(exchange, "{\"tool_calls\":[{\"index\":0,\"id\":null,"
                                    + "\"function\":{\"arguments\":\"\\\"item\\\"}\"}}],"
                                    + "\"content\":\"完成\"}", true);
                        } else if (path.startsWith("/slow-tool") || path.startsWith("/anthropic-slow-tool")) {
                            var anthropic = path.startsWith("/anthropic");
                            if (anthropic) {
                                block(exchange, 0, "{\"type\":\"tool_use\",\"id\":\"slow\","
                                        + "\"name\":\"query_registry\",\"input\":{}}");
                            } else {
                                openai(exchange, "{\"tool_calls\":[{\"index\":0,\"id\":\"slow\","
                                        + "\"function\":{\"name\":\"query_registry\","
                                        + "\"arguments\":\"\"}}]}", false);
                            }
                            // The eight fragments join to {"registry":"item"}; the 300 ms pause
                            // comes before each one, so progress keeps arriving slower than the
                            // data would on its own.
                            for (var fragment : new String[] {"{", "\"reg", "is", "try\"", ":", "\"it", "em\"", "}"}) {
                                Thread.sleep(300);
                                var delta = new JsonObject();
                                if (anthropic) {
                                    delta.addProperty("type", "input_json_delta");
                                    delta.addProperty("partial_json", fragment);
                                    delta(exchange, 0, delta.toString());
                                } else {
                                    var function = new JsonObject();
                                    function.addProperty("arguments", fragment);
                                    var tool = new JsonObject();
                                    tool.addProperty("index", 0);
                                    tool.add("function", function);
                                    var calls = new JsonArray();
                                    calls.add(tool);
                                    var blockDelta = new JsonObject();
                                    blockDelta.add("tool_calls", calls);
                                    openai(exchange, blockDelta.toString(), false);
                                }
                            }
                            if (anthropic) {
                                data(exchange, "{\"type\":\"content_block_stop\",\"index\":0}");
                                data(exchange, "{\"type\":\"message_stop\"}");
                            } else {
                                openai(exchange, "{}", true);
                            }
                        } else if (path.startsWith("/heartbeat")) {
                            // SSE comment lines carry no data. The loop only ends when write or
                            // sleep throws, for example when the client disconnects or close()
                            // interrupts the thread.
                            while (true) {
                                write(exchange, ": ping\n\n");
                                Thread.sleep(250);
                            }
                        } else if (path.startsWith("/effort") || path.startsWith("/openai-roundtrip")) {
                            // Minimal completed reply, used where only the recorded request body
                            // matters.
                            openai(exchange, "{\"content\":\"完成\"}", true);
                        } else if (path.startsWith("/anthropic-effort")) {
                            block(exchange, 0, "{\"type\":\"text\",\"text\":\"完成\"}");
                            data(exchange, "{\"type\":\"content_block_stop\",\"index\":0}");
                            data(exchange, "{\"type\":\"message_stop\"}");
                        } else if (path.startsWith("/idle") || path.startsWith("/cancel")) {
                            // The cancel path writes a comment line and sets the flag, while idle
                            // sends no bytes at all.
                            if (path.startsWith("/cancel")) {
                                write(exchange, ": started\n\n");
                                cancelStarted.set(true);
                            }
                            // Both hold the connection for 3 s. Idle's 1 s client timeout expires
                            // first, while the cancel stage is ended by the interrupt.
                            Thread.sleep(3_000);
                        } else if (path.startsWith("/truncated")) {
                            // One content chunk and no finish_reason, then the exchange closes.
                            openai(exchange, "{\"content\":\"unfinished\"}", false);
                        } else if (path.startsWith("/anthropic")) {
                            // More than one message means this is the second turn, which carries
                            // the first reply back.
                            if (request.getAsJsonArray("messages").size() > 1) {
                                var messages = request.getAsJsonArray("messages");
                                var replayed = messages.get(1).getAsJsonObject()
                                        .getAsJsonArray("content");
                                // content[0] must be the thinking block with its text and
                                // signature, and content[2] the tool_use whose input is the parsed
                                // {"registry":"item"}.
                                signatureRoundtrip.set(replayed.get(0).getAsJsonObject()
                                                .get("thinking").getAsString().equals("private thinking")
                                        && replayed.get(0).getAsJsonObject()
                                        .get("signature").getAsString().equals("signed-value")
                                        && replayed.get(2).getAsJsonObject().getAsJsonObject("input")
                                        .get("registry").getAsString().equals("item"));
                                block(exchange, 0, "{\"type\":\"text\",\"text\":\"完成\"}");
                                data(exchange, "{\"type\":\"content_block_stop\",\"index\":0}");
                            } else {
                                // The start events carry null thinking, signature and text, so the
                                // client must build each block from its deltas alone.
                                block(exchange, 0, "{\"type\":\"thinking\",\"thinking\":null,"
                                        + "\"signature\":null}");
                                delta(exchange, 0, "{\"type\":\"thinking_delta\",\"thinking\":\"private thinking\"}");
                                delta(exchange, 0, "{\"type\":\"signature_delta\",\"signature\":\"signed-value\"}");
                                data(exchange, "{\"type\":\"content_block_stop\",\"index\":0}");
                                block(exchange, 1, "{\"type\":\"text\",\"text\":null}");
                                delta(exchange, 1, "{\"type\":\"text_delta\",\"text\":\"可见正文\"}");
                                data(exchange, "{\"type\":\"content_block_stop\",\"index\":1}");
                                // The tool input arrives as two input_json_delta pieces that only
                                // form valid JSON once joined.
                                block(exchange, 2, "{\"type\":\"tool_use\",\"id\":\"call-1\","
                                        + "\"name\":\"query_registry\",\"input\":{}}");
                                delta(exchange, 2, "{\"type\":\"input_json_delta\","
                                        + "\"partial_json\":\"{\\\"registry\\\":\"}");
                                delta(exchange, 2, "{\"type\":\"input_json_delta\","
                                        + "\"partial_json\":\"\\\"item\\\"}\"}");
                                data(exchange, "{\"type\":\"content_block_stop\",\"index\":2}");
                            }
                            data(exchange, "{\"type\":\"message_stop\"}");
                        }
                    } catch (InterruptedException exception) {
                        // The exchange is already closed when this runs; the interrupt flag is
                        // restored for the executor thread.
                        Thread.currentThread().interrupt();
                    }
                });
                server.start();
            } catch (IOException exception) {
                // Failing to create or bind the server fails construction, so define never stores
                // a half-built fixture.
                throw new IllegalStateException(exception);
            }
        }

        /**
         * Wraps a block as an Anthropic content_block_start event at the given index.
         */
        private static void block(HttpExchange exchange, int index, String block) throws IOException {
            data(exchange, "{\"type\":\"content_block_start\",\"index\":" + index
                    + ",\"content_block\":" + block + "}");
        }

        /**
         * Wraps a delta as an Anthropic content_block_delta event at the given index.
         */
        private static void delta(HttpExchange exchange, int index, String delta) throws IOException {
            data(exchange, "{\"type\":\"content_block_delta\",\"index\":" + index
                    + ",\"delta\":" + delta + "}");
        }

        /**
         * With finish set, the chunk adds finish_reason stop. No [DONE] line is ever written, so
         * OpenAI-style streams end when the exchange closes.
         */
        private static void openai(HttpExchange exchange, String delta, boolean finish) throws IOException {
            data(exchange, "{\"choices\":[{\"delta\":" + delta + (finish ? ",\"finish_reason\":\"stop\"" : "") + "}]}");
        }

        /**
         * Frames one server-sent event; the blank line ends the event.
         */
        private static void data(HttpExchange exchange, String payload) throws IOException {
            write(exchange, "data: " + payload + "\n\n");
        }

        /**
         * Flushing after every write pushes each event out at once, which the timing stages depend
         * on.
         */
        private static void write(HttpExchange exchange, String text) throws IOException {
            exchange.getResponseBody().write(text.getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
        }

        @Override
        public void close() {
            // The server is stopped with no delay first, then shutdownNow interrupts running
            // handlers such as the heartbeat loop, and verify if it is still running.
            server.stop(0);
            executor.shutdownNow();
        }
    }
}
