/*
 * Defines a development project type whose project is a node graph over three value types and two
 * custom nodes, and converts that graph to and from JSON. The Project keeps its name through the
 * persisted fields and writes the graph as JSON text under "graph" in its NBT tag. save walks
 * variables, then nodes, then wires into three arrays keyed by UUID. load rebuilds them in that
 * same order, because variable nodes look up their declaration and wires look up both end nodes in
 * the graph being built. createNode, valueType and the NodeAttribute names let a saved type string
 * come back as the same node or value type.
 */
package com.welnenia.gui.editor.dev;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.editor.project.IProject;
import com.lowdragmc.lowdraglib2.editor.project.IProjectType;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.ICustomNode;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.ConstantNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.ICustomNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.VariableNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.variable.ModifierFlags;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.variable.VariableDeclarationModelBase;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.variable.VariableScope;
import com.lowdragmc.lowdraglib2.syncdata.IPersistedSerializable;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.mojang.serialization.Codec;
import com.welnenia.gui.ai.AiGraphTools;
import com.welnenia.gui.ai.AiStructuredData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.joml.Vector2f;

/** Dev-only project type of a function file: a node graph of the custom nodes below, constants and variables. */
public final class DevFunctionFileProjectType implements IProjectType {
    /**
     * Single shared instance; the constructor is private and every Project returns this from
     * getProjectType.
     */
    public static final DevFunctionFileProjectType TYPE = new DevFunctionFileProjectType();
    /**
     * The identification strings of these handles are what save writes under "type" and what
     * valueType matches on load, so renaming one leaves existing saved type strings unresolvable.
     */
    public static final TypeHandle NUMBER = new TypeHandle("number", Double.class, () -> 0.0, Codec.DOUBLE);
    public static final TypeHandle TEXT = new TypeHandle("string", String.class, () -> "", null);
    public static final TypeHandle BOOLEAN = new TypeHandle("boolean", Boolean.class, () -> false, Codec.BOOL);
    public static final List<TypeHandle> VALUE_TYPES = List.of(NUMBER, TEXT, BOOLEAN);
    public static final List<String> NODE_TYPES = List.of("math.add", "stage.has_flag");

    private DevFunctionFileProjectType() {
    }

    @Override
    public Project newEmptyProject() {
        return new Project();
    }

    /**
     * Every call returns a new empty graph built with VALUE_TYPES for both of its type lists;
     * Project starts with one and deserializeNBT falls back to one.
     */
    public static CustomGraphModelImpl newGraph() {
        return new CustomGraphModelImpl(VALUE_TYPES, VALUE_TYPES);
    }

    /** A custom node of one of {@link #NODE_TYPES}. */
    public static ICustomNode createNode(String type) {
        // An unknown name throws instead of returning null, so load fails on any node type it
        // cannot rebuild.
        return switch (type) {
            case "math.add" -> new Add();
            case "stage.has_flag" -> new HasFlag();
            default -> throw new IllegalArgumentException("Unknown node type: " + type);
        };
    }

    /**
     * Linear search of the three handles by identification, e.g. "boolean" returns BOOLEAN while
     * "float" throws.
     */
    static TypeHandle valueType(String id) {
        return VALUE_TYPES.stream().filter(t -> t.getIdentification().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown value type: " + id));
    }

    @NodeAttribute(name = "math.add")
    public record Add() implements ICustomNode {
        @Override public Component getDisplayName() { return Component.translatable("welnenia.dev.node.add"); }
        @Override public void defineNode(NodeModel model) { model.addInputPort("a", NUMBER, true); model.addInputPort("b", NUMBER, true); model.addOutputPort("sum", NUMBER); }
    }

    @NodeAttribute(name = "stage.has_flag")
    public record HasFlag() implements ICustomNode {
        @Override public Component getDisplayName() { return Component.translatable("welnenia.dev.node.has_flag"); }
        @Override public void defineNode(NodeModel model) { model.addInputPort("flag", TEXT, true); model.addOutputPort("result", BOOLEAN); }
    }

    /** A function file; saved as its persisted fields plus "graph" (variables, nodes with literals, wires, all by UUID). */
    public static final class Project implements IProject, IPersistedSerializable {
        @Persisted
        private String name = "";
        private CustomGraphModelImpl graph = newGraph();

        public String getName() { return name; }
        public void setName(String value) { name = value; }
        public CustomGraphModelImpl getGraph() { return graph; }

        @Override
        public IProjectType getProjectType() {
            return TYPE;
        }

        @Override
        public CompoundTag serializeNBT(HolderLookup.Provider provider) {
            // The persisted fields (here only name) go in first, and "graph" is then added to the
            // same tag.
            var tag = IPersistedSerializable.super.serializeNBT(provider);
            // Kept as JSON text: NBT has no booleans, so a boolean literal would come back as a number.
            tag.putString("graph", save(graph).toString());
            return tag;
        }

        /** The graph is replaced as a whole; a tag without "graph" leaves an empty graph. */
        @Override
        public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
            IPersistedSerializable.super.deserializeNBT(provider, tag);
            // A present key must hold a JSON object with the variables, nodes and wires arrays
            // that load reads.
            graph = tag.contains("graph") ? load(JsonParser.parseString(tag.getString("graph")).getAsJsonObject()) : newGraph();
        }
    }

