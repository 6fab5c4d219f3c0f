/*
 * Runs a loopback HTTP server on a free port that records each POST with its path and parsed JSON
 * body, then answers with whatever the replaceable reply function returns, as text/event-stream
 * with the settable status. Tests set reply and status, point a client at url(path), and inspect
 * requests or last() afterwards. The static helpers build server-sent-event bodies shaped like an
 * OpenAI chat stream and an Anthropic message stream; close stops the server.
 */
package com.welnenia.gui.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/** A local model endpoint: each POST is kept and answered by {@link #reply} (path, body → response text). */
public final class ChatFixture implements AutoCloseable {
    public record Request(String path, JsonObject body) {
    }

    /**
     * Handlers run on other threads while the test thread reads this list, hence a concurrent
     * list.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * volatile so a reply or status set by the test thread is seen by handler threads; the default
     * reply is an empty body.
     */
    public volatile BiFunction<String, JsonObject, String> reply = (path, body) -> "";
    public volatile int status = 200;
    private final HttpServer server;

    public ChatFixture() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", exchange -> {
            // The try-with-resources closes the exchange on every path, including the 404 answer
            // for methods other than POST.
            try (exchange) {
                if (!exchange.getRequestMethod().equals("POST")) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                var body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                var path = exchange.getRequestURI().getPath();
                requests.add(new Request(path, body.getAsJsonObject()));
                var text = reply.apply(path, body.getAsJsonObject()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
                // The length is the byte count of the UTF-8 text, not its character count.
                exchange.sendResponseHeaders(status, text.length);
                exchange.getResponseBody().write(text);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Throws when no request has been recorded yet.
     */
    public JsonObject last() {
        return requests.getLast().body();
    }

    /** Server-sent events, one {@code data:} event per payload. */
    public static String sse(String... payloads) {
        // For example sse("a", "b") gives "data: a\n\ndata: b\n\n".
        return Arrays.stream(payloads).map(p -> "data: " + p + "\n\n").collect(Collectors.joining());
    }

    public static String openaiText(String text) {
        // Building the delta as a JsonObject escapes quotes and newlines in the text before it is
        // spliced into the payload.
        var delta = new JsonObject();
        delta.addProperty("content", text);
        // One content chunk, then an empty delta with finish_reason stop, then the [DONE] marker.
        return sse("{\"choices\":[{\"delta\":" + delta + "}]}", "{\"choices\":[{\"delta\":{},\"finish_reason\":\"stop\"}]}", "[DONE]");
    }

    public static String anthropicText(String text) {
        var delta = new JsonObject();
        delta.addProperty("type", "text_delta");
        delta.addProperty("text", text);
        // Text block start, one text delta, block stop, a message_delta carrying end_turn, then
        // message_stop.
        return sse("{\"type\":\"content_block_start\",\"index\":0,\"content_block\":{\"type\":\"text\",\"text\":\"\"}}",
                "{\"type\":\"content_block_delta\",\"index\":0,\"delta\":" + delta + "}",
                "{\"type\":\"content_block_stop\",\"index\":0}",
                "{\"type\":\"message_delta\",\"delta\":{\"stop_reason\":\"end_turn\"}}", "{\"type\":\"message_stop\"}");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
