// Stand-in for NodeGraphTookit's variable modifier flags.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.variable;

public enum ModifierFlags {
    NONE
}
