/*
 * Translates NodeGraphTookit graph models into JSON rows and applies JSON edit operations back to
 * a graph. node, rows and element render nodes, wires and variables with UUID ids and port unique
 * names, the same ids that edit later resolves through graph.getModel and the port maps, so a
 * caller can read a graph and then refer to what it saw. schemas advertises one schema per
 * operation kind, and edit dispatches on "op", checks allowed keys, changes the graph and returns
 * a translated before/after summary. setValues, findNode, position and coordinate are shared
 * checks that throw IllegalArgumentException on bad input.
 */
package com.welnenia.gui.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.ConstantNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.ICustomNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.variable.ModifierFlags;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.variable.VariableDeclarationModelBase;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.variable.VariableScope;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;

import org.joml.Vector2f;

/** Shared translation between NodeGraphTookit models and the AI graph contract. */
public final class AiGraphTools {
    private AiGraphTools() {}

    /**
     * Supplied by the caller to build a node of a registered type with the given UUID and
     * position; edit uses it only for add_node, so node-type lookup is done outside this class.
     */
    @FunctionalInterface
    public interface NodeCreator { NodeModel create(String type, UUID id, Vector2f position); }

    /**
     * For custom nodes the type is the name in the NodeAttribute annotation on the node's class,
     * and a class without it gets no type field; any other node is labelled "constant" or
     * "variable" by an instance check alone.
     */
    public static JsonObject node(NodeModel node) {
        var row = new JsonObject();
        row.addProperty("kind", "node");
        row.addProperty("id", node.getUid().toString());
        if (node instanceof ICustomNodeModel cn && cn.getNode() != null) {
            var attribute = cn.getNode().getClass().getAnnotation(NodeAttribute.class);
            if (attribute != null) row.addProperty("type", attribute.name());
            row.addProperty("name", cn.getNode().getDisplayName().getString());
        } else {
            row.addProperty("type", node instanceof ConstantNodeModel ? "constant" : "variable");
        }
        row.addProperty("x", node.getPosition().x);
        row.addProperty("y", node.getPosition().y);
        var values = new JsonObject();
        // A constant that AiStructuredData.constant refuses with IllegalArgumentException is left
        // out of values instead of failing the whole row.
        for (var entry : node.getInputConstantsById().entrySet()) try {
            values.add(entry.getKey(), AiStructuredData.constant(entry.getValue()));
        } catch (IllegalArgumentException ignored) {}
        // A constant node's own value is listed under "value", the same key setValues maps back to
        // that constant.
        if (node instanceof ConstantNodeModel cn) values.add("value", AiStructuredData.constant(cn.getConstant()));
        row.add("values", values);
        row.add("inputs", ports(node, true));
        row.add("outputs", ports(node, false));
        return row;
    }

    /**
     * Each port is listed by its unique name, the ID that connect later looks up in the node's
     * port maps.
     */
    private static JsonArray ports(NodeModel node, boolean input) {
        var result = new JsonArray();
        for (var port : (input ? node.getInputsById() : node.getOutputsById()).values()) {
            var row = new JsonObject();
            row.addProperty("id", port.getUniqueName());
            row.addProperty("type", port.getDataTypeHandle().getIdentification());
            result.add(row);
        }
        return result;
    }

    /**
     * Emits nodes first, then wires, then variable declarations; a wire missing either end and a
     * null variable are skipped.
     */
    public static JsonArray rows(CustomGraphModelImpl graph) {
        var result = new JsonArray();
        for (var element : graph.getNodeModels()) if (element instanceof NodeModel node) result.add(node(node));
        for (var wire : graph.getWireModels()) if (wire.getFromPort() != null && wire.getToPort() != null) {
            var row = new JsonObject();
            row.addProperty("kind", "wire");
            row.addProperty("id", wire.getUid().toString());
            row.addProperty("from", wire.getFromPort().getNodeModel().getUid().toString());
            row.addProperty("output", wire.getFromPort().getUniqueName());
            row.addProperty("to", wire.getToPort().getNodeModel().getUid().toString());
            row.addProperty("input", wire.getToPort().getUniqueName());
            result.add(row);
        }
        for (var variable : graph.getGraphVariableModels()) if (variable != null) {
            var row = new JsonObject();
            row.addProperty("kind", "variable");
            row.addProperty("id", variable.getUid().toString());
            row.addProperty("name", variable.getName());
            row.add("initial", AiStructuredData.constant(variable.getInitializationModel()));
            result.add(row);
        }
        return result;
    }

