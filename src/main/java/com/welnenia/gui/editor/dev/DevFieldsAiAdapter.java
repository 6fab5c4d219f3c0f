/*
 * Exposes a project's persisted fields to the AI as two read sections and one edit. The fields
 * section pairs each key with its current value, and the schema section pairs each key with its
 * schema entry. An edit applies a changes object through AiStructuredData.update and reports each
 * sent key's value before and after.
 */
package com.welnenia.gui.editor.dev;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.welnenia.gui.ai.AiJson;
import com.welnenia.gui.ai.AiStructuredData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** AI adapter of the Dev project-file editor: the project's persisted fields through AiStructuredData. */
public class DevFieldsAiAdapter extends DevAiAdapter {
    @Override
    public String guide() {
        return """
                Project file: persisted fields (name, description, priority 0-100, stage restriction). read_editor \
                section "fields" lists {key, value}; section "schema" lists {key, schema} with types, ranges and \
                enums. edit_project takes {"changes":{key: value}}; a nested object value is merged into the current one.""";
    }

    @Override
    protected List<String> sections() {
        return List.of("fields", "schema");
    }

    @Override
    protected JsonArray rows(IProject project, String section) {
        // Any section other than fields is read from the properties object of the project's
        // schema.
        var source = section.equals("fields") ? AiStructuredData.read(project) : AiStructuredData.schema(project).getAsJsonObject("properties");
        var rows = new JsonArray();
        for (var entry : source.entrySet()) {
            var row = new JsonObject();
            row.addProperty("key", entry.getKey());
            row.add(section.equals("fields") ? "value" : "schema", entry.getValue());
            rows.add(row);
        }
        return rows;
    }

    @Override
    public JsonObject editSchema() {
        var schema = AiJson.object();
        // Built from an empty project of DevProjectFileProjectType, not from the project being
        // edited.
        var changes = AiStructuredData.schema(DevProjectFileProjectType.TYPE.newEmptyProject());
        changes.addProperty("description", "Persisted field values by key (defaults here are an empty project's; read_editor shows the current ones).");
        schema.getAsJsonObject("properties").add("changes", changes);
        AiJson.required(schema, "changes");
        return schema;
    }

    @Override
    public List<String> edit(IProject project, JsonObject arguments) {
        AiJson.keys(arguments, "changes");
        // Anything but a JSON object under changes is refused, including a missing key.
        if (!(arguments.get("changes") instanceof JsonObject changes)) throw new IllegalArgumentException("Expected object: changes");
        // The report compares full reads taken before and after the update, so each line shows the
        // stored value rather than the value sent.
        var before = AiStructuredData.read(project);
        AiStructuredData.update(project, changes);
        var after = AiStructuredData.read(project);
        var result = new ArrayList<String>();
        // One line per key sent, even when its value didn't change. A key that a read lacks prints
        // as null through String.valueOf.
        for (var key : changes.keySet()) {
            result.add(Component.translatable("welnenia.ai.change.field", key, String.valueOf(before.get(key)), String.valueOf(after.get(key))).getString());
        }
        return result;
    }
}
