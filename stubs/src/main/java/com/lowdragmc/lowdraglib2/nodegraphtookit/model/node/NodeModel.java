// Stand-in for NodeGraphTookit's NodeModel: a positioned node with input/output ports and input literal constants.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.constant.Constant;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.port.PortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.joml.Vector2f;

public abstract class NodeModel extends GraphElementModel {
    private final CustomGraphModelImpl graph;
    private Vector2f position;
    private final Map<String, PortModel> inputs = new LinkedHashMap<>(), outputs = new LinkedHashMap<>();
    private final Map<String, Constant> inputConstants = new LinkedHashMap<>();
    private Map<String, PortModel> previous = Map.of();

    protected NodeModel(CustomGraphModelImpl graph, UUID uid, Vector2f position) {
        super(uid);
        this.graph = graph;
        this.position = new Vector2f(position);
    }

    public Vector2f getPosition() {
        return position;
    }

    public void setPosition(Vector2f position) {
        this.position = new Vector2f(position);
    }

    public Map<String, PortModel> getInputsById() {
        return Collections.unmodifiableMap(inputs);
    }

    public Map<String, PortModel> getOutputsById() {
        return Collections.unmodifiableMap(outputs);
    }

    public Map<String, Constant> getInputConstantsById() {
        return Collections.unmodifiableMap(inputConstants);
    }

    /** Declares this node's ports (calls addInputPort/addOutputPort). */
    protected abstract void onDefineNode();

    /**
     * Re-declares the ports. Ports declared again with the same name and type keep their wires and
     * literal; ports no longer declared lose their wires and literal.
     */
    public void defineNode() {
        var old = new LinkedHashMap<String, PortModel>();
        inputs.forEach((k, v) -> old.put("in:" + k, v));
        outputs.forEach((k, v) -> old.put("out:" + k, v));
        inputs.clear();
        outputs.clear();
        previous = old;
        try {
            onDefineNode();
        } finally {
            previous = Map.of();
        }
        for (var entry : old.entrySet()) {
            var port = entry.getValue();
            var now = (entry.getKey().startsWith("in:") ? inputs : outputs).get(port.getUniqueName());
            if (now != port) graph.deleteElements(new ArrayList<>(port.getConnectedWires()));
        }
        inputConstants.keySet().retainAll(inputs.keySet());
    }

    /** Adds an input; with {@code literal} it also gets a constant (the value used while unwired). */
    public PortModel addInputPort(String name, TypeHandle type, boolean literal) {
        var port = reuse("in:" + name, type, PortModel.Direction.INPUT);
        inputs.put(name, port);
        if (literal) {
            var constant = inputConstants.get(name);
            if (constant == null || constant.getTypeHandle() != type) inputConstants.put(name, graph.createConstantValue(type));
        } else {
            inputConstants.remove(name);
        }
        return port;
    }

    public PortModel addOutputPort(String name, TypeHandle type) {
        var port = reuse("out:" + name, type, PortModel.Direction.OUTPUT);
        outputs.put(name, port);
        return port;
    }

    private PortModel reuse(String key, TypeHandle type, PortModel.Direction direction) {
        var old = previous.get(key);
        return old != null && old.getDataTypeHandle() == type ? old
                : new PortModel(this, key.substring(key.indexOf(':') + 1), direction, type);
    }
}
