/*
 * Checks that the AI editing paths refuse malformed or stale changes. Graph edits go through
 * AiGraphTools.edit and project fields through AiStructuredData; both are called directly and must
 * throw IllegalArgumentException with a known message prefix. A chat session is also driven
 * against a loopback HTTP endpoint and must refuse apply, discard and revert when the project or
 * history has moved on. Session calls run on the Minecraft client executor through client, so boot
 * sets up the frozen registry and the client instance before any test.
 */
package com.welnenia.gui.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.configurator.EditAction;
import com.lowdragmc.lowdraglib2.editor.settings.EditorSettings;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.sun.net.httpserver.HttpServer;
import com.welnenia.gui.editor.dev.DevFunctionFileProjectType;
import com.welnenia.gui.editor.dev.DevProjectFileEditor;
import com.welnenia.gui.editor.dev.DevProjectFileProjectType;
import com.welnenia.gui.settings.AiEditorSettings;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.GameDataFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AiEditRulesTest {
    @BeforeAll
    static void boot() {
        // The frozen registry is set before anything builds a project or graph, and a client
        // instance is created only when none exists yet, so test classes sharing the JVM reuse
        // one.
        Platform.setFrozenRegistry(GameDataFile.load().registryAccess());
        if (Minecraft.getInstance() == null) new Minecraft();
    }

    /**
     * Gson's parser accepts the single-quoted JSON the tests write, so op strings need no escaped
     * double quotes.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Passes only when the action throws IllegalArgumentException and its message starts with the
     * prefix; the same prefix is the assertion's failure message.
     */
    private static void refused(String message, Runnable action) {
        assertTrue(assertThrows(IllegalArgumentException.class, action::run).getMessage().startsWith(message), message);
    }

    @Test
    void graphEditRefusesDuplicatesBadPortsWiredLiteralsAndWrongKinds() {
        var graph = DevFunctionFileProjectType.newGraph();
        // The constant id is first offered to an add_node that is refused, so it is still free
        // when add_constant takes it afterwards.
        String add = UUID.randomUUID().toString(), flag = UUID.randomUUID().toString(), constant = UUID.randomUUID().toString();
        edit(graph, "{'op':'add_node','id':'%s','type':'math.add'}".formatted(add));
        edit(graph, "{'op':'add_node','id':'%s','type':'stage.has_flag'}".formatted(flag));
        refused("Unknown node constant: zz", () -> edit(graph, "{'op':'add_node','id':'%s','type':'math.add','values':{'zz':1}}".formatted(constant)));
        edit(graph, "{'op':'add_constant','id':'%s','type':'number','value':{'data':3}}".formatted(constant));
        refused("Duplicate graph ID", () -> edit(graph, "{'op':'add_variable','id':'%s','type':'number','name':'n'}".formatted(add)));
        // Input c and the flag node's result output are both refused as connections into math.add;
        // only constant value into input a succeeds, creating the single wire read below.
        refused("Invalid graph connection", () -> edit(graph, "{'op':'connect','from':'%s','output':'value','to':'%s','input':'c'}".formatted(constant, add)));
        refused("Invalid graph connection", () -> edit(graph, "{'op':'connect','from':'%s','output':'result','to':'%s','input':'a'}".formatted(flag, add)));
        edit(graph, "{'op':'connect','from':'%s','output':'value','to':'%s','input':'a'}".formatted(constant, add));
        // While input a is wired a literal for it is refused; once the wire is disconnected the
        // same set_node is accepted.
        refused("Disconnect the input", () -> edit(graph, "{'op':'set_node','id':'%s','values':{'a':1}}".formatted(add)));
        // 1e40 is refused as a node coordinate.
        refused("Invalid coordinate", () -> edit(graph, "{'op':'set_node','id':'%s','x':1e40}".formatted(add)));
        var wire = graph.getWireModels().getFirst().getUid();
        // disconnect takes a wire id and remove_variable a variable id; giving a node id to
        // disconnect or a wire id to remove_variable fails with the same message.
        refused("Unknown graph element or wrong type", () -> edit(graph, "{'op':'disconnect','id':'%s'}".formatted(add)));
        refused("Unknown graph element or wrong type", () -> edit(graph, "{'op':'remove_variable','id':'%s'}".formatted(wire)));
        edit(graph, "{'op':'disconnect','id':'%s'}".formatted(wire));
        edit(graph, "{'op':'set_node','id':'%s','values':{'a':1}}".formatted(add));
        // The JSON number 1 is read back as the double 1.0 on the node's input constant a.
        assertEquals(1.0, ((NodeModel) graph.getModel(UUID.fromString(add))).getInputConstantsById().get("a").getValue());
    }

    /**
     * Applies one JSON op; the lambda is the factory AiGraphTools uses for add_node, creating a
     * node of the given type at the position under the requested id.
     */
    private static void edit(CustomGraphModelImpl graph, String op) {
        AiGraphTools.edit(graph, json(op), (type, id, position) -> graph.createCustomNode(DevFunctionFileProjectType.createNode(type), position, id));
    }

    /**
     * Every refused update leaves the project untouched: priority stays 0 after both the NaN and
     * the 101 attempt. 100 is accepted, so the upper bound is inclusive, and one valid update sets
     * a top-level and a nested field together.
     */
    @Test
    void structuredUpdateRefusesUnknownKeysWrongShapesNonFiniteNumbersAndRanges() {
        var project = DevProjectFileProjectType.TYPE.newEmptyProject();
        refused("Unknown persisted field: colour", () -> AiStructuredData.update(project, json("{'colour':'red'}")));
        refused("Wrong field type: priority", () -> AiStructuredData.update(project, json("{'priority':'high'}")));
        refused("Wrong field type: restriction.stageRestrictionEnabled", () -> AiStructuredData.update(project, json("{'restriction':{'stageRestrictionEnabled':'yes'}}")));
        var nan = new JsonObject();
        nan.add("priority", new JsonPrimitive(Double.NaN));
        refused("Non-finite field: priority", () -> AiStructuredData.update(project, nan));
        assertEquals(0, project.getPriority());
        refused("Out of range: priority", () -> AiStructuredData.update(project, json("{'priority':101}")));
        assertEquals(0, project.getPriority());
        AiStructuredData.update(project, json("{'priority':100,'restriction':{'stageGroupMode':'AND'}}"));
        assertEquals(100, project.getPriority());
        assertEquals("AND", AiStructuredData.read(project).getAsJsonObject("restriction").get("stageGroupMode").getAsString());
    }

    /** Conflict and project change refuse apply/discard; without confirmation a turn applies at once; revert needs its entry current. */
    @Test
    void sessionRefusesConflictsProjectChangesAndLaterHistory() throws Exception {
        // Port 0 lets the system choose a free port. Each send costs two requests: the first gets
        // an edit_project tool call setting priority 7, and once the last message has role tool
        // the answer is "Done." with finish_reason stop.
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/chat/completions", exchange -> {
            var messages = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("messages");
            boolean done = messages.get(messages.size() - 1).getAsJsonObject().get("role").getAsString().equals("tool");
            // The arguments value is a JSON string holding JSON, hence the escaped quotes; it
            // decodes to {"changes":{"priority":7}}.
            var call = "{'id':'c1','type':'function','function':{'name':'edit_project','arguments':\"{\\\"changes\\\":{\\\"priority\\\":7}}\"}}";
            var body = json("{'choices':[{'message':{'role':'assistant','content':'%s'%s},'finish_reason':'%s'}]}"
                    .formatted(done ? "Done." : "", done ? "" : ",'tool_calls':[" + call + "]", done ? "stop" : "tool_calls")).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The editor's settings are written to a temp file, which is deleted in the finally block
        // with the server stopped.
        var settingsFile = Files.createTempFile("ai-rules", ".json").toFile();
        try {
            var editor = client(() -> new DevProjectFileEditor() {
                @Override
                protected EditorSettings createSettings() {
                    return super.createSettings().setSettingsFile(settingsFile);
                }
            });
            var project = client(() -> {
                var p = DevProjectFileProjectType.TYPE.newEmptyProject();
                editor.loadProject(p, null);
                var settings = AiEditorSettings.of(editor);
                settings.setEnabled(true);
                settings.setAllowProjectEdit(true);
                settings.setRequireConfirmation(true);
                settings.setApiProtocol("openai");
                settings.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort());
                settings.setModel("fixture");
                settings.setApiKey("test-only");
                return p;
            });
            var session = client(() -> editor.getAiChat().getSession());
            // With confirmation required the turn ends PENDING, yet priority already reads 7, so a
            // pending change shows in the project before apply; discarding it restores 0.
            var turn = send(session);
            assertEquals(AiChatSession.State.PENDING, turn.getState());
            assertEquals(7, project.getPriority());
            // With priority changed to 9 behind the session, both apply and discard fail with the
            // conflict key; once it is back at 7, the value the turn set, discard goes through.
            client(() -> { project.setPriority(9); return null; });
            assertEquals("welnenia.ai.error.conflict", refusal(() -> session.apply(turn)));
            assertEquals("welnenia.ai.error.conflict", refusal(() -> session.discard(turn)));
            client(() -> { project.setPriority(7); session.discard(turn); return null; });
            assertEquals(0, project.getPriority());

            // Without confirmation the turn ends APPLIED and leaves exactly one undo entry.
            client(() -> { AiEditorSettings.of(editor).setRequireConfirmation(false); return null; });
            var applied = send(session);
            assertEquals(AiChatSession.State.APPLIED, applied.getState());
            assertEquals(7, project.getPriority());
            assertEquals(1, editor.historyView.getUndoStack().size());
            // A later history entry makes revert fail with later_history; undoing that entry puts
            // the turn's entry back on top, and revert then leaves the turn UNDONE with priority
            // 0.
            client(() -> { editor.historyView.pushHistory(Component.literal("other"), EditAction.of(() -> {}, () -> {})); return null; });
            assertEquals("welnenia.ai.error.later_history", refusal(() -> session.revert(applied)));
            client(() -> { editor.historyView.undo(); session.revert(applied); return null; });
            assertEquals(AiChatSession.State.UNDONE, applied.getState());
            assertEquals(0, project.getPriority());
            client(() -> { AiEditorSettings.of(editor).setRequireConfirmation(true); return null; });
            var moved = send(session);
            // Loading another project while a turn is pending makes apply fail with
            // project_changed.
            client(() -> { editor.loadProject(DevProjectFileProjectType.TYPE.newEmptyProject(), null); return null; });
            assertEquals("welnenia.ai.error.project_changed", refusal(() -> session.apply(moved)));
        } finally {
            server.stop(0);
            settingsFile.delete();
        }
    }

    /**
     * Sends on the client thread, then polls isBusy on the client thread every 20 ms for up to 10
     * s; the turn returned is the session's last.
     */
    private static AiChatSession.Turn send(AiChatSession session) throws Exception {
        client(() -> { session.send("Set priority 7"); return null; });
        for (long end = System.currentTimeMillis() + 10_000; client(session::isBusy); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("turn did not finish");
        }
        return session.getTurns().getLast();
    }

    /**
     * Runs the action on the client thread and returns the IllegalStateException message, or null
     * when nothing is thrown; any other exception comes back through get.
     */
    private static String refusal(Runnable action) throws Exception {
        return client(() -> {
            try {
                action.run();
                return null;
            } catch (IllegalStateException refused) {
                return refused.getMessage();
            }
        });
    }

    /**
     * Waits at most 10 s for the client-thread task; a timeout throws TimeoutException and a
     * failure inside the task arrives as ExecutionException.
     */
    private static <T> T client(Supplier<T> task) throws Exception {
        return Minecraft.getInstance().submit(task).get(10, TimeUnit.SECONDS);
    }
}
