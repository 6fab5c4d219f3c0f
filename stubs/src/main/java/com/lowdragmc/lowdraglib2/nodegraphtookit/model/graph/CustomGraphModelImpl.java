// Stand-in for NodeGraphTookit's CustomGraphModelImpl: keeps nodes, wires and variables by UUID, creates and deletes them.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.ICustomNode;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.constant.Constant;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.ConstantNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.CustomNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.VariableNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.port.PortModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.variable.ModifierFlags;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.variable.VariableDeclarationModelBase;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.variable.VariableScope;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

/** The trailing "spawn options" and "group" arguments of the create methods are accepted and ignored. */
public class CustomGraphModelImpl {
    private final List<TypeHandle> librarySupportTypes, variableSupportTypes;
    private final Map<UUID, GraphElementModel> elements = new LinkedHashMap<>();
    private final List<NodeModel> nodes = new ArrayList<>();
    private final List<WireModel> wires = new ArrayList<>();
    private final List<VariableDeclarationModelBase> variables = new ArrayList<>();

    public CustomGraphModelImpl(List<TypeHandle> librarySupportTypes, List<TypeHandle> variableSupportTypes) {
        this.librarySupportTypes = List.copyOf(librarySupportTypes);
        this.variableSupportTypes = List.copyOf(variableSupportTypes);
    }

    public List<TypeHandle> getLibrarySupportTypes() {
        return librarySupportTypes;
    }

    public List<TypeHandle> getVariableSupportTypes() {
        return variableSupportTypes;
    }

    public List<NodeModel> getNodeModels() {
        return Collections.unmodifiableList(nodes);
    }

    public List<WireModel> getWireModels() {
        return Collections.unmodifiableList(wires);
    }

    public List<VariableDeclarationModelBase> getGraphVariableModels() {
        return Collections.unmodifiableList(variables);
    }

    public @Nullable GraphElementModel getModel(UUID uid) {
        return elements.get(uid);
    }

    /** A new constant of the type, holding the type's default value. */
    public Constant createConstantValue(TypeHandle type) {
        return new Constant(type.getType(), type, type.getCodec(), type.createDefaultValue());
    }

    public CustomNodeModel createCustomNode(ICustomNode node, Vector2f position, UUID uid) {
        return addNode(new CustomNodeModel(this, uid, position, node), null);
    }

    public ConstantNodeModel createConstantNode(TypeHandle type, String name, Vector2f position, UUID uid,
                                                @Nullable Consumer<ConstantNodeModel> initialization, @Nullable Object spawnOptions) {
        return addNode(new ConstantNodeModel(this, uid, position, createConstantValue(type)), initialization);
    }

    public VariableNodeModel createVariableNode(VariableDeclarationModelBase declaration, Vector2f position, UUID uid,
                                                @Nullable Object spawnOptions) {
        if (!variables.contains(declaration)) throw new IllegalArgumentException("Variable not in this graph");
        return addNode(new VariableNodeModel(this, uid, position, declaration), null);
    }

    public VariableDeclarationModelBase createGraphVariableDeclaration(TypeHandle type, String name, ModifierFlags modifiers,
                                                                       VariableScope scope, @Nullable Object group, int index,
                                                                       Constant initializationModel, UUID uid,
                                                                       @Nullable Consumer<VariableDeclarationModelBase> initialization) {
        claim(uid);
        var declaration = new VariableDeclarationModelBase(uid, type, name, modifiers, scope, initializationModel);
        if (initialization != null) initialization.accept(declaration);
        variables.add(Math.clamp(index, 0, variables.size()), declaration);
        elements.put(uid, declaration);
        return declaration;
    }

    private <N extends NodeModel> N addNode(N node, @Nullable Consumer<N> initialization) {
        claim(node.getUid());
        node.defineNode();
        if (initialization != null) initialization.accept(node);
        nodes.add(node);
        elements.put(node.getUid(), node);
        return node;
    }

    private void claim(UUID uid) {
        if (uid == null || elements.containsKey(uid)) throw new IllegalArgumentException("Duplicate or missing graph ID: " + uid);
    }

    /**
     * An output may feed an input of another node in this graph when its type is assignable and the
     * input has no wire yet.
     */
    public boolean canAssignTo(PortModel input, PortModel output) {
        return input.getDirection() == PortModel.Direction.INPUT && output.getDirection() == PortModel.Direction.OUTPUT
                && input.getNodeModel() != output.getNodeModel()
                && nodes.contains(input.getNodeModel()) && nodes.contains(output.getNodeModel())
                && input.getNodeModel().getInputsById().get(input.getUniqueName()) == input
                && output.getNodeModel().getOutputsById().get(output.getUniqueName()) == output
                && input.getConnectedWires().isEmpty()
                && output.getDataTypeHandle().isAssignableTo(input.getDataTypeHandle());
    }

    /** The new wire, or null when the ports cannot be connected. */
    public @Nullable WireModel createWire(PortModel input, PortModel output) {
        return createWire(input, output, UUID.randomUUID());
    }

    /** Same, with the wire's id given (a wire loaded from a saved graph). */
    public @Nullable WireModel createWire(PortModel input, PortModel output, UUID uid) {
        if (!canAssignTo(input, output)) return null;
        claim(uid);
        var wire = new WireModel(uid, output, input);
        output.attach(wire);
        input.attach(wire);
        wires.add(wire);
        elements.put(wire.getUid(), wire);
        return wire;
    }

    /** Deletes nodes (with their wires), wires, and variables (with their variable nodes). */
    public void deleteElements(Collection<?> toDelete) {
        for (Object element : List.copyOf(toDelete)) {
            if (element instanceof WireModel wire && wires.remove(wire)) {
                wire.getFromPort().detach(wire);
                wire.getToPort().detach(wire);
                elements.remove(wire.getUid());
            } else if (element instanceof NodeModel node && nodes.contains(node)) {
                var attached = new ArrayList<WireModel>();
                node.getInputsById().values().forEach(port -> attached.addAll(port.getConnectedWires()));
                node.getOutputsById().values().forEach(port -> attached.addAll(port.getConnectedWires()));
                deleteElements(attached);
                nodes.remove(node);
                elements.remove(node.getUid());
            } else if (element instanceof VariableDeclarationModelBase variable && variables.remove(variable)) {
                deleteElements(nodes.stream().filter(n -> n instanceof VariableNodeModel v && v.getDeclaration() == variable).toList());
                elements.remove(variable.getUid());
            }
        }
    }
}
