// Stand-in for LDLib2's @ManagedCodec: marks a persisted field that keeps its own codec encoding (the static CODEC of its type).
package com.lowdragmc.lowdraglib2.syncdata.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ManagedCodec {
}