    /**
     * Builds nine schemas; the creation kinds share id, type, x and y and add their own fields,
     * set_node and connect list their fields, and remove_node, disconnect and remove_variable need
     * only op and id.
     */
    public static JsonArray schemas() {
        var result = new JsonArray();
        for (var kind : new String[]{"add_node", "set_node", "remove_node", "connect", "disconnect",
                "add_constant", "add_variable", "variable_node", "remove_variable"}) {
            var object = operation(kind);
            switch (kind) {
                case "add_node", "add_constant", "add_variable", "variable_node" -> {
                    AiJson.property(object, "id", "string", "New unique UUID, supplied by you so later operations can refer to it.");
                    AiJson.property(object, "type", "string", "Registered node/type ID from read_editor catalog; variable_node instead uses variable_id.");
                    AiJson.property(object, "x", "number", "Canvas X position, defaults to 0.");
                    AiJson.property(object, "y", "number", "Canvas Y position, defaults to 0.");
                    if (kind.equals("add_node")) AiJson.property(object, "values", "object", "Optional constants by exact field IDs from catalog; use the returned JSON value encoding.");
                    if (kind.equals("add_constant") || kind.equals("add_variable")) AiJson.property(object, "value", "object", "Wrapper {data:<typed JSON value>}; type from catalog value_types.");
                    if (kind.equals("add_variable")) AiJson.property(object, "name", "string", "Variable name.");
                    if (kind.equals("variable_node")) AiJson.property(object, "variable_id", "string", "Existing variable declaration UUID.");
                    // variable_node names its declaration by variable_id, so it requires that
                    // instead of type.
                    AiJson.required(object, "op", "id", kind.equals("variable_node") ? "variable_id" : "type");
                }
                case "set_node" -> { AiJson.property(object, "id", "string", "Existing node UUID."); AiJson.property(object, "values", "object", "Partial constant values by exact keys returned from read_editor (without their type/value wrapper)."); AiJson.property(object, "x", "number", "New canvas X position."); AiJson.property(object, "y", "number", "New canvas Y position."); AiJson.required(object, "op", "id"); }
                case "connect" -> { for (var field : new String[]{"from", "output", "to", "input"}) AiJson.property(object, field, "string", "Exact node UUID or port ID returned by read_editor."); AiJson.required(object, "op", "from", "output", "to", "input"); }
                default -> { AiJson.property(object, "id", "string", "Existing node, wire or variable UUID."); AiJson.required(object, "op", "id"); }
            }
            result.add(object);
        }
        return result;
    }

    /**
     * The "op" property is limited to a one-value enum holding this name, attached to the object
     * AiJson.property returns, and marked required.
     */
    public static JsonObject operation(String name) {
        var result = AiJson.object();
        var values = new JsonArray(); values.add(name);
        AiJson.property(result, "op", "string", "Operation name.").add("enum", values);
        AiJson.required(result, "op");
        return result;
    }

