// Stand-in for NodeGraphTookit's graph element base: anything in a graph with a UUID.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model;

import java.util.UUID;

public abstract class GraphElementModel {
    private final UUID uid;

    protected GraphElementModel(UUID uid) {
        this.uid = uid;
    }

    public UUID getUid() {
        return uid;
    }
}
