/*
 * Sends one chat request at a time to a configured model endpoint, using either the OpenAI-style
 * chat-completions contract or the Anthropic messages contract, and returns the reply as an
 * OpenAI-shaped assistant message with optional tool_calls. The constructor normalises and checks
 * the endpoint and credentials. complete builds the protocol body and posts it, then either parses
 * one JSON reply or feeds server-sent events through StreamingReply, which rebuilds text,
 * reasoning and tool calls. Every response body is wrapped in GuardedBody, whose watchdog thread
 * closes the stream when data or model progress stops for the timeout. RequestProgress is the
 * shared clock between the reading thread and that watchdog. Failures surface as IOException
 * subclasses carrying message keys, and ResponseException names the kind of unusable reply.
 */
package com.welnenia.gui.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnenia.ViScriptLib;
import com.welnenia.gui.settings.AiEditorSettings;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Synchronous chat client for OpenAI-compatible and Anthropic endpoints. */
public final class AiChatClient {
    /**
     * Kinds of unusable responses; each becomes a ResponseException whose message key ends in the
     * lower-cased constant name.
     */
    public enum ResponseFailure {
        OUTPUT_LIMIT,
        CONTEXT_LIMIT,
        TOOL_ARGUMENTS,
        FORMAT,
        INCOMPLETE
    }

    /**
     * Because it is an IOException, callers that only catch IOException still receive it and can
     * branch on getFailure; the private constructor keeps creation inside this client.
     */
    public static final class ResponseException extends IOException {
        private final ResponseFailure failure;

        private ResponseException(ResponseFailure failure) {
            // The message is a key built from the failure; for example, OUTPUT_LIMIT gives
            // "welnenia.ai.error.response.output_limit".
            super("welnenia.ai.error.response." + failure.name().toLowerCase(Locale.ROOT));
            this.failure = failure;
        }

        public ResponseFailure getFailure() {
            return failure;
        }
    }

    /**
     * advance overwrites the phase with whatever the latest event reported, so it can move back,
     * for example from ANSWER to REASONING.
     */
    public enum Phase {
        WAITING,
        REASONING,
        TOOL_ARGUMENTS,
        ANSWER
    }

    /**
     * Timing and counters for one request, written by the thread reading the response and read by
     * the watchdog thread, hence the volatile fields. All times are System.nanoTime values and
     * only mean something as differences.
     */
    public static final class RequestProgress {
        private final long started = System.nanoTime();
        /**
         * Last time any bytes arrived; the watchdog measures the idle timeout from this or
         * lastDelivery, whichever is later.
         */
        private volatile long lastData = started;
        /**
         * Last time an event carried model output; in a stream, bytes without new reasoning,
         * argument or answer content leave it unchanged, which is how a stalled model is told
         * apart from a silent connection.
         */
        private volatile long lastProgress = started;
        private volatile Phase phase = Phase.WAITING;
        /**
         * Running total of reasoning, tool-argument and answer characters; signatures and
         * tool-name fragments add zero.
         */
        private volatile int characters;
        /**
         * True while the caller's consumer runs, so the watchdog skips its checks and slow
         * consumer work is not counted as provider silence.
         */
        private volatile boolean deliveringText;
        private volatile long lastDelivery = started;

        /**
         * lastDelivery is stamped in finally, so even a throwing consumer restarts the idle window
         * and clears the delivering flag.
         */
        private void deliverText(Consumer<String> consumer, String text) {
            deliveringText = true;
            try {
                consumer.accept(text);
            } finally {
                lastDelivery = System.nanoTime();
                deliveringText = false;
            }
        }

        /**
         * A zero count still refreshes lastProgress, which is how a newly opened thinking or
         * tool_use block counts as progress.
         */
        private void advance(Phase phase, int characters) {
            this.phase = phase;
            this.characters += characters;
            this.lastProgress = System.nanoTime();
        }

        public long elapsedSeconds() {
            return secondsSince(started);
        }

        public long dataIdleSeconds() {
            return secondsSince(lastData);
        }

        public long progressIdleSeconds() {
            return secondsSince(lastProgress);
        }

        /**
         * Truncates to whole seconds, so 1.9 seconds reads as 1.
         */
        private static long secondsSince(long time) {
            return TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - time);
        }

        public long getStarted() {
            return started;
        }

        public long getLastData() {
            return lastData;
        }

        public long getLastProgress() {
            return lastProgress;
        }

        public Phase getPhase() {
            return phase;
        }

        public int getCharacters() {
            return characters;
        }

        public boolean isDeliveringText() {
            return deliveringText;
        }

