/*
 * Exposes a function-file project's graph to an AI client through guide text, two readable
 * sections, a JSON schema for edits and an edit entry point. Reading "graph" and applying
 * operations both go through AiGraphTools on the project's live graph, while "catalog" is built
 * from a throwaway graph.
 */
package com.welnenia.gui.editor.dev;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.welnenia.gui.ai.AiGraphTools;
import com.welnenia.gui.ai.AiJson;
import com.welnenia.gui.ai.AiStructuredData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joml.Vector2f;

/** AI adapter of the Dev function-file editor: the project's node graph through AiGraphTools. */
public class DevGraphAiAdapter extends DevAiAdapter {
    @Override
    public String guide() {
        return """
                Function file: a node graph. read_editor section "graph" lists nodes (ports, literal values), wires and \
                variables; section "catalog" lists node types with their ports and the value types. edit_project takes \
                {"operations":[...]} applied in order; new elements get UUIDs you choose. Change an input literal only \
                while the input has no wire.""";
    }

    @Override
    protected List<String> sections() {
        return List.of("graph", "catalog");
    }

    @Override
    protected JsonArray rows(IProject project, String section) {
        // Any section other than "graph" falls through to the catalog, since sections() lists only
        // these two.
        if (section.equals("graph")) return AiGraphTools.rows(((DevFunctionFileProjectType.Project) project).getGraph());
        var rows = new JsonArray();
        // Catalog nodes are created in this scratch graph, never in the project, so listing the
        // catalog leaves the project unchanged.
        var scratch = DevFunctionFileProjectType.newGraph();
        for (var type : DevFunctionFileProjectType.NODE_TYPES) {
            var row = AiGraphTools.node(scratch.createCustomNode(DevFunctionFileProjectType.createNode(type), new Vector2f(), UUID.randomUUID()));
            // Id and position describe only the scratch instance, so just the type and port
            // description stay.
            for (var key : new String[]{"id", "x", "y"}) row.remove(key);
            row.addProperty("kind", "node_type");
            rows.add(row);
        }
        for (var type : DevFunctionFileProjectType.VALUE_TYPES) {
            // A value type is described by the structured form of its default constant, e.g. 0.0
            // for number.
            var row = AiStructuredData.constant(scratch.createConstantValue(type));
            row.addProperty("kind", "value_type");
            rows.add(row);
        }
        return rows;
    }

    @Override
    public JsonObject editSchema() {
        var schema = AiJson.object();
        var items = new JsonObject();
        items.add("anyOf", AiGraphTools.schemas());
        AiJson.property(schema, "operations", "array", "Graph operations, applied in order; one failure rejects the whole call.").add("items", items);
        AiJson.required(schema, "operations");
        return schema;
    }

    @Override
    public List<String> edit(IProject project, JsonObject arguments) {
        AiJson.keys(arguments, "operations");
        // A missing or non-array operations member is rejected before the graph is touched.
        if (!(arguments.get("operations") instanceof JsonArray operations)) throw new IllegalArgumentException("Expected array: operations");
        var graph = ((DevFunctionFileProjectType.Project) project).getGraph();
        var changes = new ArrayList<String>();
        for (var operation : operations) {
            if (!operation.isJsonObject()) throw new IllegalArgumentException("Expected object operation");
            // Operations run one by one against the live graph in array order, each adding its
            // change description; the lambda lets AiGraphTools create custom nodes by their
            // NODE_TYPES name.
            changes.add(AiGraphTools.edit(graph, operation.getAsJsonObject(),
                    (type, id, position) -> graph.createCustomNode(DevFunctionFileProjectType.createNode(type), position, id)));
        }
        return changes;
    }
}
