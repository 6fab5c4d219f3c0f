/*
 * Sets what an editor format must supply to the AI tools: a guide text, edit and read schemas, a
 * paged description of a project, applying edits, and hooks into a ViScriptEditor for an action,
 * preview mode and refresh. The default readSchema offers only offset and limit, and the default
 * argument-taking describe rejects any other key before calling the paged describe.
 */
package com.welnenia.gui.ai;

import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.configurator.EditAction;
import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.welnenia.gui.editor.ViScriptEditor;

import java.util.List;

/** Format-specific AI contract for an editor. */
public interface AiEditorAdapter {
    String guide();
    JsonObject editSchema();
    JsonObject describe(IProject project, int offset, int limit);
    default JsonObject readSchema() {
        var schema = AiJson.object();
        AiJson.property(schema, "offset", "integer", "Zero-based page offset.");
        AiJson.property(schema, "limit", "integer", "Maximum entries per page.");
        return schema;
    }
    default JsonObject describe(IProject project, JsonObject arguments, int offset, int limit) {
        AiJson.keys(arguments, "offset", "limit");
        return describe(project, offset, limit);
    }
    List<String> edit(IProject project, JsonObject arguments);
    EditAction createAction(ViScriptEditor editor, IProject project);
    void setPreviewMode(ViScriptEditor editor, boolean enabled);
    void refresh(ViScriptEditor editor);
}
