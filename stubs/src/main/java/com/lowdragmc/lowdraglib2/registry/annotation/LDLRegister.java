// Stand-in for LDLib2's @LDLRegister: marks a class to be entered into the named auto registry.
package com.lowdragmc.lowdraglib2.registry.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LDLRegister {
    /** Entry name inside the registry. */
    String name();

    /** Registry id ({@code namespace:path}). */
    String registry();
}