    /**
     * Produces {"variables":[...],"nodes":[...],"wires":[...]}; elements refer to one another only
     * by UUID string, never by index, so load can resolve each reference with graph.getModel.
     */
    private static JsonObject save(CustomGraphModelImpl graph) {
        var variables = new JsonArray();
        for (var variable : graph.getGraphVariableModels()) {
            var row = new JsonObject();
            row.addProperty("id", variable.getUid().toString());
            row.addProperty("name", variable.getName());
            row.addProperty("type", variable.getDataType().getIdentification());
            // Only the "value" member of the structured constant is kept, since the type is
            // already written under "type".
            row.add("value", AiStructuredData.constant(variable.getInitializationModel()).get("value"));
            variables.add(row);
        }
        var nodes = new JsonArray();
        for (var node : graph.getNodeModels()) {
            var row = new JsonObject();
            row.addProperty("id", node.getUid().toString());
            // Three kinds of type string: "constant:<value type id>", "variable:<declaration
            // UUID>", or the NodeAttribute name of the custom node's class, which createNode maps
            // back to a node.
            row.addProperty("type", switch (node) {
                case ConstantNodeModel c -> "constant:" + c.getConstant().getTypeHandle().getIdentification();
                case VariableNodeModel v -> "variable:" + v.getDeclaration().getUid();
                // Any node that is neither constant nor variable is cast to ICustomNodeModel, and
                // its node class must carry @NodeAttribute.
                default -> ((ICustomNodeModel) node).getNode().getClass().getAnnotation(NodeAttribute.class).name();
            });
            row.addProperty("x", node.getPosition().x);
            row.addProperty("y", node.getPosition().y);
            var values = new JsonObject();
            // Input literals go under each input's id; a constant node's own literal is added
            // under "value" in the same object, and load hands that whole object to
            // AiGraphTools.setValues.
            node.getInputConstantsById().forEach((key, constant) -> values.add(key, AiStructuredData.constant(constant).get("value")));
            if (node instanceof ConstantNodeModel c) values.add("value", AiStructuredData.constant(c.getConstant()).get("value"));
            row.add("values", values);
            nodes.add(row);
        }
        var wires = new JsonArray();
        for (var wire : graph.getWireModels()) {
            var row = new JsonObject();
            row.addProperty("id", wire.getUid().toString());
            // A wire is stored as its end nodes' UUIDs plus the unique port name at each end; load
            // looks the ports up again by those names.
            row.addProperty("from", wire.getFromPort().getNodeModel().getUid().toString());
            row.addProperty("output", wire.getFromPort().getUniqueName());
            row.addProperty("to", wire.getToPort().getNodeModel().getUid().toString());
            row.addProperty("input", wire.getToPort().getUniqueName());
            wires.add(row);
        }
        var result = new JsonObject();
        result.add("variables", variables);
        result.add("nodes", nodes);
        result.add("wires", wires);
        return result;
    }

    /**
     * Variables, then nodes, then wires, each pass needing what the one before created; any bad
     * row throws, and the half-built graph is never returned.
     */
    private static CustomGraphModelImpl load(JsonObject json) {
        var graph = newGraph();
        for (var element : json.getAsJsonArray("variables")) {
            var row = element.getAsJsonObject();
            var type = valueType(row.get("type").getAsString());
            // The initial value is a fresh constant of the declared type, filled from the saved
            // "value" before the declaration takes it.
            var initial = graph.createConstantValue(type);
            AiStructuredData.setConstant(initial, row.get("value"));
            // The saved UUID is reused, so the "variable:<uuid>" node types written by save still
            // resolve below.
            graph.createGraphVariableDeclaration(type, row.get("name").getAsString(), ModifierFlags.NONE, VariableScope.LOCAL,
                    null, Integer.MAX_VALUE, initial, uid(row, "id"), null);
        }
        for (var element : json.getAsJsonArray("nodes")) {
            var row = element.getAsJsonObject();
            var type = row.get("type").getAsString();
            var position = new Vector2f(row.get("x").getAsFloat(), row.get("y").getAsFloat());
            NodeModel node;
            // substring(9) removes the prefix, since "constant:" and "variable:" are each 9
            // characters: "constant:number" yields "number" and "variable:<uuid>" yields the UUID
            // text.
            if (type.startsWith("constant:")) node = graph.createConstantNode(valueType(type.substring(9)), "", position, uid(row, "id"), null, null);
            else if (type.startsWith("variable:")) node = graph.createVariableNode((VariableDeclarationModelBase) graph.getModel(UUID.fromString(type.substring(9))), position, uid(row, "id"), null);
            else node = graph.createCustomNode(createNode(type), position, uid(row, "id"));
            // Literals are set before any wire exists, so setValues accepts every input.
            AiGraphTools.setValues(node, row.getAsJsonObject("values"));
        }
        for (var element : json.getAsJsonArray("wires")) {
            var row = element.getAsJsonObject();
            // Ports are found by the names save wrote; the from node supplies an output and the to
            // node an input.
            var output = ((NodeModel) graph.getModel(uid(row, "from"))).getOutputsById().get(row.get("output").getAsString());
            var input = ((NodeModel) graph.getModel(uid(row, "to"))).getInputsById().get(row.get("input").getAsString());
            // createWire takes the input first and the output second; a null result means the
            // saved pair was refused, which aborts the whole load.
            if (graph.createWire(input, output, uid(row, "id")) == null) throw new IllegalArgumentException("Invalid saved wire: " + row);
        }
        return graph;
    }

    /**
     * Reads a UUID string field; a missing key or malformed text throws.
     */
    private static UUID uid(JsonObject row, String key) {
        return UUID.fromString(row.get(key).getAsString());
    }
}
