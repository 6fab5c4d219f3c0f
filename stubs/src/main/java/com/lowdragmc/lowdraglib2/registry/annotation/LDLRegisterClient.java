// Stand-in for LDLib2's @LDLRegisterClient: like @LDLRegister, for client-only registries (e.g. UI scenarios).
package com.lowdragmc.lowdraglib2.registry.annotation;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LDLRegisterClient {
    String name();

    String group();

    String registry();

    RegistrationEnvironment environment();
}
