// Stand-in for LDLib2 NodeGraphTookit's @NodeAttribute: the registered type name of a custom node class.
package com.lowdragmc.lowdraglib2.nodegraphtookit.api.node;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NodeAttribute {
    String name();
}
