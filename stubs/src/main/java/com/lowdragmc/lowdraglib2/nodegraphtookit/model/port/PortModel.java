// Stand-in for NodeGraphTookit's port model: a named, typed input or output of a node, with its wires.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.port;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PortModel {
    public enum Direction { INPUT, OUTPUT }

    private final NodeModel nodeModel;
    private final String uniqueName;
    private final Direction direction;
    private final TypeHandle dataTypeHandle;
    private final List<WireModel> wires = new ArrayList<>();

    public PortModel(NodeModel nodeModel, String uniqueName, Direction direction, TypeHandle dataTypeHandle) {
        this.nodeModel = nodeModel;
        this.uniqueName = uniqueName;
        this.direction = direction;
        this.dataTypeHandle = dataTypeHandle;
    }

    public NodeModel getNodeModel() {
        return nodeModel;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public Direction getDirection() {
        return direction;
    }

    public TypeHandle getDataTypeHandle() {
        return dataTypeHandle;
    }

    public List<WireModel> getConnectedWires() {
        return Collections.unmodifiableList(wires);
    }

    /** Graph-internal: kept in step by the graph when wires are made or deleted. */
    public void attach(WireModel wire) {
        wires.add(wire);
    }

    public void detach(WireModel wire) {
        wires.remove(wire);
    }
}
