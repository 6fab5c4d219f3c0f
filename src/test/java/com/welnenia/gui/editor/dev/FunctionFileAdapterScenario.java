/*
 * Runs the shared AiAdapterScenario flow on a Dev function-file editor whose graph starts with a
 * single Add node. reads() supplies two read requests, edits() supplies one batch of graph
 * operations, and the three verify hooks check rejected input, the edited graph and the restored
 * graph. The fixed ids ADD and CONSTANT are shared by the edit JSON and the checks, so both refer
 * to the same models.
 */
package com.welnenia.gui.editor.dev;

import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.editor.settings.EditorSettings;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.ConstantNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.welnenia.gui.editor.ViScriptEditor;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.joml.Vector2f;

/** AiAdapterScenario on the Dev function-file editor: the model adds a constant, a variable and a node and wires them, and adds a boolean constant. */
@LDLRegisterClient(name = "vsl_ai_adapter_function_file", group = "welnenia", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public final class FunctionFileAdapterScenario extends AiAdapterScenario {
    /**
     * ADD is the id of the node seeded in createEditor, and CONSTANT is the id the edit batch
     * gives its number constant. Both are substituted into the JSON by formatted() and looked up
     * again in verifyEdited.
     */
    static final UUID ADD = UUID.fromString("00000000-0000-0000-0000-00000000000a"), CONSTANT = UUID.fromString("00000000-0000-0000-0000-00000000000c");

    @Override
    protected ViScriptEditor createEditor(TestContext context) {
        var editor = new Editor();
        var project = DevFunctionFileProjectType.TYPE.newEmptyProject();
        // The Add node gets the fixed id ADD so the connect and set_node operations can target it.
        // It is also the one node verifyRestored expects to remain.
        project.getGraph().createCustomNode(new DevFunctionFileProjectType.Add(), new Vector2f(), ADD);
        editor.loadProject(project, null);
        return editor;
    }

    @Override
    protected List<JsonObject> reads(TestContext context) {
        // verifyEdited expects the catalog result to mention stage.has_flag. It expects the graph
        // query "math.add" to report a total of 1, which is the seeded Add node.
        return List.of(json("{\"section\":\"catalog\"}"), json("{\"section\":\"graph\",\"query\":\"math.add\"}"));
    }

    @Override
    protected JsonObject edits(TestContext context) {
        // In the template, %1$s is CONSTANT and %2$s is ADD. The batch wires a number constant of
        // 2.5 into Add's input a and sets Add's literal b to 4. It then adds a string variable
        // "flag" whose variable node feeds the flag input of a stage.has_flag node, and finally
        // adds a boolean constant, giving exactly two wires.
        return json("""
                {"operations":[
                 {"op":"add_constant","id":"%1$s","type":"number","x":-120,"value":{"data":2.5}},
                 {"op":"connect","from":"%1$s","output":"value","to":"%2$s","input":"a"},
                 {"op":"set_node","id":"%2$s","values":{"b":4}},
                 {"op":"add_variable","id":"00000000-0000-0000-0000-0000000000f1","type":"string","name":"flag","value":{"data":"boss_1"}},
                 {"op":"variable_node","id":"00000000-0000-0000-0000-0000000000f2","variable_id":"00000000-0000-0000-0000-0000000000f1","y":80},
                 {"op":"add_node","id":"00000000-0000-0000-0000-0000000000f3","type":"stage.has_flag","x":120,"y":80},
                 {"op":"connect","from":"00000000-0000-0000-0000-0000000000f2","output":"value","to":"00000000-0000-0000-0000-0000000000f3","input":"flag"},
                 {"op":"add_constant","id":"00000000-0000-0000-0000-0000000000f4","type":"boolean","value":{"data":true}}]}
                """.formatted(CONSTANT, ADD));
    }

    @Override
    protected void verifyValidation(TestContext ctx) {
        var adapter = ((DevFunctionFileEditor) editor(ctx)).createAiEditorAdapter();
        var project = editor(ctx).getCurrentProject();
        ctx.check("读取分区在 Schema 中", adapter.readSchema().getAsJsonObject("properties").has("section"));
        ctx.check("目录列出节点与值类型", adapter.describe(project, json("{\"section\":\"catalog\"}"), 0, 10).get("total").getAsInt() == 5);
        // A rejection must surface as IllegalArgumentException, because fails catches only that
        // type. Any other exception escapes and breaks the scenario instead of counting as a
        // check.
        ctx.check("未知分区被拒绝", fails(() -> adapter.describe(project, json("{\"section\":\"nodes\"}"), 0, 10)));
        // The id is random because only the node type "math.pow" is meant to be refused.
        ctx.check("未知节点类型被拒绝", fails(() -> adapter.edit(project, json("{\"operations\":[{\"op\":\"add_node\",\"id\":\"" + UUID.randomUUID() + "\",\"type\":\"math.pow\"}]}"))));
    }

    @Override
    protected void verifyEdited(TestContext ctx) {
        var graph = ((DevFunctionFileProjectType.Project) editor(ctx).getCurrentProject()).getGraph();
        var add = (NodeModel) graph.getModel(ADD);
        // The pattern variable c is reused on the next line, so the first wire on Add's input a
        // must start at that same constant node, not merely at some constant.
        ctx.check("常量节点接入加法", graph.getModel(CONSTANT) instanceof ConstantNodeModel c && c.getConstant().getValue().equals(2.5)
                && add.getInputsById().get("a").getConnectedWires().getFirst().getFromPort().getNodeModel() == c);
        // The JSON literal 4 is expected back as the Double 4.0, because equals on boxed numbers
        // also compares their types. The two wires are constant→a and variable node→flag.
        ctx.check("字面量与变量连线", add.getInputConstantsById().get("b").getValue().equals(4.0) && graph.getWireModels().size() == 2
                && graph.getGraphVariableModels().getFirst().getName().equals("flag"));
        ctx.check("读取结果来自目录与图", readResults(ctx).get(0).toString().contains("stage.has_flag") && readResults(ctx).get(1).get("total").getAsInt() == 1);
        ctx.check("工程视图显示草稿", editor(ctx).content.getChildren().stream().anyMatch(v -> DevAiAdapter.VIEW_ID.equals(v.getId()) && v.getChildren().size() == 8));
    }

    @Override
    protected void verifyRestored(TestContext ctx) {
        var graph = ((DevFunctionFileProjectType.Project) editor(ctx).getCurrentProject()).getGraph();
        // "Restored" means the state built in createEditor: only the Add node, with no wires and
        // no graph variables.
        ctx.check("图恢复为单个节点", graph.getNodeModels().size() == 1 && graph.getWireModels().isEmpty() && graph.getGraphVariableModels().isEmpty());
    }

    /**
     * Returns true only when the action throws IllegalArgumentException and false when it returns
     * normally. Any other exception propagates, which ProjectFileAdapterScenario relies on too.
     */
    static boolean fails(Runnable action) {
        try {
            action.run();
            return false;
        } catch (IllegalArgumentException expected) {
            return true;
        }
    }

    /** Settings go to the test output folder, never the user's file. */
    private static final class Editor extends DevFunctionFileEditor {
        @Override
        protected EditorSettings createSettings() {
            // The system property ldlib2.uitest.out must be set, because Path.of throws
            // NullPointerException on a null first element.
            return super.createSettings().setSettingsFile(Path.of(System.getProperty("ldlib2.uitest.out"), "ai-adapter-settings.json").toFile());
        }
    }
}
