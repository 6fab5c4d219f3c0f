/*
 * Runs the shared AiAdapterScenario flow on a Dev project-file editor, starting from a project
 * named "spawn" with priority 5. It reads the schema and a field query, then applies a single
 * changes object that sets the description, the priority and a nested stage restriction. The
 * checks confirm that the omitted name is kept, that the nested values land, and that undo brings
 * back an empty description, priority 5 and a disabled restriction.
 */
package com.welnenia.gui.editor.dev;

import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.editor.settings.EditorSettings;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.welnenia.gui.editor.ViScriptEditor;

import java.nio.file.Path;
import java.util.List;

/** AiAdapterScenario on the Dev project-file editor: the model changes plain fields and the nested stage restriction. */
@LDLRegisterClient(name = "vsl_ai_adapter_project_file", group = "welnenia", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public final class ProjectFileAdapterScenario extends AiAdapterScenario {
    @Override
    protected ViScriptEditor createEditor(TestContext context) {
        var editor = new Editor();
        var project = DevProjectFileProjectType.TYPE.newEmptyProject();
        // Set before loading so that verifyEdited can show that name, which is absent from
        // changes, survives the edit. It also lets verifyRestored show that priority returns to 5
        // rather than to 40.
        project.setName("spawn");
        project.setPriority(5);
        editor.loadProject(project, null);
        return editor;
    }

    @Override
    protected List<JsonObject> reads(TestContext context) {
        // verifyEdited expects the query "priority" to match exactly one field (total 1) and the
        // schema read to contain "maximum":100.
        return List.of(json("{\"section\":\"schema\"}"), json("{\"section\":\"fields\",\"query\":\"priority\"}"));
    }

    @Override
    protected JsonObject edits(TestContext context) {
        // restriction is a nested object that carries only two keys. The test checks that these
        // two keys are applied inside the project's restriction.
        return json("{\"changes\":{\"description\":\"Boss gate\",\"priority\":40,\"restriction\":{\"stageRestrictionEnabled\":true,\"lockMessages\":[\"Defeat the boss\"]}}}");
    }

    @Override
    protected void verifyValidation(TestContext ctx) {
        var adapter = ((DevProjectFileEditor) editor(ctx)).createAiEditorAdapter();
        var project = editor(ctx).getCurrentProject();
        // The invalid edits run against this fresh empty project, not the loaded one. If an edit
        // were wrongly accepted, it would change only this copy and leave the scenario's project
        // as it was.
        var copy = DevProjectFileProjectType.TYPE.newEmptyProject();
        ctx.check("Schema 含范围", adapter.describe(project, json("{\"section\":\"schema\",\"query\":\"maximum\"}"), 0, 10).toString().contains("\"maximum\":100"));
        ctx.check("未知字段被拒绝", FunctionFileAdapterScenario.fails(() -> adapter.edit(copy, json("{\"changes\":{\"colour\":\"red\"}}"))));
        // Passing changes as an array rather than an object must be refused with
        // IllegalArgumentException, the same as an unknown field.
        ctx.check("changes 必须是对象", FunctionFileAdapterScenario.fails(() -> adapter.edit(copy, json("{\"changes\":[]}"))));
    }

    @Override
    protected void verifyEdited(TestContext ctx) {
        var project = (DevProjectFileProjectType.Project) editor(ctx).getCurrentProject();
        ctx.check("字段与嵌套限制已修改", project.getDescription().equals("Boss gate") && project.getPriority() == 40 && project.getName().equals("spawn")
                && project.getRestriction().isStageRestrictionEnabled() && project.getRestriction().getLockMessages().equals(List.of("Defeat the boss")));
        ctx.check("读取结果来自 Schema 与字段", readResults(ctx).get(0).toString().contains("\"maximum\":100") && readResults(ctx).get(1).get("total").getAsInt() == 1);
    }

    @Override
    protected void verifyRestored(TestContext ctx) {
        var project = (DevProjectFileProjectType.Project) editor(ctx).getCurrentProject();
        // The values checked are the ones from createEditor: the description is empty, the
        // priority is 5, and the restriction is off.
        ctx.check("字段恢复", project.getDescription().isEmpty() && project.getPriority() == 5 && !project.getRestriction().isStageRestrictionEnabled());
    }

    private static final class Editor extends DevProjectFileEditor {
        @Override
        protected EditorSettings createSettings() {
            return super.createSettings().setSettingsFile(Path.of(System.getProperty("ldlib2.uitest.out"), "ai-adapter-settings.json").toFile());
        }
    }
}
