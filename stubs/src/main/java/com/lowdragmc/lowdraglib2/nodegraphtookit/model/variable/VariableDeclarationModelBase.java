// Stand-in for NodeGraphTookit's variable declaration: a named graph variable with type and initial value.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.variable;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.constant.Constant;

import java.util.UUID;

/** Modifiers and scope are accepted but not kept: only NONE and LOCAL exist here. */
public class VariableDeclarationModelBase extends GraphElementModel {
    private final TypeHandle dataType;
    private final String name;
    private final Constant initializationModel;

    public VariableDeclarationModelBase(UUID uid, TypeHandle dataType, String name, ModifierFlags modifiers,
                                        VariableScope scope, Constant initializationModel) {
        super(uid);
        this.dataType = dataType;
        this.name = name;
        this.initializationModel = initializationModel;
    }

    public TypeHandle getDataType() {
        return dataType;
    }

    public String getName() {
        return name;
    }

    public Constant getInitializationModel() {
        return initializationModel;
    }
}
