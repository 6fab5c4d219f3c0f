// Stand-in for NodeGraphTookit's wire model: connects an output port to an input port.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.port.PortModel;

import java.util.UUID;

public final class WireModel extends GraphElementModel {
    private final PortModel fromPort, toPort;

    public WireModel(UUID uid, PortModel fromPort, PortModel toPort) {
        super(uid);
        this.fromPort = fromPort;
        this.toPort = toPort;
    }

    /** The output end. */
    public PortModel getFromPort() {
        return fromPort;
    }

    /** The input end. */
    public PortModel getToPort() {
        return toPort;
    }
}
