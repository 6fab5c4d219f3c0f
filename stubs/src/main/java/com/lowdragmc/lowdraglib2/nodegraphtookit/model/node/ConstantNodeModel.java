// Stand-in for NodeGraphTookit's constant node: outputs one Constant value on its "value" port.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.constant.Constant;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl;

import java.util.UUID;

import org.joml.Vector2f;

public class ConstantNodeModel extends NodeModel {
    private final Constant constant;

    public ConstantNodeModel(CustomGraphModelImpl graph, UUID uid, Vector2f position, Constant constant) {
        super(graph, uid, position);
        this.constant = constant;
    }

    public Constant getConstant() {
        return constant;
    }

    @Override
    protected void onDefineNode() {
        addOutputPort("value", constant.getTypeHandle());
    }
}
