// Stand-in for NodeGraphTookit's variable node: reads a graph variable on its "value" port.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.variable.VariableDeclarationModelBase;

import java.util.UUID;

import org.joml.Vector2f;

public class VariableNodeModel extends NodeModel {
    private final VariableDeclarationModelBase declaration;

    public VariableNodeModel(CustomGraphModelImpl graph, UUID uid, Vector2f position, VariableDeclarationModelBase declaration) {
        super(graph, uid, position);
        this.declaration = declaration;
    }

    public VariableDeclarationModelBase getDeclaration() {
        return declaration;
    }

    @Override
    protected void onDefineNode() {
        addOutputPort("value", declaration.getDataType());
    }
}