        public long getLastDelivery() {
            return lastDelivery;
        }
    }

    /**
     * One client shared by all instances; connecting is capped at 15 seconds, and since redirects
     * are refused a 3xx reply comes back as a non-2xx status and is reported as an HTTP error.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private final URI endpoint;
    private final String model, apiKey, reasoningEffort;
    private final int timeout;
    private final boolean anthropic;
    /**
     * The flag separates "not yet asked" from "asked and got nothing": a null modelMaximum with
     * the flag set is a finished lookup that is not retried.
     */
    private boolean modelMaximumResolved;
    private Integer modelMaximum;

    /**
     * Fails with IllegalArgumentException carrying a message key; the endpoint is checked first,
     * then the model, then the key.
     */
    public AiChatClient(AiEditorSettings settings) {
        // Trailing slashes are removed so the suffix checks below see the bare path; several
        // trailing slashes are all removed.
        String value = settings.getEndpoint().strip().replaceAll("/+$", "");
        // && binds tighter than ||, so Anthropic is chosen when the protocol is anthropic, or when
        // it is auto and the endpoint contains /anthropic or ends in /messages; every other
        // setting uses the OpenAI-style contract.
        anthropic = "anthropic".equals(settings.getApiProtocol())
                || "auto".equals(settings.getApiProtocol())
                && (value.contains("/anthropic") || value.endsWith("/messages"));
        try {
            // The path is appended only when the endpoint lacks the final suffix: for Anthropic a
            // base ending in /v1 gets /messages and any other base gets /v1/messages; OpenAI-style
            // bases get /chat/completions.
            String path = anthropic
                    ? value.endsWith("/v1") ? "/messages" : "/v1/messages"
                    : "/chat/completions";
            endpoint = URI.create(value.endsWith(anthropic ? "/messages" : "/chat/completions") ? value : value + path);
            // Only absolute http or https URIs with a host and no user info, query or fragment
            // pass; the exception thrown here lands in the same catch as URI.create failures.
            if ((!"https".equals(endpoint.getScheme()) && !"http".equals(endpoint.getScheme()))
                    || endpoint.getHost() == null || endpoint.getUserInfo() != null
                    || endpoint.getQuery() != null || endpoint.getFragment() != null)
                throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("welnenia.ai.error.endpoint");
        }
        model = settings.getModel().strip();
        reasoningEffort = settings.getReasoningEffort();
        AiReasoning.apply(new JsonObject(), anthropic, model, reasoningEffort);
        apiKey = settings.getApiKey().strip();
        // A setting of 0 becomes 1 and 600 becomes 300; the value drives both the request timeout
        // and the body watchdog.
        timeout = Math.clamp(settings.getRequestTimeoutSeconds(), 1, 300);
        if (model.isEmpty()) throw new IllegalArgumentException("welnenia.ai.error.model");
        // The key must be printable ASCII without spaces, codes 33 to 126, because it goes into
        // HTTP headers; an empty key passes and sends no credential headers.
        if (apiKey.chars().anyMatch(c -> c < 33 || c > 126)) throw new IllegalArgumentException("welnenia.ai.error.key");
    }

    /** One request using the response contract selected for the current endpoint. */
    public JsonObject complete(JsonArray messages, JsonArray tools) throws IOException, InterruptedException {
        return complete(messages, tools, ignored -> {});
    }

    /** Requests a streamed response while delivering visible content deltas to the caller. */
    public JsonObject complete(JsonArray messages, JsonArray tools, Consumer<String> onText)
            throws IOException, InterruptedException {
        return complete(messages, tools, onText, new RequestProgress());
    }

    /**
     * Always asks for a stream and returns an OpenAI-shaped assistant message. The progress object
     * may be shared with a caller that watches the request from another thread. Non-2xx statuses,
     * stream errors, timeouts, interruption and malformed replies all end in the exceptions raised
     * by the catch blocks below.
     */
    public JsonObject complete(JsonArray messages, JsonArray tools, Consumer<String> onText, RequestProgress progress)
            throws IOException, InterruptedException {
        // For Anthropic the canonical messages and tools are translated; for OpenAI-style
        // endpoints the caller's arrays are added to the body unchanged further down.
        JsonObject body = anthropic ? anthropicBody(messages, tools) : new JsonObject();
        body.addProperty("model", model);
        body.addProperty("stream", true);
        if (anthropic) {
            // When the lookup yields null, no max_tokens field is added here.
            Integer modelMaximum = modelMaximum();
            if (modelMaximum != null) body.addProperty("max_tokens", modelMaximum);
        }
        // Both clocks restart after the possible model lookup, so time spent on that lookup does
        // not count against the response watchdog.
        progress.lastData = progress.lastProgress = System.nanoTime();
        AiReasoning.apply(body, anthropic, model, reasoningEffort);
        if (!anthropic) {
            body.add("messages", messages);
            body.add("tools", tools);
            body.addProperty("tool_choice", "auto");
        }
        // The request timeout covers waiting for the response itself; reading the body is watched
        // by GuardedBody with the same number of seconds.
        var builder = request(endpoint).header("Content-Type", "application/json")
                .header("Accept", "text/event-stream, application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        HttpResponse<InputStream> response = HTTP.send(builder.build(),
                HttpResponse.BodyHandlers.ofInputStream());
        // The reply format follows the Content-Type, not the stream flag, so a server that answers
        // with plain JSON is still handled.
        boolean streaming = response.headers().firstValue("Content-Type").orElse("")
                .contains("text/event-stream");
        // Closing the guarded body cancels its watchdog task on every exit path, including thrown
        // exceptions.
        try (GuardedBody input = new GuardedBody(response.body(), timeout, progress, streaming)) {
            try {
                // The error body is read through the guard as well, so a hanging error response
                // also hits the timeout; httpError reduces it to "HTTP <status>" plus an optional
                // detail.
                if (response.statusCode() < 200 || response.statusCode() >= 300)
                    throw new IOException(httpError(response.statusCode(), new String(input.readAllBytes(), StandardCharsets.UTF_8)));
                if (streaming) return stream(input, onText, progress);
                JsonObject json = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject result;
                if (anthropic) {
                    checkOutputLimit(json, "stop_reason");
                    result = anthropicReply(json);
                } else {
                    // Only the first choice is used; a missing choices array or message makes the
                    // lookup throw, which the catch below reports as FORMAT.
                    JsonObject choice = json.getAsJsonArray("choices").get(0).getAsJsonObject();
                    checkOutputLimit(choice, "finish_reason");
                    result = choice.getAsJsonObject("message").deepCopy();
                }
                // Tool calls are checked before any text is delivered, so a reply with bad
                // arguments gives the caller no text at all.
                validateCalls(result);
                // Deliver buffered content only after the complete response has been validated.
                if (result.has("content") && !result.get("content").isJsonNull())
                    progress.deliverText(onText, result.get("content").getAsString());
                return result;
            } catch (IOException e) {
                // When the watchdog closes the stream, the pending read fails with an IOException
                // and the flags decide what it becomes: interruption first, then no_progress, then
                // idle timeout. A ResponseException is an IOException too and passes through
                // unchanged when none applies.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                if (input.stalled) throw new IOException("welnenia.ai.error.no_progress");
                if (input.timedOut) throw new HttpTimeoutException("Model response idle timeout");
                throw e;
            } catch (RuntimeException e) {
                // Any other runtime failure, such as a missing field or wrong JSON type, is logged
                // by class name only and becomes FORMAT, so response contents never reach the log.
                if (e instanceof CompletionException) throw e;
                ViScriptLib.LOGGER.warn("AI response parsing failed (protocol={}, cause={})",
                        anthropic ? "anthropic" : "openai", e.getClass().getSimpleName());
                throw new ResponseException(ResponseFailure.FORMAT);
            }
        }
    }

    /**
     * Reads server-sent events: data lines are gathered until a blank line, then the joined
     * payload goes to StreamingReply. Other lines such as event: or comments are skipped, and
     * reading stops as soon as the reply reports an end, without draining the rest.
     */
    private JsonObject stream(InputStream input, Consumer<String> onText, RequestProgress progress)
            throws IOException {
        StreamingReply reply = new StreamingReply(onText, progress);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        StringBuilder data = new StringBuilder();
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.isEmpty()) {
                if (data.isEmpty()) continue;
                reply.accept(data.toString());
                data.setLength(0);
                if (reply.finished) break;
            } else if (line.startsWith("data:")) {
                // Several data lines of one event are joined with newlines, as the event-stream
                // format defines.
                if (!data.isEmpty()) data.append('\n');
                // One optional space after the colon is dropped: "data: {}" and "data:{}" both
                // yield "{}".
                data.append(line.substring(line.startsWith("data: ") ? 6 : 5));
            }
        }
        // A last event without its closing blank line is still applied.
        if (!data.isEmpty() && !reply.finished) reply.accept(data.toString());
        // A stream that ends without an end marker is treated as incomplete.
        if (!reply.finished) throw new ResponseException(ResponseFailure.INCOMPLETE);
        return reply.result();
    }

    /**
     * Accumulates one streamed reply for either protocol and turns it into the same message shape
     * the blocking path returns. The TreeMaps make calls and blocks come out in index order even
     * when fragments arrive interleaved.
     */
    private final class StreamingReply {
        private final Consumer<String> onText;
        private final RequestProgress progress;
        /**
         * text holds all visible answer text; reasoning is filled only on the OpenAI-style path.
         */
        private final StringBuilder text = new StringBuilder(), reasoning = new StringBuilder();
        /**
         * calls holds OpenAI-style tool calls by index; blocks holds Anthropic content blocks by
         * index, grown in place by deltas.
         */
        private final TreeMap<Integer, JsonObject> calls = new TreeMap<>(), blocks = new TreeMap<>();
        /**
         * Raw partial_json pieces per Anthropic block index, parsed only when the stream ends
         * because single fragments are not valid JSON.
         */
        private final TreeMap<Integer, StringBuilder> arguments = new TreeMap<>();
        /**
         * Indexes of Anthropic blocks that received content_block_stop; an unclosed tool_use block
         * makes the reply INCOMPLETE.
         */
        private final Set<Integer> closedBlocks = new HashSet<>();
        private boolean finished;
        /**
         * Stays empty until a stop or finish reason arrives, and checkOutputLimit lets an empty
         * reason pass.
         */
        private String stopReason = "";

        private StreamingReply(Consumer<String> onText, RequestProgress progress) {
            this.onText = onText;
            this.progress = progress;
        }

        /**
         * Text is recorded even when empty, but only non-empty text moves progress and reaches the
         * consumer.
         */
        private void appendText(String value) throws IOException {
            text.append(value);
            if (!value.isEmpty()) {
                progress.advance(Phase.ANSWER, value.length());
                progress.deliverText(onText, value);
            }
        }

        /**
         * Applies one event payload. An error object inside a successful stream is raised as
         * "Model error" with the same masking and trimming as HTTP errors.
         */
        private void accept(String data) throws IOException {
            // The OpenAI-style end marker is not JSON, so it must be checked before parsing.
            if (data.equals("[DONE]")) {
                finished = true;
                return;
            }
            JsonObject event = JsonParser.parseString(data).getAsJsonObject();
            if (event.has("error"))
                throw new IOException(httpError(200, data).replace("HTTP 200", "Model error"));
            if (anthropic) switch (event.get("type").getAsString()) {
                case "content_block_start" -> {
                    int index = event.get("index").getAsInt();
                    // Copied so deltas can grow the block without touching the parsed event; the
                    // stored block is later replayed through anthropic_content.
                    JsonObject block = event.getAsJsonObject("content_block").deepCopy();
                    blocks.put(index, block);
                    String type = block.get("type").getAsString();
                    if (type.equals("thinking")) progress.advance(Phase.REASONING, 0);
                    if (type.equals("tool_use")) progress.advance(Phase.TOOL_ARGUMENTS, 0);
                    if (block.has("thinking") && !block.get("thinking").isJsonNull())
                        progress.advance(Phase.REASONING, block.get("thinking").getAsString().length());
                    if (block.has("text") && !block.get("text").isJsonNull())
                        appendText(block.get("text").getAsString());
                }
                case "content_block_delta" -> {
                    int index = event.get("index").getAsInt();
                    // Text and thinking deltas need an earlier content_block_start for the same
                    // index; without one they fail on the null block and end as FORMAT.
                    JsonObject block = blocks.get(index);
                    JsonObject delta = event.getAsJsonObject("delta");
                    switch (delta.get("type").getAsString()) {
                        case "text_delta" -> {
                            // Text goes both into the block, for replay, and into the visible
                            // answer.
                            append(block, "text", delta.get("text").getAsString());
                            appendText(delta.get("text").getAsString());
                        }
                        // Signatures are stored on the block but add zero characters; a non-empty
                        // one still refreshes the progress clock.
                        case "thinking_delta", "signature_delta" -> {
                            String key = delta.get("type").getAsString().equals("thinking_delta")
                                    ? "thinking" : "signature";
                            String value = delta.get(key).getAsString();
                            append(block, key, value);
                            if (!value.isEmpty())
                                progress.advance(Phase.REASONING, key.equals("thinking") ? value.length() : 0);
                        }
                        case "input_json_delta" -> {
                            String value = delta.get("partial_json").getAsString();
                            // Argument fragments are kept apart from the block; result parses the
                            // joined string and stores it as the block's input.
                            arguments.computeIfAbsent(index, key -> new StringBuilder()).append(value);
                            if (!value.isEmpty()) progress.advance(Phase.TOOL_ARGUMENTS, value.length());
                        }
                        default -> {}
                    }
                }
                case "content_block_stop" -> closedBlocks.add(event.get("index").getAsInt());
                case "message_delta" -> {
                    JsonObject delta = event.getAsJsonObject("delta");
                    // Only a non-null stop_reason replaces the stored one; the final value is
                    // checked in result.
                    if (delta != null && delta.has("stop_reason") && !delta.get("stop_reason").isJsonNull())
                        stopReason = delta.get("stop_reason").getAsString();
                }
                // The Anthropic end marker; a stream that never sends it is INCOMPLETE.
                case "message_stop" -> finished = true;
                default -> {}
            } else {
                JsonArray choices = event.getAsJsonArray("choices");
                if (choices == null || choices.isEmpty()) return;
                JsonObject choice = choices.get(0).getAsJsonObject();
                // A finish reason ends an OpenAI-style stream even before [DONE], but the rest of
                // this chunk, including its delta and tool calls, is still applied.
                if (choice.has("finish_reason") && !choice.get("finish_reason").isJsonNull()) {
                    stopReason = choice.get("finish_reason").getAsString();
                    this.finished = true;
                }
                JsonObject delta = choice.has("delta") && !choice.get("delta").isJsonNull()
                        ? choice.getAsJsonObject("delta") : null;
                if (delta == null) return;
                // Either field name counts toward REASONING progress; non-string values are
                // skipped instead of failing the reply.
                for (String key : new String[]{"reasoning_content", "reasoning"}) {
                    if (delta.has(key) && delta.get(key).isJsonPrimitive() && delta.get(key).getAsJsonPrimitive().isString()) {
                        String value = delta.get(key).getAsString();
                        if (!value.isEmpty()) {
                            progress.advance(Phase.REASONING, value.length());
                            // Only reasoning_content is kept in the reply.
                            if (key.equals("reasoning_content")) reasoning.append(value);
                        }
                    }
                }
                if (delta.has("content") && !delta.get("content").isJsonNull())
                    appendText(delta.get("content").getAsString());
                // Tool calls arrive in fragments tagged with an index; each fragment's id, name
                // and arguments are appended to the call at that index, which is created on first
                // sight as a function call with an empty function object.
                if (delta.has("tool_calls")) for (JsonElement value : delta.getAsJsonArray("tool_calls")) {
                    JsonObject part = value.getAsJsonObject();
                    int index = part.get("index").getAsInt();
                    // A negative index is rejected; a missing index fails in getAsInt and also
                    // ends as FORMAT.
                    if (index < 0) throw new ResponseException(ResponseFailure.FORMAT);
                    JsonObject call = calls.computeIfAbsent(index, key -> {
                        JsonObject made = new JsonObject();
                        made.addProperty("type", "function");
                        made.add("function", new JsonObject());
                        return made;
                    });
                    // Ids are concatenated like the other fields: fragments "call_" and "ab" give
                    // "call_ab".
                    if (part.has("id") && !part.get("id").isJsonNull())
                        append(call, "id", part.get("id").getAsString());
                    if (part.has("function") && !part.get("function").isJsonNull()) {
                        JsonObject function = part.getAsJsonObject("function");
                        for (String key : new String[]{"name", "arguments"})
                            if (function.has(key) && !function.get(key).isJsonNull()) {
                                String fragment = function.get(key).getAsString();
                                append(call.getAsJsonObject("function"), key, fragment);
                                if (!fragment.isEmpty())
                                    progress.advance(Phase.TOOL_ARGUMENTS, key.equals("arguments") ? fragment.length() : 0);
                            }
                    }
                }
            }
        }

        /**
         * The stop reason is checked first, so a reply that hit a limit never yields a partial
         * message; tool calls are validated last.
         */
        private JsonObject result() throws ResponseException {
            checkOutputLimit(stopReason);
            JsonObject result;
            if (anthropic) {
                for (var entry : blocks.entrySet()) {
                    if (entry.getValue().get("type").getAsString().equals("tool_use")
                            && !closedBlocks.contains(entry.getKey()))
                        throw new ResponseException(ResponseFailure.INCOMPLETE);
                }
                // Each joined argument string must parse to a JSON object or the reply fails with
                // TOOL_ARGUMENTS.
                for (var entry : arguments.entrySet())
                    blocks.get(entry.getKey()).add("input", toolArguments(entry.getValue().toString()));
                JsonObject response = new JsonObject();
                JsonArray content = new JsonArray();
                blocks.values().forEach(content::add);
                response.add("content", content);
                // Routing the rebuilt blocks through anthropicReply gives streamed and blocking
                // Anthropic replies the same shape.
                result = anthropicReply(response);
            } else {
                // Content is always a string here, empty when only tool calls were streamed.
                result = message("assistant", text.toString());
                if (!reasoning.isEmpty()) result.addProperty("reasoning_content", reasoning.toString());
                if (!calls.isEmpty()) {
                    JsonArray array = new JsonArray();
                    calls.values().forEach(array::add);
                    result.add("tool_calls", array);
                }
            }
            validateCalls(result);
            return result;
        }
    }

    private static void checkOutputLimit(JsonObject object, String field) throws ResponseException {
        if (object.has(field) && !object.get(field).isJsonNull())
            checkOutputLimit(object.get(field).getAsString());
    }

    /**
     * model_context_window_exceeded maps to CONTEXT_LIMIT, and Anthropic's max_tokens or OpenAI's
     * length to OUTPUT_LIMIT; every other reason passes.
     */
    private static void checkOutputLimit(String reason) throws ResponseException {
        if (reason.equals("model_context_window_exceeded"))
            throw new ResponseException(ResponseFailure.CONTEXT_LIMIT);
        if (reason.equals("max_tokens") || reason.equals("length"))
            throw new ResponseException(ResponseFailure.OUTPUT_LIMIT);
    }

    /**
     * Arguments must form a JSON object: "[]", "1" or broken text all give TOOL_ARGUMENTS.
     */
    private static JsonObject toolArguments(String value) throws ResponseException {
        try {
            return JsonParser.parseString(value).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ResponseException(ResponseFailure.TOOL_ARGUMENTS);
        }
    }

    /**
     * Messages without tool_calls pass untouched; for each call, any runtime failure while reading
     * the id, name or arguments through AiJson is reported as TOOL_ARGUMENTS.
     */
    private static void validateCalls(JsonObject message) throws ResponseException {
        if (!message.has("tool_calls")) return;
        try {
            for (JsonElement value : message.getAsJsonArray("tool_calls")) {
                JsonObject call = value.getAsJsonObject();
                AiJson.string(call, "id", 256);
                JsonObject function = call.getAsJsonObject("function");
                AiJson.string(function, "name", 128);
                toolArguments(AiJson.string(function, "arguments"));
            }
        } catch (RuntimeException e) {
            throw new ResponseException(ResponseFailure.TOOL_ARGUMENTS);
        }
    }

    /**
     * A missing or null value counts as empty: "ab" plus "c" gives "abc", and nothing plus "c"
     * gives "c".
     */
    private static void append(JsonObject object, String key, String value) {
        String old = object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
        object.addProperty(key, old + value);
    }

    /**
     * Builds a single-line error text. For status 401 and an error message of "bad", newline,
     * "key", the result is "HTTP 401: bad key"; a body that is not a JSON object, or has no string
     * message, yields just "HTTP 401".
     */
    private String httpError(int status, String body) {
        String message = "HTTP " + status;
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            // The message is taken from a nested error object when there is one, else from the top
            // level.
            JsonObject error = json.has("error") && json.get("error").isJsonObject()
                    ? json.getAsJsonObject("error") : json;
            // Only string messages are used; getAsString() would also accept numbers and booleans.
            JsonElement value = error.get("message");
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                String detail = value.getAsString();
                // The configured key is masked in case the provider echoes it back.
                if (!apiKey.isEmpty()) detail = detail.replace(apiKey, "***");
                // Runs of control characters and whitespace collapse to one space before the
                // detail is cut to 400 characters.
                detail = detail.replaceAll("[\\p{Cntrl}\\s]+", " ").strip();
                if (!detail.isEmpty()) message += ": " + detail.substring(0, Math.min(400, detail.length()));
            }
        } catch (RuntimeException ignored) {}
        return message;
    }

    /**
     * A non-empty key is sent as a Bearer token for both protocols; Anthropic requests also carry
     * it in x-api-key along with a fixed API version header.
     */
    private HttpRequest.Builder request(URI uri) {
        var builder = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(timeout));
        if (!apiKey.isEmpty()) builder.header("Authorization", "Bearer " + apiKey);
        if (anthropic) {
            builder.header("anthropic-version", "2023-06-01");
            if (!apiKey.isEmpty()) builder.header("x-api-key", apiKey);
        }
        return builder;
    }

    /** Resolves the model's output token maximum from the models endpoint, once per client. */
    private Integer modelMaximum() throws InterruptedException {
        // Cached after the first call, including a null result, so a failed lookup is not repeated
        // for this client.
        if (modelMaximumResolved) return modelMaximum;
        // GLM-5.3 models use a fixed maximum instead of the models endpoint.
        String value = model.toLowerCase(Locale.ROOT);
        if (value.equals("glm-5.3") || value.startsWith("glm-5.3-")) {
            modelMaximum = 128 * 1024;
        } else {
            // URLEncoder writes spaces as "+", so they are turned into %20 for the path: "my
            // model" becomes "my%20model".
            String encoded = URLEncoder.encode(model, StandardCharsets.UTF_8).replace("+", "%20");
            // Only reached for Anthropic, where the endpoint always ends in "messages"; that word
            // is swapped for models/<name>, so a path ending in /v1/messages becomes
            // /v1/models/<name>.
            URI metadata = URI.create(endpoint.toString().substring(0,
                    endpoint.toString().length() - "messages".length()) + "models/" + encoded);
            try {
                HttpResponse<InputStream> response = HTTP.send(request(metadata).GET().build(),
                        HttpResponse.BodyHandlers.ofInputStream());
                // The lookup gets its own guard with throwaway progress in non-streaming mode, so
                // every byte counts as progress and the same timeout applies.
                try (GuardedBody input = new GuardedBody(response.body(), timeout, new RequestProgress(), false)) {
                    if (response.statusCode() == 200) {
                        JsonObject object = JsonParser.parseString(new String(input.readAllBytes(),
                                StandardCharsets.UTF_8)).getAsJsonObject();
                        // Non-200 replies or a missing field leave the maximum null; a present
                        // value is read through AiJson with a lower bound of 1.
                        if (object.has("max_tokens") && !object.get("max_tokens").isJsonNull())
                            modelMaximum = AiJson.integer(object, "max_tokens", 0, 1, Integer.MAX_VALUE);
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // Lookup failures are ignored and the request goes on without max_tokens, except
                // that a pending interrupt becomes InterruptedException.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            }
        }
        modelMaximumResolved = true;
        return modelMaximum;
    }

    /**
     * Translates canonical OpenAI-shaped messages and tools into an Anthropic body. System texts
     * move into the system field, tool results become tool_result blocks inside user turns, and
     * turns carrying anthropic_content are replayed as is, so thinking blocks and their signatures
     * survive.
     */
    private static JsonObject anthropicBody(JsonArray canonicalMessages, JsonArray canonicalTools) {
        JsonObject body = new JsonObject();
        JsonArray messages = new JsonArray();
        StringBuilder system = new StringBuilder();
        for (JsonElement value : canonicalMessages) {
            JsonObject message = value.getAsJsonObject();
            String role = message.get("role").getAsString();
            if (role.equals("system")) {
                // Each system text is followed by a newline, so system messages "A" and "B" give
                // "A", newline, "B", newline.
                system.append(message.get("content").getAsString()).append('\n');
            } else if (role.equals("tool")) {
                JsonObject result = new JsonObject();
                result.addProperty("type", "tool_result");
                result.addProperty("tool_use_id", message.get("tool_call_id").getAsString());
                result.addProperty("content", message.get("content").getAsString());
                // A tool result joins the previous user turn when its content is already an array,
                // so three results in a row share one user message; otherwise a new user message
                // is started.
                JsonObject prior = messages.isEmpty() ? null : messages.get(messages.size() - 1).getAsJsonObject();
                if (prior != null && prior.get("role").getAsString().equals("user") && prior.get("content").isJsonArray()) {
                    prior.getAsJsonArray("content").add(result);
                } else {
                    JsonArray content = new JsonArray();
                    content.add(result);
                    JsonObject tool = new JsonObject();
                    tool.addProperty("role", "user");
                    tool.add("content", content);
                    messages.add(tool);
                }
            } else {
                JsonObject converted = new JsonObject();
                converted.addProperty("role", role);
                // Replies built by anthropicReply carry their original blocks, which take
                // precedence over the flattened content.
                if (message.has("anthropic_content")) {
                    converted.add("content", message.get("anthropic_content").deepCopy());
                } else if (message.get("content").isJsonArray()) {
                    JsonArray parts = new JsonArray();
                    for (JsonElement part : message.getAsJsonArray("content")) {
                        JsonObject source = part.getAsJsonObject();
                        // Image parts must be base64 data URIs: "data:image/png;base64,AAAA"
                        // yields media_type image/png and data AAAA. Other parts are copied
                        // unchanged.
                        if (source.get("type").getAsString().equals("image_url")) {
                            String uri = source.getAsJsonObject("image_url").get("url").getAsString();
                            int marker = uri.indexOf(";base64,");
                            JsonObject media = new JsonObject();
                            media.addProperty("type", "base64");
                            media.addProperty("media_type", uri.substring("data:".length(), marker));
                            media.addProperty("data", uri.substring(marker + ";base64,".length()));
                            JsonObject image = new JsonObject();
                            image.addProperty("type", "image");
                            image.add("source", media);
                            parts.add(image);
                        } else parts.add(source.deepCopy());
                    }
                    converted.add("content", parts);
                } else {
                    converted.addProperty("content", message.get("content").getAsString());
                }
                messages.add(converted);
            }
        }
        body.addProperty("system", system.toString());
        body.add("messages", messages);
        JsonArray tools = new JsonArray();
        for (JsonElement value : canonicalTools) {
            // Each tool is read from the function wrapper; its name, description and parameters
            // become name, description and input_schema.
            JsonObject function = value.getAsJsonObject().getAsJsonObject("function");
            JsonObject tool = new JsonObject();
            tool.add("name", function.get("name"));
            tool.add("description", function.get("description"));
            tool.add("input_schema", function.get("parameters"));
            tools.add(tool);
        }
        body.add("tools", tools);
        JsonObject choice = new JsonObject();
        choice.addProperty("type", "auto");
        body.add("tool_choice", choice);
        return body;
    }

    /**
     * Text blocks are concatenated, and tool_use blocks become function calls whose arguments are
     * the input serialised back to a JSON string; other blocks, such as thinking, survive only in
     * anthropic_content.
     */
    private static JsonObject anthropicReply(JsonObject response) {
        JsonArray blocks = response.getAsJsonArray("content");
        JsonArray calls = new JsonArray();
        StringBuilder text = new StringBuilder();
        for (JsonElement value : blocks) {
            JsonObject block = value.getAsJsonObject();
            switch (block.get("type").getAsString()) {
                case "text" -> text.append(block.get("text").getAsString());
                case "tool_use" -> {
                    JsonObject function = new JsonObject();
                    function.add("name", block.get("name"));
                    function.addProperty("arguments", block.get("input").toString());
                    JsonObject call = new JsonObject();
                    call.add("id", block.get("id"));
                    call.addProperty("type", "function");
                    call.add("function", function);
                    calls.add(call);
                }
                default -> {}
            }
        }
        JsonObject message = message("assistant", text.toString());
        if (!calls.isEmpty()) message.add("tool_calls", calls);
        // Keeping the raw blocks lets anthropicBody send this turn back unchanged on the next
        // request.
        message.add("anthropic_content", blocks.deepCopy());
        return message;
    }

    public static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }

    /** Watchdog for streaming and blocking provider responses. */
    private static final class GuardedBody extends FilterInputStream {
        /**
         * One daemon thread serves the watchdogs of all open bodies, each body adding its own
         * task, and it does not keep the JVM alive.
         */
        private static final ScheduledExecutorService WATCHDOG =
                Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform()
                        .daemon().name("vsl-ai-idle-timeout").factory());
        private final ScheduledFuture<?> watchdog;
        private final RequestProgress progress;
        private final boolean streaming;
        /**
         * Set by the watchdog thread before it closes the stream and read by complete after the
         * read fails; at most one is true.
         */
        private volatile boolean timedOut, stalled;

        /**
         * Checks start at once and repeat every 100 milliseconds until close cancels the task. The
         * owner is the thread creating the body; its interrupt flag is polled, so an interrupted
         * request is cut off within about 100 milliseconds.
         */
        private GuardedBody(InputStream input, int timeoutSeconds, RequestProgress progress, boolean streaming) {
            super(input);
            this.progress = progress;
            this.streaming = streaming;
            Thread owner = Thread.currentThread();
            watchdog = WATCHDOG.scheduleAtFixedRate(() -> {
                // While the consumer handles text the checks pause, unless the owner has been
                // interrupted.
                if (progress.deliveringText && !owner.isInterrupted()) return;
                long now = System.nanoTime();
                // Idle means no bytes and no delivery for the whole timeout; stalled means no
                // model progress and no delivery. With a 60 second timeout, stream bytes every 5
                // seconds but no new content for 60 seconds give stalled, while total silence
                // gives timedOut.
                boolean idleTimedOut = now - Math.max(progress.lastData, progress.lastDelivery)
                        >= TimeUnit.SECONDS.toNanos(timeoutSeconds);
                boolean stalledTimedOut = now - Math.max(progress.lastProgress, progress.lastDelivery)
                        >= TimeUnit.SECONDS.toNanos(timeoutSeconds);
                if (owner.isInterrupted() || idleTimedOut || stalledTimedOut) {
                    // An interrupt sets neither flag and idle wins over stalled, so complete can
                    // map each cause to exactly one error.
                    timedOut = !owner.isInterrupted() && idleTimedOut;
                    stalled = !owner.isInterrupted() && !idleTimedOut && stalledTimedOut;
                    try {
                        // The read failure that follows this close is what complete's IOException
                        // handler classifies.
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }, 100, 100, TimeUnit.MILLISECONDS);
        }

        @Override
        public int read() throws IOException {
            int value = in.read();
            if (value >= 0) received(1);
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Only reads that return bytes update the clocks; end of stream and empty reads leave
            // them as they are.
            int count = in.read(buffer, offset, length);
            if (count > 0) received(count);
            return count;
        }

        /**
         * Every chunk stamps lastData. In a non-streamed reply bytes are the only sign of
         * progress, so lastProgress follows lastData.
         */
        private void received(int count) throws IOException {
            progress.lastData = System.nanoTime();
            // In a stream, raw data alone does not count as progress.
            if (!streaming) progress.lastProgress = progress.lastData;
        }

        @Override
        public void close() throws IOException {
            // The task is cancelled before the stream is closed, so polling of this body's
            // progress stops first.
            watchdog.cancel(false);
            super.close();
        }
    }
}
