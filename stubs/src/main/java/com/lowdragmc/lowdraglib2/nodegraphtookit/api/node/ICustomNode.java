// Stand-in for NodeGraphTookit's custom node logic: names itself and declares its ports on the node model.
package com.lowdragmc.lowdraglib2.nodegraphtookit.api.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;

import net.minecraft.network.chat.Component;

public interface ICustomNode {
    Component getDisplayName();

    /** Declares the ports with {@link NodeModel#addInputPort} / {@link NodeModel#addOutputPort}; run on every defineNode. */
    void defineNode(NodeModel model);
}
