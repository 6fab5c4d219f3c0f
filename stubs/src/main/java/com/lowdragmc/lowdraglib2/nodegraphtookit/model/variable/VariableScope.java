// Stand-in for NodeGraphTookit's variable scope.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.variable;

public enum VariableScope {
    LOCAL
}
