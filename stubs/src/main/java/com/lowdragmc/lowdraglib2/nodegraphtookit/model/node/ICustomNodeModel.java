// Stand-in for NodeGraphTookit's custom node model interface: a node model driven by custom node logic.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.ICustomNode;

public interface ICustomNodeModel {
    ICustomNode getNode();
}
