// Stand-in for NodeGraphTookit's custom node model: a node whose ports come from its ICustomNode.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.ICustomNode;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl;

import java.util.UUID;

import org.joml.Vector2f;

public class CustomNodeModel extends NodeModel implements ICustomNodeModel {
    private final ICustomNode node;

    public CustomNodeModel(CustomGraphModelImpl graph, UUID uid, Vector2f position, ICustomNode node) {
        super(graph, uid, position);
        this.node = node;
    }

    @Override
    public ICustomNode getNode() {
        return node;
    }

    @Override
    protected void onDefineNode() {
        node.defineNode(this);
    }
}