    /**
     * before is captured from "id" before any change; for creation ops the id is new, so getModel
     * finds nothing and element gives JsonNull, and ops without "id" such as connect also start
     * from JsonNull. A malformed UUID string makes UUID.fromString throw IllegalArgumentException.
     */
    public static String edit(CustomGraphModelImpl graph, JsonObject op, NodeCreator creator) {
        String kind = AiJson.string(op, "op");
        var before = op.has("id") ? element(graph.getModel(UUID.fromString(AiJson.string(op, "id")))) : JsonNull.INSTANCE;
        JsonElement after = JsonNull.INSTANCE;
        switch (kind) {
            case "add_node", "add_constant", "add_variable", "variable_node" -> {
                // "graph" is allowed as a key here and in the other cases although edit never
                // reads it.
                AiJson.keys(op, "op", "id", "type", "x", "y", "values", "value", "name", "variable_id", "graph");
                var id = UUID.fromString(AiJson.string(op, "id"));
                // The duplicate check runs before anything is created, so a reused ID changes
                // nothing.
                if (graph.getModel(id) != null) throw new IllegalArgumentException("Duplicate graph ID: " + id);
                // Missing coordinates default to 0 here, unlike set_node, which keeps the current
                // position.
                var position = position(op, new Vector2f());
                if (kind.equals("add_node")) {
                    var node = creator.create(AiJson.string(op, "type"), id, position);
                    // A refused value removes the new node again, so the ID stays free.
                    try {
                        if (op.has("values")) setValues(node, op.getAsJsonObject("values"));
                    } catch (RuntimeException exception) {
                        graph.deleteElements(List.of(node));
                        throw exception;
                    }
                } else if (kind.equals("variable_node")) {
                    var variable = graph.getModel(UUID.fromString(AiJson.string(op, "variable_id")));
                    if (!(variable instanceof VariableDeclarationModelBase declaration)) throw new IllegalArgumentException("Unknown variable declaration");
                    graph.createVariableNode(declaration, position, id, null);
                } else {
                    var typeName = AiJson.string(op, "type");
                    // add_variable chooses among the graph's variable support types, add_constant
                    // among its library support types, matched by identification string.
                    var type = (kind.equals("add_variable") ? graph.getVariableSupportTypes() : graph.getLibrarySupportTypes()).stream().filter(t -> t.getIdentification().equals(typeName)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unavailable value type: " + typeName));
                    var constant = graph.createConstantValue(type);
                    // The value must be a wrapper holding only "data"; it is applied to a fresh
                    // constant before anything joins the graph, so a refused value leaves the
                    // graph unchanged.
                    if (op.has("value")) { var value = op.getAsJsonObject("value"); AiJson.keys(value, "data"); if (!value.has("data")) throw new IllegalArgumentException("Missing value.data"); AiStructuredData.setConstant(constant, value.get("data")); }
                    // A variable is declared LOCAL with no modifiers, using the prepared constant
                    // as its initial value; a constant node instead copies that value in through
                    // its setup callback.
                    if (kind.equals("add_variable")) graph.createGraphVariableDeclaration(type, AiJson.string(op, "name"), ModifierFlags.NONE, VariableScope.LOCAL, null, Integer.MAX_VALUE, constant, id, null);
                    else graph.createConstantNode(type, "", position, id, node -> node.getConstant().setValue(constant.getValue()), null);
                }
                // after is read back through getModel, so the summary shows what the graph
                // actually holds under the new ID.
                after = element(graph.getModel(id));
            }
            case "set_node" -> {
                AiJson.keys(op, "op", "id", "values", "x", "y", "graph");
                var node = findNode(graph, AiJson.string(op, "id"));
                // A missing x or y keeps the node's current coordinate. Bad coordinates fail
                // before any value changes.
                var position = position(op, node.getPosition());
                if (op.has("values")) setValues(node, op.getAsJsonObject("values"));
                // The position is only set once any values have been accepted.
                node.setPosition(position);
                after = node(node);
            }
            // findNode throws for an unknown ID or one that is not a node, such as a wire's UUID;
            // after stays JsonNull.
            case "remove_node" -> { AiJson.keys(op, "op", "id", "graph"); graph.deleteElements(List.of(findNode(graph, AiJson.string(op, "id")))); }
            case "connect" -> {
                AiJson.keys(op, "op", "from", "output", "to", "input", "graph");
                // Ports are looked up by unique name, and an unknown name gives null, which the
                // check below turns into an error.
                var output = findNode(graph, AiJson.string(op, "from")).getOutputsById().get(AiJson.string(op, "output"));
                var input = findNode(graph, AiJson.string(op, "to")).getInputsById().get(AiJson.string(op, "input"));
                if (output == null || input == null || !graph.canAssignTo(input, output)) throw new IllegalArgumentException("Invalid graph connection; use the actual free ports and compatible types");
                // createWire can still return null after canAssignTo accepted the pair, so both
                // are checked.
                var wire = graph.createWire(input, output); if (wire == null) throw new IllegalArgumentException("Invalid graph connection");
                after = element(wire);
            }
            // The element must match the kind: disconnect deletes only a WireModel and
            // remove_variable only a VariableDeclarationModelBase, so neither can remove a node.
            case "disconnect", "remove_variable" -> { AiJson.keys(op, "op", "id", "graph"); var element = graph.getModel(UUID.fromString(AiJson.string(op, "id"))); if (element == null || (kind.equals("remove_variable") ? !(element instanceof VariableDeclarationModelBase) : !(element instanceof WireModel))) throw new IllegalArgumentException("Unknown graph element or wrong type"); graph.deleteElements(List.of(element)); }
            default -> throw new IllegalArgumentException("Unsupported graph operation: " + kind);
        }
        // The result is the translated change text, with kind, before and after as JSON strings.
        return Component.translatable("welnenia.ai.change.field", kind, before.toString(), after.toString()).getString();
    }

    /**
     * Nodes reuse node; a wire missing an end, any other type and null all give JsonNull.
     */
    private static JsonElement element(Object element) {
        if (element instanceof NodeModel node) return node(node);
        var row = new JsonObject();
        if (element instanceof WireModel wire && wire.getFromPort() != null && wire.getToPort() != null) {
            row.addProperty("kind", "wire"); row.addProperty("id", wire.getUid().toString()); row.addProperty("from", wire.getFromPort().getNodeModel().getUid().toString()); row.addProperty("output", wire.getFromPort().getUniqueName()); row.addProperty("to", wire.getToPort().getNodeModel().getUid().toString()); row.addProperty("input", wire.getToPort().getUniqueName());
        } else if (element instanceof VariableDeclarationModelBase variable) {
            row.addProperty("kind", "variable"); row.addProperty("id", variable.getUid().toString()); row.addProperty("name", variable.getName()); row.add("initial", AiStructuredData.constant(variable.getInitializationModel()));
        } else return JsonNull.INSTANCE;
        return row;
    }

    /**
     * Each key names a node constant, and each accepted value triggers defineNode right away, once
     * per key rather than once at the end.
     */
    public static void setValues(NodeModel node, JsonObject values) {
        for (var entry : values.entrySet()) {
            // On a constant node, "value" means the node's own constant; every other key, and
            // every key on other nodes, is looked up among the input constants by ID.
            var constant = node instanceof ConstantNodeModel cn && entry.getKey().equals("value") ? cn.getConstant() : node.getInputConstantsById().get(entry.getKey());
            if (constant == null) throw new IllegalArgumentException("Unknown node constant: " + entry.getKey());
            var port = node.getInputsById().get(entry.getKey());
            // An input with a wire attached takes its value from the wire, so setting its literal
            // is refused until it is disconnected.
            if (port != null && !port.getConnectedWires().isEmpty()) throw new IllegalArgumentException("Disconnect the input before changing its literal value: " + entry.getKey());
            AiStructuredData.setConstant(constant, entry.getValue());
            node.defineNode();
        }
    }

    /**
     * Throws both for an unknown ID and for an ID that belongs to something other than a node.
     */
    private static NodeModel findNode(CustomGraphModelImpl graph, String id) {
        if (graph.getModel(UUID.fromString(id)) instanceof NodeModel node) return node;
        throw new IllegalArgumentException("Unknown graph node: " + id);
    }

    /**
     * Both coordinates are checked before the new vector is returned, so an invalid y fails before
     * x is used anywhere.
     */
    private static Vector2f position(JsonObject op, Vector2f fallback) {
        float x = coordinate(op, "x", fallback.x), y = coordinate(op, "y", fallback.y);
        return new Vector2f(x, y);
    }

    /**
     * Only finite JSON numbers pass: the string "5" fails isNumber, and 1e40 overflows to infinity
     * as a float and is refused.
     */
    private static float coordinate(JsonObject op, String key, float fallback) {
        if (!op.has(key)) return fallback;
        var value = op.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber() || !Float.isFinite(value.getAsFloat()))
            throw new IllegalArgumentException("Invalid coordinate: " + key);
        return value.getAsFloat();
    }
}
